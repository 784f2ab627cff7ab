/*
 * Sends each log call to logcat and, once setLogToFile turns it on, appends a line to an hourly
 * file under logDir. Each of v, d and e writes to logcat first and then calls write. While file
 * logging is off, write returns at once. Until setLogToFile runs, logDir is empty and file output
 * stays off.
 */
package com.sybetra.android.util

import android.content.Context
import com.sybetra.android.storage
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Logs to logcat and, when turned on, to hourly files named yyyy-MM-dd_HH in logDir.
 */
object Log {
    var logDir: String = ""
        private set
    private var logToFile = false
    private val fileFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH")
    private val lineFormat = DateTimeFormatter.ofPattern("HH:mm:ss.SSS")

    /**
     * Sets the directory even when enabled is false, so logDir is known to callers that clean up
     * old logs.
     */
    fun setLogToFile(context: Context, enabled: Boolean) {
        logDir = context.storage.resolve("log").absolutePath
        logToFile = enabled
    }

    fun v(tag: String, message: String, throwable: Throwable? = null) {
        android.util.Log.v(tag, message, throwable)
        write("V", tag, message, throwable)
    }

    fun d(tag: String, message: String, throwable: Throwable? = null) {
        android.util.Log.d(tag, message, throwable)
        write("D", tag, message, throwable)
    }

    fun e(tag: String, message: String, throwable: Throwable? = null) {
        android.util.Log.e(tag, message, throwable)
        write("E", tag, message, throwable)
    }

    /**
     * The message is the throwable's toString, so in the file it appears again as the first line
     * of the stack trace.
     */
    fun e(tag: String, throwable: Throwable) = e(tag, throwable.toString(), throwable)

    /**
     * Synchronized so lines from different threads don't mix inside one file. A line looks like
     * "14:03:07.250 D/TEST: to file", with any stack trace on the lines after it. The file name
     * comes from the same instant, so a write at 14:59:59.999 and one at 15:00:00.000 go to
     * different files.
     */
    @Synchronized
    private fun write(level: String, tag: String, message: String, throwable: Throwable?) {
        if (!logToFile) return
        try {
            val now = LocalDateTime.now()
            val dir = File(logDir).apply { mkdirs() }
            val trace = throwable?.let { "\n" + it.stackTraceToString() } ?: ""
            dir.resolve(now.format(fileFormat)).appendText("${now.format(lineFormat)} $level/$tag: $message$trace\n")
        } catch (e: Exception) {
            android.util.Log.e("LOG", "log file write failed", e)
        }
    }
}
