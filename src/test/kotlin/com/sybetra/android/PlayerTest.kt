/*
 * Drives PlayerActivity under Robolectric against a StubBackend whose content files are templates,
 * and checks which tiles, views and side effects appear as simulated time passes. Each test calls
 * start, which builds the backend from index() and files(), stores a device token, saves the
 * content index, grants permissions and binds the service. It then launches PlayerActivity from
 * the intent MainActivity started. Times in the files written as {t+N} are seconds after the
 * backend's start, and advance moves the app clock and the main looper one second at a time, so a
 * test's advance counts line up with those offsets. The backend and controller that start stores
 * are torn down after every test.
 */
package com.sybetra.android

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.os.PowerManager
import android.view.View
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.sybetra.android.data.model.Content
import com.sybetra.android.ui.player.HealthFragment
import com.sybetra.android.ui.player.ImageTile
import com.sybetra.android.ui.player.LeftBreakTile
import com.sybetra.android.ui.player.MainVideoTile
import com.sybetra.android.ui.player.PlayerActivity
import com.sybetra.android.ui.player.TardyView
import com.sybetra.android.ui.player.TranslationTile
import com.sybetra.backend.StubBackend
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    /**
     * Both fields are set by start, and every test in this class calls it, so stop never reads
     * them unset.
     */
    private lateinit var backend: StubBackend
    private lateinit var controller: ActivityController<PlayerActivity>

    @After
    fun stop() {
        // The activity goes through its remaining lifecycle before its backend is stopped.
        controller.pause().stop().destroy()
        backend.stop()
    }

    /**
     * In files + index the later pair wins on a shared key, so the index argument always replaces
     * any index.json given in files.
     */
    private fun start(index: String, files: Map<String, String> = mapOf(), intent: Intent? = null): PlayerActivity {
        // clip.mp4 holds plain text, so the schedule's video resource 2 points at a file that is
        // not video data.
        backend = backend(files + ("index.json" to index) + ("clip.mp4" to "not a video"))
        // A real PNG from the app's drawables becomes resource 1; copyTo throws if the target
        // exists, which the fresh temporary root rules out.
        java.io.File("src/main/res/drawable/ic_ok.png").copyTo(java.io.File(backend.root, "a.png"))
        val token = signIn(backend)
        // The device token goes in the query string, where StubBackend's content route looks for
        // it; the index is stored before any activity starts.
        runBlocking { Content.saveFile(Content.resolveStorage(app), "${Constants.CONTENT_URL}?token=$token", Constants.INDEX_PATH) }
        grantPermissions()
        bindableService()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val started = shadowOf(main).nextStartedActivity
        // A given intent keeps its extras but takes the started intent's component; setComponent
        // returns that same intent.
        controller = Robolectric.buildActivity(PlayerActivity::class.java, intent?.setComponent(started.component) ?: started).setup()
        return controller.get()
    }

    /**
     * Resource 2 is the text-only clip at volume 0.4, and resource 3 is a break whose stopAt is
     * 125 s after the backend's start, which drives the countdown in the side test.
     */
    private val resources = """[{"id": 1, "url": "{base}/content/a.png"}, {"id": 2, "url": "{base}/content/clip.mp4", "volume": 0.4},
        {"id": 3, "url": "{base}/content/x", "text": "Break", "bgColor": "#112233", "fgColor": "#FFFFFF", "stopAt": {t+125}}]"""
    /**
     * The JSON lacks its closing brace: files() appends settingsExtra and then the brace, so
     * extras must begin with a comma. A zoneOffset of 7200 s is UTC+2, the offset the tests use
     * for expected clock values.
     */
    private val settings = """{"mode": {}, "feed": {"font": "courier", "size": 30, "speed": 60}, "zoneOffset": 7200,
        "screenName": "Gym", "javaDateTimeFormat": {"time": "HH:mm", "date": "yyyy-MM-dd"}"""

    /**
     * extra is spliced in before the final brace, so it must start with a comma.
     */
    private fun index(extra: String = "") = """{"main": "{base}/content/main.tsv", "side": "{base}/content/side.tsv",
        "resources": "{base}/content/res.json", "settings": "{base}/content/settings.json", "feed": "{base}/content/feed.tsv",
        "weather": {"temp": "21°", "icon": "i01d"}, "certificateExpireDate": "2030-03-04" $extra}"""

    /**
     * Each tsv line is a time, a tab and a resource id. Main shows 1 from -5 s, video 2 at +3 s,
     * unknown 9 at +6 s and 2 again at +9 s. Side shows break 3 from -5 s and image 1 at +900 s.
     * The feed has a header row and two items already due.
     */
    private fun files(settingsExtra: String = "") = mapOf(
        "main.tsv" to "{t-5}\t1\n{t+3}\t2\n{t+6}\t9\n{t+9}\t2\n",
        "side.tsv" to "{t-5}\t3\n{t+900}\t1\n",
        "res.json" to resources,
        "settings.json" to "$settings $settingsExtra}",
        "feed.tsv" to "time\tmessage\n{t-9}\tFirst news\n{t-8}\tSecond news\n{t+900}\tLater news\n",
    )

    @Test
    fun mainScheduleTurnsItemsIntoTilesAtTheirTimes() {
        val player = start(index(), files())
        val model = player.playerViewModel
        waitUntil { model.mainTile.value is ImageTile }
        assertEquals(player.vb.imageView4, player.vb.main.currentView)
        // Passes +3 s, where video 2 begins.
        advance(4)
        // The future video waited for its time; after the first item a video loops
        val video = model.mainTile.value as MainVideoTile
        assertTrue(video.loop)
        val exo = player.vb.videoView.player as ExoPlayer
        // 0.4 comes from resource 2's volume field.
        assertEquals(0.4f, exo.volume)
        assertEquals(Player.REPEAT_MODE_ONE, exo.repeatMode)
        assertEquals(player.vb.videoView, player.vb.main.currentView)
        // The missing resource 9 is skipped; the same video is posted again
        advance(6)
        // !== checks identity: this must be a fresh tile object, not the one held since +3 s.
        assertTrue(model.mainTile.value is MainVideoTile && model.mainTile.value !== video)
    }

    @Test
    fun failingVideoShowsTheErrorScreenAndItsButtonDismissesIt() {
        val player = start(index(), files())
        // Caching runs as background work, so the loop goes on until a.png lands in the resource
        // directory.
        waitUntil { java.io.File(Content.resolveResourceDir(app), "a.png").exists() }
        val cached = java.io.File(Content.resolveResourceDir(app), "a.png").lastModified()
        // Lets a later rewrite of a.png get a larger modification time than the one just read.
        Thread.sleep(10)
        // Reaching +3 s starts clip.mp4, whose text content cannot play.
        advance(4)
        // The error screen is a framework fragment in the content root, found through the
        // deprecated fragmentManager.
        waitUntil { @Suppress("DEPRECATION") player.fragmentManager.findFragmentById(android.R.id.content) is ErrorFragment }
        @Suppress("DEPRECATION")
        val error = player.fragmentManager.findFragmentById(android.R.id.content) as ErrorFragment
        assertEquals(app.getString(R.string.error_fragment_message), error.message)
        // The cached resources are fetched again
        waitUntil { java.io.File(Content.resolveResourceDir(app), "a.png").lastModified() > cached }
        // The listener is called directly with a null view.
        error.buttonClickListener.onClick(null)
        // Without this the removal would still be pending and the fragment would still be found.
        @Suppress("DEPRECATION")
        player.fragmentManager.executePendingTransactions()
        @Suppress("DEPRECATION")
        assertNull(player.fragmentManager.findFragmentById(android.R.id.content))
    }

    @Test
    fun sideBreakTileCountsDownFeedClockWeatherAndExpiryShow() {
        val player = start(index(), files())
        val vb = player.vb
        // Only two feed items, since the third is due at +900 s.
        waitUntil { player.playerViewModel.leftTile.value is LeftBreakTile && vb.autoScrollContent.adapter!!.itemCount == 2 }
        advance(5)
        val tardy = vb.left.currentView as TardyView
        assertEquals("Break", tardy.findViewById<TextView>(R.id.titleTextView).text)
        // The countdown runs on its own timer
        waitUntil { tardy.findViewById<TextView>(R.id.timeTextView).text.toString().matches(Regex("0[12]:\\d\\d")) }
        val feed = vb.autoScrollContent.adapter as com.sybetra.android.ui.player.FeedAdapter
        assertEquals(listOf("First news", "Second news"), feed.currentList.map { it.message })
        assertEquals(30f, feed.fontSize)
        assertEquals("courier", feed.fontName)
        // Expected values use UTC+2 to match zoneOffset 7200; the date format yyyy-MM-dd gives the
        // same text as LocalDate's ISO form.
        val now = Instant.ofEpochMilli(BugsnagApp.currentTimeMillis()).atOffset(ZoneOffset.ofHours(2))
        assertEquals(now.toLocalDate().toString(), vb.dateTextView.text)
        // Only the hour is compared, so a minute boundary between the view update and this check
        // cannot fail the test.
        assertEquals("%02d".format(now.hour), vb.timeTextView.text.substring(0, 2))
        assertEquals("21°", vb.weatherTextView.text)
        assertTrue(vb.weatherImageView.drawable != null)
        // Derived from certificateExpireDate 2030-03-04.
        assertEquals("License expires on March 4", vb.expireDateView.text)
    }

    @Test
    fun fullscreenHidesTheSideAndOverridingContentReplacesTheSchedule() {
        val player = start(index(""", "overridingContent": "{base}/content/a.png""""), files())
        waitUntil { player.playerViewModel.fullscreen.value == true }
        // The side column and the clock are hidden in fullscreen.
        assertEquals(View.GONE, player.vb.left.visibility)
        assertEquals(View.GONE, player.vb.timeTextView.visibility)
        assertTrue((player.playerViewModel.mainTile.value as ImageTile).src.endsWith("/a.png"))
        // Passes +3 s and +9 s, where the schedule alone would show video 2; the override keeps
        // the image.
        advance(10)
        assertTrue(player.playerViewModel.mainTile.value is ImageTile)
    }

    @Test
    fun broadcastPlaysFullscreenAndIsNotReplayedOnceEnded() {
        val player = start(index(""", "translation": {"id": 7, "url": "ws://127.0.0.1:1/LiveApp/websocket?streamId=s7"}"""), files())
        val model = player.playerViewModel
        waitUntil { model.mainTile.value is TranslationTile }
        assertEquals(player.vb.fullScreenRenderer, player.vb.main.currentView)
        // The end is signalled by calling translationEnded directly.
        player.translationEnded(model.mainTile.value as TranslationTile)
        waitUntil { model.mainTile.value is ImageTile }
        // The ended broadcast's URL is kept, and the schedule's image has returned instead of the
        // translation.
        assertEquals("ws://127.0.0.1:1/LiveApp/websocket?streamId=s7", model.finishedTranslation)
    }

    @Test
    fun autoLaunchedPlayerClosesAtTheEndOfItsForegroundPeriod() {
        val player = start(index(""", "foreground": {"periods": [{"start": {t-60}, "stop": {t+20}}]}"""), files(),
            Intent().putExtra(Constants.INTENT_EXTRA_AUTOSTART, true))
        waitUntil { player.playerViewModel.mainTile.value != null }
        assertFalse(player.isFinishing)
        // 25 s passes the period's stop at +20 s.
        advance(25)
        assertTrue(player.isFinishing)
    }

    @Test
    fun screenPeriodSwitchesToTheScreensIndexAtItsBoundary() {
        val player = start(index(""", "screensPeriods": {"periods": [{"start": {t+60}, "stop": {t+900}, "screenId": 4}],
            "screens": {"4": {"url": "{base}/content/screen4.json"}}}"""), files() + ("screen4.json" to """{"weather": {"temp": "-3°"}}"""))
        waitUntil { player.vb.weatherTextView.text == "21°" }
        advance(60)
        waitUntil { player.vb.weatherTextView.text == "-3°" }
        assertEquals(4L, player.playerViewModel.content.screenId)
    }

    @Test
    fun screenSleepsInTheSleepWindowAndWakesAfter() {
        // The player's time once start() has set the clock
        val now = Instant.now().plusMillis(CLOCK_SHIFT).atOffset(ZoneOffset.ofHours(2))
        // The window starts at a whole minute 60 to 120 s ahead and lasts two minutes; LocalTime
        // prints HH:mm when seconds are zero. Example: at 10:15:40 the window is 10:17 to 10:19.
        val start = now.plusMinutes(2).toLocalTime().withSecond(0).withNano(0)
        val player = start(index(), files(""", "sleep": {"start": "$start", "stop": "${start.plusMinutes(2)}"}"""))
        // -1 is the window's default, meaning no brightness override.
        waitUntil { player.playerViewModel.brightness.value == -1f }
        assertEquals(View.GONE, player.vb.shadowView.visibility)
        // In the example, 150 s reaches 10:18:10, inside the window.
        advance(150)
        assertEquals(0f, player.window.attributes.screenBrightness)
        assertEquals(View.VISIBLE, player.vb.shadowView.visibility)
        // 300 s in all reaches 10:20:40, past the stop.
        advance(150)
        assertEquals(-1f, player.window.attributes.screenBrightness)
    }

    @Test
    fun overnightSleepWindowAlreadyBegunDimsAtOnce() {
        // A zone where the player's time is about 01:00, inside 22:00-03:00
        val utc = Instant.now().plusMillis(CLOCK_SHIFT).epochSecond
        // floorMod gives the offset that brings the clock's second of the day to 3600, folded into
        // ±12 h. Example: 30000 s into the UTC day gives 60000, folded to -26400, and 30000 -
        // 26400 = 3600.
        val offset = Math.floorMod(3600 - utc, 86400L).let { if (it > 43200) it - 86400 else it }
        // Only settings.json contains the zoneOffset text, so the replace leaves other files as
        // they are.
        val player = start(index(), files(""", "sleep": {"start": "22:00", "stop": "03:00"}""")
            .mapValues { it.value.replace("\"zoneOffset\": 7200", "\"zoneOffset\": $offset") })
        waitUntil { player.window.attributes.screenBrightness == 0f }
    }

    @Test
    fun scheduledRestartAndRebootHappenAtTheirMinute() {
        val now = Instant.now().plusMillis(CLOCK_SHIFT).atOffset(ZoneOffset.ofHours(2))
        // Restart is two minutes ahead and reboot the minute after. The restart minute begins 60
        // to 120 s ahead and the reboot minute 120 to 180 s ahead, so advance(185) covers both.
        val minute = now.hour * 60 + now.minute + 2
        val player = start(index(), files(""", "restart": {"time": $minute, "days": []}, "reboot": {"time": ${minute + 1}, "days": []}"""))
        waitUntil { player.playerViewModel.settings.value != null }
        assertFalse(player.isFinishing)
        advance(185)
        assertTrue(player.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(player).nextStartedActivity.component?.className)
        val power = app.getSystemService(PowerManager::class.java)
        // The PowerManager shadow records each reboot reason.
        assertEquals(listOf("scholastic reboot"), shadowOf(power).rebootReasons)
    }

    @Test
    fun portraitModeAndOverrideActivityApply() {
        // The later settings.json pair replaces the one from files(), with portrait mode and an
        // empty feed object.
        val player = start(index(""", "overrideActivity": {"packageName": "com.example.tv", "className": "com.example.tv.Live"}"""),
            files() + ("settings.json" to """{"mode": {"portrait": true}, "feed": {}}"""))
        waitUntil { player.playerViewModel.extraActivity.value != null }
        assertEquals("com.example.tv.Live", shadowOf(player).nextStartedActivity.component?.className)
        // No main tile is posted while an override activity is set.
        assertEquals(null, player.playerViewModel.mainTile.value)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.requestedOrientation)
    }

    @Test
    fun menuShowsInfoHealthPauseAndClose() {
        val player = start(index(), files())
        val vb = player.vb
        // Gym comes from screenName in settings.
        waitUntil { player.playerViewModel.mainTile.value != null && vb.textViewScreen.text == "Gym" }
        vb.btnCornerFold.performClick()
        assertEquals(View.VISIBLE, vb.btnsMenu.visibility)
        vb.btnInfo.performClick()
        assertEquals(View.VISIBLE, vb.infoLayout.visibility)
        assertEquals("1.0", vb.textViewBuild.text)
        vb.btnPause.performClick()
        assertFalse((vb.videoView.player as ExoPlayer).playWhenReady)
        vb.btnHealth.performClick()
        // Idling lets the pending fragment transaction commit before the lookup.
        shadowOf(Looper.getMainLooper()).idle()
        val health = player.supportFragmentManager.findFragmentById(R.id.health_fragment_container) as HealthFragment
        assertEquals(4, health.requireView().findViewById<android.widget.LinearLayout>(R.id.health_domains_layout).childCount)
        health.requireView().findViewById<View>(R.id.health_back_btn).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(player.supportFragmentManager.findFragmentById(R.id.health_fragment_container))
        assertTrue(vb.debugView.text.isNotEmpty() && vb.timestampView.text.isNotEmpty())
        vb.btnClose.performClick()
        assertTrue(player.isFinishing)
    }
}
