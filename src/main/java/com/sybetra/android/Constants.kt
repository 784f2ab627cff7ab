/*
 * Holds the backend URLs and paths, storage paths, preference keys and intent keys shared across
 * the app. BASE_URL and every URL built on it are getters, so they read the system property on
 * each access. The const values are fixed at compile time.
 */
package com.sybetra.android

object Constants {
    /**
     * The backend address; the system property sybetra.backend points it elsewhere.
     */
    val BASE_URL: String get() = System.getProperty("sybetra.backend") ?: "https://app.backend.example"
    const val DEVICE_URL_PATH = "/api/device"
    /**
     * Resolves to /api/device/initToken.
     */
    const val TOKEN_URL_PATH = "$DEVICE_URL_PATH/initToken"
    const val LOGIN_URL_PATH = "/api/login"
    /**
     * Same value as BASE_URL, read again on each access.
     */
    val URL get() = BASE_URL
    const val STORAGE = "/scholastic"
    /**
     * Storage paths nest under STORAGE and end with a slash, for example /scholastic/content/.
     */
    const val STORAGE_CONTENT = "$STORAGE/content/"
    const val STORAGE_APK = "$STORAGE/apks/"
    const val STORAGE_LOG = "$STORAGE/log/"
    const val INDEX_PATH = "index.json"
    const val BUF_INDEX_PATH = "index_buf.json"
    const val APK_HASH = "scholastic_apk_hash"
    /**
     * The STATUS, CERTIFICATE, LOG and BUNDLE prefixes have equal values and end with a slash, and
     * the matching _SUF constants begin with one.
     */
    val STATUS_URL get() = "$BASE_URL/api/v2/device/"
    const val STATUS_URL_SUF = "/status"
    val CERTIFICATE_URL get() = "$BASE_URL/api/v2/device/"
    const val CERTIFICATE_URL_SUF = "/certificate"
    val LOG_URL get() = "$BASE_URL/api/v2/device/"
    const val LOG_URL_SUF = "/log"
    val CONTENT_URL get() = "$BASE_URL/api/device/content"
    val BUNDLE_URL get() = "$BASE_URL/api/v2/device/"
    val ACTIVE_BUILD_URL get() = "$BASE_URL/api/builds/active"
    const val AUTH_TOKEN = "auth_token"
    const val LOGIN_TOKEN = "login_token"
    const val DEFAULT_CONTENT_UPDATE_INTERVAL = 30000L
    const val DEFAULT_STATUS_UPDATE_INTERVAL = 600000L
    const val NEW_BUILD_APK_TTL = 8 * 3600000L //8 hours
    @JvmField
    val INIT_TOKEN: String? = null
    const val PREFERENCES = "scholastic"
    const val PREFERENCES_IDENTITY = "hardware_id"
    const val PREFERENCES_IDENTITY_IS_UPLOADED = "IS_UPLOADED"
    const val PREFERENCES_IDENTITY_SERIAL_NO = "SERIAL_NO"
    const val PREFERENCES_IDENTITY_SERIAL_NO_IS_UPLOADED = "SERIAL_NO_IS_UPLOADED"
    const val PREFERENCES_IDENTITY_MY_ID = "MY_ID"
    const val PREFERENCES_IDENTITY_SERIAL = "SERIAL"
    const val PREFERENCES_IDENTITY_IPADDR = "IPADDR"
    const val PREFERENCES_TIME = "time_sync"
    const val PREFERENCES_NEW_BUILD_UUID = "NEW_BUILD_UUID"
    const val PREFERENCES_NEW_BUILD_TS = "NEW_BUILD_LAST_TS"
    const val PREFERENCES_NEW_BUILD_APK = "NEW_BUILD_APK"
    const val PREFERENCES_NEW_BUILD_MSG = "NEW_BUILD_MSG"
    const val PREFERENCES_TIME_SYNC_DISABLED = "disabled"
    const val INTENT_EXTRA_FORCE_FG = "FORCE_FOREGROUND"
    const val INTENT_EXTRA_CHECK_BG = "TSN_BG_CHECK"
    const val INTENT_EXTRA_AUTOSTART = "SCHOLASTIC_AUTOSTART"
    const val INTENT_FOREGROUND = "com.sybetra.FORCE_FOREGROUND"
    /**
     * Suffix of the marker that CleanupAppWorker requires beside each content file; content files
     * without one are deleted.
     */
    const val MODDATE_EXT = ".moddate"
}
