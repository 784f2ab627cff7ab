package com.sybetra.android

import com.sybetra.android.util.Log

/**
 * Grants the app's runtime permissions through su. Without root the commands fail and nothing
 * changes.
 */
object RootInstaller {
    private const val PACKAGE = "com.sybetra.android"

    fun setPermissions() {
        listOf(
            listOf("pm", "grant", PACKAGE, "android.permission.WRITE_EXTERNAL_STORAGE"),
            listOf("pm", "grant", PACKAGE, "android.permission.READ_EXTERNAL_STORAGE"),
            listOf("appops", "set", PACKAGE, "WRITE_SETTINGS", "allow"),
        ).forEach { cmd ->
            try {
                Runtime.getRuntime().exec(arrayOf("su", "-c", cmd.joinToString(" "))).waitFor()
            } catch (e: Exception) {
                Log.e("ROOT", e)
            }
        }
    }
}
