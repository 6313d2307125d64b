/*
 * Sends location requests and consumes two frame streams from the websocket listener: ep-req
 * replies and ep-client-msg events. A location reply updates dead reckoning, then locationFlow. A
 * client message is sorted by its "type" field into the zone, virtual-beacon or generic message
 * flow. Frames that fail to parse are logged and dropped.
 */
package com.dranotia.android.domain.usecase.websocket

import com.dranotia.android.data.model.WebsocketResponse
import com.dranotia.android.data.source.remote.websocket.MistWebsocket
import com.dranotia.android.data.source.remote.websocket.MistWebsocketListener
import com.dranotia.android.data.source.remote.websocket.WebsocketPayloadHandler
import com.dranotia.android.domain.model.location.EPRequest
import com.dranotia.android.domain.model.location.EPResponse
import com.dranotia.android.domain.model.location.VBeaconNotification
import com.dranotia.android.domain.model.location.ZoneNotification
import com.dranotia.android.domain.usecase.logging.MistLogger
import com.dranotia.android.domain.usecase.service.DRService
import com.dranotia.android.external.model.MistMessage
import com.google.gson.Gson
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Location over the websocket: each EPRequest goes out compressed as ep-req, each reply is parsed
 * into an EPResponse for dead reckoning and the data flow. Client messages (ep-client-msg) are
 * published as zone, virtual-beacon or other events.
 */
internal class RealEPLocationService(
    private val websocket: MistWebsocket,
    private val listener: MistWebsocketListener,
    private val drService: DRService,
    private val dataFlow: EPDataFlow
) {
    private val gson = Gson()
    /**
     * Last handle used; 0 before any request, so the first request carries 1.
     */
    private var handle = 0

    init {
        // Unconfined: each frame is handled on the listener's thread as it is set, so none is lost
        // to the StateFlow keeping only the latest.
        CoroutineScope(Dispatchers.Unconfined).launch {
            // Empty frames are skipped.
            listener.epReqFlow.collect { if (!it.isEmpty()) onLocation(it) }
        }
        CoroutineScope(Dispatchers.Unconfined).launch {
            listener.epClientMsgFlow.collect { if (!it.isEmpty()) onClientMessage(it) }
        }
    }

    /**
     * False when the request could not be sent. Handles run 1..127.
     */
    @Synchronized
    fun sendEPRequest(epRequest: EPRequest): Boolean {
        // Advances even when the send then fails: 0 gives 1, 126 gives 127, and 127 wraps to 1.
        // Synchronized, so concurrent callers each get their own step.
        handle = handle % MAX_HANDLE + 1
        return websocket.send(WebsocketPayloadHandler.getEPRequestPayload(epRequest, handle))
    }

    private fun onLocation(response: WebsocketResponse) {
        try {
            val epResponse = gson.fromJson(response.data, EPResponse::class.java)
            // Dead reckoning is updated before collectors of locationFlow hear of the reply.
            drService.updateDREstimateWith(epResponse)
            dataFlow.locationFlow.value = epResponse
        } catch (e: Exception) {
            MistLogger.error("Location reply not understood: ${e.message}")
        }
    }

    private fun onClientMessage(response: WebsocketResponse) {
        try {
            val body = JsonParser.parseString(response.data).asJsonObject
            // A missing "type" gives null and falls through to a generic message with a null type.
            // "message" stays JSON text, so a string value keeps its quotes.
            when (val type = body.get("type")?.asString) {
                ZONE_EVENT -> dataFlow.zoneNotificationFlow.tryEmit(gson.fromJson(body, ZoneNotification::class.java))
                VIRTUAL_BEACON_EVENT -> dataFlow.vBeaconNotificationFlow.tryEmit(gson.fromJson(body, VBeaconNotification::class.java))
                else -> dataFlow.messageFlow.tryEmit(MistMessage(type, body.get("message")?.toString()))
            }
        } catch (e: Exception) {
            MistLogger.error("Client message not understood: ${e.message}")
        }
    }

    private companion object {
        const val MAX_HANDLE = 127
        const val ZONE_EVENT = "zones-events"
        const val VIRTUAL_BEACON_EVENT = "zone-event-vb"
    }
}
