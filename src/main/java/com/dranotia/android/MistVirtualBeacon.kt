/*
 * Mutable holder for one virtual beacon, filled in two independent steps. setMainData copies the
 * beacon's identity and configuration from a websocket VirtualBeacon. setAdditionalInfo attaches
 * the measurements from a VBeaconNotification in a nested AdditionalInfo. Either call overwrites
 * only its own fields, so they may run in any order or be repeated, and toString prints both parts
 * together.
 */
package com.dranotia.android

import com.dranotia.android.domain.model.location.BeaconPosition
import com.dranotia.android.domain.model.location.VBeaconNotification
import com.dranotia.android.domain.model.websocket.VirtualBeacon

class MistVirtualBeacon {
    var orgID: String? = null
    var siteID: String? = null
    var mapID: String? = null
    var vbID: String? = null
    var vbUUID: String? = null
    var vbMajor: Int? = null
    var vbMinor: Int? = null
    var power: Int? = null
    var power_mode: String? = null
    var message: String? = null
    var created_time: Long? = null
    var modified_time: Long? = null
    var tag_id: String? = null
    var name: String? = null
    var url: String? = null
    var position: BeaconPosition? = null
    var additionalInfo: AdditionalInfo? = null

    /**
     * Copies each source field one by one, overwriting earlier values with whatever the source
     * holds, nulls included. Position is a new BeaconPosition built from the source's x and y on
     * every call.
     */
    internal fun setMainData(virtualBeacon: VirtualBeacon) {
        orgID = virtualBeacon.orgId
        siteID = virtualBeacon.siteId
        mapID = virtualBeacon.mapId
        vbID = virtualBeacon.id
        vbUUID = virtualBeacon.uuid
        vbMajor = virtualBeacon.major
        vbMinor = virtualBeacon.minor
        name = virtualBeacon.name
        message = virtualBeacon.message
        power = virtualBeacon.power
        power_mode = virtualBeacon.powerMode
        url = virtualBeacon.url
        created_time = virtualBeacon.createdTime
        modified_time = virtualBeacon.modifiedTime
        tag_id = virtualBeacon.tagId
        position = BeaconPosition(virtualBeacon.x, virtualBeacon.y)
    }

    /**
     * Replaces any earlier AdditionalInfo with a fresh instance, so values from a previous
     * notification never linger. If the notification's message is null, every message-derived
     * field stays null, while level, recipient and recipientID are still copied.
     */
    internal fun setAdditionalInfo(vBeaconNotification: VBeaconNotification) {
        additionalInfo = AdditionalInfo()
        // let gives a non-null reference, since a mutable property cannot be smart-cast after
        // assignment.
        additionalInfo?.let {
            it.clientType = vBeaconNotification.message?.clientType
            it.userID = vBeaconNotification.message?.UserID
            it.isRandom = vBeaconNotification.message?.IsRandom
            it.proximity = vBeaconNotification.message?.proximity
            it.distance = vBeaconNotification.message?.distance
            it.rssi = vBeaconNotification.message?.rssi
            it.timestamp = vBeaconNotification.message?.timestamp
            it.orientation = vBeaconNotification.message?.orientation
            it.direction = vBeaconNotification.message?.direction
            it.timeEpoch = vBeaconNotification.message?.TimeEpoch
            it.timezone = vBeaconNotification.message?.timezone
            it.tzoffset = vBeaconNotification.message?.tzoffset
            it.origin = vBeaconNotification.message?.origin

            // These three come from the notification itself rather than from its message.
            it.level = vBeaconNotification.level
            it.recipient = vBeaconNotification.recipient
            it.recipientID = vBeaconNotification.recipientID
        }
    }

    /**
     * The nested additionalInfo is rendered through its own toString and shows as "null" until
     * setAdditionalInfo has run.
     */
    override fun toString(): String =
        "MistVirtualBeacon(orgID=$orgID, siteID=$siteID, mapID=$mapID, vbID=$vbID, vbUUID=$vbUUID, " +
                "vbMajor=$vbMajor, vbMinor=$vbMinor, power=$power, power_mode=$power_mode, " +
                "message=$message, created_time=$created_time, modified_time=$modified_time, " +
                "tag_id=$tag_id, name=$name, url=$url, position=$position, additionalInfo=$additionalInfo)"

    /**
     * A nested, not inner, class, so it holds no reference to the enclosing beacon. Every field
     * starts null and is set only by setAdditionalInfo.
     */
    class AdditionalInfo {
        var userID: String? = null
        var clientType: String? = null
        var isRandom: Boolean? = null
        var proximity: String? = null
        var distance: Double? = null
        var rssi: Double? = null
        var timestamp: String? = null
        var orientation: Long? = null
        var direction: String? = null
        var timeEpoch: Long? = null
        var timezone: String? = null
        var tzoffset: Long? = null
        var origin: String? = null
        // Main
        var level: Long? = null
        var recipient: String? = null
        /**
         * Typed Any? so it keeps whatever type the notification supplies.
         */
        var recipientID: Any? = null

        override fun toString(): String {
            return "AdditionalInfo(userID=$userID, clientType=$clientType, isRandom=$isRandom, " +
                    "proximity=$proximity, distance=$distance, rssi=$rssi, timestamp=$timestamp, " +
                    "orientation=$orientation, direction=$direction, timeEpoch=$timeEpoch, " +
                    "timezone=$timezone, tzoffset=$tzoffset, origin=$origin, level=$level, " +
                    "recipient=$recipient, recipientID=$recipientID)"
        }


    }

}
