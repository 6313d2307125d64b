package com.dranotia.android

/**
 * A location on a map, in metres, as the Java MSTPoint carries it. heading and speed are null
 * unless the reply set them, latitude and longitude unless the map is georeferenced. type tells a
 * cloud (LE) estimate from a device (DR) one.
 */
data class MistPoint(
    val x: Double,
    val y: Double,
    val mapId: String?,
    val hasMotion: Boolean = false,
    val heading: Double? = null,
    val speed: Double? = null,
    val radius: Double? = null,
    val probability: Double? = null,
    val timestamp: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val type: MSTPointType = MSTPointType.Cloud
)
