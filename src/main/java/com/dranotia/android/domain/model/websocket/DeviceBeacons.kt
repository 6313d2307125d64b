/*
 * Turns one websocket Device entry into GenericBeacons, one per minor, choosing the builder by the
 * first BeaconType whose value equals the device's type. AP and OLD devices get a namespace and
 * instance derived from their uuid, major and minor. Eddystone UID devices reuse the namespace and
 * instance they already carry. Both builders return an empty list unless the uuid has at least 23
 * characters, the major is set and minors is non-empty.
 */
package com.dranotia.android.domain.model.websocket

import android.text.TextUtils
import com.dranotia.android.domain.model.GenericBeacon
import java.util.Locale

/*creates one beacon per minor of a websocket device entry, depending on its beacon type*/
internal fun Device.toBeacon(): ArrayList<GenericBeacon> {
    // An unknown or unmatched type value yields an empty list.
    return when (BeaconType.values().firstOrNull { it.value == this.type }) {
        BeaconType.AP, BeaconType.OLD -> createMistBeacons(this)
        BeaconType.EDDYSTONE_UID -> createEddystoneBeacon(this)
        else -> ArrayList()
    }
}

private fun createMistBeacons(device: Device): ArrayList<GenericBeacon> {
    val beaconList = ArrayList<GenericBeacon>()
    // Without a uuid of at least 23 characters, a major and at least one minor, no beacons are
    // made.
    if (!TextUtils.isEmpty(device.uuid) && device.uuid!!.length>=23 && device.major != null && device.minors.size > 0) {
        // namespace is the first 23 uuid characters without dashes
        val namespace =
            device.uuid!!.substring(0, 23).replace("-", "").lowercase(Locale.getDefault())

        // Example: major 4660 (0x1234) gives "3412"; with minor 1 ("0100") the instance is
        // "341201000000".
        val majorValue = intToHexByteSwapped(device.major!!)
        // The instance is major (4 hex digits), then minor (4), then this padding, which makes 12
        // hex digits.
        val instancePadding = "0000"
        for (minor in device.minors) {
            val minorValue = intToHexByteSwapped(minor)
            val instance =
                (majorValue + minorValue + instancePadding).lowercase(Locale.getDefault())
            // The id joins namespace and instance with a dot. The uuid, major and minor are kept
            // as given, in decimal strings.
            val id = "${namespace}.${instance}"
            val beacon = GenericBeacon(
                id,
                namespace,
                instance,
                device.uuid,
                device.major.toString(),
                minor.toString()
            )
            beaconList.add(beacon)
        }
    }
    return beaconList
}

private fun createEddystoneBeacon(device: Device): ArrayList<GenericBeacon> {
    val beaconList = ArrayList<GenericBeacon>()
    // This is the same guard as for AP beacons, although here uuid and major are only copied into
    // the beacon and play no part in its id.
    if (!TextUtils.isEmpty(device.uuid) && device.uuid!!.length>=23 && device.major != null && device.minors.size > 0) {
        for (minor in device.minors) {
            // Every entry shares this id; entries differ only in their minor.
            val id = "${device.eddystoneNamespace}.${device.eddystoneInstance}"
            val beacon = GenericBeacon(
                id, device.eddystoneNamespace, device.eddystoneInstance, device.uuid, device.major.toString(), minor.toString()
            )
            beaconList.add(beacon)
        }
    }
    return beaconList
}

private fun intToHexByteSwapped(value: Int): String {
    // Only the low 16 bits are kept, so -1 becomes "FFFF"; the output is uppercase.
    val hex = "%04X".format(value and 0xFFFF)
    // Returns the low byte's two digits before the high byte's.
    return hex.substring(2, 4) + hex.substring(0, 2)
}
