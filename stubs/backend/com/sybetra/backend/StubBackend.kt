// Stand-in for the player's backend, for the tests and the README's start: a small HTTP server on
// loopback. It serves a content folder with Last-Modified and If-Modified-Since (304), the content
// index for the device tokens it issued, a sign-in service (users.txt beside this file, random
// tokens) and the status path, whose bodies it keeps per token.
package com.sybetra.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

/**
 * Serves the files of root under /content/. In .json and .tsv files {base} becomes this server's
 * address and {t+N} (or {t-N}) the epoch ms N seconds after the server's start, by clock.
 */
class StubBackend(val root: File, users: File = File("stubs/backend/users.txt"), private val clock: () -> Long = System::currentTimeMillis) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val users = users.readLines().filter { ':' in it }.associate { it.substringBefore(':') to it.substringAfter(':') }
    private val loginTokens = mutableSetOf<String>()
    private val deviceTokens = mutableSetOf<String>()
    private val statuses = mutableMapOf<String, MutableList<String>>()
    private val start = clock()

    val base get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            try {
                route(exchange)
            } catch (e: Exception) {
                e.printStackTrace()
                send(exchange, 500, "")
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    fun issueDeviceToken(): String = issue(deviceTokens)

    @Synchronized
    fun statuses(token: String): List<String> = statuses[token].orEmpty().toList()

    private fun route(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.query.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
        val body = exchange.requestBody.readBytes().decodeToString()
        when {
            path == "/api/login" -> {
                val login = field(body, "login")
                if (login != null && users[login] == field(body, "password")) {
                    send(exchange, 200, """{"token":"${issue(loginTokens)}"}""")
                } else send(exchange, 401, "")
            }
            path == "/api/device/initToken" -> {
                val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                if (known(loginTokens, bearer)) send(exchange, 200, """{"token":"${issue(deviceTokens)}"}""")
                else send(exchange, 401, "")
            }
            path == "/api/device/content" ->
                if (known(deviceTokens, query["token"])) serve(exchange, File(root, "index.json")) else send(exchange, 401, "")
            path.startsWith("/api/v2/device/") && path.endsWith("/status") -> {
                val token = path.removePrefix("/api/v2/device/").removeSuffix("/status")
                if (known(deviceTokens, token)) {
                    synchronized(this) { statuses.getOrPut(token) { mutableListOf() } += body }
                    send(exchange, 200, "{}")
                } else send(exchange, 401, "")
            }
            path.startsWith("/content/") -> serve(exchange, File(root, path.removePrefix("/content/")))
            else -> send(exchange, 404, "")
        }
    }

    @Synchronized
    private fun issue(tokens: MutableSet<String>) = UUID.randomUUID().toString().also { tokens += it }

    @Synchronized
    private fun known(tokens: Set<String>, token: String?) = token != null && token in tokens

    private fun field(json: String, name: String) = Regex("\"$name\"\\s*:\\s*\"([^\"]*)\"").find(json)?.groupValues?.get(1)

    private fun serve(exchange: HttpExchange, file: File) {
        if (!file.isFile || !file.canonicalPath.startsWith(root.canonicalPath)) return send(exchange, 404, "")
        // Whole seconds, as the header carries them
        val modified = maxOf(file.lastModified(), start) / 1000 * 1000
        val since = exchange.requestHeaders.getFirst("If-Modified-Since")?.let {
            ZonedDateTime.parse(it, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli()
        }
        exchange.responseHeaders.set("Last-Modified", httpDate(modified))
        if (since != null && since >= modified) return send(exchange, 304, null)
        val bytes = if (file.extension == "json" || file.extension == "tsv") expand(file.readText()).toByteArray() else file.readBytes()
        send(exchange, 200, bytes)
    }

    private fun expand(text: String) = text.replace("{base}", base)
        .replace(Regex("\\{t([+-]\\d+)\\}")) { (start + it.groupValues[1].toLong() * 1000).toString() }

    private fun httpDate(millis: Long) =
        DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC))

    private fun send(exchange: HttpExchange, code: Int, body: String) = send(exchange, code, body.toByteArray())

    private fun send(exchange: HttpExchange, code: Int, body: ByteArray?) {
        if (body == null || body.isEmpty()) {
            exchange.sendResponseHeaders(code, -1)
        } else {
            exchange.sendResponseHeaders(code, body.size.toLong())
            exchange.responseBody.write(body)
        }
        exchange.close()
    }
}
