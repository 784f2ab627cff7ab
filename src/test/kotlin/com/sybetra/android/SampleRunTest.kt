/*
 * Runs the app end to end from MainActivity: a LoginActivity signed in as the teacher user, then a
 * relaunched MainActivity that opens the player against the sample content folder. After ten
 * simulated minutes it prints SCREEN lines with the tiles, clock, feed, info texts, error state
 * and status post count. It then draws the view tree into target/screen.png.
 */
package com.sybetra.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.sybetra.android.ui.login.LoginActivity
import com.sybetra.android.ui.player.PlayerActivity
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start: the app from MainActivity against the stub backend's sample content.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SampleRunTest {
    @Test
    fun sampleRun() {
        // The sample folder is served in place rather than copied into a temporary directory.
        val backend = backend(File("stubs/backend/sample"))
        grantPermissions()
        bindableService()

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // No token is stored beforehand here, and MainActivity's next started intent is used to
        // build LoginActivity.
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        login.findViewById<EditText>(R.id.login_user).setText("teacher")
        login.findViewById<EditText>(R.id.login_password).setText("apple")
        login.findViewById<Button>(R.id.login_button).performClick()
        waitUntil { login.isFinishing }
        val relaunch = Robolectric.buildActivity(MainActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        val controller = Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(relaunch).nextStartedActivity).setup()
        val player = controller.get()
        waitUntil { player.playerViewModel.mainTile.value != null && player.vb.autoScrollContent.adapter!!.itemCount > 1 }
        // Steps of one second, at most 100 of them, for loading to end.
        waitUntil(Duration.ofSeconds(1), 100) { player.playerViewModel.loading.value == false }
        // Some simulated minutes
        advance(600)

        val vb = player.vb
        val feed = (vb.autoScrollContent.adapter as com.sybetra.android.ui.player.FeedAdapter).currentList.map { it.message }
        @Suppress("DEPRECATION")
        val error = player.fragmentManager.findFragmentById(android.R.id.content) != null
        println("""
            |SCREEN main tile: ${player.playerViewModel.mainTile.value}
            |SCREEN left tile: ${player.playerViewModel.leftTile.value}
            |SCREEN clock: ${vb.timeTextView.text}  date: ${vb.dateTextView.text}  weather: ${vb.weatherTextView.text}
            |SCREEN feed: $feed
            |SCREEN info: ${vb.textViewDevice.text} | ${vb.textViewScreen.text} | ${vb.textViewLocation.text} | ${vb.textViewLan.text} | ${vb.textViewBuild.text}
            |SCREEN error screen shown: $error
            |SCREEN status posts: ${backend.statuses(app.getToken()).size}
            """.trimMargin())
        val root = vb.root
        // An exact 1280×720 measure and layout give the picture a fixed size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1280, 720)
        val bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The target directory must already exist, or the stream cannot be opened.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("SCREEN picture: target/screen.png")
        // Main hall is the screen name from the sample content.
        assertEquals("Main hall", vb.textViewScreen.text.toString())
        assertTrue(vb.timeTextView.text.isNotEmpty())
        backend.stop()
    }
}
