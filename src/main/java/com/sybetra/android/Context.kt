/*
 * Context extensions that read storage, tokens and network state, run shell commands, and keep a
 * device identity in shared preferences. handleIdentityIntent and trySerialNo store values and
 * clear an uploaded flag. While that flag is false, getIdentityToPost and getSerialNoToPost return
 * the pending value. After a post, setIdentityPosted or setSerialNoPosted set the flag back to
 * true, and resetIdentityUploaded clears both flags so everything is sent again. tryAutoTime and
 * trySerialNo launch on a new IO coroutine scope and return at once, so callers never see their
 * outcome.
 */
package com.sybetra.android

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.StatFs
import android.provider.Settings
import com.sybetra.android.util.Log
import com.sybetra.android.util.PlatformSerialNoStrategy
import java.io.File
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Enumeration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Free bytes on the volume behind storage, which is the external app files directory or, when that
 * is null, the internal files directory.
 */
fun Context.getAvailableBytes(): Long = storage.let {
    StatFs(it.absolutePath).availableBytes
}

// Fall-back to internal storage.
val Context.storage: File get() = getExternalFilesDir(null) ?: filesDir

/**
 * Yields the empty string when no token is stored; the !! holds because the default passed to
 * getString is non-null.
 */
fun Context.getToken(): String = getSharedPreferences(Constants.PREFERENCES, Context.MODE_PRIVATE)
    .getString(Constants.AUTH_TOKEN, "")!!
fun Context.getLoginToken(): String = getSharedPreferences(Constants.PREFERENCES, Context.MODE_PRIVATE)
    .getString(Constants.LOGIN_TOKEN, "")!!

/**
 * Reads a string from the application's manifest meta-data and yields the empty string when that
 * key is absent.
 */
fun Context.getBuildUUID() = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
    .metaData.getString("com.bugsnag.android.BUILD_UUID") ?: ""

/**
 * Copies the addr, serial and myid extras into the identity preferences, writing only values that
 * are present and differ from what is stored. Any change also clears the uploaded flag, so
 * getIdentityToPost offers the new set; when nothing changed, the editor is never applied.
 */
fun Context.handleIdentityIntent(intent: Intent?) {
    Log.d("IDENTITY", "$intent")
    if (intent === null)
        return

    val extras = intent.extras
    val ipaddr = extras?.getString("addr")
    val serial = extras?.getString("serial")
    val myid = extras?.getString("myid")

    val settings = getSharedPreferences(Constants.PREFERENCES_IDENTITY, Context.MODE_PRIVATE)
    val editor = settings.edit()
    var changed = false

    if (ipaddr !== null && settings.getString(Constants.PREFERENCES_IDENTITY_IPADDR, "") != ipaddr) {
        editor.putString(Constants.PREFERENCES_IDENTITY_IPADDR, ipaddr)
        changed = true
    }
    if (serial !== null && settings.getString(Constants.PREFERENCES_IDENTITY_SERIAL, "") != serial) {
        editor.putString(Constants.PREFERENCES_IDENTITY_SERIAL, serial)
        changed = true
    }
    if (myid !== null && settings.getString(Constants.PREFERENCES_IDENTITY_MY_ID, "") != myid) {
        editor.putString(Constants.PREFERENCES_IDENTITY_MY_ID, myid)
        changed = true
    }

    Log.d("IDENTITY", "$ipaddr $serial $myid")
    // Example: a serial extra "A" with "" stored sets changed, so "A" and the cleared flag are
    // saved together by apply, which writes asynchronously.
    if (changed) {
        editor.putBoolean(Constants.PREFERENCES_IDENTITY_IS_UPLOADED, false)
        editor.apply()
    }
}

fun Context.resetIdentityUploaded() {
    val settings = getSharedPreferences(Constants.PREFERENCES_IDENTITY, Context.MODE_PRIVATE)
    val editor = settings.edit()
    editor.putBoolean(Constants.PREFERENCES_IDENTITY_IS_UPLOADED, false)
    editor.putBoolean(Constants.PREFERENCES_IDENTITY_SERIAL_NO_IS_UPLOADED, false)
    // commit writes synchronously, so a getIdentityToPost call that follows already sees both
    // flags cleared.
    editor.commit()
}

