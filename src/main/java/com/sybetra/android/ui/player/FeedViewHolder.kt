/*
 * Shows each Feed's message in a text view for the scrolling feed list. DiffUtil treats feeds with
 * equal timestamps as the same item and compares the whole data class for changes, so a new
 * message under an old timestamp rebinds that row in place.
 */
package com.sybetra.android.ui.player

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.sybetra.android.data.model.Feed

class FeedViewHolder(val feedView: AppCompatTextView) : RecyclerView.ViewHolder(feedView) {
    fun bind(feed: Feed) {
        feedView.text = feed.message
    }
}

class FeedDiffCallback : DiffUtil.ItemCallback<Feed>() {
    override fun areItemsTheSame(oldItem: Feed, newItem: Feed) = oldItem.timestamp == newItem.timestamp

    override fun areContentsTheSame(oldItem: Feed, newItem: Feed) = oldItem == newItem
}
