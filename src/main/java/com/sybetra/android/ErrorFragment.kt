/*
 * Leanback error screen titled with the app name. setErrorContent sets the image, message,
 * translucent background and a dismiss button, and needs the fragment attached because it reads
 * activity and resources.
 */
package com.sybetra.android

import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat

class ErrorFragment : androidx.leanback.app.ErrorFragment() {
    @Deprecated("Deprecated in Java")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = resources.getString(R.string.app_name)
    }

    internal fun setErrorContent() {
        imageDrawable = ContextCompat.getDrawable(activity,
            R.drawable.lb_ic_sad_cloud)
        message = resources.getString(R.string.error_fragment_message)
        setDefaultBackground(TRANSLUCENT)
        buttonText = resources.getString(R.string.dismiss_error)
        // Dismissing removes this fragment in its own fragment transaction.
        buttonClickListener = View.OnClickListener {
            fragmentManager.beginTransaction().remove(this).commit()
        }
    }

    companion object {
        private const val TRANSLUCENT = true
    }
}
