/*
 * Robolectric tests of content loading against a local backend. The backend's files use {base} and
 * {t±n} placeholders. saveFile must return 200, 304, 401, 202 or null for the matching HTTP
 * outcomes and keep the old copy on failure. refresh must pick the screen of the current period
 * and be able to work only from cached files. TsvQueue must return the entry in effect plus a
 * batch ahead, FeedQueue must read time and message columns, the preloader must download and
 * timestamp resources, and the app must post the identity only when it changes.
 */
package com.sybetra.android

import com.sybetra.android.data.model.Content
import com.sybetra.android.data.model.FeedQueue
import com.sybetra.android.data.model.QueueItem
import com.sybetra.android.data.model.TsvQueue
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContentTest {
    private val backend = backend(mapOf(
        "index.json" to """{"main": "{base}/content/main.tsv", "resources": "{base}/content/resources.json",
            "settings": "{base}/content/settings.json", "feed": "{base}/content/feed.tsv",
            "screensPeriods": {"periods": [{"start": {t-60}, "stop": {t+60}, "screenId": 12}],
                               "screens": {"12": {"url": "{base}/content/screen.json"}}}}""",
        "screen.json" to """{"main": "{base}/content/main.tsv", "resources": "{base}/content/resources.json",
            "settings": "{base}/content/settings.json", "weather": {"temp": "7°", "icon": "i10d"}}""",
        "main.tsv" to "{t-10}\t1\n{t+5}\t2\n",
        "resources.json" to """[{"id": 1, "url": "{base}/content/a.png"}, {"id": 2, "url": "{base}/content/b.png"}]""",
        "settings.json" to """{"mode": {}, "feed": {"speed": 40}, "screenName": "Hall"}""",
        "feed.tsv" to "time\tmessage\n{t-5}\tHello\n{t+50}\tLater\n",
        "a.png" to "A", "b.png" to "B",
    ))
    private val storage = Content.resolveStorage(app)

    @After
    fun stop() = backend.stop()

    /**
     * Downloads into content storage under name and returns the status that saveFile reports, or
     * null.
     */
    private fun save(name: String, url: String = "${backend.base}/content/$name") =
        runBlocking { Content.saveFile(storage, url, name) }

    @Test
    fun saveFileHandlesModifiedUnchangedUnauthorizedAndFailures() {
        // The first fetch is 200 and leaves a .moddate beside the file; a second fetch is 304 and
        // keeps the content.
        assertEquals(200, save("a.png"))
        assertEquals("A", File(storage, "a.png").readText())
        assertTrue(File(storage, "a.moddate").exists())
        assertEquals(304, save("a.png"))
        assertEquals("A", File(storage, "a.png").readText())
        assertEquals(401, save("index.json", "${backend.base}/api/device/content?token=wrong"))
        // 202: the backend is still preparing the file
        val preparing = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Answers 202 with a full 3-byte body; the stored a.png must still hold the old
            // content.
            createContext("/") { it.sendResponseHeaders(202, 3); it.responseBody.write("new".toByteArray()); it.close() }
            // Declares 10 bytes but sends only 3, so the client sees a short transfer.
            createContext("/cut") { it.sendResponseHeaders(200, 10); it.responseBody.write("new".toByteArray()); it.close() }
            start()
        }
        assertEquals(202, save("a.png", "http://127.0.0.1:${preparing.address.port}/a.png"))
        assertEquals("A", File(storage, "a.png").readText())
        // A transfer cut short with no copy on disk is a failure
        assertNull(save("d.png", "http://127.0.0.1:${preparing.address.port}/cut/d.png"))
        preparing.stop(0)
        // A failed transfer keeps the old copy and counts as unchanged
        assertEquals(304, save("a.png", "http://127.0.0.1:1/content/a.png"))
        assertEquals("A", File(storage, "a.png").readText())
        assertNull(save("c.png", "http://127.0.0.1:1/content/c.png"))
    }

    @Test
    fun refreshUsesTheScreenOfTheCurrentPeriodAndCachedFilesWithoutLoad() {
        // Stores the index first. refresh then takes the period that spans now, screen 12, and
        // loads that screen's files.
        signIn(backend).let { assertEquals(200, save("index.json", "${backend.base}/api/device/content?token=$it")) }
        val content = Content(app)
        runBlocking { content.refresh() }
        assertEquals(12L, content.screenId)
        assertEquals("7°", content.weather?.temp)
        // Screen files are saved with the screen id as a prefix.
        assertTrue(File(storage, "12main.tsv").exists())
        assertEquals("Hall", content.settings?.screenName)
        assertEquals(setOf(1L, 2L), content.resourceMap.keys)

        // With the backend stopped, refresh(withLoad = false) must build settings and the main
        // queue from files already on disk.
        backend.stop()
        val cached = Content(app)
        runBlocking { cached.refresh(withLoad = false) }
        assertEquals("Hall", cached.settings?.screenName)
        assertEquals(listOf(1L, 2L), runBlocking { cached.main!!.getPreloadingItems() }.map { it.id })

        // Clearing the cache reloads the screen's own resource list
        val cachedFile = File(Content.resolveResourceDir(app).apply { mkdirs() }, "a.png").apply { writeText("A") }
        cached.deleteCachedResources()
        waitUntil { !cachedFile.exists() && cached.resourceMap.keys == setOf(1L, 2L) }
    }

    @Test
    fun tsvQueueStartsWithTheEntryInEffectAndReadsTwentyMinutesAhead() {
        val now = System.currentTimeMillis()
        val file = File(storage.apply { mkdirs() }, "q.tsv")
        // Writes six lines at -120, -60, 30, 600, 1500 and 3000 s from now, each id equal to its
        // offset, then a line with no tab.
        file.writeText(listOf(-120, -60, 30, 600, 1500, 3000).joinToString("") { "${now + it * 1000L}\t$it\n" } + "short\n")
        val items = runBlocking { TsvQueue(file.path).iterator(now) }.firstItems
        // -60 is in effect; 1500 s is the first line past 20 minutes and ends the batch
        assertEquals(listOf(-60L, 30L, 600L, 1500L), items.map { it.id })
    }

    @Test
    fun tsvQueueIteratorWaitsForTheBatchAfterTheLastItem() {
        val now = System.currentTimeMillis()
        val file = File(storage.apply { mkdirs() }, "long.tsv")
        // A long history before now makes each batch take a while to read
        file.writeText((1..50_000).joinToString("") { "${now - 3_600_000 + it}\t0\n" } +
            listOf(60, 1500, 3000).joinToString("") { "${now + it * 1000L}\t$it\n" })
        val iterator = runBlocking { TsvQueue(file.path).iterator(now) }
        // The entry in effect comes first even though it sits after 50,000 lines of history.
        assertEquals(listOf(0L, 60L, 1500L), List(3) { iterator.next().id })
        // hasNext must wait for the next batch rather than report the end after 1500.
        assertTrue(iterator.hasNext())
        assertEquals(3000L, iterator.next().id)
        assertFalse(iterator.hasNext())
    }

    @Test
    fun feedQueueReadsTimeAndMessageColumns() {
        assertEquals(200, save("feed.tsv"))
        val feed = runBlocking { FeedQueue(File(storage, "feed.tsv").path).items() }
        // The header row time/message is not returned as an item.
        assertEquals(listOf("Hello", "Later"), feed.map { it.message })
        assertTrue(feed[0].timestamp < feed[1].timestamp)
    }

    @Test
    fun preloaderDownloadsComingResourcesWithTimestamps() {
        val dir = Content.resolveResourceDir(app)
        val preloader = com.sybetra.android.content.Preloader(dir)
        // Only id 2 has a resource. The queue item that refers to 9 has no entry, so no 9.png may
        // be written.
        preloader.resourceMap = mutableMapOf(2L to com.sybetra.android.data.model.Resource(2, "${backend.base}/content/b.png"))
        preloader.add(listOf(QueueItem(0, 2), QueueItem(0, 9)))
        preloader.start()
        waitUntil { !preloader.isLoading }
        assertEquals("B", File(dir, "b.png").readText())
        assertTrue(File(dir, "b.timestamp").readText().toLong() > 0)
        assertFalse(File(dir, "9.png").exists())
        // timestampUrl overwrites the timestamp file of the resource that the URL names.
        preloader.timestampUrl("${backend.base}/content/b.png", 42)
        assertEquals("42", File(dir, "b.timestamp").readText())
    }

    @Test
    fun identityIsPostedOnceAndRearmedOnlyOnChange() {
        val intent = android.content.Intent().putExtra("addr", "10.0.0.5").putExtra("serial", "S1").putExtra("myid", "M1")
        assertNull(app.getIdentityToPost())
        app.handleIdentityIntent(intent)
        assertEquals("10.0.0.5\n---\nS1\n---\nM1", app.getIdentityToPost())
        app.setIdentityPosted()
        assertNull(app.getIdentityToPost())
        // The same values after posting leave nothing to post; a changed serial alone keeps addr
        // and myid from before.
        app.handleIdentityIntent(intent)
        assertNull(app.getIdentityToPost())
        app.handleIdentityIntent(android.content.Intent().putExtra("serial", "S2"))
        assertEquals("10.0.0.5\n---\nS2\n---\nM1", app.getIdentityToPost())
    }
}
