/*
 * Shows a countdown tile whose title, colours and end time come from a LeftBreakTile, with a
 * second text view showing the time left until its stopAt. Attaching to the window creates a fresh
 * Job and launches a loop on the default dispatcher. The loop first waits for the next whole
 * second, then recomputes the remaining time once a second. refreshText formats that time and
 * posts the text to the UI thread. Detaching cancels the Job, which ends the loop.
 */
package com.sybetra.android.ui.player

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.sybetra.android.BugsnagApp
import com.sybetra.android.R
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class TardyView(context: Context, val data: LeftBreakTile) : LinearLayout(context), CoroutineScope {
    /**
     * A new Job is created on each attach, so coroutineContext must not be read before
     * onAttachedToWindow has run.
     */
    private lateinit var job: Job
    private val timeTextView: TextView

    init {
        View.inflate(context, R.layout.tardy_view, this)

        val fgColor = Color.parseColor(data.fgColor)
        this.findViewById<TextView>(R.id.titleTextView).apply {
            text = data.text
            setTextColor(fgColor)
            // Short titles without line breaks stay on a single line
            if (!data.text.contains('\n') && (!data.text.contains(' ') || data.text.length < 12)) {
                // For example, "Break time" has a space but only 10 characters, so it stays on one
                // line.
                maxLines = 1
            }
        }
        timeTextView = this.findViewById<TextView>(R.id.timeTextView).apply {
            setTextColor(fgColor)
        }

        val bgColor = Color.parseColor(data.bgColor)
        background = ColorDrawable(bgColor)
    }

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default + job

    override fun onAttachedToWindow() {
        job = Job()

        launch {
            // Align the first refresh with the next full second
            val currentTime = BugsnagApp.currentTimeMillis()
            // At 12345 ms this gives 12000 + 1000 - 12345 = 655 ms, so the first refresh lands at
            // 13000 ms.
            val delayMs = (currentTime / 1000L) * 1000L + 1000L - currentTime
            delay(delayMs)

            while (isActive) {
                refreshText()
                delay(1000L)
            }
        }

        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        job.cancel()
        super.onDetachedFromWindow()
    }

    private fun refreshText() {
        val elapsedTimeText = formatElapsedTime((data.stopAt - BugsnagApp.currentTimeMillis()) / 1000)

        // The loop runs on Dispatchers.Default, so the text view is updated through post on the UI
        // thread.
        post {
            timeTextView.text = elapsedTimeText
        }
    }


    private val sBuilder = StringBuilder()

    /**
     * Splits seconds into h:mm:ss and leaves out the hour part when it is zero: 3725 gives
     * "1:02:05" and 125 gives "02:05". One builder is reused and cleared on each call.
     */
    private fun formatElapsedTime(elapsedTimeSec: Long): String {
        sBuilder.clear()
        val hours = elapsedTimeSec / 3600
        val minutes = elapsedTimeSec.mod(3600L) / 60
        val seconds = elapsedTimeSec.mod(60L).toInt()
        if (hours > 0) {
            sBuilder.append(hours).append(':')
        }
        if (minutes < 10) {
            sBuilder.append(0)
        }
        sBuilder.append(minutes).append(':')
        if (seconds < 10) {
            sBuilder.append(0)
        }
        sBuilder.append(seconds)
        return sBuilder.toString()
    }
}
