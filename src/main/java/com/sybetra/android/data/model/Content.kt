/*
 * Keeps a local copy of a content index and the files it lists, fetching each over HTTP with
 * conditional requests and parsing the results into queues, resources, settings and a feed. The
 * constructor parses whatever index is already on disk, so the object is usable offline straight
 * away. A refresh re-parses that index, may swap it for a screen-specific index chosen by the
 * current time, and then loads every referenced file. Each download goes through the companion's
 * saveFile, which records the server's last-modified value beside the file and sends it back on
 * the next request. The screenId set during the screen-period step becomes the file-name prefix
 * that load uses, so that step must run before load.
 */
package com.sybetra.android.data.model

import android.content.Context
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.sybetra.android.BugsnagApp
import com.sybetra.android.Constants
import com.sybetra.android.content.Preloader
import com.sybetra.android.storage
import com.sybetra.android.util.Log
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.HttpStatusCode.Companion.Accepted
import io.ktor.http.HttpStatusCode.Companion.NotModified
import io.ktor.http.HttpStatusCode.Companion.OK
import io.ktor.http.isSuccess
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readBytes
import java.io.File
import java.io.FileWriter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Content(
    private val context: Context,
    private val indexPath: String = Constants.INDEX_PATH
) {
    companion object {
        /**
         * Parent job for every saveFile and refresh context, so cancelling it cancels all of their
         * in-flight downloads together.
         */
        val job = Job()

        /**
         * A single client shared by all instances and all downloads.
         */
        private val client =
            HttpClient { }

        fun resolveStorage(context: Context) = context.storage.resolve("content")

        fun resolveResourceDir(context: Context) = context.storage.resolve("resources")

        /**
         * Returns the HTTP status as an Int, or null for an unusable result. A 2xx response writes
         * the body, except a 202 when a local file already exists. A 304 only counts when a local
         * file exists, and a 401 is passed through; any other failure status gives null. On an
         * exception, an existing file is reported as 304, so callers go on using the cached copy.
         */
        suspend fun saveFile(
            storage: File,
            urlString: String,
            filename: String,
            skipExistCheck: Boolean = false
        ): Int? = withContext(Dispatchers.IO + job) {
            Log.v("CONTENT WILL LOAD", "$filename $urlString")
            val file = storage.resolve(filename)
            val parent = file.parentFile!!
            if (!parent.exists()) parent.mkdirs()
            // Returns null when the target directory can't be written, before any network traffic.
            if (!parent.canWrite()) return@withContext null
            val exist = file.exists()
            var result: Int? = null
            // Holds the last-modified header of the previous download
            val moddate = file.resolveSibling(file.nameWithoutExtension + Constants.MODDATE_EXT)
            try {
                val request = HttpRequestBuilder()
                request.url(urlString)
                // The stored date is only sent when there is a local file to fall back on, or the
                // caller skips that check. Otherwise a 304 would leave the caller with nothing to
                // read.
                val dateM = if ((skipExistCheck || exist) && moddate.exists()) {
                    moddate.readText()
                } else {
                    null
                }

                if (!dateM.isNullOrEmpty()) {
                    request.headers.append(
                        "if-modified-since",
                        dateM
                    )
                }
                request.method = HttpMethod.Get
                HttpStatement(request, client).execute { httpResponse ->
                    Log.v("CONTENT STATUS", "${httpResponse.status}")
                    if (!httpResponse.status.isSuccess()) {
                        // A 304 with no local copy falls through with result still null, so
                        // callers treat it as a failure.
                        if (exist && httpResponse.status == HttpStatusCode.NotModified) {
                            result = httpResponse.status.value
                        }
                        if (httpResponse.status == HttpStatusCode.Unauthorized) {
                            result = httpResponse.status.value
                        }
                        return@execute
                    }
                    result = httpResponse.status.value
                    // A 202 keeps the existing file and skips reading the body; with no existing
                    // file, the body is downloaded as for 200.
                    if (exist && result == Accepted.value) {
                        return@execute
                    }
                    val channel: ByteReadChannel = httpResponse.body()
                    // The body goes into a timestamp-suffixed sibling first, so an interrupted
                    // transfer leaves the previous file untouched.
                    val temp = file.resolveSibling(file.name + System.currentTimeMillis())
                    val date = httpResponse.headers["last-modified"]
                    // Reads the channel in chunks of up to DEFAULT_BUFFER_SIZE bytes and appends
                    // each packet to the temp file until the stream closes.
                    while (!channel.isClosedForRead) {
                        val packet = channel.readRemaining(DEFAULT_BUFFER_SIZE.toLong())
                        while (!packet.endOfInput) {
                            temp.appendBytes(packet.readBytes())
                        }
                    }
                    if (file.exists()) file.delete()
                    temp.renameTo(file)
                    // With no last-modified header, any earlier moddate file stays as it was.
                    if (date.isNullOrEmpty()) return@execute
                    val fileWriter = FileWriter(moddate, false)
                    fileWriter.write(date)
                    fileWriter.close()
                }
            } catch (e: Exception) {
                Log.e("CONTENT LOAD", "error loading $urlString", e)
                Log.e("CONTENT LOAD", e.stackTraceToString())
                // The error turns into 304 only when an older copy is on disk to fall back on.
                result = if (exist) NotModified.value else null
            }
            result
        }
    }

    var contentIndex: ContentIndex? = null
        private set

    val hasOverridingContent get() = contentIndex?.overridingContent != null
    val overridingContent get() = contentIndex?.overridingContent ?: ""

    val isReady get() = contentIndex != null

    /**
     * True only when a foreground entry has a non-empty period list, force isn't true, and the
     * current time lies outside every period. Both bounds are exclusive: for a period 1000–2000,
     * time 2000 counts as outside, so shutdown is required.
     */
    val isShutdownRequired: Boolean
        get() {
            val fg = contentIndex?.foreground ?: return false
            if (fg.force == true) return false

            val periods = fg.periods
            if (periods.isNullOrEmpty()) return false

            val curTime = BugsnagApp.currentTimeMillis()
            return periods.none { curTime > it.start && curTime < it.stop }
        }

    val translation get() = contentIndex?.translation
    val weather get() = contentIndex?.weather

    var main: TsvQueue? = null
        private set
    var side: TsvQueue? = null
        private set
    /**
     * Setting this rebuilds resourceMap keyed by resource id; with duplicate ids, the last entry
     * wins. Null gives an empty map, and assigning an equal list skips the rebuild.
     */
    private var resources: List<Resource>? = null
        set(value) {
            if (value == field) return
            field = value
            resourceMap = value?.associateBy { it.id }?.toMutableMap() ?: mutableMapOf()
        }

    var settings: ScreenSettings? = null
        private set
    var feed: FeedQueue? = null
        private set
    var screenId: Long? = null
    var screensPeriods: ScreenPeriods? = null

    internal val storage: File = resolveStorage(context)

    val preloader: Preloader = Preloader(resolveResourceDir(context))

    /**
     * Set by refresh; when false, needToLoadFile lets existing files be reused without a download.
     */
    private var needLoad = true
    var resourceMap: MutableMap<Long, Resource> = mutableMapOf()

    private val moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    /**
     * Gives contentIndex from disk right after construction, before any network call.
     */
    init {
        parse()
    }

    /**
     * Runs the steps in a fixed order: re-read the base index, possibly switch to a screen index
     * and set screenId, then load using that screenId as the prefix.
     */
    suspend fun refresh(withLoad: Boolean = true): Boolean {
        needLoad = withLoad
        var result = true
        return withContext(Dispatchers.IO + job) {
            parse()
            processScreenPeriods()
            load {
                result = false
            }
            result
        }
    }

    /**
     * A missing, unreadable or malformed index leaves contentIndex null, so isReady turns false.
     */
    fun parse() {
        val indexAdapter = moshi.adapter(ContentIndex::class.java)
        val file = storage.resolve(indexPath)
        contentIndex = if (file.exists() && file.canRead()) try {
            indexAdapter.fromJson(file.readText())
        } catch (e: Exception) {
            null
        } else null
        Log.v("CONTENT", contentIndex.toString())
    }

    // Switches to the index of the screen whose period covers the current time
    private suspend fun processScreenPeriods() {
        screensPeriods = contentIndex?.screensPeriods
        // Takes the first period whose exclusive bounds contain the current time.
        val periodScreen = screensPeriods?.let { screensPeriods ->
            val curTime = BugsnagApp.currentTimeMillis()
            screensPeriods.periods.find { curTime > it.start && curTime < it.stop }
        }
        // Cleared first so that a prefix from an earlier refresh is never reused when no period
        // matches.
        screenId = null
        if (periodScreen == null || screensPeriods == null) return
        val screenId = periodScreen.screenId
        this.screenId = screenId
        val screen = screensPeriods!!.screens[screenId]
        // An id with no screen entry falls back to the base index and an empty prefix.
        if (screen == null) {
            this.screenId = null
            return
        }
        // The screen index is stored under a name prefixed with the id, for example screen 7 gives
        // "7" followed by INDEX_PATH, so it never overwrites the base index.
        val path = "${screenId}${Constants.INDEX_PATH}"
        val result = saveFile(storage, screen.url, path)
        // Any other result, such as null, 401 or 202, keeps the base index. A usable status whose
        // file then fails to parse leaves contentIndex null.
        if (result == NotModified.value || result == OK.value) {
            val indexAdapter = moshi.adapter(ContentIndex::class.java)
            val file = storage.resolve(path)
            contentIndex = if (file.exists() && file.canRead()) try {
                indexAdapter.fromJson(file.readText())
            } catch (e: Exception) {
                null
            } else null
        }
    }

    suspend fun load(onLoaded: () -> Unit) {
        Log.v("CONTENT LOAD", contentIndex.toString())

        // For screen 7, "main.tsv" is stored as "7main.tsv"; with no screen, names are used as
        // they are.
        val prefix = screenId?.toString() ?: ""

        main = loadTsv(contentIndex?.main, prefix)
        side = loadTsv(contentIndex?.side, prefix)
        // Assigned before the preloader gets resourceMap, since the resources setter is what
        // rebuilds that map.
        resources = loadList(contentIndex?.resources, prefix)
        preloader.resourceMap = resourceMap
        preloader.add(main?.getPreloadingItems())
        preloader.add(side?.getPreloadingItems())
        preloader.start()
        // Falls back to an unprefixed settings.json already in storage when the index lists no
        // settings or its download isn't usable.
        settings = loadJson<ScreenSettings>(contentIndex?.settings, prefix) ?: parse<ScreenSettings>("settings.json")
        feed = loadFeed(contentIndex?.feed, prefix)

        // Called unconditionally once every file step has finished.
        onLoaded()

        Log.v("CONTENT LOADED", settings.toString())
        Log.v("CONTENT LOADED", resources.toString())
        Log.v("CONTENT LOADED", resourceMap.toString())
    }

    fun deleteCachedResources() {
        val resourceDir = resolveResourceDir(context)
        // Runs in its own scope rather than under the shared job, so cancelling the job does not
        // stop this cleanup.
        CoroutineScope(Dispatchers.IO).launch {
            val content = resourceDir.listFiles()
            if (content.isNullOrEmpty()) return@launch
            // The preloader is stopped before files are deleted, so it isn't working on them while
            // they disappear.
            preloader.stop()
            // Nulling first forces the setter to rebuild resourceMap, even when the reloaded list
            // equals the old one.
            resources = null
            content.forEach { file -> file.delete() }
            resources = loadList(contentIndex?.resources, screenId?.toString() ?: "")
            preloader.resourceMap = resourceMap
            preloader.add(main?.getPreloadingItems())
            preloader.add(side?.getPreloadingItems())
            preloader.start()
        }
    }

    /**
     * Only the last path segment of the name is checked in storage. When needLoad is true, the
     * answer is always true.
     */
    internal fun needToLoadFile(filename: String): Boolean {
        if (!needLoad) {
            val file = storage.resolve(File(filename).name)
            if (file.exists()) {
                return false
            }
        }
        return true
    }

    private suspend inline fun <reified T> loadJson(url: String?, prefix: String = ""): T? {
        if (url == null) return null
        val path = prefix + File(url).name
        // A skipped download is treated as 200, so the existing file is parsed.
        val result = if (needToLoadFile(path)) {
            saveFile(url, path)
        } else {
            OK.value
        }
        if (result == OK.value || result == NotModified.value) {
            return parse(path)
        }
        return null
    }

    private suspend inline fun <reified T> loadList(url: String?, prefix: String = ""): List<T>? {
        if (url == null) return null
        val name = prefix + File(url).name
        val result = if (needToLoadFile(name)) {
            saveFile(url, name)
        } else {
            OK.value
        }
        // Moshi needs the parameterized List<T> type to read a JSON array of T.
        val adapter = moshi.adapter<List<T>>(
            Types.newParameterizedType(
                List::class.java,
                T::class.java
            )
        )
        if (result == OK.value || result == NotModified.value) {
            val file = storage.resolve(name)
            return if (file.exists() && file.canRead()) try {
                adapter.fromJson(file.readText())
            } catch (e: Exception) {
                null
            } else null
        }
        return null
    }

    private fun resolveContentFilepath(url: String): String {
        val name = File(url).name
        // Directory parts are dropped, so the path always points into the storage root.
        val filepath = storage.resolve(name).absolutePath
        return filepath
    }

    private suspend fun loadTsv(url: String?, prefix: String = ""): TsvQueue? {
        if (url == null) return null
        val name = prefix + File(url).name
        val result = if (needToLoadFile(name)) {
            saveFile(url, name)
        } else {
            OK.value
        }
        // TsvQueue is given only the path; this method does not check that the file exists.
        if (result == OK.value || result == NotModified.value) {
            val filepath = resolveContentFilepath(name)
            return TsvQueue(filepath)
        }
        return null
    }

    private suspend fun loadFeed(url: String?, prefix: String = ""): FeedQueue? {
        if (url == null) return null
        val name = prefix + File(url).name
        val result = if (needToLoadFile(name)) {
            saveFile(url, name)
        } else {
            OK.value
        }
        if (result == OK.value || result == NotModified.value) {
            val filepath = resolveContentFilepath(name)
            return FeedQueue(filepath)
        }
        return null
    }

    internal inline fun <reified T> parse(filename: String): T? {
        // The reified T gives Moshi the class; a missing, unreadable or malformed file yields
        // null.
        val adapter = moshi.adapter(T::class.java)
        val file = storage.resolve(filename)
        return if (file.exists() && file.canRead()) try {
            adapter.fromJson(file.readText())
        } catch (e: Exception) {
            null
        } else null
    }

    private fun <T> parse(filename: String, jsonAdapter: JsonAdapter<T>): T? {
        val file = storage.resolve(filename)
        return if (file.exists() && file.canRead()) try {
            jsonAdapter.fromJson(file.readText())
        } catch (e: Exception) {
            null
        } else null
    }

    private suspend fun saveFile(urlString: String): Int? {
        // Uses the URL's last path segment as the file name, for example a URL ending in
        // /a/main.tsv saves as main.tsv.
        return saveFile(urlString, File(urlString).name)
    }

    internal suspend fun saveFile(urlString: String, filename: String): Int? {
        // Downloads into this instance's content storage directory.
        return saveFile(storage, urlString, filename)
    }
}
