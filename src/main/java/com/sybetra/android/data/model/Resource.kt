package com.sybetra.android.data.model

/**
 * A resource of resources.json. A resource with stopAt is a break tile of the side queue.
 */
data class Resource(
  val id: Long,
  val url: String,
  val volume: Float? = null,
  val audio: Audio? = null,
  val text: String? = null,
  val bgColor: String? = null,
  val fgColor: String? = null,
  val stopAt: Long? = null,
)

data class Audio(val url: String?, val volume: Float? = null)

data class QueueItem(val timestamp: Long, val id: Long)

data class Feed(val timestamp: Long, val message: String)
