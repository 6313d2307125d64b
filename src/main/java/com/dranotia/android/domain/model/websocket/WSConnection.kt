/*
 * Mutable connection state, where timestamp plus retryAfterMS marks when shouldReconnect allows
 * another attempt.
 */
package com.dranotia.android.domain.model.websocket

class WSConnection(
    var isConnected: Boolean = false,
    var retryAfterMS: Long = 0,
    var disconnectionReason: DisconnectionReason? = null,
    var timestamp: Long,
)
