/*
 * Groups Eddystone instance IDs by namespace in concurrent collections; setters write to the live
 * map, while the getter and clone return copies that later writes don't affect.
 */
package com.dranotia.android.data.model.request

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListSet

class SiteSearchRequest {
    private val eddystone_uids: MutableMap<String, MutableSet<String>> = ConcurrentHashMap()

    fun getEddystoneUids(): Map<String, Set<String>> {
        return eddystone_uids.mapValues { it.value.toSet() }
    }

    fun setEddystoneUids(namespace: String, instances: Set<String>) {
        // Replaces any existing set; the skip-list copy keeps instances sorted without duplicates.
        eddystone_uids[namespace] = ConcurrentSkipListSet(instances)
    }

    fun setEddystoneUids(namespace: String, instance: String) {
        // Creates the namespace's set atomically on first use, then adds to it, keeping earlier
        // instances.
        eddystone_uids.computeIfAbsent(namespace) { ConcurrentSkipListSet() }
            .add(instance)
    }

    fun clone(): SiteSearchRequest {
        val request = SiteSearchRequest()
        for ((namespace, uids) in this.eddystone_uids) {
            request.setEddystoneUids(namespace, ConcurrentSkipListSet(uids))
        }

        return request
    }

    override fun toString(): String {
        return "SiteSearchRequest(eddystone_uids=$eddystone_uids)"
    }
}
