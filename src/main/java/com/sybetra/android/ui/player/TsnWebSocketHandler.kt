/*
 * Keeps its own WebSocketConnection in ws, and its connect, send, disconnect and isConnected work
 * on that connection. The signalling listener and the ping-pong timer stop come from
 * WebSocketHandler. connect opens the socket with this object as observer. When the socket closes,
 * onClose reports the disconnect to the listener and sets closeEvent under closeEventLock, which
 * is the flag disconnect(true) waits on.
 */
package com.sybetra.android.ui.player

import android.os.Handler
import android.util.Log
import de.tavendo.autobahn.WebSocket
import de.tavendo.autobahn.WebSocketConnection
import de.tavendo.autobahn.WebSocketException
import io.antmedia.webrtcandroidframework.websocket.AntMediaSignallingEvents
import io.antmedia.webrtcandroidframework.websocket.WebSocketHandler
import java.net.URI
import java.net.URISyntaxException

class TsnWebSocketHandler(private val signallingListener: AntMediaSignallingEvents, private val handler: Handler) : WebSocketHandler(signallingListener, handler) {
    private val TAG = "TsnWebSocketHandler"
    private var ws: WebSocketConnection? = null
    override fun connect(wsUrl: String) {
        checkIfCalledOnValidThread()
        Log.d(TAG, "Connecting WebSocket to: $wsUrl")
        ws = WebSocketConnection()
        // This is cleared before connecting, so a later disconnect(true) waits for this
        // connection's close and not an earlier one.
        synchronized(closeEventLock) { closeEvent = false }
        try {
            ws!!.connect(URI(wsUrl), this)
        } catch (e: WebSocketException) {
            e.printStackTrace()
            // A malformed URL or a failed connect drops the socket without waiting for a close
            // event.
            disconnect(false)
        } catch (e: URISyntaxException) {
            e.printStackTrace()
            disconnect(false)
        }
    }

    override fun sendTextMessage(message: String) {
        // Messages are dropped, with only a log line, when no socket exists or when it is not
        // connected.
        if (ws == null) {
            return
        }
        if (ws?.isConnected() == true) {
            ws!!.sendTextMessage(message)
            Log.e(TAG, "sent websocket message:$message")
        } else {
            Log.d(TAG, "Web Socket is not connected")
        }
    }

    override fun disconnect(waitForComplete: Boolean) {
        checkIfCalledOnValidThread()
        Log.d(TAG, "Disconnect WebSocket.")
        ws?.disconnect()
        // With waitForComplete the caller blocks until onClose sets closeEvent, waiting about one
        // second at most. The loop breaks after the first wait returns, whether by notify or by
        // timeout, and only an interrupt makes it wait again.
        if (waitForComplete) {
            synchronized(closeEventLock) {
                while (!closeEvent) {
                    try {
                        closeEventLock.wait(1000)
                        break
                    } catch (e: InterruptedException) {
                        Log.e(TAG, "Wait error: $e")
                    }
                }
            }
        }
        Log.d(TAG, "Disconnecting WebSocket done.")
    }

    override fun isConnected(): Boolean {
        return if (ws != null) {
            ws!!.isConnected
        } else {
            false
        }
    }

    /**
     * This lock guards closeEvent, which is shared between the thread calling disconnect and the
     * thread that delivers onClose.
     */
    private val closeEventLock = Object()
    private var closeEvent = false
    override fun onClose(code: WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification?, reason: String?) {
        Log.d(TAG, "WebSocket connection closed.")
        signallingListener.onWebSocketDisconnected()
        synchronized(closeEventLock) {
            closeEvent = true
            // Wakes a disconnect(true) call that is blocked in wait.
            closeEventLock.notify()
            stopPingPongTimer()
        }
    }
}
