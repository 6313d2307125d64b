/*
 * Runs REST calls as ep-rest frames over the websocket and matches replies by handle. Each query
 * registers a CompletableDeferred under its handle in pending and sends the frame. It then
 * suspends until the listener collector completes that entry or ten seconds pass. Site search
 * publishes the sites, then loadSites fetches maps and devices and hands the maps to dead
 * reckoning. Finally each map's virtual beacons are fetched. Public loads are fire-and-forget
 * launches on an IO scope; the /self calls suspend their caller.
 */
package com.dranotia.android.domain.usecase.websocket

import com.dranotia.android.Client
import com.dranotia.android.MistMap
import com.dranotia.android.MistVirtualBeacon
import com.dranotia.android.data.model.request.SiteSearchRequest
import com.dranotia.android.data.source.remote.websocket.MistWebsocket
import com.dranotia.android.data.source.remote.websocket.MistWebsocketListener
import com.dranotia.android.data.source.remote.websocket.WebsocketPayloadHandler
import com.dranotia.android.domain.model.GenericBeacon
import com.dranotia.android.domain.model.websocket.Device
import com.dranotia.android.domain.model.websocket.Site
import com.dranotia.android.domain.model.websocket.VirtualBeacon
import com.dranotia.android.domain.model.websocket.toBeacon
import com.dranotia.android.domain.usecase.logging.MistLogger
import com.dranotia.android.domain.usecase.service.DRService
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The cloud's REST API over the websocket (ep-rest): the site search from the heard org beacons,
 * then each site's maps and devices and each map's virtual beacons, and /self. Each query has its
 * own handle and its reply is the ep-rest frame carrying that handle. Results go to the data flow;
 * maps also go to dead reckoning.
 */
internal class RealEPRestService(
    private val websocket: MistWebsocket,
    private val listener: MistWebsocketListener,
    private val drService: DRService,
    private val dataFlow: EPDataFlow
) {
    private val gson = Gson()
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * An entry lives from just before its send until the reply, a failed send or the timeout.
     */
    private val pending = ConcurrentHashMap<Int, CompletableDeferred<String>>()
    private val handles = AtomicInteger()

    init {
        // Unconfined: each reply is taken on the listener's thread as it is set, so none is lost
        // to the StateFlow keeping only the latest frame.
        CoroutineScope(Dispatchers.Unconfined).launch {
            // A reply whose handle has no entry, such as one arriving after its timeout, is
            // ignored.
            listener.epRestFlow.collect { if (!it.isEmpty()) pending.remove(it.handle)?.complete(it.data) }
        }
    }

    fun sendSitesAndInternalDataQuery(siteSearchRequest: SiteSearchRequest) {
        scope.launch {
            // A failed search leaves sitesFlow and everything loaded earlier untouched.
            val sites: List<Site> = parse(query(request("POST", "/sites/search", gson.toJsonTree(siteSearchRequest)))) ?: return@launch
            dataFlow.sitesFlow.value = sites
            loadSites(sites)
        }
    }

    fun refresh(sites: List<Site>) {
        // Reloads the given sites' maps, devices and virtual beacons without a new search;
        // sitesFlow keeps its value.
        scope.launch { loadSites(sites) }
    }

    fun fetchVirtualBeacons(mapId: String) {
        scope.launch { loadVirtualBeacons(mapId) }
    }

    /** The client from GET /self, or null without a reply. */
    suspend fun getClientInfo(): Client? = self(request("GET", "/self"))

    /** Renames the client (PUT /self); the reply is the client with its new name. */
    suspend fun updateClientInfo(name: String): Client? =
        self(request("PUT", "/self", JsonObject().apply { addProperty("name", name) }))

    private suspend fun self(query: String): Client? {
        // clientInfoFlow changes only on a parsed reply.
        val client: Client = parse(query(query)) ?: return null
        dataFlow.clientInfoFlow.value = client
        return client
    }

    /**
     * Sites load one after another, and a site without an id is skipped. A failed maps or devices
     * query only leaves that part out. The flows are then replaced by whatever did load, even an
     * empty list.
     */
    private suspend fun loadSites(sites: List<Site>) {
        val maps = ArrayList<MistMap>()
        val beacons = ArrayList<GenericBeacon>()
        for (site in sites) {
            val siteId = site.id ?: continue
            parse<List<MistMap>>(query("/sites/$siteId/maps"))?.let { maps.addAll(it) }
            parse<List<Device>>(query("/sites/$siteId/devices"))?.forEach { beacons.addAll(it.toBeacon()) }
        }
        drService.updateMaps(maps)
        dataFlow.mapsFlow.value = maps
        dataFlow.devicesFlow.value = beacons
        // Maps without an id get no virtual-beacon fetch.
        maps.mapNotNull { it.id }.forEach { loadVirtualBeacons(it) }
    }

    private suspend fun loadVirtualBeacons(mapId: String) {
        val virtualBeacons: List<VirtualBeacon> = parse(query("/maps/$mapId/vbeacons")) ?: return
        val fresh = virtualBeacons.map { MistVirtualBeacon().apply { setMainData(it) } }
        // With beacons of maps A and B loaded, a fetch for A keeps B's beacons and swaps in A's
        // new ones. A failed fetch returns early and keeps A's old ones.
        dataFlow.virtualBeaconsFlow.value = dataFlow.virtualBeaconsFlow.value.filter { it.mapID != mapId } + fresh
    }

    private fun request(method: String, url: String, payload: JsonElement? = null): String =
        gson.toJson(JsonObject().apply {
            addProperty("method", method)
            addProperty("url", url)
            payload?.let { add("payload", it) }
        })

    /**
     * Sends one query and waits for its reply; null when it cannot be sent or no reply comes in
     * time. Handles run 1..127.
     */
    private suspend fun query(query: String): String? {
        // Counter 0 gives handle 1, 126 gives 127, and 127 gives 1 again.
        val handle = handles.getAndIncrement() % MAX_HANDLE + 1
        val reply = CompletableDeferred<String>()
        // Registered before sending, so a reply that comes back before send returns still finds
        // its entry.
        pending[handle] = reply
        if (!websocket.send(WebsocketPayloadHandler.getRestPayload(query, handle))) {
            pending.remove(handle)
            MistLogger.error("ep-rest not sent (not connected): $query")
            return null
        }
        // The entry is removed on both outcomes.
        return withTimeoutOrNull(REPLY_TIMEOUT_MS) { reply.await() }.also {
            pending.remove(handle)
            if (it == null) MistLogger.error("ep-rest reply timed out: $query")
        }
    }

    /** The reply as T; null, logged, for a missing or unexpected reply (e.g. {"error":...}). */
    private inline fun <reified T> parse(reply: String?): T? {
        if (reply == null) return null
        return try {
            // The reified TypeToken keeps the full generic type, so a List<Site> reply is parsed
            // into Site objects.
            gson.fromJson<T>(reply, object : TypeToken<T>() {}.type)
        } catch (e: Exception) {
            MistLogger.error("ep-rest reply not understood: $reply")
            null
        }
    }

    private companion object {
        const val MAX_HANDLE = 127
        const val REPLY_TIMEOUT_MS = 10_000L
    }
}
