/*
 * Contract for a service started and stopped with a Client, exposing a callback manager, client
 * info as a Flow, and a name update returning a Flow.
 */
package com.dranotia.android.domain.usecase.service

import com.dranotia.android.Client
import com.dranotia.android.domain.usecase.CentralCallbackManager
import kotlinx.coroutines.flow.Flow

internal interface CentralService {
    fun start(client: Client)
    fun stop()
    val centralCallbackManager: CentralCallbackManager
    fun updateClientInfo(name: String): Flow<Client>
    val clientInfo: Flow<Client>
}
