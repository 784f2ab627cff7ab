/*
 * Plays the content that PlayerViewModel selects. It binds to BackgroundService, whose
 * content-changed callback refreshes the model, and observes the model's LiveData to render tiles,
 * feed, clock, weather, brightness, orientation, audio and settings. One ExoPlayer plays main
 * videos and a second plays audio; translation tiles go to a WebRTC client that draws into
 * fullScreenRenderer. Settings schedule restart and reboot jobs at weekly minutes, and a video
 * playback error shows ErrorFragment and clears downloaded content. Two loops in lifecycleScope
 * ping the service and refresh domain status.
 */
package com.sybetra.android.ui.player

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.PowerManager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewAnimator
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.sybetra.android.BackgroundService
import com.sybetra.android.BugsnagApp
import com.sybetra.android.Constants
import com.sybetra.android.ErrorFragment
import com.sybetra.android.MainActivity
import com.sybetra.android.PermissionActivity
import com.sybetra.android.R
import com.sybetra.android.data.model.ActivityExtra
import com.sybetra.android.data.model.Audio
import com.sybetra.android.data.model.Feed
import com.sybetra.android.data.model.ScreenSettings
import com.sybetra.android.data.model.WeeklyMinute
import com.sybetra.android.databinding.ActivityPlayerBinding
import com.sybetra.android.databinding.HealthWarningBinding
import com.sybetra.android.getIpAddress
import com.sybetra.android.runCmd
import com.sybetra.android.util.Log
import io.antmedia.webrtcandroidframework.api.DefaultWebRTCListener
import io.antmedia.webrtcandroidframework.api.IWebRTCClient
import io.antmedia.webrtcandroidframework.core.WebRTCClient
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PlayerActivity : AppCompatActivity() {
    /**
     * Assigned first thing in onCreate; onVisibilityChanged reads activity.vb, so it works only
     * after that.
     */
    lateinit var vb: ActivityPlayerBinding
    /**
     * Set only once the connection arrives, so code that uses it must check bound first.
     */
    lateinit var service: BackgroundService
    var bound = false

    /**
     * Created on first access. The producers fall back to the activity's default factory and
     * default creation extras, since no extras producer is given.
     */
    val healthViewModel by ViewModelLazy(HealthViewModel::class, ViewModelStoreProducer(this),
        DefaultViewModelFactoryProducer(this), CreationExtrasProducer(null, this))
    val playerViewModel by ViewModelLazy(PlayerViewModel::class, ViewModelStoreProducer(this),
        DefaultViewModelFactoryProducer(this), CreationExtrasProducer(null, this))

    private lateinit var player: ExoPlayer
    private lateinit var audioPlayer: ExoPlayer
    private lateinit var feedAdapter: FeedScrollAdapter
    private lateinit var leftImage: ImageView
    private var healthWarning: HealthWarningBinding? = null
    private var webRTCClient: WebRTCClient? = null
    private var translationStream: String? = null
    private var restartJob: Job? = null
    private var rebootJob: Job? = null
    /**
     * Toggled by the pause button; each later playWhenReady assignment reads it, so new media
     * stays paused too.
     */
    private var paused = false

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, connectedService: IBinder) {
            // The cast holds only for the in-process LocalBinder that BackgroundService returns
            // from onBind.
            service = (connectedService as BackgroundService.LocalBinder).getService()
            // Lets the service's poll loop refresh the model whenever a new index is stored.
            service.onContentChanged = { playerViewModel.refresh() }
            bound = true
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            // With bound false, onDestroy skips unbindService.
            bound = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        vb = ActivityPlayerBinding.inflate(layoutInflater)
        setContentView(vb.root)
        // BackgroundService sets this extra when it launches the player for a foreground period.
        playerViewModel.autoLaunched = intent.getBooleanExtra(Constants.INTENT_EXTRA_AUTOSTART, false)
        // BIND_AUTO_CREATE creates the service if needed, and its onBind starts the polling loops.
        bindService(Intent(this, BackgroundService::class.java), connection, Context.BIND_AUTO_CREATE)
        lifecycleScope.launch { pingServiceLoop(this@PlayerActivity) }
        // The launched coroutine's own scope is passed in, so the loop's isActive check ends it
        // when lifecycleScope is cancelled at destroy.
        lifecycleScope.launch { domainStatusLoop(this, this@PlayerActivity) }

        player = ExoPlayer.Builder(this).build()
        player.addListener(PlayerEventLogger())
        player.addListener(object : Player.Listener {
            // Any playback error of the main video player leads to showError, which also clears
            // downloaded content.
            override fun onPlayerError(error: PlaybackException) = showError()
        })
        vb.videoView.player = player
        audioPlayer = ExoPlayer.Builder(this).build()
        feedAdapter = FeedScrollAdapter(this, vb.autoScrollContent)
        leftImage = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        // Gives the left area an image child that showTile can display for image and empty tiles.
        vb.left.addView(leftImage)
        setMenu()
        observe()
        // skipPermission lives in the companion, so once set it holds for every later instance in
        // the process.
        if (!skipPermission && healthViewModel.overlayPermissionPromptNeeded) {
            startActivity(Intent(this, PermissionActivity::class.java))
        }
        playerViewModel.refresh()
    }

    override fun onDestroy() {
        if (bound) unbindService(connection)
        player.release()
        audioPlayer.release()
        stopTranslation()
        super.onDestroy()
    }

    private fun setMenu() {
        vb.btnCornerFold.setOnClickListener { vb.btnsMenu.toggle() }
        vb.btnInfo.setOnClickListener { vb.infoLayout.toggle() }
        vb.btnHealth.setOnClickListener { showHealth() }
        vb.btnPause.setOnClickListener {
            paused = !paused
            // Pausing affects the video and audio players together.
            player.playWhenReady = !paused
            audioPlayer.playWhenReady = !paused
        }
        vb.btnClose.setOnClickListener { finish() }
        vb.textViewBuild.text = packageManager.getPackageInfo(packageName, 0).versionName
    }

    private fun View.toggle() {
        visibility = if (visibility == View.VISIBLE) View.GONE else View.VISIBLE
    }

    private fun showHealth() {
        supportFragmentManager.beginTransaction()
            .replace(R.id.health_fragment_container, HealthFragment())
            .addToBackStack(null)
            .commit()
    }

    private fun observe() {
        val model = playerViewModel
        // FunctionObserver casts each value, so every LiveData here must carry the type it is cast
        // to; a null in mainTile or leftTile would throw.
        model.mainTile.observe(this, FunctionObserver { showMain(it as Tile) })
        model.leftTile.observe(this, FunctionObserver { showLeft(it as Tile) })
        model.feed.observe(this, FunctionObserver {
            @Suppress("UNCHECKED_CAST")
            feedAdapter.setFeeds(it as List<Feed>?)
        })
        model.timeString.observe(this, FunctionObserver { vb.timeTextView.text = it as String })
        model.dateString.observe(this, FunctionObserver { vb.dateTextView.text = it as String })
        model.weatherString.observe(this, FunctionObserver { vb.weatherTextView.text = it as String })
        model.weatherIcon.observe(this, FunctionObserver {
            // 0 means no icon; any other value is used as a drawable resource id.
            if (it == 0) vb.weatherImageView.setImageDrawable(null) else vb.weatherImageView.setImageResource(it as Int)
        })
        model.expireString.observe(this, FunctionObserver {
            // A null string hides the expiry label.
            vb.expireDateView.text = it as String?
            vb.expireDateView.visibility = if (it == null) View.GONE else View.VISIBLE
        })
        model.fullscreen.observe(this, FullscreenObserver(vb.left, this, vb.timeTextView,
            vb.dateTextView, vb.weatherImageView, vb.weatherTextView, vb.main.layoutParams))
        model.brightness.observe(this, FunctionObserver {
            // The float goes to the window's screenBrightness. Exactly 0f also shows shadowView,
            // so the screen looks dark.
            window.attributes = window.attributes.apply { screenBrightness = it as Float }
            vb.shadowView.visibility = if (it == 0f) View.VISIBLE else View.GONE
        })
        model.orientation.observe(this, FunctionObserver {
            // 1 selects portrait; every other value, null included, selects landscape.
            requestedOrientation = if (it == 1) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        })
        model.audio.observe(this, FunctionObserver { playAudio(it as Audio) })
        model.loading.observe(this, FunctionObserver {
            vb.loader.visibility = if (it == true) View.VISIBLE else View.GONE
            // Images downloaded meanwhile show now
            if (it == false) {
                // Only image tiles are shown again here; a playing video is left alone.
                model.mainTile.value?.let { tile -> if (tile is ImageTile) showMain(tile) }
                model.leftTile.value?.let { tile -> if (tile is ImageTile) showLeft(tile) }
            }
        })
        model.finish.observe(this, FunctionObserver { if (it == true) finish() })
        model.extraActivity.observe(this, FunctionObserver {
            val extra = it as ActivityExtra
            // The video stops before the other activity starts. If that start fails, the error is
            // logged and the video stays stopped.
            player.stop()
            try {
                startActivity(Intent().setClassName(extra.packageName, extra.className).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (e: Exception) {
                Log.e("OVERRIDE", "cannot start $extra", e)
            }
        })
        // A null settings value changes nothing.
        model.settings.observe(this, FunctionObserver { (it as ScreenSettings?)?.let(::applySettings) })
        model.debug.observe(this, FunctionObserver { vb.debugView.text = it.toString() })
        model.timestamp.observe(this, FunctionObserver { vb.timestampView.text = it.toString() })
        healthViewModel.showHealthWarning.observe(this, FunctionObserver {
            // The warning is inflated into vb.root on the first value and reused afterwards.
            val warning = healthWarning ?: HealthWarningBinding.inflate(layoutInflater, vb.root).also { binding ->
                binding.warningDetailsBtn.setOnClickListener { showHealth() }
                healthWarning = binding
            }
            warning.warningLayout.visibility = if (it == true) View.VISIBLE else View.GONE
        })
    }

    private fun applySettings(settings: ScreenSettings) {
        vb.textViewDevice.text = settings.deviceName ?: ""
        vb.textViewScreen.text = settings.screenName ?: ""
        vb.textViewLocation.text = listOfNotNull(settings.districtName, settings.locationName).joinToString(" / ")
        vb.textViewLan.text = getIpAddress() ?: ""
        feedAdapter.fontName = settings.feed.font
        settings.feed.size?.let { feedAdapter.fontSize = it }
        settings.feed.speed?.let { feedAdapter.speed = it }
        // zoneOffset is in seconds, so 7200 gives UTC+02:00; without it the device's default zone
        // is used.
        val zone = settings.zoneOffset?.let { ZoneOffset.ofTotalSeconds(it) } ?: ZoneId.systemDefault()
        val now = ZonedDateTime.ofInstant(BugsnagApp.nowInstant(), zone)
        // The old job is cancelled first, so re-applying settings does not leave two timers
        // running. When restart is null, restartJob becomes null.
        restartJob?.cancel()
        restartJob = settings.restart?.let { restart ->
            lifecycleScope.launch { restartAfterDelay(delayUntil(restart, now), this@PlayerActivity) }
        }
        rebootJob?.cancel()
        rebootJob = settings.reboot?.let { reboot ->
            lifecycleScope.launch { rebootAfterDelay(delayUntil(reboot, now), this@PlayerActivity) }
        }
    }

    /**
     * Milliseconds until the next weekly minute: time is the minute of the day, days are ISO days
     * of the week (1 is Monday); no days means every day.
     */
    private fun delayUntil(weekly: WeeklyMinute, now: ZonedDateTime): Long {
        val today = now.toLocalDate().atStartOfDay(now.zone).plusMinutes(weekly.time.toLong())
        // Tries today and the next seven days at the set minute. For example, take now as
        // Wednesday 10:00, time 540 and days [1]: Wednesday 09:00 has passed and Thursday to
        // Sunday are not Monday, so the result is Monday 09:00, 428 400 000 ms ahead. With no days
        // it would be Thursday 09:00, 82 800 000 ms ahead. first throws if nothing matches, as
        // with days holding only values outside 1..7.
        val next = (0L..7L).map { today.plusDays(it) }
            .first { it.isAfter(now) && (weekly.days.isEmpty() || it.dayOfWeek.value in weekly.days) }
        return next.toInstant().toEpochMilli() - now.toInstant().toEpochMilli()
    }

    private fun showMain(tile: Tile) {
        Log.d("PLAYER", "main $tile")
        // A new tile stops whatever video or translation is running unless it is of the same kind.
        if (tile !is MainVideoTile) player.stop()
        if (tile !is TranslationTile) stopTranslation()
        when (tile) {
            is MainVideoTile -> {
                vb.main.displayedChild = vb.main.indexOfChild(vb.videoView)
                player.setMediaItem(MediaItem.fromUri(source(tile.src)))
                // A looping tile repeats the single item; otherwise playback ends after one pass.
                player.repeatMode = if (tile.loop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
                player.volume = tile.volume
                // Set before prepare, so a paused player loads the item but does not start it.
                player.playWhenReady = !paused
                player.prepare()
            }
            is TranslationTile -> {
                vb.main.displayedChild = vb.main.indexOfChild(vb.fullScreenRenderer)
                playTranslation(tile)
            }
            else -> showTile(vb.main, vb.imageView4, tile)
        }
    }

    private fun showLeft(tile: Tile) = showTile(vb.left, leftImage, tile)

    // Images and empty tiles show in the area's image view, break tiles in a TardyView
    private fun showTile(area: ViewAnimator, image: ImageView, tile: Tile) {
        (0 until area.childCount).map { area.getChildAt(it) }.filterIsInstance<TardyView>().forEach { area.removeView(it) }
        if (tile is LeftBreakTile) {
            area.addView(TardyView(this, tile))
            // The new TardyView is the last child, so its index is childCount - 1.
            area.displayedChild = area.childCount - 1
            return
        }
        area.displayedChild = area.indexOfChild(image)
        val src = (tile as? SrcTile)?.src
        // Only a preloaded local copy is decoded. Until that copy exists, and whenever decodeFile
        // returns null, the image is cleared; the loading observer shows image tiles again once
        // loading ends.
        image.setImageBitmap(src?.let { playerViewModel.content.preloader.localFile(it) }?.let { BitmapFactory.decodeFile(it.path) })
        image.tag = src
    }

    // The preloaded copy when there is one
    private fun source(url: String): Uri =
        playerViewModel.content.preloader.localFile(url)?.let { Uri.fromFile(it) } ?: Uri.parse(url)

    private fun playAudio(audio: Audio) {
        // With no url the call returns at once, and the audio player keeps whatever it was doing.
        val url = audio.url ?: return
        audioPlayer.setMediaItem(MediaItem.fromUri(source(url)))
        // A missing volume means full volume, 1f.
        audioPlayer.volume = audio.volume ?: 1f
        audioPlayer.playWhenReady = !paused
        audioPlayer.prepare()
    }

    private fun showError() {
        val errorFragment = ErrorFragment()
        @Suppress("DEPRECATION")
        fragmentManager.beginTransaction().add(android.R.id.content, errorFragment).commit()
        @Suppress("DEPRECATION")
        fragmentManager.executePendingTransactions()
        errorFragment.setErrorContent()
        // A damaged download is fetched again
        playerViewModel.clearContent()
    }

    private fun playTranslation(tile: TranslationTile) {
        stopTranslation()
        // A src ending in ?streamId=s1 plays stream s1 from the server url before the '?'. Without
        // that parameter the tile id is used as the stream name.
        val streamId = Uri.parse(tile.src).getQueryParameter("streamId") ?: tile.id.toString()
        val listener = object : DefaultWebRTCListener() {
            // The end of the stream and the lack of any stream both go to translationEnded.
            override fun onPlayFinished(streamId: String) = translationEnded(tile)

            override fun noStreamExistsToPlay(streamId: String) = translationEnded(tile)
        }
        try {
            val client = IWebRTCClient.builder()
                .setActivity(this)
                .setServerUrl(tile.src.substringBefore('?'))
                .addRemoteVideoRenderer(vb.fullScreenRenderer)
                .setWebRTCListener(listener)
                .build()
            // Messages for the socket handler are posted on the main looper.
            client.setWsHandler(TsnWebSocketHandler(client, Handler(mainLooper)))
            webRTCClient = client
            translationStream = streamId
            client.play(streamId)
        } catch (e: Throwable) {
            // WebRTC's native library may be missing
            Log.e("TRANSLATION", "cannot play ${tile.src}", e)
        }
    }

    private fun stopTranslation() {
        // The field is cleared before stop, so a second call does nothing.
        val client = webRTCClient ?: return
        webRTCClient = null
        try {
            client.stop(translationStream)
        } catch (e: Throwable) {
            Log.e("TRANSLATION", "stop", e)
        }
    }

    internal fun translationEnded(tile: TranslationTile) {
        // Moves the update to the main thread, whichever thread the WebRTC listener calls from.
        runOnUiThread {
            // The model is told which source has ended, and then refreshes.
            playerViewModel.finishedTranslation = tile.src
            playerViewModel.refresh()
        }
    }

    fun doRestart() {
        // CLEAR_TASK removes this task's activities, so MainActivity starts in a fresh task.
        startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    fun doReboot() {
        // PowerManager.reboot throws SecurityException when the app lacks the reboot permission;
        // the su command is the fallback.
        try {
            (getSystemService(POWER_SERVICE) as PowerManager).reboot("scholastic reboot")
        } catch (e: SecurityException) {
            runCmd(listOf("su", "-c", "reboot"))
        }
    }

    companion object {
        private var skipPermission = false

        fun setSkipPermission(skip: Boolean) {
            skipPermission = skip
        }

        // Fullscreen hides the side views and lets the main area take the whole width
        fun onVisibilityChanged(left: ViewAnimator, activity: PlayerActivity, timeText: TextView, dateText: TextView,
                                weatherImage: ImageView, weatherText: TextView, layoutParams: ViewGroup.LayoutParams, fullscreen: Boolean) {
            // With fullscreen on, the side views are GONE and main's start is pinned to the
            // parent. With it off, they are VISIBLE and main starts at the end of barrier2.
            val visibility = if (fullscreen) View.GONE else View.VISIBLE
            listOf(left, timeText, dateText, weatherImage, weatherText, activity.vb.autoScrollContent).forEach { it.visibility = visibility }
            (layoutParams as ConstraintLayout.LayoutParams).apply {
                startToStart = if (fullscreen) ConstraintLayout.LayoutParams.PARENT_ID else ConstraintLayout.LayoutParams.UNSET
                startToEnd = if (fullscreen) ConstraintLayout.LayoutParams.UNSET else R.id.barrier2
            }
            // Assigning the params back to the view makes the new constraints take effect.
            activity.vb.main.layoutParams = layoutParams
        }
    }
}
