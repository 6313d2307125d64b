package com.dranotia.android.data.model

import com.dranotia.android.data.model.response.HelloAuthResponse
import java.security.cert.Certificate

/**
 * What the client-side OCRA check needs: the org secret, the hello id, the negotiated cipher
 * suite and server certificate of the TLS session, the hello counter, the server's hello response
 * and our own challenge.
 */
data class OCRAAuthorizationPayload(
    val sharedSecret: String,
    val orgDeviceId: String,
    val cipherSuite: Int,
    val serverCertificate: Certificate,
    val counter: Long,
    val peerAuthTlvs: HelloAuthResponse,
    val ourAuthTlvs: MutualChallengeResponse
)
