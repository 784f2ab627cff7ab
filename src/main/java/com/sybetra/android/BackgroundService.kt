/*
 * Runs two independent loops for the life of the service. One downloads the content index, tells a
 * bound player through onContentChanged, and launches PlayerActivity when the index marks a
 * foreground time and no player has pinged recently. The other posts a status report and passes
 * the response's Date header to BugsnagApp.adjustTime. Players bind through LocalBinder, set
 * onContentChanged and call ping; standby is derived from the last ping. start must run before
 * anything that reads content, and both onBind and onStartCommand call it, guarded so the loops
 * start only once.
 */
package com.sybetra.android

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import androidx.core.content.pm.PackageInfoCompat
import com.sybetra.android.data.model.Content
import com.sybetra.android.data.model.ScreenSettings
import com.sybetra.android.ui.player.PlayerActivity
import com.sybetra.android.util.Log
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Polls the backend for the content index, reports the device status, keeps the clock and starts
 * the player in the foreground periods.
 */
class BackgroundService : Service() {
    /**
     * Hands back the service object itself, so a client can call ping and set onContentChanged
     * directly; this works only for clients in the same process.
     */
    inner class LocalBinder : Binder() {
        fun getService(): BackgroundService = this@BackgroundService
    }

    private val binder = LocalBinder()
    /**
     * Both loops run on the main thread. SupervisorJob keeps a failed child from cancelling the
     * other loop, and onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val client = HttpClient { }
    /**
     * Makes start idempotent, because binding and start commands can both arrive for one service
     * instance.
     */
    private var started = false
    /**
     * Starting at 0 makes standby true until the first ping, so a foreground period can launch the
     * player right after boot.
     */
    private var lastPing = 0L
    /**
     * Assigned only in start; settings() and isForeground read it, so neither may run before
     * start.
     */
    private lateinit var content: Content

    /**
     * Set by the bound player; called on a new content index.
     */
    var onContentChanged: (() -> Unit)? = null

    // The player pings every 2.5 s
    private val standby get() = BugsnagApp.currentTimeMillis() - lastPing > PING_TIMEOUT

    fun ping() {
        lastPing = BugsnagApp.currentTimeMillis()
    }

    override fun onBind(intent: Intent): IBinder {
        // Binding alone starts the loops, so a player that binds first does not depend on a
        // separate start command.
        start()
        return binder
    }

    /**
     * With START_STICKY the system can recreate the service and call this with a null intent,
     * which is why intent is nullable here.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        handleIdentityIntent(intent)
        start()
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun start() {
        if (started) return
        started = true
        content = Content(this)
        trySerialNo()
        tryAutoTime()
        // Polling runs before the foreground check, so the check sees the index fetched on the
        // same pass. The delay is re-read from settings on every pass, so a new updateInterval
        // applies from the next wait.
        scope.launch {
            while (isActive) {
                pollContent()
                startPlayerIfForeground()
                delay(settings()?.updateInterval ?: Constants.DEFAULT_CONTENT_UPDATE_INTERVAL)
            }
        }
        // The status loop runs apart from the content loop, with its own requestInterval.
        scope.launch {
            while (isActive) {
                postStatus()
                delay(settings()?.requestInterval ?: Constants.DEFAULT_STATUS_UPDATE_INTERVAL)
            }
        }
    }

    // The settings file that the player downloaded for the current index
    private fun settings(): ScreenSettings? =
        content.contentIndex?.settings?.let { content.parse<ScreenSettings>(File(it).name) }

    private suspend fun pollContent() {
        // The token travels as a query parameter here, but the status post puts it inside the
        // path.
        val result = Content.saveFile(content.storage, "${Constants.CONTENT_URL}?token=${getToken()}", Constants.INDEX_PATH)
        Log.d("SERVICE", "content index $result")
        // index.json only changes on a 200; Content parsed the stored one when it was made
        if (result == HttpStatusCode.OK.value) {
            content.parse()
            // Runs on the main thread because of the scope's dispatcher; PlayerActivity uses it to
            // refresh its view model.
            onContentChanged?.invoke()
        }
    }

    private val isForeground: Boolean
        get() {
            val fg = content.contentIndex?.foreground ?: return false
            val now = BugsnagApp.currentTimeMillis()
            // force == true wins over periods. Otherwise both bounds are strict: with start 1000
            // and stop 2000, now 1000 and now 2000 are outside and now 1500 is inside.
            return fg.force == true || fg.periods?.any { now > it.start && now < it.stop } == true
        }

    private fun startPlayerIfForeground() {
        // Launches only when no ping has come for over PING_TIMEOUT. If the last ping was at 50
        // 000, the player starts at 60 001 but not at 60 000.
        if (!isForeground || !standby) return
        Log.d("SERVICE", "autostart player")
        startActivity(Intent(this, PlayerActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(Constants.INTENT_EXTRA_AUTOSTART, true))
    }

    private suspend fun postStatus() {
        val identity = getIdentityToPost()
        val serialNo = getSerialNoToPost()
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        val body = StatusRequestBody(
            buildName = packageInfo.versionName ?: "",
            buildCode = PackageInfoCompat.getLongVersionCode(packageInfo).toInt(),
            appId = packageName,
            flavor = "production",
            model = Build.MODEL,
            device = Build.DEVICE,
            sdk = Build.VERSION.SDK_INT,
            uptime = SystemClock.elapsedRealtime(),
            freeSpace = getAvailableBytes(),
            buildUUID = getBuildUUID(),
            lan = getIpAddress(),
            standby = standby,
            identity = identity,
            serialNo = serialNo,
            availability = if (isForeground) "foreground" else "background",
            grantedPermissions = getGrantedPermissionsNames(),
        )
        // Only the request and the handling of its response are guarded; a failure is logged and
        // the loop carries on after its delay.
        try {
            val response = client.post(Constants.STATUS_URL + getToken() + Constants.STATUS_URL_SUF) {
                contentType(ContentType.Application.Json)
                setBody(Json.encodeToString(body))
            }
            Log.d("SERVICE", "status ${response.status}")
            if (response.status.isSuccess()) {
                // The flags are set only after a 2xx response, so an unaccepted identity or serial
                // number is offered again on the next pass.
                if (identity != null) setIdentityPosted()
                if (serialNo != null) setSerialNoPosted()
            }
            // Either the downloaded settings or the PREFERENCES_TIME flag can turn off the sync.
            // The clock is adjusted after any response that arrives, including non-2xx ones.
            val timeSyncDisabled = settings()?.disableTimeSync == true || getSharedPreferences(Constants.PREFERENCES_TIME,
                Context.MODE_PRIVATE).getBoolean(Constants.PREFERENCES_TIME_SYNC_DISABLED, false)
            if (!timeSyncDisabled) BugsnagApp.adjustTime(response.headers["Date"])
        } catch (e: Exception) {
            Log.e("SERVICE", "status post failed", e)
        }
    }

    companion object {
        /**
         * In milliseconds; at one ping every 2.5 s, four pings in a row must be missed before
         * standby turns true.
         */
        const val PING_TIMEOUT = 10_000L
    }
}
