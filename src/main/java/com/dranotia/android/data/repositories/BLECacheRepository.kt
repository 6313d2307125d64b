/*
 * Contract for the beacon cache: add merges readings by id, get looks one up without removing it,
 * and drain hands back and clears everything at once.
 */
package com.dranotia.android.data.repositories

import com.dranotia.android.domain.model.GenericBeacon

/**
 * Beacons by id ("namespace.instance"). A beacon added under an id already held has its RSSIs
 * appended to the held entry, which keeps its other fields.
 */
internal interface BLECacheRepository {
    fun add(beacon: GenericBeacon)
    fun get(id: String): GenericBeacon?
    /** Every beacon held, in the order first added; the store is then empty. */
    fun drain(): List<GenericBeacon>
}
