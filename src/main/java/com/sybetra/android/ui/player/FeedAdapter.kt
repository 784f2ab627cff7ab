/*
 * Renders each Feed as a single text view whose size and font come from two mutable fields. Those
 * fields are applied when a view is created and again on every bind, so recycled views pick up
 * later changes.
 */
package com.sybetra.android.ui.player

import android.util.TypedValue
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.sybetra.android.R
import com.sybetra.android.data.model.Feed
import com.sybetra.android.util.Log

class FeedAdapter :
    ListAdapter<Feed, RecyclerView.ViewHolder>(FeedDiffCallback()) {

    var fontName: String? = null
    var fontSize: Float = 25f
    /**
     * Keys are the accepted fontName values; any other name keeps the default typeface.
     */
    val fontMap = mapOf(
        "mplus_bold" to R.font.mplus_bold,
        "arial" to R.font.arial,
        "chunk_five" to R.font.chunk_five,
        "courier" to R.font.courier,
        "helvetica" to R.font.helvetica,
        "open_sans" to R.font.open_sans,
        "times_new_roman" to R.font.times_new_roman,
        "verdana" to R.font.verdana,
    )

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        Log.d("FEED", "create view holder")
        return FeedViewHolder(
            AppCompatTextView(parent.context).apply {
                setBackgroundResource(R.color.dark_background)
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize)
                // A null or unmapped fontName skips this, leaving the system typeface.
                fontMap[fontName]?.let { typeface = ResourcesCompat.getFont(context, it) }
                // Bottom padding equals the font size, e.g. 25f gives 25 px, spacing items apart.
                setPadding(0, 0, 0, fontSize.toInt())
            }
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only creates FeedViewHolder.
        val feedViewHolder = holder as FeedViewHolder
        feedViewHolder.bind(getItem(position))
        // Reapplying the font here makes recycled views reflect fontName or fontSize set after
        // they were created.
        feedViewHolder.feedView.apply {
            textSize = fontSize
            fontMap[fontName]?.let { typeface = ResourcesCompat.getFont(context, it) }
        }
    }
}
