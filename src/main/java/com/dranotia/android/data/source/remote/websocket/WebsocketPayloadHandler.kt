/*
 * Builds every outgoing binary frame: JSON or text bodies for the ep-auth, ep-rest and ep-req
 * subjects, wrapped by frame in the same header that WebsocketHelper parses on the way in. The
 * hello writes the client challenge into the shared MutualChallengeResponse, so it must be built
 * before OCRA checks the server's answer and fills in rc, which getAuthReplyPayload then sends.
 */
package com.dranotia.android.data.source.remote.websocket

import com.dranotia.android.data.model.MutualChallengeResponse
import com.dranotia.android.data.model.WebsocketSubject
import com.dranotia.android.data.model.request.AuthReplyRequest
import com.dranotia.android.data.model.request.HelloAuthRequest
import com.dranotia.android.domain.model.location.EPRequest
import com.dranotia.android.utils.DataCompressor
import com.google.gson.Gson
import java.security.SecureRandom

object WebsocketPayloadHandler {

    private const val ALPHANUMERIC = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
    private val random = SecureRandom()

    /**
     * The ep-auth hello. Each hello carries a new challenge, 43 random alphanumerics and "=",
     * which is kept in mrc for the OCRA check of the server's response.
     */
    fun getHelloAuthPayload(id: String, counter: Long, mrc: MutualChallengeResponse): ByteArray {
        // Each of the 43 picks is one of 62 characters drawn with SecureRandom, and the trailing
        // "=" makes a 44-character challenge.
        mrc.qc = (1..43).map { ALPHANUMERIC[random.nextInt(ALPHANUMERIC.length)] }.joinToString("") + "="
        return frame(WebsocketSubject.EP_AUTH, Gson().toJson(HelloAuthRequest(id = id, counter = counter, qc = mrc.qc)).toByteArray(Charsets.UTF_8))
    }

    /**
     * The ep-auth reply with the client response mrc.rc.
     */
    fun getAuthReplyPayload(mrc: MutualChallengeResponse, nextDateTime: Long): ByteArray =
        frame(WebsocketSubject.EP_AUTH, Gson().toJson(AuthReplyRequest(nextDatetimeNs = nextDateTime, rc = mrc.rc)).toByteArray(Charsets.UTF_8))

    /**
     * An ep-rest query (a path to GET, or {"method","url","payload"}); the reply carries its handle.
     */
    fun getRestPayload(query: String, handle: Int): ByteArray =
        frame(WebsocketSubject.EP_REST, query.toByteArray(Charsets.UTF_8), handle)

    /**
     * A location request, compressed by DataCompressor; the reply carries its handle.
     */
    fun getEPRequestPayload(request: EPRequest, handle: Int): ByteArray =
        frame(WebsocketSubject.EP_REQ, DataCompressor.getCompressedStream(Gson().toJson(request)), handle)

    /**
     * Version 1, sla 2, subject length, subject, handle (0 for ep-auth), body.
     */
    private fun frame(subject: WebsocketSubject, body: ByteArray, handle: Int = 0): ByteArray {
        val subjectBytes = subject.value.toByteArray(Charsets.UTF_8)
        // The subject length and the handle are each cut to one byte by toByte, so a handle of 300
        // goes out as 44; for ep-auth the header starts 1, 2, 7.
        return byteArrayOf(1, 2, subjectBytes.size.toByte()) + subjectBytes + handle.toByte() + body
    }
}
