// Stand-in for the AutoScrollContent widget, which no package registry serves: a RecyclerView
// that scrolls its items by itself at a given speed and starts over at the end when looping.
package com.teseo.studios.autoscrollcontent

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

class AutoScrollContent @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RecyclerView(context, attrs) {
    var loopEnabled = false
    private var speed = 0

    private val step = object : Runnable {
        override fun run() {
            if (canScrollVertically(1)) {
                scrollBy(0, maxOf(1, speed * FRAME_MS.toInt() / 1000))
            } else if (loopEnabled) {
                scrollToPosition(0)
            }
            postDelayed(this, FRAME_MS)
        }
    }

    /**
     * Scrolls at speed pixels a second; zero or less stops.
     */
    fun openAutoScroll(speed: Int) {
        this.speed = speed
        removeCallbacks(step)
        if (speed > 0) postDelayed(step, FRAME_MS)
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(step)
        super.onDetachedFromWindow()
    }

    private companion object {
        const val FRAME_MS = 50L
    }
}
