/*
 * Holds the main video tile's optional id, source, volume and a mutable loop flag.
 */
package com.sybetra.android.ui.player

data class MainVideoTile(override val id: Long?,
                              override val src: String,
                              var loop: Boolean = false,
                              val volume: Float): SrcTile() {

}
