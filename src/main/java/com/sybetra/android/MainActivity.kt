package com.sybetra.android

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.PowerManager
import android.view.View
import android.view.WindowManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.sybetra.android.ui.login.LoginActivity
import com.sybetra.android.ui.player.PlayerActivity

class MainActivity : AppCompatActivity() {

    private val permissions: Array<String> =
        arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
        )

    private val REQUEST_PERMISSIONS = 123

    private fun gotoLogin() {

        val loginIntent = Intent(this, LoginActivity::class.java)

        startActivity(loginIntent)
    }

    private fun gotoPlayer(){
        val playerIntent = Intent(this, PlayerActivity::class.java)

        startActivity(playerIntent)

        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        if (getToken().isEmpty()) {
            gotoLogin()
            finish()
            return
        }

        // Order matters: if the permissions are already granted, go straight to the player.
        // Otherwise RootInstaller gets one try before the user is prompted.
        if(hasPermissions()){
            gotoPlayer()
        }else if(this.tryRootPermissions()){
            gotoPlayer()
        }else{
            requestPermissions();
        }

    }

    private fun requestPermissions() {
        // This is registered during onCreate, before the activity reaches STARTED. Registering
        // after that point throws IllegalStateException.
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { result ->
            if (result.values.all { it }) {
                gotoPlayer()
            }
            // This runs either way. On denial this activity closes without opening the player. On
            // grant it repeats the finish already done in gotoPlayer.
            finish()
        }.launch(
            permissions
        )
    }

    private fun tryRootPermissions(): Boolean {
        // The grant is re-read from the system afterwards, so the outcome of setPermissions does
        // not decide the result by itself.
        RootInstaller.setPermissions()

        return hasPermissions()
    }

    private fun hasPermissions(): Boolean =
        permissions.all {
            ContextCompat.checkSelfPermission(this, it) ==
                    PackageManager.PERMISSION_GRANTED
        }

    /**
     * Restart current activity
     */
    private fun restart() {
        // The intent is read before finishing so the relaunch carries the same action and extras.
        val intent = intent
        finish()
        startActivity(intent)
    }

    /**
     * @return Version name of the application followed by the version code in brackets
     */
    private fun getVersion(): CharSequence? {
        val pInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
        val version = pInfo.versionName
        // Combined as in "1.2 (34)" for versionName 1.2 and versionCode 34.
        val build = pInfo.versionCode
        val buildstring = " ($build)"
        return version + buildstring
    }

    /**
     * Reboot the system
     */
    fun reboot() {
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        pm.reboot("scholastic reboot")
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Re-applied on every focus gain, because the non-sticky immersive flags are cleared once
        // the user reveals the bars.
        if (hasFocus) {
            hideSystemUI()
        }
    }

    private fun setAlwaysOn() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Used to hide the status and OS navigation menu controls
     */
    private fun hideSystemUI() {
        // Enables regular immersive mode.
        // For "lean back" mode, remove SYSTEM_UI_FLAG_IMMERSIVE.
        // Or for "sticky immersive," replace it with SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE or
                // Set the content to appear under the system bars so that the
                // content doesn't resize when the system bars hide and show.
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or // Hide navigation bar
                View.SYSTEM_UI_FLAG_FULLSCREEN)
    }

}
