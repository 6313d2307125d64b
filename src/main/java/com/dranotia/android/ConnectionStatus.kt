package com.dranotia.android

import com.dranotia.android.domain.model.websocket.DisconnectionReason

/**
 * The public view of the websocket state: connected or not, why not, and how long to wait before
 * the next attempt.
 */
data class ConnectionStatus(
    val isConnected: Boolean,
    val disconnectionReason: DisconnectionReason? = null,
    val retryAfterMS: Long = 0
)
