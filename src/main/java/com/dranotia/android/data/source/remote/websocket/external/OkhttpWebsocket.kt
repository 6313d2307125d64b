/*
 * Holds at most one OkHttp WebSocket: connect opens a new one with the shared client and listener,
 * disconnect closes it with code 1000 and forgets it, and send writes binary frames to whichever
 * socket is current.
 */
package com.dranotia.android.data.source.remote.websocket.external

import com.dranotia.android.data.source.remote.websocket.MistWebsocket
import okhttp3.Request
import okhttp3.WebSocket
import okio.ByteString.Companion.toByteString

/**
 * The cloud websocket over OkHttp; events go to the listener.
 */
class OkhttpWebsocket(
    private val websocketClient: OkhttpWebsocketClient,
    private val listener: OkhttpWebsocketListener,
    private val request: Request
) : MistWebsocket {
    private var webSocket: WebSocket? = null

    override fun connect() {
        webSocket = websocketClient.okHttpClient.newWebSocket(request, listener)
    }

    override fun disconnect() {
        webSocket?.close(NORMAL_CLOSURE, null)
        // Cleared right after close, so later sends return false at once and never reach the
        // closing socket.
        webSocket = null
    }

    /**
     * False when not connected or when OkHttp refuses the frame.
     */
    override fun send(bytes: ByteArray): Boolean = webSocket?.send(bytes.toByteString()) ?: false

    companion object {
        private const val NORMAL_CLOSURE = 1000
    }
}
