/*
 * Collects each EPDataFlow flow in its own coroutine on Dispatchers.Default, started in the
 * constructor, and forwards each item as a MistEvent to indoorLocationCallback. Items that arrive
 * while the callback is null are dropped. A location reply first moves currentMap when its MapName
 * matches a map in mapsFlow, then becomes a MistPoint that is georeferenced through DRGeoRefCache.
 * getWayFindingPathTo reads lastLocation and currentMap, which the collectors write from other
 * threads, hence @Volatile.
 */
package com.dranotia.android.domain.usecase

import com.dranotia.android.ConnectionStatus
import com.dranotia.android.IndoorLocationCallback
import com.dranotia.android.MistEvent
import com.dranotia.android.MistMap
import com.dranotia.android.MistPoint
import com.dranotia.android.MistZone
import com.dranotia.android.Position
import com.dranotia.android.domain.model.dr.DRGeoRefCache
import com.dranotia.android.domain.model.dr.GeoPoint2D
import com.dranotia.android.domain.model.location.EPResponse
import com.dranotia.android.domain.model.location.ZoneNotification
import com.dranotia.android.domain.usecase.logging.MistLogger
import com.dranotia.android.domain.usecase.wayfinding.MistWayFinder
import com.dranotia.android.domain.usecase.wayfinding.Node
import com.dranotia.android.domain.usecase.wayfinding.WPGraph
import com.dranotia.android.domain.usecase.wayfinding.WPNode
import com.dranotia.android.domain.usecase.websocket.EPDataFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

/**
 * Turns what the cloud sent (EPDataFlow) into MistEvents on the app's callback: the connection
 * state, the maps, each location and the map it is on whenever that changes, the virtual beacons,
 * zone and virtual-beacon events and any other client message. It keeps the last location and
 * the map it is on, for wayfinding.
 */
internal class CentralCallbackManager(private val epDataFlow: EPDataFlow) {
    /**
     * This is read on every send; while it is null, events are discarded and are not replayed
     * later.
     */
    var indoorLocationCallback: IndoorLocationCallback? = null
    @Volatile private var lastLocation: MistPoint? = null
    @Volatile private var currentMap: MistMap? = null

    init {
        val scope = CoroutineScope(Dispatchers.Default)
        scope.launch {
            // Skips the null held before any connection state exists.
            epDataFlow.wsConnectionFlow.filterNotNull().collect {
                send(MistEvent.OnConnectionStatus(ConnectionStatus(it.isConnected, it.disconnectionReason, it.retryAfterMS)))
            }
        }
        scope.launch {
            // An empty list sends nothing. The callback receives a copy in a new ArrayList, not
            // the flow's list.
            epDataFlow.mapsFlow.collect { if (it.isNotEmpty()) send(MistEvent.OnReceivedAllMaps(ArrayList(it))) }
        }
        scope.launch { epDataFlow.locationFlow.filterNotNull().collect(::onLocation) }
        scope.launch {
            epDataFlow.virtualBeaconsFlow.collect { if (it.isNotEmpty()) send(MistEvent.OnUpdateVirtualBeaconList(it.toTypedArray())) }
        }
        scope.launch {
            epDataFlow.vBeaconNotificationFlow.collect { notification ->
                val virtualBeacon = epDataFlow.virtualBeaconsFlow.value.find { it.vbID == notification.message?.vbID }
                if (virtualBeacon == null) {
                    MistLogger.debug("Virtual beacon event for an unknown beacon: ${notification.message?.vbID}")
                } else {
                    // Writes the notification onto the instance inside the flow's current list,
                    // not onto a copy.
                    virtualBeacon.setAdditionalInfo(notification)
                    send(MistEvent.OnRangeVirtualBeacon(virtualBeacon))
                }
            }
        }
        scope.launch { epDataFlow.zoneNotificationFlow.collect(::onZone) }
        scope.launch { epDataFlow.messageFlow.collect { send(MistEvent.OnMessage(it)) } }
    }

    private fun send(event: MistEvent) = indoorLocationCallback?.onReceiveEvent(event)

    /** The map update goes first, once the location's map is among the maps received. */
    private fun onLocation(response: EPResponse) {
        val mapId = response.MapName
        // Only a change of map is looked up. If the new map is not in mapsFlow yet, currentMap
        // keeps the old one, and the lookup repeats on the next location.
        if (mapId != currentMap?.id) {
            epDataFlow.mapsFlow.value.find { it.id == mapId }?.let {
                currentMap = it
                send(MistEvent.OnMapUpdate(it))
            }
        }
        // Latitude and longitude are set only when a DRGeoRefCache instance exists and holds a
        // record for this map; otherwise both stay null.
        val geo = mapId?.let { DRGeoRefCache.getInstance()?.getGeoRefRecordBy(it) }
            ?.let { GeoPoint2D(response.XFloat, response.YFloat).apply { setUTMfromXY(it) } }
        // Angle is used only when AngleSet is true, and a negative one is shifted by 360, so -90
        // gives 270. Speed likewise needs SpeedSet, and Motion counts only when it is exactly
        // true.
        val point = MistPoint(
            x = response.XFloat, y = response.YFloat, mapId = mapId, hasMotion = response.Motion == true,
            heading = response.Angle?.takeIf { response.AngleSet == true }?.let { if (it < 0) it + 360 else it },
            speed = response.Speed?.takeIf { response.SpeedSet == true }, radius = response.Radius,
            probability = response.Probability, timestamp = response.Timestamp, latitude = geo?.lat, longitude = geo?.lon
        )
        // Stored before the callback runs, so a wayfinding call made from inside the callback
        // already sees this point.
        lastLocation = point
        send(MistEvent.OnRelativeLocationUpdate(point))
    }

    /** Trigger "in" is an entry, "out" an exit. */
    private fun onZone(notification: ZoneNotification) {
        val message = notification.message ?: return
        val zone = MistZone(message.ZoneID, message.mapID, message.SiteID, message.Point?.x, message.Point?.y,
            message.Time, message.SinceTime, message.Duration)
        // Any other trigger value sends nothing.
        when (message.Trigger) {
            "in" -> send(MistEvent.OnEnterZone(zone))
            "out" -> send(MistEvent.OnExitZone(zone))
        }
    }

    /**
     * The path over the waypoints of the last location's map, from that location; null without a
     * location or a waypoint graph. The finder writes its search state onto the nodes, so each
     * search runs on its own copy of the graph.
     */
    fun getWayFindingPathTo(destination: Position): List<Node?>? {
        val location = lastLocation ?: return null
        val graph = currentMap?.wayfindingPath ?: return null
        val finder = MistWayFinder()
        finder.setWpGraph(WPGraph().apply {
            name = graph.name
            // Each node object is new, but its position and edges are the same objects as in the
            // map's graph.
            nodes = graph.nodes.mapTo(ArrayList()) { WPNode().apply { name = it.name; position = it.position; edges = it.edges } }
        })
        // Runs on the freshly set copy, before the search.
        finder.updateDistance()
        // The path starts at the stored location's x and y, not at the device's current position.
        return finder.getWayFindingPathBetween(Position(location.x, location.y), destination)
    }
}
