/*
 * Defines a sealed set of event types, each wrapping one payload such as client info, a map, a
 * point, an error, a message, zones, virtual beacons or connection status. A receiver can switch
 * over them with an exhaustive when expression.
 */
package com.dranotia.android

import com.dranotia.android.external.model.MistMessage

sealed class MistEvent {
    class OnReceivedClientInfo(val client: Client) : MistEvent()

    // sdk main event
    class OnMapUpdate(val map : MistMap) : MistEvent()
    class OnRelativeLocationUpdate(val point: MistPoint) : MistEvent()
    class OnError(val error : ErrorType) : MistEvent()
    class OnMessage(val message: MistMessage) : MistEvent()
    class OnReceivedAllMaps(val maps: ArrayList<MistMap>) : MistEvent()
    // zone
    class OnEnterZone(val zone: MistZone) : MistEvent()
    class OnExitZone(val zone: MistZone) : MistEvent()
    // Virtual beacon
    class OnUpdateVirtualBeaconList(val virtualBeacons: Array<MistVirtualBeacon>?) : MistEvent()
    /**
     * Carries one ranged beacon, unlike the list event above, whose array may be null.
     */
    class OnRangeVirtualBeacon(val virtualBeacon: MistVirtualBeacon) : MistEvent()
    // Connection Status
    class OnConnectionStatus(val connectionStatus: ConnectionStatus) : MistEvent()
}
