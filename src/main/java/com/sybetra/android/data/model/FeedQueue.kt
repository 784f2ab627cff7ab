/*
 * Reads the tab-separated feed file on the IO dispatcher, under Content.job, into Feed items in
 * file order. A missing file gives an empty list.
 */
package com.sybetra.android.data.model

import com.github.doyaaaaaken.kotlincsv.dsl.csvReader
import com.sybetra.android.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The feed file: tab separated, with a header naming the time and message columns.
 */
class FeedQueue(private val filepath: String) {

	suspend fun items(): List<Feed> = withContext(Dispatchers.IO + Content.job) {
		if (!File(filepath).exists()) return@withContext emptyList()
		val resultList = mutableListOf<Feed>()
		try {
			csvReader { delimiter = '\t' }.open(filepath) {
				readAllWithHeaderAsSequence().forEach {
					// A row whose time is not a whole number, or which has no message, is dropped.
					// On a parse error the rows read before it are still returned.
					val time = it["time"]?.toLongOrNull()
					val message = it["message"]
					if (time != null && message != null) resultList += Feed(time, message)
				}
			}
		} catch (e: Exception) {
			Log.e("FEED", "parse error", e)
		}
		resultList
	}
}
