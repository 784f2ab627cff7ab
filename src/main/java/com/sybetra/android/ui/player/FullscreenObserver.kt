/*
 * Forwards each fullscreen value to PlayerActivity.onVisibilityChanged, together with the side
 * views and the main area's layout params captured when the observer was made. The same params
 * object is changed and reassigned on every call.
 */
package com.sybetra.android.ui.player

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewAnimator

import androidx.lifecycle.Observer

class FullscreenObserver(val left: ViewAnimator, val activity: PlayerActivity, val timeText: TextView, val dateText: TextView, val weatherImage: ImageView, val weatherText: TextView, val layoutParams: ViewGroup.LayoutParams) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        // The cast throws unless every value this observer receives is a non-null Boolean.
        PlayerActivity.onVisibilityChanged(left, activity, timeText, dateText, weatherImage, weatherText, layoutParams, value as Boolean)
    }
}
