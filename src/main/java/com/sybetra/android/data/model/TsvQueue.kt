/*
 * Reads a file whose lines hold a 13-digit millisecond time, one separator character and a numeric
 * id, and returns the entries after a given time in windows of about 20 minutes. QueueIterator
 * fills its first batch through load(), which also keeps the entry in force at that time. It then
 * hands out items with next(), which refills the batch in the background from the last returned
 * time. hasNext() waits for that refill to finish.
 */
package com.sybetra.android.data.model

import com.github.doyaaaaaken.kotlincsv.dsl.csvReader
import com.sybetra.android.BugsnagApp
import com.sybetra.android.util.Log
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class TsvQueue(private val filepath: String) {

	suspend fun getPreloadingItems(): List<QueueItem> {
		val iterator = iterator(BugsnagApp.currentTimeMillis())
		return iterator.firstItems
	}

	suspend fun iterator(timestamp: Long): QueueIterator {
		val iterator = QueueIterator(this, timestamp)
		iterator.load()
		return iterator
	}

	private fun parseItems(timestamp: Long): List<QueueItem> {
		val reader = csvReader { delimiter = '\t' }
		val resultList = mutableListOf<QueueItem>()

		reader.open(filepath) {
			readAllWithHeaderAsSequence()
					.takeWhile { it["time"] != null && it["message"] != null && it["time"]!!.toLong() > timestamp }
					.forEach {
						try {
							resultList += QueueItem(
									it["time"]!!.toLong(),
									it["message"]!!.toLong()
							)
						} catch (e: Exception) {
							Log.e("TSV", "line parse error", e)
						}
					}
		}

		return resultList
	}

	private suspend fun loadItems(timestamp: Long, init: Boolean = false) = withContext(Dispatchers.IO + Content.job) {
		val file = File(filepath).takeIf(File::exists) ?: return@withContext emptyList<QueueItem>()
		// The window ends 1,200,000 ms (20 minutes) after timestamp.
		val deadline = timestamp + 1000 * 60 * 20

		try {
			file.bufferedReader(Charsets.UTF_8).use { reader ->
				var fill = true
				val resultList = mutableListOf<QueueItem>()
				// last line long enough to hold an entry; short lines are skipped
				var checkLine: String? = null
				var searchLine = reader.readLine()

				while (fill && searchLine != null) {
					// A line shorter than 15 characters cannot hold the 13-digit time, the
					// separator and at least one id digit.
					if (searchLine.length < 15) {
						searchLine = reader.readLine()
						continue
					}

					var stamp = 0L
					try {
						// If parsing fails, stamp stays 0, so the line is logged and skipped and
						// the read does not stop.
						stamp = searchLine.substring(0, 13).toLong()
						if (stamp > timestamp) {
							// On the first load, the previous long line, whose time was at or
							// before timestamp, is added first, so the batch starts with the entry
							// already in force.
							if (init && resultList.size == 0 && checkLine != null)
								resultList.add(checkLine.toQueueItem())
							resultList.add(searchLine.toQueueItem(stamp))
						}
					} catch (e: Exception) {
						Log.e("TSV", "line parse error", e)
					}

					// The first line at or past the deadline is still kept when it is after
					// timestamp; reading stops after it.
					fill = stamp < deadline
					checkLine = searchLine
					searchLine = reader.readLine()
				}

				resultList.toList()
			}
		} catch (e: Exception) {
			Log.e("TSV", "parse error", e)
			emptyList<QueueItem>()
		}
	}

	private fun String.toQueueItem(stamp: Long? = null): QueueItem {
		val time = stamp
				?: this.substring(0, 13).toLong()
		// The id starts at index 14, after the separator at index 13.
		val queueId = this.substring(14).toLong()

		return QueueItem(time, queueId)
	}

	class QueueIterator(private val queue: TsvQueue, private var timestamp: Long) : Iterator<QueueItem> {
		private val scope = CoroutineScope(Dispatchers.IO + Content.job)
		private var i = 0
		private var items: List<QueueItem> = emptyList()
		private var hasNext = items.isNotEmpty()
		private var reload: Job? = null

		override fun hasNext(): Boolean {
			// A batch still loading is waited for, so hasNext and next see it whole.
			reload?.let { runBlocking { it.join() } }
			return hasNext
		}

		override fun next(): QueueItem {
			val item = items[i++]
			// After the last item of a batch, the next batch loads from that item's time. Only
			// later lines are taken, so that item does not come back.
			if (i > items.size - 1)
				reload = scope.launch {
					items = queue.loadItems(item.timestamp)
					hasNext = items.isNotEmpty()
					i = 0
				}
			return item
		}

		val firstItems: List<QueueItem>
			get() = items.distinctBy { it.id }

		suspend fun load() {
			items = queue.loadItems(timestamp, true)
			hasNext = items.isNotEmpty()
		}
	}
}
