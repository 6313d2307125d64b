/*
 * Keeps beacons in insertion order behind the instance lock, so add, get and drain never
 * interleave.
 */
package com.dranotia.android.data.repositories

import com.dranotia.android.domain.model.GenericBeacon

/**
 * In memory; safe to share between the scan callback and the thread that builds EP requests.
 */
internal class RealBLECacheRepository : BLECacheRepository {
    private val beacons = LinkedHashMap<String, GenericBeacon>()

    @Synchronized
    override fun add(beacon: GenericBeacon) {
        val held = beacons[beacon.id]
        if (held == null) {
            // The first beacon for an id is stored with its own copy of the RSSI list, so later
            // appends do not change the list the caller passed in.
            beacons[beacon.id] = beacon.copy(rssis = ArrayList(beacon.rssis))
        } else {
            held.rssis.addAll(beacon.rssis)
        }
    }

    @Synchronized
    override fun get(id: String): GenericBeacon? = beacons[id]

    @Synchronized
    override fun drain(): List<GenericBeacon> = ArrayList(beacons.values).also { beacons.clear() }
}
