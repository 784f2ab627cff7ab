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
 * A stub backend serving the given files, with the app pointed at it.
 */
fun backend(files: Map<String, String>): StubBackend {
    val root = Files.createTempDirectory("content").toFile()
    files.forEach { (name, text) -> File(root, name).writeText(text) }
    return StubBackend(root).also { System.setProperty("sybetra.backend", it.base) }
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
    android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_SETTINGS)
