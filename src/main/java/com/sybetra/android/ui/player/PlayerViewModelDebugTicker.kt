package com.sybetra.android.ui.player

import kotlinx.coroutines.delay

// Posts the seconds left until the next main tile timestamp, or -999 when none is set
internal suspend fun PlayerViewModel.runDebugTicker() {
  while (true) {
    val ts = debugNextTimestamp
    // Integer division truncates toward zero, so 1,900 ms left shows as 1.
    val v = ts?.let {
      ((ts - System.currentTimeMillis()) / 1000).toInt()
    } ?: -999
    debug.postValue(v)
    delay(250)
  }
}
