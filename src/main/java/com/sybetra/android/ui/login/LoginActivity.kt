/*
 * Takes a user and password and, off the main thread, trades them for two tokens in turn. A JSON
 * login body posted to LOGIN_URL_PATH yields the login token, which is stored and then sent as a
 * Bearer header, with an empty JSON object, to TOKEN_URL_PATH to get the auth token. Both tokens
 * go into the PREFERENCES shared preferences. On success MainActivity starts and this activity
 * finishes; otherwise the string resource id returned by login is shown.
 */
package com.sybetra.android.ui.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.sybetra.android.Constants
import com.sybetra.android.MainActivity
import com.sybetra.android.R
import com.sybetra.android.util.Log
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Signs the device in: the user's login token first, then the device token (auth_token).
 */
class LoginActivity : AppCompatActivity() {
    private val client = HttpClient { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        val message = findViewById<TextView>(R.id.login_message)
        findViewById<Button>(R.id.login_button).setOnClickListener {
            // Only the user name is trimmed, so a user of spaces alone counts as empty while
            // spaces in a password are kept.
            val user = findViewById<EditText>(R.id.login_user).text.toString().trim()
            val password = findViewById<EditText>(R.id.login_password).text.toString()
            if (user.isEmpty() || password.isEmpty()) {
                message.setText(R.string.login_empty)
                return@setOnClickListener
            }
            message.setText(R.string.login_progress)
            lifecycleScope.launch {
                // The network work runs on IO, and the result is handled back on the main thread.
                // lifecycleScope cancels the request if the activity is destroyed.
                val error = withContext(Dispatchers.IO) { login(user, password) }
                if (error == null) {
                    startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                    finish()
                } else {
                    message.setText(error)
                }
            }
        }
    }

    // Returns the message to show, or null when both tokens are stored
    private suspend fun login(user: String, password: String): Int? = try {
        val loginToken = token(Constants.LOGIN_URL_PATH, buildJsonObject {
            put("login", user)
            put("password", password)
        }.toString(), null) ?: return R.string.login_refused
        val preferences = getSharedPreferences(Constants.PREFERENCES, Context.MODE_PRIVATE)
        // commit writes synchronously, which is acceptable on this IO thread. The login token
        // stays stored even if the second step is refused.
        preferences.edit().putString(Constants.LOGIN_TOKEN, loginToken).commit()
        // The second request authenticates with the login token just received.
        val authToken = token(Constants.TOKEN_URL_PATH, "{}", loginToken) ?: return R.string.login_refused
        preferences.edit().putString(Constants.AUTH_TOKEN, authToken).commit()
        null
    } catch (e: Exception) {
        Log.e("LOGIN", "login failed", e)
        R.string.login_unreachable
    }

    private suspend fun token(path: String, body: String, bearer: String?): String? {
        val response = client.post(Constants.BASE_URL + path) {
            contentType(ContentType.Application.Json)
            bearer?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            setBody(body)
        }
        if (!response.status.isSuccess()) return null
        // A body of {"token":"t1"} gives "t1" and a body without token gives null. A body that is
        // not a JSON object throws, which login catches.
        return Json.parseToJsonElement(response.bodyAsText()).jsonObject["token"]?.jsonPrimitive?.content
    }
}
