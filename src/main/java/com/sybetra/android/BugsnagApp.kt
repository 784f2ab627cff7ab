/*
 * Starts the app-wide services when the process launches and keeps a clock offset learned from
 * server dates. onCreate starts Bugsnag first, then sets the user, file logging, emoji support, a
 * daily cleanup job and the background service. The companion's currentTimeMillis and nowInstant
 * add the offset that adjustTime stores.
 */
package com.sybetra.android

import android.app.Application
import android.content.Intent
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.emoji2.bundled.BundledEmojiCompatConfig
import androidx.emoji2.text.EmojiCompat
import com.bugsnag.android.Bugsnag
import com.bugsnag.android.Configuration
import com.sybetra.android.util.Log
import java.time.Instant
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit
import kotlin.math.abs

class BugsnagApp : Application(), androidx.work.Configuration.Provider {
    // WorkManager starts on first use with this configuration
    override val workManagerConfiguration get() = androidx.work.Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()

        val config = Configuration.load(this)

        // Set before Bugsnag.start so the started client gets this stage.
        config.releaseStage = "production"
        Bugsnag.start(this, config)
        setBugsnagUser(getToken(), null)

        Log.setLogToFile(this, true)
        EmojiCompat.init(BundledEmojiCompatConfig(this))
        // KEEP leaves an already scheduled cleanup job in place, so relaunching the app does not
        // restart its one-day period.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(CLEANUP_WORK, ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<CleanupAppWorker>(1, TimeUnit.DAYS).build())
        startService(Intent(this, BackgroundService::class.java))
    }

    companion object {
        const val CLEANUP_WORK = "cleanup"

        /**
         * Milliseconds added to the device clock, shared by every caller in the process; zero
         * means no correction.
         */
        private var deltaMillis = 0L

        fun currentTimeMillis(): Long {
            return System.currentTimeMillis() + deltaMillis
        }

        /**
         * Adjusts the clock offset from an RFC 1123 date; returns true when a new offset was applied
         */
        fun adjustTime(datetime: String?): Boolean {
            if (datetime == null) return false
            // A string that is not in RFC 1123 form makes parse throw, and the exception reaches
            // the caller.
            val timeUpdate = ZonedDateTime.parse(datetime, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli()
            val checkDelta = abs(timeUpdate - System.currentTimeMillis())
            val regDelta = abs(timeUpdate - currentTimeMillis())
            // A device clock within 30 s of the server drops any offset. Example: the server is
            // 100,000 ms ahead and there is no offset, so checkDelta is 100,000 and the offset
            // becomes 100,000 (true). The next equal date gives regDelta near 0, so nothing
            // changes (false).
            return if (checkDelta < 30 * 1000) {
                deltaMillis = 0L
                false
            }
            else if (regDelta > checkDelta || deltaMillis == 0L) {
                deltaMillis = timeUpdate - System.currentTimeMillis()
                true
            } else false
        }

        fun nowInstant(): Instant {
            return Instant.ofEpochMilli(currentTimeMillis())
        }
    }
}

fun setBugsnagUser(id: String?, name: String?) = Bugsnag.setUser(id, null, name)
