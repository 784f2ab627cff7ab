/*
 * Waits the given milliseconds, then reboots through the activity; cancellation during the wait
 * prevents the reboot.
 */
package com.sybetra.android.ui.player

suspend fun rebootAfterDelay(delay: Long, playerActivity: PlayerActivity) {
    kotlinx.coroutines.delay(delay)
    playerActivity.doReboot()
}
