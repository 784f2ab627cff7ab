/*
 * Holds one screen's configuration as an immutable value: names, display mode, feed, intervals,
 * volume and sleep, restart and reboot schedules.
 */
package com.sybetra.android.data.model

/**
 * All fields except mode and feed may be null, so readers must handle absent values.
 */
data class ScreenSettings(
  val deviceName: String?,
  val screenName: String?,
  val districtName: String?,
  val locationName: String?,
  val mode: ScreenType,
  val feed: FeedSettings,
  val zoneOffset: Int?,
  val updateInterval: Long?,
  val requestInterval: Long?,
  val soundVolume: Float?,
  val sleep: LocalTimePeriod?,
  val restart: WeeklyMinute?,
  val reboot: WeeklyMinute?,
  val disableTimeSync: Boolean?,
  val javaDateTimeFormat: DateTimeFormat?,
)
