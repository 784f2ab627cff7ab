/*
 * Robolectric tests of login and startup permissions against a local backend. A good user and
 * password store a 36-character login token and finish LoginActivity. MainActivity then opens the
 * player with a device token the backend accepts. A wrong password stores nothing and shows the
 * refusal. An empty field shows its message with no request. Denying the requested permissions
 * finishes MainActivity without the player, while granting everything except WRITE_SETTINGS still
 * opens it.
 */
package com.sybetra.android

import android.content.Context
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.sybetra.android.ui.login.LoginActivity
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

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val backend = backend(mapOf("index.json" to "{}"))
    private val preferences = app.getSharedPreferences(Constants.PREFERENCES, Context.MODE_PRIVATE)

    @After
    fun stop() = backend.stop()

    /**
     * MainActivity with no device token starts login, and that intent is used to build
     * LoginActivity.
     */
    private fun login(user: String, password: String): LoginActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        login.findViewById<EditText>(R.id.login_user).setText(user)
        login.findViewById<EditText>(R.id.login_password).setText(password)
        login.findViewById<Button>(R.id.login_button).performClick()
        return login
    }

    private fun message(login: LoginActivity) = login.findViewById<TextView>(R.id.login_message).text.toString()

    @Test
    fun goodLoginStoresBothTokensAndReachesThePlayer() {
        grantPermissions()
        val login = login("teacher", "apple")
        waitUntil { login.isFinishing }
        assertEquals(36, preferences.getString(Constants.LOGIN_TOKEN, null)?.length)
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        assertEquals(PlayerActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        // The device token is one the backend knows
        assertEquals(200, kotlinx.coroutines.runBlocking {
            com.sybetra.android.data.model.Content.saveFile(app.cacheDir, "${Constants.CONTENT_URL}?token=${app.getToken()}", "i.json")
        })
    }

    private fun answer(granted: (String) -> Int): MainActivity {
        // A stored AUTH_TOKEN skips login, so MainActivity goes on to request permissions.
        app.getSharedPreferences(Constants.PREFERENCES, Context.MODE_PRIVATE).edit().putString(Constants.AUTH_TOKEN, "t").commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Answers the last request with one result per requested permission, in the same order,
        // taken from granted.
        val request = shadowOf(main).lastRequestedPermission
        @Suppress("DEPRECATION")
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            request.requestedPermissions.map(granted).toIntArray())
        return main
    }

    /**
     * Takes start intents until none is left and returns their class names.
     */
    private fun started(activity: MainActivity) =
        generateSequence { shadowOf(activity).nextStartedActivity }.map { it.component?.className }.toList()

    @Test
    fun deniedPermissionsClose() {
        val denied = answer { android.content.pm.PackageManager.PERMISSION_DENIED }
        assertTrue(denied.isFinishing)
        assertFalse(started(denied).contains(PlayerActivity::class.java.name))
    }

    @Test
    fun grantedPermissionsOpenThePlayer() {
        // The dialog never grants the special settings permission
        val granted = answer {
            if (it == android.Manifest.permission.WRITE_SETTINGS) android.content.pm.PackageManager.PERMISSION_DENIED
            else android.content.pm.PackageManager.PERMISSION_GRANTED
        }
        assertTrue(started(granted).contains(PlayerActivity::class.java.name))
    }

    @Test
    fun wrongPasswordStoresNothingAndSaysSo() {
        val login = login("teacher", "pear")
        waitUntil { message(login) == app.getString(R.string.login_refused) }
        assertFalse(login.isFinishing)
        assertNull(preferences.getString(Constants.LOGIN_TOKEN, null))
        assertEquals("", app.getToken())
    }

    @Test
    fun emptyFieldSendsNoRequest() {
        // Points the backend at port 1, which refuses connections, so any request would fail. The
        // empty-field message must still appear at once, with no waitUntil.
        System.setProperty("sybetra.backend", "http://127.0.0.1:1")
        val login = login("teacher", "")
        assertEquals(app.getString(R.string.login_empty), message(login))
        assertFalse(login.isFinishing)
    }
}