fun Context.setIdentityPosted() {
    val settings = getSharedPreferences(Constants.PREFERENCES_IDENTITY, Context.MODE_PRIVATE)
    val editor = settings.edit()
    editor.putBoolean(Constants.PREFERENCES_IDENTITY_IS_UPLOADED, true)
    editor.commit()
}

fun Context.setSerialNoPosted() {
    val settings = getSharedPreferences(Constants.PREFERENCES_IDENTITY, Context.MODE_PRIVATE)
    val editor = settings.edit()
    editor.putBoolean(Constants.PREFERENCES_IDENTITY_SERIAL_NO_IS_UPLOADED, true)
    editor.commit()
}

fun Context.getIdentityToPost() : String? {
    val settings = getSharedPreferences(Constants.PREFERENCES_IDENTITY, Context.MODE_PRIVATE)
    if (settings.getBoolean(Constants.PREFERENCES_IDENTITY_IS_UPLOADED, true)) {
        return null
    }
    val ipaddr = settings.getString(Constants.PREFERENCES_IDENTITY_IPADDR, "")
    val serial = settings.getString(Constants.PREFERENCES_IDENTITY_SERIAL, "")
    val myid = settings.getString(Constants.PREFERENCES_IDENTITY_MY_ID, "")
    Log.d("IDENTITY POST", "$ipaddr $serial $myid")
    if (ipaddr.isNullOrEmpty() && serial.isNullOrEmpty() && myid.isNullOrEmpty()) {
        return ""
    }
    return "${ipaddr}\n---\n${serial}\n---\n${myid}"
}

/**
 * Null when the serial is already uploaded, when the flag was never set, or when no serial is
 * stored.
 */
fun Context.getSerialNoToPost() : String? {
    val settings = getSharedPreferences(Constants.PREFERENCES_IDENTITY, Context.MODE_PRIVATE)
    if (settings.getBoolean(Constants.PREFERENCES_IDENTITY_SERIAL_NO_IS_UPLOADED, true)) {
        return null
    }
    return settings.getString(Constants.PREFERENCES_IDENTITY_SERIAL_NO, null)
}

/**
 * Output is discarded, and failures appear only in the log.
 */
fun Context.runCmd(cmdArr: List<String>) {
    runCmdWithResult(cmdArr)
}

/**
 * Executes the argument array directly, without a shell. It waits for exit, logs any stderr, and
 * returns stdout trimmed, or null if any step throws. The finally block destroys the process on
 * both paths.
 */
fun Context.runCmdWithResult(cmdArr: List<String>) : String? {
    var process: Process? = null
    try {
        Log.d("RUN CMD", cmdArr.toString())
        process = Runtime.getRuntime().exec(cmdArr.toTypedArray())
        Log.v("RUN CMD", process.toString())
        process.waitFor()
        val err = process.errorStream.reader().readText()
        if (err.isNotEmpty()) {
            Log.d("RUN CMD ERR", err)
        }
        val result = process.inputStream.reader().readText()
        Log.d("RUN CMD", result)
        return result.trim()
    }
    catch (e : Exception) {
        Log.e("RUN CMD", e)
        return null
    }
    finally {
        process?.destroy()
    }
}

/**
 * Returns the first non-loopback IPv4 address, in interface enumeration order, as dotted text.
 * Yields null when none exists or when enumeration throws.
 */
fun Context.getIpAddress(): String? {
    try {
        val nifs: Enumeration<NetworkInterface> = NetworkInterface.getNetworkInterfaces()
        while (nifs.hasMoreElements()) {
            val nif: NetworkInterface = nifs.nextElement()
            val addrs: Enumeration<InetAddress> = nif.inetAddresses
            while (addrs.hasMoreElements()) {
                val addr: InetAddress = addrs.nextElement()
                if (!addr.isLoopbackAddress) {
                    if (addr is Inet4Address) {
                        return addr.hostAddress
                    }
                }
            }
        }
    } catch (ex: Exception) {
        Log.e("SCHOLASTIC", ex)
    }
    return null
}

