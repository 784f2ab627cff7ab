/*
 * Robolectric tests of app start. Launching MainActivity must leave the cleanup work queued, send
 * a device with no device token to login, and write log lines to a file. adjustTime must move the
 * app clock for an HTTP date far enough off and reset it otherwise. The cleanup worker must remove
 * old log files, content files without a .moddate, and resource files whose timestamp is old or
 * missing.
 */
package com.sybetra.android

import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import com.sybetra.android.ui.login.LoginActivity
import com.sybetra.android.util.Log
import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startReachesMainActivityWithCleanupScheduledAndLogging() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(activity.application is BugsnagApp)
        // single() also checks that exactly one unique work entry exists under CLEANUP_WORK.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(BugsnagApp.CLEANUP_WORK).get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
        // No device token yet: login first
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        Log.d("TEST", "to file")
        // Passes only if file logging is on here and the log directory holds exactly one file, the
        // current hour's.
        assertTrue(File(Log.logDir).listFiles()!!.single().readText().contains("D/TEST: to file"))
    }

    @Test
    fun adjustTimeSetsDropsAndRefuses() {
        // Builds an RFC 1123 date, the HTTP Date header form, offsetMs away from the device clock.
        fun date(offsetMs: Long) = DateTimeFormatter.RFC_1123_DATE_TIME.format(
            Instant.ofEpochMilli(System.currentTimeMillis() + offsetMs).atZone(ZoneOffset.UTC))
        // null is refused. A date an hour ahead is accepted and moves the app clock forward by
        // about that amount.
        assertFalse(BugsnagApp.adjustTime(null))
        assertTrue(BugsnagApp.adjustTime(date(3_600_000)))
        assertTrue(BugsnagApp.currentTimeMillis() - System.currentTimeMillis() > 3_500_000)
        // A date only 10 s off is refused, yet the clock comes back to within a second of the
        // device clock, so the earlier hour offset is dropped.
        assertFalse(BugsnagApp.adjustTime(date(10_000)))
        assertTrue(Math.abs(BugsnagApp.currentTimeMillis() - System.currentTimeMillis()) < 1000)
    }

    @Test
    fun cleanupDeletesOldLogsFailedContentAndStaleResources() {
        val logs = File(Log.logDir).apply { mkdirs() }
        // The name follows the hourly log pattern yyyy-MM-dd_HH and is years old.
        val oldLog = File(logs, "2020-01-01_10").apply { writeText("x") }
        val content = com.sybetra.android.data.model.Content.resolveStorage(app).apply { mkdirs() }
        // main.tsv has no .moddate beside it and must be deleted; side.tsv has one and must be
        // kept.
        val failed = File(content, "main.tsv").apply { writeText("x") }
        val kept = File(content, "side.tsv").apply { writeText("x") }
        File(content, "side.moddate").writeText("date")
        val resources = com.sybetra.android.data.model.Content.resolveResourceDir(app).apply { mkdirs() }
        val stale = File(resources, "a.png").apply { writeText("x") }
        // a.png's timestamp is 1000 ms after the epoch, so it is stale; b.png has no timestamp;
        // c.png's is now.
        File(resources, "a.timestamp").writeText("1000")
        val untimed = File(resources, "b.png").apply { writeText("x") }
        val fresh = File(resources, "c.png").apply { writeText("x") }
        File(resources, "c.timestamp").writeText(System.currentTimeMillis().toString())

        val result = runBlocking { TestListenableWorkerBuilder<CleanupAppWorker>(app).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), result)
        assertFalse(oldLog.exists())
        assertFalse(failed.exists())
        assertTrue(kept.exists())
        assertFalse(stale.exists())
        assertFalse(untimed.exists())
        assertTrue(fresh.exists())
        assertNotEquals(0, resources.listFiles()!!.size)
    }
}
