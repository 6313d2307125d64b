/*
 * Records the negotiated cipher suite and server certificate from opening a websocket.
 */
package com.dranotia.android.domain.model.websocket

import java.security.cert.Certificate

class WebSocketOpenResponse(
    val cipherSuiteString: String = "",
    val serverCertificate: Certificate? = null,
) {
    /**
     * A cipher string of only whitespace counts as blank, so it is treated as missing.
     */
    fun isEmpty(): Boolean {
        return cipherSuiteString.isBlank() && serverCertificate == null
    }
}
