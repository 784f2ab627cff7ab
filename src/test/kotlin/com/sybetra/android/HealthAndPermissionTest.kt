/*
 * Robolectric tests of the player's overlay permission prompt and health warning. With overlays
 * not allowed, the player opens PermissionActivity. Its allow button launches the system overlay
 * settings; the activity stays open after that result and finishes once overlays become allowed.
 * Skip finishes it at once, and a later player does not ask again. With overlays allowed and an
 * empty index, the health checks fail to reach the listed hosts and show the warning. The
 * warning's button opens HealthFragment, which shows bad networking, marks an optional host and
 * shows the permission as enabled.
 */
package com.sybetra.android

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.sybetra.android.ui.player.HealthFragment
import com.sybetra.android.ui.player.PlayerActivity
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
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class HealthAndPermissionTest {
    private val backend = backend(mapOf("index.json" to "{}"))

    @After
    fun stop() = backend.stop()

    /**
     * Signs in, grants permissions and binds the service, then launches the player from the intent
     * that MainActivity starts.
     */
    private fun startPlayer(): PlayerActivity {
        signIn(backend)
        grantPermissions()
        bindableService()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    @Test
    fun overlayPromptOpensThePermissionScreenWhichFinishesOnceGrantedOrSkipped() {
        val settings = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${app.packageName}"))
        // Registers a settings activity for the overlay intent so the intent resolves in the test
        // package manager.
        shadowOf(app.packageManager).addResolveInfoForIntent(settings, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Overlay" }
        })
        ShadowSettings.setCanDrawOverlays(false)
        val player = startPlayer()
        val request = shadowOf(player).nextStartedActivity
        assertEquals(PermissionActivity::class.java.name, request.component?.className)

        val permission = Robolectric.buildActivity(PermissionActivity::class.java, request).setup().get()
        assertFalse(permission.isFinishing)
        permission.findViewById<View>(R.id.permission_allow).performClick()
        val opened = shadowOf(permission).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.intent.action)
        // Result code 0 arrives while overlays are still off, so the screen must stay open.
        shadowOf(permission).receiveResult(opened.intent, 0, null)
        assertFalse(permission.isFinishing)
        ShadowSettings.setCanDrawOverlays(true)
        // The screen finishes only after time moves on, so the grant is noticed on a later check
        // and not on the result.
        advance(2)
        assertTrue(permission.isFinishing)

        ShadowSettings.setCanDrawOverlays(false)
        val again = Robolectric.buildActivity(PermissionActivity::class.java).setup().get()
        again.findViewById<View>(R.id.permission_skip).performClick()
        assertTrue(again.isFinishing)
        // Drains the queued start intents so the next check sees only what the new player starts.
        while (shadowOf(app).nextStartedActivity != null) continue
        val next = startPlayer()
        assertNull(shadowOf(next).nextStartedActivity)
        // Resets the skip state kept on PlayerActivity so later tests are asked again.
        PlayerActivity.setSkipPermission(false)
    }

    @Test
    fun failingDomainsRaiseTheWarningWhoseButtonOpensTheHealthScreen() {
        ShadowSettings.setCanDrawOverlays(true)
        val player = startPlayer()
        // The listed hosts can't be reached from here
        waitUntil { player.healthViewModel.showHealthWarning.value == true }
        val warning = player.findViewById<View>(R.id.warning_layout)
        assertEquals(View.VISIBLE, warning.visibility)
        player.findViewById<View>(R.id.warning_details_btn).performClick()
        waitUntil { player.supportFragmentManager.findFragmentById(R.id.health_fragment_container) != null }
        val health = player.supportFragmentManager.findFragmentById(R.id.health_fragment_container) as HealthFragment
        val view = health.requireView()
        // Waits until every domain has a result before reading the text.
        waitUntil { player.healthViewModel.domains.value.none { it.available == null } }
        assertEquals(app.getString(R.string.health_networking_bad), view.findViewById<TextView>(R.id.health_networking_description).text)
        // The third row is an optional host: its description says so, and it has an end drawable.
        val row = view.findViewById<LinearLayout>(R.id.health_domains_layout).getChildAt(2)
        assertEquals(app.getString(R.string.health_networking_optional), row.findViewById<TextView>(R.id.health_domain_description).text)
        assertTrue(row.findViewById<TextView>(R.id.health_domain_name).compoundDrawablesRelative[2] != null)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.health_permission_enabled).visibility)
    }
}
