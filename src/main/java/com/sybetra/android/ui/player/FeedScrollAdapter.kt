/*
 * Sets up an AutoScrollContent as a looping vertical feed scroller around its own FeedAdapter.
 * Font settings pass through to that adapter, and speed changes restart scrolling.
 */
package com.sybetra.android.ui.player

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import com.teseo.studios.autoscrollcontent.AutoScrollContent
import com.sybetra.android.data.model.Feed

class FeedScrollAdapter(val context: Context, val view: AutoScrollContent) {

    private val feedAdapter = FeedAdapter()
    /**
     * One blank Feed shown whenever there are no feeds.
     */
    private val emptyList: MutableList<Feed> = mutableListOf(Feed(0L, ""))
    /**
     * The getter reads the adapter, so the adapter holds the value in use.
     */
    var fontName: String? = null
        get() = feedAdapter.fontName
        set(value) {
            field = value
            feedAdapter.fontName = value
        }
    var fontSize: Float = 25f
        get() = feedAdapter.fontSize
        set(value) {
            field = value
            feedAdapter.fontSize = value
        }
    /**
     * Raising speed, e.g. 80 to 120, restarts at once and again after 500 ms; lowering restarts
     * only once.
     */
    var speed = 80
        set(value) {
            // When speeding up, restart the scroll again after a short delay
            if (field < value) {
                view.postDelayed({
                    view.openAutoScroll(value)
                }, 500)
            }
            field = value
            view.openAutoScroll(value)
        }

    init {
        // The placeholder is submitted before the adapter is attached, so the list is never empty.
        feedAdapter.submitList(emptyList)
        view.apply {
            layoutManager = LinearLayoutManager(view.context).apply {
                orientation = LinearLayoutManager.VERTICAL
            }
            loopEnabled = true
            setAdapter(feedAdapter)
            openAutoScroll(speed)
        }
    }

    fun setFeeds(feed: List<Feed>?) {
        // An empty or null list shows the placeholder without restarting scrolling; otherwise
        // looping is re-enabled and scrolling restarts at the current speed.
        if (feed == null || feed.isEmpty()) {
            feedAdapter.submitList(emptyList)
        } else {
            view.loopEnabled = true
            feedAdapter.submitList(feed)
            view.openAutoScroll(speed)
        }
    }
}
