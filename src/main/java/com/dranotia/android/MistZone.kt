package com.dranotia.android

/**
 * A zone the client entered or left, from a "zones-events" message: the zone, its map and site,
 * where the client was, when, since when and for how long.
 */
data class MistZone(
    val id: String?,
    val mapId: String?,
    val siteId: String?,
    val x: Double?,
    val y: Double?,
    val time: String?,
    val sinceTime: String?,
    val duration: Int?
)
