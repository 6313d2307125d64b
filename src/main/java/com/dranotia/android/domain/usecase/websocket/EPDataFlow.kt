/*
 * Shared state held as flows. The StateFlows keep only their latest value and replay it to new
 * collectors. The three event SharedFlows keep no value and reach only collectors that are active
 * at emission. The REST and location services write most of it, and RealEPService reads the
 * connection state, so all of them must share one instance for updates to reach consumers.
 */
package com.dranotia.android.domain.usecase.websocket

import com.dranotia.android.Client
import com.dranotia.android.MistMap
import com.dranotia.android.MistVirtualBeacon
import com.dranotia.android.domain.model.GenericBeacon
import com.dranotia.android.domain.model.location.EPResponse
import com.dranotia.android.domain.model.location.VBeaconNotification
import com.dranotia.android.domain.model.location.ZoneNotification
import com.dranotia.android.domain.model.websocket.Site
import com.dranotia.android.domain.model.websocket.WSConnection
import com.dranotia.android.external.model.MistMessage
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The state one SDK run shares between the websocket listener, the EP services and their
 * consumers: the connection state, whether authorization has failed often enough to need a new
 * enrolment, and what the cloud sent.
 */
class EPDataFlow {
    /**
     * Null until the first connection state is set; until then RealEPService.connection() reports
     * not connected as of the call.
     */
    val wsConnectionFlow = MutableStateFlow<WSConnection?>(null)
    val authFailureFlow = MutableStateFlow(false)

    /** The latest location reply (ep-req). */
    val locationFlow = MutableStateFlow<EPResponse?>(null)
    /** The sites the site search found, and the maps of those sites. */
    val sitesFlow = MutableStateFlow<List<Site>>(emptyList())
    val mapsFlow = MutableStateFlow<List<MistMap>>(emptyList())
    /** The sites' devices, as the beacons they send (one per beam, Device.toBeacon). */
    internal val devicesFlow = MutableStateFlow<List<GenericBeacon>>(emptyList())
    /** The virtual beacons of every map fetched so far; each fetch replaces those of its map. */
    val virtualBeaconsFlow = MutableStateFlow<List<MistVirtualBeacon>>(emptyList())
    /** The client as the latest /self reply gave it. */
    val clientInfoFlow = MutableStateFlow<Client?>(null)

    /** ep-client-msg events, each delivered once: zone enter/exit, virtual beacon in range, any other. */
    val zoneNotificationFlow = MutableSharedFlow<ZoneNotification>(extraBufferCapacity = EVENT_BUFFER)
    val vBeaconNotificationFlow = MutableSharedFlow<VBeaconNotification>(extraBufferCapacity = EVENT_BUFFER)
    val messageFlow = MutableSharedFlow<MistMessage>(extraBufferCapacity = EVENT_BUFFER)

    private companion object {
        // A slow collector can fall up to 64 events behind; past that tryEmit returns false and
        // the event is dropped. With no collector at all, an event is dropped at once.
        const val EVENT_BUFFER = 64
    }
}
