/*
 * A Tile carrying break text, foreground and background colours, and a stop time.
 */
package com.sybetra.android.ui.player

data class LeftBreakTile(override val id: Long, val text: String, val bgColor: String, val fgColor: String, val stopAt: Long): Tile()
