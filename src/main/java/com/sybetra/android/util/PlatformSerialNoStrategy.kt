/*
 * Reads the device serial from the platform first and falls back to the ro.serialno system
 * property, read through getprop.
 */
package com.sybetra.android.util

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import com.sybetra.android.runCmdWithResult

/**
 * Reads the device serial number: the platform's own, else the ro.serialno property.
 */
class PlatformSerialNoStrategy(private val context: Context) {
    @SuppressLint("HardwareIds", "MissingPermission")
    fun getSerial(): String? {
        // On O and later, getSerial needs a permission; without it the SecurityException gives
        // null, and the property is used instead.
        val platform = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Build.getSerial() else @Suppress("DEPRECATION") Build.SERIAL
        } catch (e: SecurityException) {
            null
        }
        // An empty value or the platform's UNKNOWN placeholder counts as missing, and an empty
        // getprop result becomes null.
        if (!platform.isNullOrEmpty() && platform != Build.UNKNOWN) return platform
        return context.runCmdWithResult(listOf("getprop", "ro.serialno"))?.takeIf { it.isNotEmpty() }
    }
}
