/*
 * Holds a host name and port plus flags; only available is mutable, starting null.
 */
package com.sybetra.android.ui.player

data class Domain(
    val domain: String,
    val port: Int,
    val isNtp: Boolean = false,
    val showHealthWarning: Boolean = true,
    val description: Int? = null,
    var available: Boolean? = null
)
