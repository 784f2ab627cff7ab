/*
 * Repeatedly asks the activity's health view model to refresh domain status, waiting that model's
 * delay between rounds, until the passed scope stops being active.
 */
package com.sybetra.android.ui.player

import com.sybetra.android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun domainStatusLoop(coroutineScope: CoroutineScope, playerActivity: PlayerActivity) {
    Log.d("health_view", "domain status update scheduled")
    while (coroutineScope.isActive) {
        playerActivity.healthViewModel.updateDomainsStatus()
        delay(playerActivity.healthViewModel.domainsUpdateDelay)
    }
}
