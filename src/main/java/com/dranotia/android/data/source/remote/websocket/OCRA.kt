/*
 * Verifies the server's hello and derives the client's reply with two OCRA computations over
 * swapped questions. Both share the key, counter, hello timestamp and a session hash; the server
 * check puts our qc first and their qs second with entity SERVER, and the reply puts qs first and
 * qc second with entity CLIENT. The reply is computed only after the server's RS matches.
 */
package com.dranotia.android.data.source.remote.websocket

import com.dranotia.android.data.model.OCRAAuthorizationPayload
import com.dranotia.android.data.model.request.Entity
import com.dranotia.android.data.model.request.OCRARequest
import com.dranotia.android.data.model.request.SessionInformationRequest
import com.dranotia.android.utils.Utility.bytesToHexLC
import com.google.common.hash.Hashing

/**
 * The client side of the ep-auth mutual challenge-response. The algorithm is the Java
 * com.dranotia.android.OCRA (RFC 6287), the one the legacy client uses.
 */
object OCRA {

    /**
     * True when the server's RS matches the response computed from our QC and its QS; RC, the
     * client's response for the auth reply, is then stored in ourAuthTlvs. The key is the secret
     * when it holds at least 32 hex octets, otherwise its SHA-256 hex.
     */
    fun isAuthenticatedFromClientSide(payload: OCRAAuthorizationPayload): Boolean {
        val secret = payload.sharedSecret
        // Key choice by length: a 64-character hex secret (32 octets) is used as it is, while a
        // 40-character one (20 octets) is replaced by its 64-character SHA-256 hex.
        val key = if (secret.length / 2 >= 32) secret else sha256Hex(secret)
        val hello = payload.peerAuthTlvs
        // The non-null assertions throw when the hello lacks RS or QS.
        val rs = hello.rs!!
        val qs = hello.qs!!
        val qc = payload.ourAuthTlvs.qc
        val expected = generate(OCRARequest(key, payload.counter, qc, qs, sessionInformation = session(payload, Entity.SERVER), timeStamp = hello.datetimeNs))
        // Case is ignored, so uppercase and lowercase hex from the server both match.
        if (!rs.equals(expected, ignoreCase = true)) return false
        payload.ourAuthTlvs.rc = generate(OCRARequest(key, payload.counter, qs, qc, sessionInformation = session(payload, Entity.CLIENT), timeStamp = hello.datetimeNs)).replace(" ", "")
        return true
    }

    private fun generate(request: OCRARequest): String = com.dranotia.android.OCRA.generateOCRA(
        "", request.key, request.counter, request.question1, request.question2, request.password,
        request.sessionInformation, request.timeStamp
    )

    /**
     * The SHA-256 hex of the session string both ends hash into OCRA's S input.
     */
    private fun session(payload: OCRAAuthorizationPayload, entity: Entity): String {
        val s = SessionInformationRequest(id = payload.orgDeviceId, cipherSuite = payload.cipherSuite, serverCertificate = payload.serverCertificate, entity = entity.value)
        // Any change to the order, spacing or wording of this string changes the hash, and with it
        // both OCRA results.
        return sha256Hex(
            "START, Version ${s.version}, ID ${s.id}, Model ${s.model}, Firmware ${s.firmware}, Suite ${s.suite}, " +
                "Cert ${s.serverCertificate.encoded.bytesToHexLC()}, CipherSuite ${s.cipherSuite}, Entity ${s.entity}, END"
        )
    }

    private fun sha256Hex(text: String): String = Hashing.sha256().hashString(text, Charsets.UTF_8).toString()
}
