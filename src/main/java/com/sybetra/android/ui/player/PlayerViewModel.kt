/*
 * Turns loaded content into LiveData that the player screen observes. refreshContent asks Content
 * to refresh, then picks one mode: an override activity, overriding fullscreen content, shutdown,
 * a translation, or the normal schedule. The normal schedule calls refreshJobs, which cancels and
 * relaunches coroutines for the main and side tiles, the clock, foreground periods, the feed,
 * sleep brightness and the preloader. Each job runs in viewModelScope and is kept in a var, so the
 * next refresh can cancel it before a replacement starts. Tile jobs record resource use in a
 * shared map, and an hourly job flushes that map to the preloader.
 */
package com.sybetra.android.ui.player

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.sybetra.android.BugsnagApp
import com.sybetra.android.R
import com.sybetra.android.content.Preloader
import com.sybetra.android.data.model.ActivityExtra
import com.sybetra.android.data.model.Audio
import com.sybetra.android.data.model.Content
import com.sybetra.android.data.model.ContentIndex
import com.sybetra.android.data.model.Feed
import com.sybetra.android.data.model.FeedQueue
import com.sybetra.android.data.model.ForegroundSettings
import com.sybetra.android.data.model.QueueItem
import com.sybetra.android.data.model.Resource
import com.sybetra.android.data.model.ScreenPeriods
import com.sybetra.android.data.model.ScreenSettings
import com.sybetra.android.data.model.TsvQueue
import com.sybetra.android.util.Log
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.min
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class PlayerViewModel(
  app: Application,
) : AndroidViewModel(app) {
  val timestamp = MutableLiveData<Long>()
  val debug = MutableLiveData<Int>()
  val mainTile = MutableLiveData<Tile>()
  val leftTile = MutableLiveData<Tile>()
  val feed = MutableLiveData<List<Feed>>()
  val weather = MutableLiveData<Weather>()
  val fullscreen = MutableLiveData<Boolean>()
  val brightness = MutableLiveData<Float>()
  val audio = MutableLiveData<Audio>()
  val orientation = MutableLiveData<Int>()
  val dateString = MutableLiveData<String>()
  val timeString = MutableLiveData<String>()
  val weatherString = MutableLiveData<String>()
  val weatherIcon = MutableLiveData<Int>()
  val expireString = MutableLiveData<String?>(null)
  val loading = MutableLiveData<Boolean>(false)
  val finish = MutableLiveData<Boolean>()
  val settings = MutableLiveData<ScreenSettings>()
  val extraActivity = MutableLiveData<ActivityExtra>()

  var debugNextTimestamp: Long? = null
  /**
   * These are placeholder jobs, so cancel() is valid before the first refresh assigns real ones.
   */
  private var mainJob: Job = Job()
  private var leftJob: Job = Job()
  private var timeJob: Job = Job()
  private var periodJob: Job = Job()
  private var feedJob: Job = Job()
  private var sleepJob: Job = Job()
  private var screenPeriodJob: Job = Job()

  /**
   * This job starts completed, so the first refreshJobs or clearContent sees it inactive and
   * launches the loader. After that, a loader is only launched again once the previous one has
   * finished.
   */
  private var loaderJob: Job = Job().also { it.complete() }

  private val contentTimestampJob: Job = launchContentTimestampJob()
  private val debugJob: Job = viewModelScope.launch { runDebugTicker() }
  private val timestampJob: Job = viewModelScope.launch { runTimestampTicker() }
  /**
   * Maps each resource id to its last use time in epoch milliseconds. A fresh map replaces it
   * after each hourly flush.
   */
  private var resourceUsageTimestamp: MutableMap<Long, Long> = mutableMapOf()

  internal val content: Content = Content(getApplication())

  var autoLaunched: Boolean? = null
    set(value) {
      Log.d("SHUTDOWN", "set autolaunch = $value")
      field = value
    }

  /**
   * An unknown or missing icon code makes refreshJobs post 0 as the icon.
   */
  private val weatherMap = mapOf(
    "i01d" to R.drawable.i01d,
    "i01n" to R.drawable.i01n,
    "i02d" to R.drawable.i02d,
    "i02n" to R.drawable.i02n,
    "i03d" to R.drawable.i03d,
    "i03n" to R.drawable.i03n,
    "i04d" to R.drawable.i04d,
    "i04n" to R.drawable.i04n,
    "i09d" to R.drawable.i09d,
    "i09n" to R.drawable.i09n,
    "i10d" to R.drawable.i10d,
    "i10n" to R.drawable.i10n,
    "i11d" to R.drawable.i11d,
    "i11n" to R.drawable.i11n,
    "i13d" to R.drawable.i13d,
    "i13n" to R.drawable.i13n,
    "i50d" to R.drawable.i50d,
    "i50n" to R.drawable.i50n,
  )

  fun refresh() {
    viewModelScope.launch {
      refreshContent()
    }
  }

  val isReady: Boolean
    get() = content.isReady

  val contentIndex: ContentIndex?
    get() = content.contentIndex

  /**
   * Posts a formatted expiry message, or null when neither date is set. A certificate date wins
   * over a trial date. LocalDate.parse expects ISO yyyy-MM-dd text and throws on anything else.
   */
  private fun refreshExpireDate(c: ContentIndex?) {
    var dateString: String? = null
    if (c?.certificateExpireDate != null) {
      val f = DateTimeFormatter.ofPattern("MMMM d")
      val d = LocalDate.parse(c.certificateExpireDate)
      dateString = "License expires on ${d.format(f)}"
    } else if (c?.trialExpireDate != null) {
      val f = DateTimeFormatter.ofPattern("MMMM d")
      val d = LocalDate.parse(c.trialExpireDate)
      dateString = "The trial period expires on ${d.format(f)}"
    }

    expireString.postValue(dateString)
  }

  private suspend fun refreshContent(
    needLoad: Boolean = true,
  ) {
    Log.v("PLAYER", "refresh")
    Log.v("PLAYER", "need load $needLoad")
    // The result is negated and only logged.
    val loaded = !content.refresh(needLoad)
    content.screensPeriods?.let { p ->
      Log.d("SCREEN PERIODS", p.toString())
      // The previous period job is cancelled first, so only one scheduled refresh is pending at a
      // time.
      screenPeriodJob.cancel()
      screenPeriodJob = launchScreenPeriodJob(p)
    } ?: also {
      if (screenPeriodJob.isActive) {
        Log.d("SCREEN PERIODS", "stop job")
        screenPeriodJob.cancel()
      }
    }
    Log.v("PLAYER", "loaded $loaded")
    orientation.postValue(if (content.settings?.mode?.portrait == true) 1 else 0)
    refreshExpireDate(c = content.contentIndex)
    // An override activity wins over every other mode: all content jobs are cancelled and the
    // method returns before settings are posted.
    content.contentIndex?.overrideActivity?.let {
      Log.d("OVERRIDE", content.contentIndex?.overrideActivity.toString())
      extraActivity.postValue(it)
      cancelJobs()
      return
    }
    content.settings?.let {
      settings.postValue(content.settings)
    }
    if (content.hasOverridingContent) {
      fullscreen.postValue(true)
      val tile = mainTile.value
      // The main tile is replaced only when its source differs, so repeated refreshes do not
      // restart content that is already showing.
      if ((tile as? SrcTile)?.src != content.overridingContent) {
        cancelJobs()
        mainTile.postValue(
          SrcTileFactory.main.from(
            Resource(-1, content.overridingContent),
          ),
        )
      }
    } else if (autoLaunched == true && content.isShutdownRequired) {
      // Shutdown only applies when the screen was auto-launched.
      Log.d("SHUTDOWN", "alert posted finish")
      finish.postValue(true)
      cancelJobs()
    } else if (content.translation != null && content.translation?.url != finishedTranslation) {
      content.translation!!.let {
        val value = mainTile.value
        val mainHasTranslationId = value?.id != null && value.id == content.translation?.id
        // The translation is restarted only when the main tile is not already showing it by both
        // id and url. Clearing finishedTranslation lets it be marked finished again later.
        if (!mainHasTranslationId || (value as? SrcTile)?.src != it.url) {
          finishedTranslation = null
          cancelJobs()
          mainTile.postValue(SrcTileFactory.main.from(it))
          fullscreen.postValue(true)
        }
      }
    } else {
      // Null settings or mode also give fullscreen; only an explicit false turns it off.
      fullscreen.postValue(content.settings?.mode?.fullscreen != false)
      refreshJobs()
    }
  }

  /**
   * Schedules a single refresh at the next period boundary: the stop of the period containing now,
   * else the earliest future start. With now = 1000 and a period [500, 2000], it waits 1000 ms.
   * With future periods starting at 3000 and 1500, it waits until 1500. With no period ahead,
   * nextRefresh stays 0, delta is negative, and the job ends.
   */
  private fun launchScreenPeriodJob(
    screensPeriods: ScreenPeriods,
  ): Job {
    return viewModelScope.launch {
      val nowMs = BugsnagApp.currentTimeMillis()
      var nextRefresh = 0L
      Log.d("SCREENS", nowMs.toString())
      for (period in screensPeriods.periods) {
        Log.d("SCREENS", period.toString())
        if (period.start < nowMs && nowMs < period.stop) {
          Log.d("SCREENS", "in period")
          nextRefresh = period.stop
          break
        } else if (nowMs < period.start) {
          nextRefresh = when {
            nextRefresh > 0 -> min(nextRefresh, period.start)
            else -> period.start
          }
          Log.d("SCREENS", "future period, start in ${nextRefresh - nowMs}")
        }
      }
      val delta = nextRefresh - nowMs
      if (delta < 0) {
        Log.d("SCREENS", "no period ahead")
        return@launch
      }
      Log.d("SCREENS", "refresh in $delta")
      delay(delta)
      Log.d("SCREENS", "refresh now")
      // refresh() launches refreshContent, which cancels this job and schedules the next boundary.
      refresh()
    }
  }

  /**
   * screenPeriodJob, loaderJob and the ticker jobs are left running.
   */
  private fun cancelJobs() {
    mainJob.cancel()
    leftJob.cancel()
    timeJob.cancel()
    periodJob.cancel()
    feedJob.cancel()
    sleepJob.cancel()
  }

  private fun refreshJobs() {
    settings.postValue(content.settings)

    // Each job is cancelled before reassignment, because the old reference is lost once the var is
    // overwritten.
    mainJob.cancel()
    mainJob = launchTileJob(SrcTileFactory.main, mainTile, content.main)

    leftJob.cancel()
    leftJob = launchTileJob(SrcTileFactory.left, leftTile, content.side)

    timeJob.cancel()
    timeJob = launchTimeJob(content.settings)

    periodJob.cancel()
    periodJob = launchPeriodJob(foreground = content.contentIndex?.foreground)

    weatherString.postValue(content.weather?.temp ?: "")
    weatherIcon.postValue(weatherMap[content.weather?.icon ?: ""] ?: 0)

    feedJob.cancel()
    feedJob = launchFeedJob(content.feed)

    sleepJob.cancel()
    sleepJob = launchSleepJob(content.settings)

    Log.d("LOADER", "job $loaderJob active ${loaderJob.isActive}")
    // A loader that is still running is not restarted.
    if (!loaderJob.isActive) {
      loaderJob = launchLoaderJob(content.preloader)
    }
  }

  private fun launchLoaderJob(
    preloader: Preloader?,
  ): Job {
    return viewModelScope.launch {
      runLoaderJob(preloader, this@PlayerViewModel)
    }
  }

  private fun launchContentTimestampJob(): Job {
    return viewModelScope.launch {
      // Hourly flush of resource usage times to the preloader
      while (isActive) {
        delay(1.hours.inWholeMilliseconds)
        // Entries whose resource is no longer in resourceMap are dropped without being flushed.
        resourceUsageTimestamp.forEach { entry ->
          val resourceId = entry.key
          val timestamp = entry.value
          val resource = content.resourceMap[resourceId]
          resource ?: return@forEach
          content.preloader.timestampUrl(resource.url, timestamp)
        }
        resourceUsageTimestamp = mutableMapOf()
      }
    }
  }

  /**
   * Brightness is -1f after 5 s, 0f inside the sleep window, and -1f again at its stop, after
   * which the job relaunches itself. Take a window of 22:00–06:00 at now = 03:00. The stop moves
   * to tomorrow 06:00, but now is before today's 06:00, so the window becomes yesterday 22:00 to
   * today 06:00. Since now is inside it, brightness goes to 0 at once until 06:00. At 08:00, the
   * window is today 22:00 to tomorrow 06:00, and the job waits until 22:00.
   */
  private fun launchSleepJob(settings: ScreenSettings?): Job = viewModelScope.launch {
    delay(5.seconds.inWholeMilliseconds)
    brightness.postValue(-1f)
    val sleep = settings?.sleep
    if (settings == null || sleep == null) {
      brightness.postValue(-1f)
      return@launch
    }
    // zoneOffset is a total offset in seconds and replaces the system zone.
    var zone = ZoneId.systemDefault()
    settings.zoneOffset?.let { offset ->
      zone = ZoneOffset.ofTotalSeconds(offset)
    }
    val now = ZonedDateTime.ofInstant(BugsnagApp.nowInstant(), zone)
    val today = now.toLocalDate()
    var sleepStart = LocalTime.parse(sleep.start).atDate(today).atZone(zone)
    var sleepStop = LocalTime.parse(sleep.stop).atDate(today).atZone(zone)
    // An overnight window, e.g. 22:00 to 06:00, ends on the next day; before its stop time the
    // window that began yesterday is the one in effect.
    if (sleepStart.isAfter(sleepStop)) {
      sleepStop = LocalTime.parse(sleep.stop).atDate(today.plusDays(1)).atZone(zone)
      if (now.isBefore(sleepStop.minusDays(1))) {
        sleepStart = sleepStart.minusDays(1)
        sleepStop = sleepStop.minusDays(1)
      }
    }
    // A same-day window that has already ended is moved to tomorrow. For example, 13:00–14:00 seen
    // at 15:00 becomes tomorrow's 13:00–14:00.
    if (now.isAfter(sleepStop)) {
      sleepStart = sleepStart.plusDays(1)
      sleepStop = sleepStop.plusDays(1)
    }
    Log.d("SLEEP", "$sleepStart $sleepStop")
    if (now.isBefore(sleepStart) && now.isBefore(sleepStop)) {
      delay(sleepStart.toInstant().toEpochMilli() - BugsnagApp.currentTimeMillis())
    }
    brightness.postValue(0f)
    delay(sleepStop.toInstant().toEpochMilli() - BugsnagApp.currentTimeMillis())
    brightness.postValue(-1f)
    // Reassigning sleepJob means a later cancelJobs cancels the newest cycle rather than this
    // finished one.
    sleepJob = launchSleepJob(settings)
  }

  private fun launchFeedJob(feedQueue: FeedQueue?): Job {
    return viewModelScope.launch {
      runFeedJob(feedQueue, model = this@PlayerViewModel)
    }
  }

  /**
   * This job acts only when the screen was auto-launched and foreground is not forced. If now lies
   * strictly inside a foreground period, it posts finish at that period's stop; otherwise it ends
   * without doing anything.
   */
  private fun launchPeriodJob(foreground: ForegroundSettings?): Job = viewModelScope.launch {
    Log.d("SHUTDOWN", "will check period - ${autoLaunched == true && foreground != null && foreground.force != true}")
    if (autoLaunched != true) return@launch
    if (foreground == null || foreground.force == true) return@launch
    val nowMs = BugsnagApp.currentTimeMillis()
    Log.d("SHUTDOWN", "find = ${foreground.periods?.firstOrNull { nowMs > it.start && nowMs < it.stop }}")
    foreground.periods?.find { nowMs > it.start && nowMs < it.stop }?.let {
      Log.d("SHUTDOWN", "stopping in ${it.stop - nowMs}")
      delay(it.stop - nowMs)
      finish.postValue(true)
      Log.d("SHUTDOWN", "posted finish")
    }
  }

  /**
   * Posts the uppercased time and date at once, then aligns to minute boundaries. The defaults are
   * "h:mm a" and "MMM d", and the zone comes from the settings offset or the system default.
   */
  private fun launchTimeJob(settings: ScreenSettings?): Job {
    return viewModelScope.launch {
      val formatter = DateTimeFormatter.ofPattern(settings?.javaDateTimeFormat?.time ?: "h:mm a")
      val dateFormatter = DateTimeFormatter.ofPattern(settings?.javaDateTimeFormat?.date ?: "MMM d")
      var zone = ZoneId.systemDefault()
      settings?.zoneOffset?.let { offset ->
        zone = ZoneOffset.ofTotalSeconds(offset)
      }
      var now = ZonedDateTime.ofInstant(BugsnagApp.nowInstant(), zone)
      timeString.postValue(now.format(formatter).uppercase(Locale.getDefault()))
      dateString.postValue(now.format(dateFormatter).uppercase(Locale.getDefault()))
      val nextMinute = now.truncatedTo(ChronoUnit.MINUTES).plusMinutes(1)
      val delta = Duration.between(now, nextMinute).toMillis()
      delay(delta)
      while (isActive) {
        now = ZonedDateTime.ofInstant(BugsnagApp.nowInstant(), zone)
        // The date is reposted only at 00:00; other minutes update only the time.
        if (now.hour == 0 && now.minute == 0) {
          dateString.postValue(now.format(dateFormatter).uppercase(Locale.getDefault()))
        }
        timeString.postValue(now.format(formatter).uppercase(Locale.getDefault()))
        val seconds = now.second
        // For example, second = 2 gives a 58 s delay, which realigns the next tick to the start of
        // a minute.
        delay((60 - seconds).toDuration(DurationUnit.SECONDS).inWholeMilliseconds)
      }
    }
  }

  /**
   * The iterator starts at the current time, and an empty queue posts EmptyTile and ends. Each
   * fetched item is awaited until its timestamp. It is then kept with skipNext set, so the next
   * pass shows it without fetching again. A failing next() is logged and retried after 1 s. The
   * job ends when the iterator is exhausted.
   */
  private fun launchTileJob(
    tileFactory: SrcTileFactory,
    tile: MutableLiveData<Tile>,
    queue: TsvQueue?,
  ): Job {
    return viewModelScope.launch {
      val timestamp = BugsnagApp.currentTimeMillis()
      val iterator = queue?.iterator(timestamp)
      if (iterator == null || !iterator.hasNext()) {
        tile.postValue(EmptyTile())
        return@launch
      }
      // Item whose start time has already been waited for
      var item: QueueItem? = null
      var skipNext = false
      var didPlay = false
      while (true) {
        val storedItem = item
        val nextItem: QueueItem
        if (skipNext && storedItem != null) {
          nextItem = storedItem
        } else {
          if (!iterator.hasNext()) {
            break
          }
          val fetched = try {
            iterator.next()
          } catch (e: Exception) {
            Log.e("ITERATOR", "error next item", e)
            null
          }
          if (fetched == null) {
            delay(1000)
            continue
          }
          if (tileFactory is MainTileFactory) {
            // Only the main tile feeds debugNextTimestamp, which the debug ticker reads.
            debugTime(fetched.timestamp)
          }
          val delta = fetched.timestamp - BugsnagApp.currentTimeMillis()
          if (delta > 0) {
            delay(delta)
            item = fetched
            skipNext = true
            continue
          }
          nextItem = fetched
        }
        skipNext = false
        // Items with no resource in resourceMap post nothing, but still count toward didPlay.
        val resource: Resource? = content.resourceMap[nextItem.id]
        Log.v("MODEL ITEM", nextItem.toString())
        Log.v("MODEL RESOURCE", resource.toString())
        Log.v("MODEL TILE", resource?.let { tileFactory.from(resource) }.toString())
        resource?.let {
          markUsage(resource)
          val nextTile = tileFactory.from(resource)
          // After the first item, a video tile is set to loop and always posted. Other tiles are
          // posted only when the id changes, or, for a left break tile, when it differs by
          // equality from the current tile.
          if (nextTile is MainVideoTile && didPlay) {
            nextTile.loop = true
            tile.postValue(nextTile)
          } else if (tile.value?.id != nextItem.id) {
            tile.postValue(nextTile)
          } else if (nextTile is LeftBreakTile && nextTile != tile.value) {
            tile.postValue(nextTile)
          }
          resource.audio?.url?.let {
            audio.postValue(resource.audio)
          }
        }
        didPlay = true
      }
    }
  }

  private fun markUsage(resource: Resource) {
    // Uses the system wall clock, not BugsnagApp.currentTimeMillis().
    resourceUsageTimestamp[resource.id] = System.currentTimeMillis()
  }

  private fun debugTime(timestamp: Long) {
    debugNextTimestamp = timestamp
  }

  /**
   * refreshContent compares this against the current translation url to skip a finished
   * translation.
   */
  var finishedTranslation: String? = null
  var willFinish: Boolean? = null

  /**
   * Deletes cached resources, then starts the loader if it is not already running, so the cache
   * can be filled again.
   */
  fun clearContent() {
    content.deleteCachedResources()
    if (!loaderJob.isActive) {
      loaderJob = launchLoaderJob(content.preloader)
    }
  }
}
