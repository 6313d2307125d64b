/*
 * Bridges OkHttp WebSocket callbacks into Kotlin state flows for the rest of the app. Text and
 * binary frames are both turned into a ByteBuffer and go through one parse step. Each parsed
 * response is then stored in the MutableStateFlow for its subject. On open, the TLS handshake
 * details are published to webSocketOpenFlow. On close or failure, a disconnected WSConnection is
 * pushed to the shared EPDataFlow so that its collectors learn the socket is down.
 */
package com.dranotia.android.data.source.remote.websocket.external

import com.dranotia.android.data.model.WebsocketResponse
import com.dranotia.android.data.model.WebsocketSubject
import com.dranotia.android.data.source.remote.websocket.MistWebsocketListener
import com.dranotia.android.data.source.remote.websocket.WebsocketHelper
import com.dranotia.android.domain.model.websocket.DisconnectionReason
import com.dranotia.android.domain.model.websocket.WSConnection
import com.dranotia.android.domain.model.websocket.WebSocketOpenResponse
import com.dranotia.android.domain.usecase.logging.MistLogger
import com.dranotia.android.domain.usecase.websocket.EPDataFlow
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.encodeUtf8
import java.nio.ByteBuffer

class OkhttpWebsocketListener(
    private val epDataFlow: EPDataFlow,
) : WebSocketListener(), MistWebsocketListener {
    /**
     * Starts from a default WebSocketOpenResponse and is replaced once per successful open with
     * that connection's handshake details.
     */
    override val webSocketOpenFlow = MutableStateFlow(WebSocketOpenResponse())

    /**
     * Each of these per-subject flows keeps only the most recent response routed to it, and it
     * starts from an empty default WebsocketResponse.
     */
    override val epAuthFlow = MutableStateFlow(WebsocketResponse())
    override val epRestFlow = MutableStateFlow(WebsocketResponse())
    override val epReqFlow = MutableStateFlow(WebsocketResponse())
    override val epTelemetryFlow = MutableStateFlow(WebsocketResponse())
    override val epClientMsgFlow = MutableStateFlow(WebsocketResponse())

    companion object {
        private const val websocketFailureMessage = "Failed to connect to mist cloud"
        private const val websocketResponseParsingFailureMessage = "WebSocket response parsing failed."
    }

    override fun onOpen(
        webSocket: WebSocket,
        response: Response
    ) {
        super.onOpen(webSocket, response)
        // The non-null assertion and first() make this throw when the response has no handshake or
        // no peer certificate, so a TLS connection is required here.
        webSocketOpenFlow.value = WebSocketOpenResponse(
            cipherSuiteString = response.handshake?.cipherSuite.toString(),
            serverCertificate = response.handshake?.peerCertificates?.first()!!
        )
    }

    override fun onMessage(
        webSocket: WebSocket,
        text: String
    ) {
        super.onMessage(webSocket, text)
        // Text frames are re-encoded as UTF-8 bytes so that text and binary frames share the same
        // parsing path.
        val bytes = ByteBuffer.wrap(text.encodeUtf8().toByteArray())
        processMessage(bytes)
    }

    override fun onMessage(
        webSocket: WebSocket,
        bytes: ByteString
    ) {
        super.onMessage(webSocket, bytes)
        val byteBuffer = ByteBuffer.wrap(bytes.toByteArray())
        processMessage(byteBuffer)
    }

    override fun onClosed(
        webSocket: WebSocket,
        code: Int,
        reason: String
    ) {
        super.onClosed(webSocket, code, reason)
        MistLogger.debug("Websocket closed with code:$code and reason: $reason")
        handleConnection(code, reason, DisconnectionReason.GENERAL_DISCONNECTION)
    }

    override fun onFailure(
        webSocket: WebSocket,
        t: Throwable,
        response: Response?
    ) {
        super.onFailure(webSocket, t, response)
        // No close code exists on failure, so handleConnection's default code of 0 is used, and a
        // null exception message falls back to the fixed failure text.
        if (t.message != null) {
            MistLogger.error("Websocket failed to connect with message: ${t.message!!}")
            handleConnection(reason = t.message!!, disconnectionReason = DisconnectionReason.GENERAL_FAILURE)
        } else {
            MistLogger.error(websocketFailureMessage)
            handleConnection(reason = websocketFailureMessage, disconnectionReason = DisconnectionReason.GENERAL_FAILURE)
        }
    }

    // Routes a parsed response to the flow matching its subject; unknown subjects are dropped.
    private fun processMessage(bytes: ByteBuffer) {
        try {
            val response =
                WebsocketHelper.parseWebsocketResponse(
                    bytes,
                )
            // The response's subject string is compared with each enum's value, and when nothing
            // matches, firstOrNull returns null, which lands in the else branch.
            when (
                WebsocketSubject.values()
                    .firstOrNull { it.value == response.subject }
            ) {
                WebsocketSubject.EP_AUTH -> epAuthFlow.value = response
                WebsocketSubject.EP_REST -> epRestFlow.value = response
                WebsocketSubject.EP_REQ -> epReqFlow.value = response
                WebsocketSubject.EP_CLIENT_MSG -> epClientMsgFlow.value = response
                else -> {}
            }
        } catch (e: Exception) {
            // A null or blank exception message logs the fixed parsing text instead of an empty
            // line.
            if (e.message.isNullOrBlank()) {
                MistLogger.error(websocketResponseParsingFailureMessage)
            } else {
                MistLogger.error(e.message!!)
            }
        }
    }

    private fun handleConnection(
        code: Int = 0,
        reason: String,
        disconnectionReason: DisconnectionReason,
    ) {
        // Reason and code are written onto the DisconnectionReason instance passed in, which is a
        // shared constant here, so it always holds the values of the latest disconnect of that
        // kind.
        disconnectionReason.reason = reason
        disconnectionReason.code = code
        val wsConnection = WSConnection(
            isConnected = false,
            disconnectionReason = disconnectionReason,
            timestamp = System.currentTimeMillis(),
        )
        // Each call publishes a new WSConnection with isConnected false and the current time in
        // milliseconds.
        epDataFlow.wsConnectionFlow.value = wsConnection
    }
}
