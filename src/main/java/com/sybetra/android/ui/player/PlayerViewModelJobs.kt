package com.sybetra.android.ui.player

import com.sybetra.android.BugsnagApp
import com.sybetra.android.content.Preloader
import com.sybetra.android.data.model.FeedQueue
import kotlinx.coroutines.delay

// Shows the loader until the preloader has nothing left to download
internal suspend fun runLoaderJob(preloader: Preloader?, model: PlayerViewModel) {
  preloader ?: return
  model.loading.postValue(true)
  do {
    delay(500)
  } while (preloader.isLoading)
  model.loading.postValue(false)
}

// Posts the feed messages whose time has come, again at each later message's time
internal suspend fun runFeedJob(feedQueue: FeedQueue?, model: PlayerViewModel) {
  val items = feedQueue?.items() ?: emptyList()
  while (true) {
    val now = BugsnagApp.currentTimeMillis()
    model.feed.postValue(items.filter { it.timestamp <= now })
    val next = items.filter { it.timestamp > now }.minOfOrNull { it.timestamp } ?: return
    delay(next - now)
  }
}
