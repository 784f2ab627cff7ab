/*
 * Immutable record of a content url with its duration, timestamp and fullscreen flag.
 */
package com.sybetra.android.ui.player

data class ContentItem(
    val url: String,
    val duration: Long,
    val timestamp: Long,
    val fullscreen: Boolean = false
)
