/*
 * Queues resource ids and drains them on a single IO coroutine that is a child of Content.job, so
 * cancelling that job stops it. Each id is looked up in resourceMap. Its main url and audio url
 * are saved into dir under their last path segment, and each saved url gets a timestamp file.
 * Callers fill resourceMap, add ids, then call start; localFile finds finished downloads by name
 * alone.
 */
package com.sybetra.android.content

import com.sybetra.android.BugsnagApp
import com.sybetra.android.data.model.Content
import com.sybetra.android.data.model.QueueItem
import com.sybetra.android.data.model.Resource
import com.sybetra.android.util.Log
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Downloads the resources of coming queue items into dir, each beside a .timestamp file that
 * holds its last use in epoch ms.
 */
class Preloader(private val dir: File) {
    /**
     * An id must be present here when its turn comes; an unknown id has already been removed from
     * pending and is simply skipped.
     */
    var resourceMap: MutableMap<Long, Resource> = mutableMapOf()
    /**
     * Keeps ids in the order added and ignores duplicates. It is locked on itself because add can
     * run while the IO loop is taking ids out.
     */
    private val pending = LinkedHashSet<Long>()
    private var job: Job? = null

    val isLoading get() = job?.isActive == true

    fun add(items: List<QueueItem>?) {
        synchronized(pending) { items?.forEach { pending += it.id } }
    }

    fun start() {
        // While a job is active, ids added later are taken by the running loop. Once pending is
        // empty the loop breaks, the job completes and isLoading turns false.
        if (isLoading) return
        job = CoroutineScope(Dispatchers.IO + Content.job).launch {
            while (true) {
                val id = synchronized(pending) { pending.firstOrNull()?.also { pending.remove(it) } } ?: break
                val resource = resourceMap[id] ?: continue
                listOfNotNull(resource.url, resource.audio?.url).forEach { url ->
                    val result = Content.saveFile(dir, url, File(url).name)
                    Log.v("PRELOADER", "$url $result")
                    // Any non-null result from saveFile stamps the url with the current time.
                    if (result != null) timestampUrl(url, BugsnagApp.currentTimeMillis())
                }
            }
        }
    }

    fun stop() {
        job?.cancel()
        synchronized(pending) { pending.clear() }
    }

    fun timestampUrl(url: String, timestamp: Long) {
        // The name drops the extension, so ".../clip.mp4" is stamped in "clip.timestamp" beside
        // "clip.mp4".
        dir.resolve("${File(url).nameWithoutExtension}.timestamp").writeText(timestamp.toString())
    }

    /**
     * The downloaded copy of url, or null before it is loaded.
     */
    fun localFile(url: String): File? = dir.resolve(File(url).name).takeIf { it.exists() }
}
