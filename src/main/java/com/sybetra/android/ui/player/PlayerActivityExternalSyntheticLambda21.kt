package com.sybetra.android.ui.player

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewAnimator

import androidx.lifecycle.Observer

class PlayerActivityExternalSyntheticLambda21(val animator: ViewAnimator, val activity: PlayerActivity, val firstText: TextView, val secondText: TextView, val image: ImageView, val thirdText: TextView, val layoutParams: ViewGroup.LayoutParams) : Observer<Any?> {
    override fun onChanged(obj: Any?) {
        // The cast throws unless every value this observer receives is a non-null Boolean.
        PlayerActivity.onVisibilityChanged(this.animator, this.activity, this.firstText, this.secondText, this.image, this.thirdText, this.layoutParams, obj as Boolean)
    }
}
