/*
 * Front for the websocket services that EPServiceContainer bundles. Start, stop and reconnect go
 * to the authorization service, site, map, beacon and client queries go to the REST service, and
 * location requests go to the location service. The connection state is read from the shared
 * EPDataFlow. A coroutine started at construction forwards each state's isConnected to the
 * dead-reckoning service. The previously-connected flag is only stored here, for callers to set
 * and read.
 */
package com.dranotia.android.domain.usecase.service

import com.dranotia.android.Client
import com.dranotia.android.data.model.request.SiteSearchRequest
import com.dranotia.android.domain.model.location.EPRequest
import com.dranotia.android.domain.model.websocket.Site
import com.dranotia.android.domain.model.websocket.WSConnection
import com.dranotia.android.domain.model.websocket.shouldReconnect
import com.dranotia.android.domain.usecase.websocket.EPDataFlow
import com.dranotia.android.domain.usecase.websocket.EPServiceContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch

/**
 * The cloud over one websocket: authorization, REST queries and location requests. Dead
 * reckoning is told of every connection change.
 */
internal class RealEPService(
    private val epServiceContainer: EPServiceContainer,
    private val epDataFlow: EPDataFlow
) : EPService {
    /**
     * Set and read only through setPreviouslyConnected and isPreviouslyConnected; nothing else in
     * this class changes it.
     */
    private var previouslyConnected = false

    init {
        CoroutineScope(Dispatchers.Default).launch {
            // A StateFlow skips values equal to the current one, so dead reckoning hears each
            // distinct state once. The initial null is skipped, so nothing is passed on before the
            // first connection attempt.
            epDataFlow.wsConnectionFlow.collect { connection ->
                connection?.let { epServiceContainer.drService.setConnection(it.isConnected) }
            }
        }
    }

    override fun start(client: Client) = epServiceContainer.epAuthorizationService.connect(client)

    override fun stop() = epServiceContainer.epAuthorizationService.disconnect()

    override fun setPreviouslyConnected(connected: Boolean) {
        previouslyConnected = connected
    }

    override fun isPreviouslyConnected(): Boolean = previouslyConnected

    /** Before any attempt: not connected, as of now. */
    override fun connection(): WSConnection =
        epDataFlow.wsConnectionFlow.value ?: WSConnection(timestamp = System.currentTimeMillis())

    override fun sendSitesAndInternalDataQuery(siteSearchRequest: SiteSearchRequest) =
        epServiceContainer.epRestService.sendSitesAndInternalDataQuery(siteSearchRequest)

    override fun fetchVirtualBeacons(mapId: String) = epServiceContainer.epRestService.fetchVirtualBeacons(mapId)

    override fun sendEPRequest(epRequest: EPRequest) {
        epServiceContainer.epLocationService.sendEPRequest(epRequest)
    }

    /** Without a reply the client has no id, which the caller reports as not connected. */
    override fun updateClientInfo(name: String): Flow<Client> = flow {
        emit(epServiceContainer.epRestService.updateClientInfo(name) ?: Client())
    }

    override fun getClientInfo(): Flow<Client> = flow {
        emit(epServiceContainer.epRestService.getClientInfo() ?: Client())
    }

    /** Only when the last state allows a retry and its back-off has passed. */
    override fun reconnect(client: Client) {
        // Before any attempt, connection() gives a not-connected state as of now, and
        // shouldReconnect decides from that. Disconnect comes first, so connect starts from a
        // closed socket.
        if (connection().shouldReconnect()) {
            epServiceContainer.epAuthorizationService.disconnect()
            epServiceContainer.epAuthorizationService.connect(client)
        }
    }

    override fun refresh(sites: MutableList<Site>) = epServiceContainer.epRestService.refresh(sites)
}