/**
 * Short names of the requested permissions that are granted, taken as the text after the last dot,
 * e.g. "android.permission.INTERNET" becomes "INTERNET". On an error, whatever was collected
 * before it is still returned.
 */
fun Context.getGrantedPermissionsNames(): List<String> {
    val granted = mutableListOf<String>()
    try {
        val permissionsPackage = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
        val numberOfPermissions = permissionsPackage.requestedPermissions.size
        for (p in 0 until numberOfPermissions) {
            // requestedPermissionsFlags is index-aligned with requestedPermissions, so the bit at
            // p belongs to the name at p.
            if (permissionsPackage.requestedPermissionsFlags[p] and PackageInfo.REQUESTED_PERMISSION_GRANTED != 0) {
                granted.add(permissionsPackage.requestedPermissions[p])
            }
        }
    } catch (e: Exception) {
        Log.e("PERMISSIONS", "Get granted permissions error: $e")
    }
    val permissions = granted.map { i -> i.split(".").last() }
    Log.v("PERMISSIONS", "Granted permissions: $permissions")
    return permissions
}

/**
 * Stores a found serial and clears its flag so getSerialNoToPost returns it; a null serial leaves
 * the earlier stored state untouched.
 */
fun Context.trySerialNo() {
    CoroutineScope(Dispatchers.IO).launch {
        try {
            val serial = PlatformSerialNoStrategy(this@trySerialNo).getSerial()
            if (serial !== null) {
                val settings = getSharedPreferences(Constants.PREFERENCES_IDENTITY, Context.MODE_PRIVATE)
                val editor = settings.edit()
                editor.putString(Constants.PREFERENCES_IDENTITY_SERIAL_NO, serial)
                editor.putBoolean(Constants.PREFERENCES_IDENTITY_SERIAL_NO_IS_UPLOADED, false)
                editor.commit()
            }
        } catch (e : Exception) {
            Log.e("SERIAL", e)
        }
    }
}

fun Context.tryAutoTime() {
    CoroutineScope(Dispatchers.IO).launch {
        try {
            // A null read, where the setting is missing or unreadable, also counts as not enabled.
            if (this@tryAutoTime.getSettingAutoTime() != 1) {
                Log.v("AUTO TIME", "try set value to ENABLED")
                // Writing a global setting throws without the needed system permission, and that
                // exception routes to the su fallback below.
                Settings.Global.putInt(this@tryAutoTime.contentResolver, Settings.Global.AUTO_TIME, 1)
            }
        } catch (e : Exception) {
            Log.e("AUTO TIME", e)
            this@tryAutoTime.runCmd(arrayListOf("su", "root", "settings", "put", "global", "auto_time", "1"))
        }
        finally {
            // Logs the value read after either path, so the log shows whether enabling took
            // effect.
            Log.v("AUTO TIME", "settings value ${this@tryAutoTime.getSettingAutoTime()}")
        }
    }
}

fun Context.getSettingAutoTime() : Int? {
    return try {
        Settings.Global.getInt(this.contentResolver, Settings.Global.AUTO_TIME)
    } catch (e : Exception) {
        Log.e("AUTO TIME", e)
        null
    }
}

/**
 * Turns Wi-Fi off, then on, then requests a reconnect; any exception is logged and swallowed.
 */
fun Context.reconnectWifi() {
    try {
        val wifiManager = (this.applicationContext.getSystemService(Context.WIFI_SERVICE)) as WifiManager
        wifiManager.isWifiEnabled = false
        wifiManager.isWifiEnabled = true
        wifiManager.reconnect()
    } catch (e : Exception) {
        Log.e("WIFI", "Unsuccessful wifi reconnect", e)
        e.printStackTrace()
    }
}
