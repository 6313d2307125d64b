/*
 * Used by RealEPService: start calls connect, stop calls disconnect, and reconnect calls
 * disconnect then connect.
 */
package com.dranotia.android.domain.usecase.websocket

import com.dranotia.android.Client

/**
 * Opens the cloud websocket for a client and runs the ep-auth handshake on it.
 */
interface EPAuthorizationService {
    fun connect(client: Client)
    fun disconnect()
    fun isConnected(): Boolean
}
