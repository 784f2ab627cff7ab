/*
 * Robolectric tests of the background service against a local backend whose index sets the weather
 * and forces the player to the foreground. The player must get settings again only after the index
 * changes. Status posts must carry the device identity once, and again only after it changes. A
 * server date must correct the clock unless time sync is disabled. The service must start the
 * player with autostart unless the player keeps pinging. advance moves time forward, and waitUntil
 * waits for a condition.
 */
package com.sybetra.android

import android.content.Context
import android.content.Intent
import com.sybetra.android.ui.player.PlayerActivity
import java.io.File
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

@RunWith(RobolectricTestRunner::class)
class BackgroundServiceTest {
    private val backend = backend(mapOf(
        "index.json" to """{"weather": {"temp": "5°"}, "foreground": {"force": true}}""",
    ))
    private val token = signIn(backend)

    @After
    fun stop() = backend.stop()

    /**
     * Decodes every status body the backend received for this token.
     */
    private fun statuses() = backend.statuses(token).map { kotlinx.serialization.json.Json.decodeFromString<StatusRequestBody>(it) }

    @Test
    fun newIndexReachesThePlayerAndAnUnchangedOneDoesNot() {
        grantPermissions()
        bindableService()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val player = Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        waitUntil { player.vb.weatherTextView.text == "5°" }
        var refreshes = 0
        // observeForever can deliver the current value at once, so the counter is reset after
        // registering.
        player.playerViewModel.settings.observeForever { refreshes++ }
        refreshes = 0
        // Polls the index again while it is unchanged; no settings may be posted.
        advance(31)
        waitUntil { true }
        assertEquals(0, refreshes)
        // Dates the file ahead of the app clock so the next fetch treats it as modified.
        File(backend.root, "index.json").apply { writeText(readText().replace("5°", "9°")); setLastModified(BugsnagApp.currentTimeMillis() + 5000) }
        advance(31)
        waitUntil { player.vb.weatherTextView.text == "9°" }
        assertTrue(refreshes > 0)
    }

    @Test
    fun statusCarriesTheIdentityOnceAndAnIntentRearmsItOnlyOnChange() {
        val service = bindableService()
        val identity = Intent().putExtra("addr", "10.1.1.1").putExtra("serial", "SN9").putExtra("myid", "room-12")
        service.onStartCommand(identity, 0, 1)
        waitUntil { statuses().isNotEmpty() }
        // The identity joins addr, serial and myid with "\n---\n".
        assertEquals("10.1.1.1\n---\nSN9\n---\nroom-12", statuses()[0].identity)
        assertEquals(app.packageName, statuses()[0].appId)
        // The player never pinged
        assertTrue(statuses()[0].standby)
        // The same identity again does not rearm it, so the status 600 later carries none.
        service.onStartCommand(identity, 0, 2)
        advance(600)
        waitUntil { statuses().size == 2 }
        assertNull(statuses()[1].identity)
        // putExtra changes the same intent, so only myid differs. The ping 5 before the status
        // makes standby false.
        service.onStartCommand(identity.putExtra("myid", "room-14"), 0, 3)
        advance(595)
        service.ping()
        advance(5)
        waitUntil { statuses().size == 3 }
        assertEquals("10.1.1.1\n---\nSN9\n---\nroom-14", statuses()[2].identity)
        assertFalse(statuses()[2].standby)
    }

    @Test
    fun serverDateCorrectsTheClockUnlessTimeSyncIsDisabled() {
        val disabled = app.getSharedPreferences(Constants.PREFERENCES_TIME, Context.MODE_PRIVATE)
        bindableService()
        waitUntil { statuses().isNotEmpty() }
        // Sync is off in these tests: the clock stays an hour ahead of the server
        assertTrue(BugsnagApp.currentTimeMillis() - System.currentTimeMillis() > 3_500_000)
        // Writing false to the disabled flag turns sync on; the next status's server date must
        // bring the clock within 30 s.
        disabled.edit().putBoolean(Constants.PREFERENCES_TIME_SYNC_DISABLED, false).commit()
        advance(600)
        waitUntil { statuses().size == 2 }
        waitUntil { Math.abs(BugsnagApp.currentTimeMillis() - System.currentTimeMillis()) < 30_000 }
    }

    @Test
    fun foregroundStartsThePlayerWithAutostartWhenItDoesNotPing() {
        val service = bindableService()
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        val started = shadowOf(app).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, started.component?.className)
        assertTrue(started.getBooleanExtra(Constants.INTENT_EXTRA_AUTOSTART, false))
        // A player that pings is left alone
        repeat(12) {
            service.ping()
            advance(3)
        }
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
