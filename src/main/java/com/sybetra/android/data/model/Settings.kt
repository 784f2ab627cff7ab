/*
 * Plain value holders for parts of the screen settings. Every field except those of
 * LocalTimePeriod is nullable and defaults to null, so an absent key leaves it unset.
 */
package com.sybetra.android.data.model

data class ScreenType(val portrait: Boolean? = null, val fullscreen: Boolean? = null)

data class FeedSettings(val font: String? = null, val size: Float? = null, val speed: Int? = null)

/**
 * Local times as HH:mm.
 */
data class LocalTimePeriod(val start: String, val stop: String)

data class DateTimeFormat(val time: String? = null, val date: String? = null)
