/*
 * Waits the given milliseconds, then restarts through the activity; cancellation during the wait
 * prevents the restart.
 */
package com.sybetra.android.ui.player

suspend fun restartAfterDelay(delay: Long, playerActivity: PlayerActivity) {
    kotlinx.coroutines.delay(delay)
    playerActivity.doRestart()
}
