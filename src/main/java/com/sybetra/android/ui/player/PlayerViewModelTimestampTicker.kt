/*
 * Posts the current wall-clock time in milliseconds to timestamp about once a second,
 * indefinitely.
 */
package com.sybetra.android.ui.player

import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay

internal suspend fun PlayerViewModel.runTimestampTicker() {
  while (true) {
    timestamp.postValue(System.currentTimeMillis())
    delay(1.seconds.inWholeMilliseconds)
  }
}
