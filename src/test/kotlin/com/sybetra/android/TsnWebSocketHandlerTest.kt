/*
 * Checks TsnWebSocketHandler against a local java-websocket server on a free loopback port that
 * stores every text message it receives. A dynamic proxy implements AntMediaSignallingEvents and
 * records the name of each method called on it. The test sends one message before connecting,
 * connects and sends a play command. It then stops the server and expects the handler to report
 * the disconnect, and the early message never to have arrived.
 */
package com.sybetra.android

import android.os.Handler
import android.os.Looper
import com.sybetra.android.ui.player.TsnWebSocketHandler
import io.antmedia.webrtcandroidframework.websocket.AntMediaSignallingEvents
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.Collections
import kotlin.concurrent.thread
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TsnWebSocketHandlerTest {
    @Test
    fun connectsSendsAndReportsTheServersClose() {
        // Binding port 0 picks a free port, which is released again for the server to take.
        val port = ServerSocket(0).use { it.localPort }
        val received = Collections.synchronizedList(mutableListOf<String>())
        val server = object : WebSocketServer(InetSocketAddress("127.0.0.1", port)) {
            override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {}
            override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {}
            override fun onMessage(conn: WebSocket, message: String) { received += message }
            override fun onError(conn: WebSocket?, ex: Exception) {}
            override fun onStart() {}
        }
        server.start()
        val events = Collections.synchronizedList(mutableListOf<String>())
        // Each call records the method name and returns null.
        val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AntMediaSignallingEvents::class.java)) { _, method, _ ->
            events += method.name
            null
        } as AntMediaSignallingEvents
        val handler = TsnWebSocketHandler(listener, Handler(Looper.getMainLooper()))
        assertFalse(handler.isConnected)
        handler.sendTextMessage("dropped")

        // Autobahn's connect can miss its writer thread's start signal and wait for ever; an interrupt
        // lets it go on with the writer it started
        val caller = Thread.currentThread()
        // Interrupts the test thread after 2 s unless the nudge is interrupted first.
        val nudge = thread(isDaemon = true) {
            try {
                Thread.sleep(2000)
                caller.interrupt()
            } catch (e: InterruptedException) {
            }
        }
        handler.connect("ws://127.0.0.1:$port/LiveApp/websocket")
        // Once connect returns, the nudge is stopped and joined so it can no longer interrupt.
        nudge.interrupt()
        nudge.join()
        // Clears the test thread's interrupt flag if the nudge fired; left set, the next
        // Thread.sleep in waitUntil would throw InterruptedException.
        Thread.interrupted()
        waitUntil { handler.isConnected }
        handler.sendTextMessage("""{"command":"play","streamId":"s7"}""")
        waitUntil { received.any { it.contains("\"streamId\":\"s7\"") } }
        assertFalse(received.contains("dropped"))

        server.stop(1000)
        // server.stop closes the connection from the server side, and the proxy records the
        // resulting callback.
        waitUntil { "onWebSocketDisconnected" in events }
        handler.disconnect(false)
        assertFalse(handler.isConnected)
    }
}
