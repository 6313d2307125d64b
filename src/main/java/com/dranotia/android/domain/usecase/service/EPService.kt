/*
 * Contract for the EP service. It is started with a Client and tracks a WSConnection and a
 * previously-connected flag. It sends EP requests, site and internal-data queries and
 * virtual-beacon fetches by map id. It also exposes client info as a Flow and can reconnect or
 * refresh with a list of sites.
 */
package com.dranotia.android.domain.usecase.service

import com.dranotia.android.Client
import com.dranotia.android.data.model.request.SiteSearchRequest
import com.dranotia.android.domain.model.location.EPRequest
import com.dranotia.android.domain.model.websocket.Site
import com.dranotia.android.domain.model.websocket.WSConnection
import kotlinx.coroutines.flow.Flow

internal interface EPService {
    fun start(client: Client)
    fun stop()
    fun setPreviouslyConnected(connected: Boolean)
    fun isPreviouslyConnected(): Boolean
    fun connection(): WSConnection
    fun sendSitesAndInternalDataQuery(siteSearchRequest: SiteSearchRequest)
    fun fetchVirtualBeacons(mapId: String)
    fun sendEPRequest(epRequest: EPRequest)
    fun updateClientInfo(name: String): Flow<Client>
    fun getClientInfo(): Flow<Client>
    fun reconnect(client: Client)
    fun refresh(sites: MutableList<Site>)
}
