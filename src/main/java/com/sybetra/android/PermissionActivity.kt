/*
 * Shows a screen where the user can grant an overlay permission or skip it, and closes itself once
 * no prompt is needed. On creation it binds to BackgroundService and checks two HealthViewModel
 * flags, finishing at once unless the overlay permission is both available and still needed. The
 * allow button launches the view model's settings intent. If a prompt is still needed when that
 * returns, the screen re-checks once a second, up to ten times. Skip tells PlayerActivity to skip
 * permission and finishes.
 */
package com.sybetra.android

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.sybetra.android.ui.player.HealthViewModel
import com.sybetra.android.ui.player.PlayerActivity
import com.sybetra.android.util.Log
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class PermissionActivity : AppCompatActivity() {
    /**
     * Set from the binder when the connection succeeds, and null until then.
     */
    var service: BackgroundService? = null
    var bound = false

    /**
     * Stops a second polling coroutine from starting while one is running.
     */
    private var pollingForFinishStarted = false

    /**
     * Registered as a field so it exists before the activity starts, as the result API requires.
     */
    private val resultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (!checkIfShouldAndFinish()) {
            startPollingForActivityFinish()
        }
    }

    private val healthViewModel: HealthViewModel by viewModels()

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, connectedService: IBinder) {
            // The cast throws unless the bound service hands back a LocalBinder.
            val binder = connectedService as BackgroundService.LocalBinder
            service = binder.getService()
            bound = true
        }

        // Leaves service set, so callers must check bound.
        override fun onServiceDisconnected(arg0: ComponentName) {
            bound = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_permission)


        // Bind to BackgroundService.
        Intent(this, BackgroundService::class.java).also {
            bindService(it, connection, Context.BIND_AUTO_CREATE)
        }

        lifecycleScope.launch {
            repeatOnLifecycle(
                Lifecycle.State.CREATED) {
            }
        }

        // Finishes right away when no prompt is needed.
        checkIfShouldAndFinish()
    }

    override fun onDestroy() {
        // Pairs with the bindService call in onCreate.
        unbindService(connection)
        super.onDestroy()
    }

    override fun onPostResume() {
        super.onPostResume()
    }

    override fun onResume() {
        super.onResume()
    }

    fun skipAction(view: View) {
        PlayerActivity.setSkipPermission(true)
        finish()

    }

    fun allowAction(view: View) {
        // Does nothing when the view model has no intent, so the screen stays open.
        this.healthViewModel.manageOverlayPermissionIntent?.let { resultLauncher.launch(it) }
    }

    private fun startPollingForActivityFinish() {
        if (pollingForFinishStarted) {
            return
        }

        lifecycleScope.launch {
            Log.d("PERMISSION ACTIVITY", "Polling for permission STARTED")
            pollingForFinishStarted = true
            // i is decremented before each check, so the tenth check sees 0 and stops. That gives
            // at most ten checks over about nine seconds.
            var i = 10
            // isActive ends the loop once lifecycleScope is cancelled on destroy.
            while (isActive && pollingForFinishStarted) {
                i--
                val result = checkIfShouldAndFinish()
                Log.d("PERMISSION ACTIVITY", "Check for finish result: $result")
                if (result || i <= 0) {
                    pollingForFinishStarted = false
                    break
                }
                delay(1000)
            }
            Log.d("PERMISSION ACTIVITY", "Polling for permission FINISHED")
        }
    }

    /**
     * Returns false only while a prompt is still needed; otherwise it finishes and returns true.
     */
    private fun checkIfShouldAndFinish(): Boolean {
        if (healthViewModel.manageOverlayPermissionAvailable && healthViewModel.overlayPermissionPromptNeeded) {
            return false
        }

        finish()

        return true
    }
}
