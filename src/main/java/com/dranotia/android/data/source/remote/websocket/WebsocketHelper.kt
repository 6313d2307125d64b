/*
 * Decodes incoming binary frames into WebsocketResponse and tells a hello response apart from
 * other ep-auth bodies by the keys it carries.
 */
package com.dranotia.android.data.source.remote.websocket

import com.dranotia.android.data.model.WebsocketResponse
import com.google.gson.JsonParser
import java.nio.ByteBuffer

object WebsocketHelper {

    private val helloResponseKeys = listOf("version", "RS", "suite", "datetime_ns", "QS")

    /**
     * Reads a frame: [0] version, [1] sla, [2] subject length n, n bytes of UTF-8 subject, one
     * handle byte, then the UTF-8 body. Throws when the frame is shorter than that header.
     */
    fun parseWebsocketResponse(bytes: ByteBuffer): WebsocketResponse {
        val frame = ByteArray(bytes.remaining()).also { bytes.get(it) }
        // The length byte is read unsigned, so 0xC8 means 200; a subject of "ep-auth" (7 bytes)
        // needs at least 11 bytes in all, since three header bytes and one handle byte surround
        // it.
        if (frame.size < 4 || frame.size < 4 + (frame[2].toInt() and 0xFF)) {
            throw IllegalArgumentException("Malformed websocket frame of ${frame.size} bytes")
        }
        val subjectLength = frame[2].toInt() and 0xFF
        return WebsocketResponse(
            subject = String(frame, 3, subjectLength, Charsets.UTF_8),
            handle = frame[3 + subjectLength].toInt() and 0xFF,
            data = String(frame, 4 + subjectLength, frame.size - 4 - subjectLength, Charsets.UTF_8)
        )
    }

    /**
     * A hello response carries all of version, RS, suite, datetime_ns and QS; any other ep-auth
     * body is the server's answer to the auth reply. Throws when the body is not a JSON object.
     */
    fun isHelloResponse(websocketResponse: WebsocketResponse): Boolean {
        // Key names are matched exactly, so a hello that sends rs in lowercase is not recognised
        // as a hello.
        val body = JsonParser.parseString(websocketResponse.data).asJsonObject
        return helloResponseKeys.all { body.has(it) }
    }
}
