/*
 * Pings the service every 2500 ms while the activity is bound, skipping unbound rounds, until the
 * coroutine is cancelled.
 */
package com.sybetra.android.ui.player

import kotlinx.coroutines.delay

suspend fun pingServiceLoop(playerActivity: PlayerActivity) {
    while (true) {
        if (playerActivity.bound) {
            playerActivity.service.ping()
        }
        delay(2500)
    }
}
