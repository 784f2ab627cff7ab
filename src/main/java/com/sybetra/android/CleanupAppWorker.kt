/*
 * Daily background job that prunes files the app left behind: old logs, content files whose
 * .moddate marker is missing, resource files without a recent .timestamp, and, on API level 22 or
 * lower, a legacy directory on external storage. Each step runs in its own try block, so a failure
 * is logged and the next step still runs. The job returns success every time, so WorkManager does
 * not retry it.
 */
package com.sybetra.android

import android.content.Context
import android.os.Build
import android.os.Environment
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.sybetra.android.data.model.Content
import com.sybetra.android.util.Log
import java.io.File
import java.time.LocalDate
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/**
 * Cleans up resources like old logs, content, etc
 */
class CleanupAppWorker(val context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {
    override suspend fun doWork(): Result {
        try {
            deleteOldLogs()
        } catch (e: Exception) {
            Log.e("SCHOLASTIC_cleanup_logs", e)
        }
        try {
            deleteFailedContent()
        } catch (e: Exception) {
            Log.e("SCHOLASTIC_cleanup_content", e)
        }
        try {
            deleteOldResources()
        } catch (e: Exception) {
            Log.e("SCHOLASTIC_cleanup_resources", e)
        }
        try {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) deleteOldYokelDir()
        } catch (e: Exception) {
            Log.e("SCHOLASTIC_cleanup_yokel", e)
        }
        return Result.success()
    }

    /**
     * Removes the legacy "yokel" dir from the root of external storage if it exists
     */
    private fun deleteOldYokelDir() {
        @Suppress("DEPRECATION")
        val root = Environment.getExternalStorageDirectory()
        val yokelDir = root.resolve("yokel")
        if (!yokelDir.exists()) return
        yokelDir.deleteRecursively()
    }

    /**
     * Deletes any files in the content directory that does not have a moddate file
     */
    private fun deleteFailedContent() {
        val contentDir = Content.resolveStorage(context)
        val list = contentDir.listFiles()
        if (list == null || list.isEmpty()) return
        list.forEach {
            // Marker files are skipped as candidates and are never deleted here, even when their
            // content file is gone.
            if (!it.isFile || it.name.endsWith(Constants.MODDATE_EXT)) return@forEach
            // nameWithoutExtension drops only the last extension, so a.b.zip needs a.b.moddate
            // beside it.
            val moddate = it.resolveSibling("${it.nameWithoutExtension}${Constants.MODDATE_EXT}")
            if (!moddate.exists()) {
                it.delete()
            }
        }
    }

    /**
     * Deletes any resource files whose timestamp is missing or older than 15 days
     */
    private fun deleteOldResources() {
        val resourceDir = Content.resolveResourceDir(context)
        val list = resourceDir.listFiles()
        if (list == null || list.isEmpty()) return
        // Cutoff in epoch milliseconds, 15 days before now in the system time zone.
        val minTime = ZonedDateTime.now().minusDays(15).toInstant().toEpochMilli()
        list.forEach {
            if (!it.isFile || it.name.endsWith(".timestamp")) return@forEach
            // The marker is found by base name alone, so a.png and a.jpg share a.timestamp, and
            // deleting one also deletes the marker the other relies on.
            val timestamp = resourceDir.resolve("${it.nameWithoutExtension}.timestamp")
            var ts: Long? = null
            // A missing marker or text that is not a whole number leaves ts null, which counts as
            // expired.
            if (timestamp.exists()) ts = timestamp.readText().toLongOrNull()
            if (ts == null || ts < minTime) {
                if (timestamp.exists()) timestamp.delete()
                it.delete()
            }
        }
    }

    /**
     * Deletes any logs older than 5 days, reading the date from the file name
     */
    private fun deleteOldLogs() {
        val logs = File(Log.logDir).listFiles()
        if (logs == null || logs.isEmpty()) return
        val minDate = LocalDate.now().minusDays(5)
        val format = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH")
        logs.forEach {
            if (!it.isFile) return@forEach
            // Names must match yyyy-MM-dd_HH exactly. Any other name throws, which ends this loop
            // and leaves the remaining logs for the next run.
            val date = LocalDate.parse(it.name, format)
            // With minDate five days back, a log from six days ago is deleted and one from exactly
            // five days ago is kept.
            if (date == null || date.isBefore(minDate)) it.delete()
        }
    }
}
