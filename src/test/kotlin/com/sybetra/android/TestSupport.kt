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
