package com.sybetra.android

import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.sybetra.backend.StubBackend
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.robolectric.Shadows.shadowOf

val app: BugsnagApp get() = RuntimeEnvironment.getApplication() as BugsnagApp

/**
 * How far backend() sets the app's clock ahead of the system clock.
 */
const val CLOCK_SHIFT = 3_600_000L

/**
 * A stub backend serving the given files, with the app pointed at it.
 */
fun backend(files: Map<String, String>): StubBackend = backend(Files.createTempDirectory("content").toFile().also { root ->
    files.forEach { (name, text) -> File(root, name).writeText(text) }
})

/**
 * A stub backend serving the content folder root, with the app pointed at it.
 */
fun backend(root: File): StubBackend {
    // The JDK's HTTP server stamps its own Date, which would undo the shifted clock
    app.getSharedPreferences(Constants.PREFERENCES_TIME, Context.MODE_PRIVATE).edit()
        .putBoolean(Constants.PREFERENCES_TIME_SYNC_DISABLED, true).commit()
    shiftClock(CLOCK_SHIFT)
    return StubBackend(root, clock = BugsnagApp::currentTimeMillis).also { System.setProperty("sybetra.backend", it.base) }
}

fun signIn(backend: StubBackend): String = backend.issueDeviceToken().also {
    app.getSharedPreferences(Constants.PREFERENCES, Context.MODE_PRIVATE).edit().putString(Constants.AUTH_TOKEN, it).commit()
}

/**
 * Runs the main looper in simulated steps, letting background work go on, until done holds.
 */
fun waitUntil(step: Duration = Duration.ofMillis(100), steps: Int = 300, done: () -> Boolean) {
    repeat(steps) {
        if (done()) return
        shadowOf(Looper.getMainLooper()).idleFor(step)
        Thread.sleep(10)
    }
    check(done()) { "condition not reached" }
}

/**
 * Lets bindService reach a BackgroundService made as the system would make it.
 */
fun bindableService(): BackgroundService {
    val service = org.robolectric.Robolectric.buildService(BackgroundService::class.java).create().get()
    shadowOf(app).setComponentNameAndServiceForBindService(
        android.content.ComponentName(app, BackgroundService::class.java), service.onBind(android.content.Intent()))
    return service
}

fun grantPermissions() = shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
    android.Manifest.permission.READ_EXTERNAL_STORAGE)

private var shift = 0L

/**
 * Sets the app's clock (BugsnagApp) ahead of the system clock by millis, through adjustTime.
 */
fun shiftClock(millis: Long) {
    fun date(offset: Long) = java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(
        java.time.Instant.ofEpochMilli(System.currentTimeMillis() + offset).atZone(java.time.ZoneOffset.UTC))
    shift = millis
    BugsnagApp.adjustTime(date(0))
    BugsnagApp.adjustTime(date(shift))
}

/**
 * Simulated time: the app's clock and the main looper move on together, a second at a time.
 */
fun advance(seconds: Long) = repeat(seconds.toInt()) {
    shiftClock(shift + 1000)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    Thread.sleep(5)
}
