package com.sybetra.android.data.model

import com.sybetra.android.ui.player.Weather

/**
 * The content index (index.json). Every file is given by its url; all fields may be absent.
 */
data class ContentIndex(
  val main: String? = null,
  val side: String? = null,
  val resources: String? = null,
  val settings: String? = null,
  val feed: String? = null,
  val overridingContent: String? = null,
  val foreground: ForegroundSettings? = null,
  val screensPeriods: ScreenPeriods? = null,
  val translation: Translation? = null,
  val weather: Weather? = null,
  val certificateExpireDate: String? = null,
  val trialExpireDate: String? = null,
  val overrideActivity: ActivityExtra? = null,
)

/**
 * Live broadcast: url is the Ant Media websocket address, its streamId query parameter names the
 * stream (the id when absent).
 */
data class Translation(val id: Long?, val url: String)

/**
 * Start and stop are epoch ms.
 */
data class Period(val start: Long, val stop: Long)

data class ForegroundSettings(val force: Boolean? = null, val periods: List<Period>? = null)

data class ScreenPeriod(val start: Long, val stop: Long, val screenId: Long)

data class Screen(val url: String)

data class ScreenPeriods(val periods: List<ScreenPeriod>, val screens: Map<Long, Screen>)

/**
 * An activity started in place of the player.
 */
data class ActivityExtra(val packageName: String, val className: String)
