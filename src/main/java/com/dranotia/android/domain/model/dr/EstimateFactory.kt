/*
 * Builds Estimates from one DRMetaData. Both functions copy the map id, the x and y position and
 * the latitude and longitude, give an empty Q, and zero u and v. They differ only in how speed and
 * heading are taken. Java callers reach both as static methods of EstimateKt.
 */
@file:JvmName("EstimateKt")

package com.dranotia.android.domain.model.dr

/**
 * Speed and heading are snapped to 0.25 m/s and 45 degree steps. u and v are always 0.
 */
fun Estimate.Companion.createDRSnapped(drMetaData: DRMetaData): Estimate {
    val drSnapped = Estimate()
    // A fresh Q instead of null keeps the quality block in the JSON.
    drSnapped.q = Q()

    drSnapped.run {
        mapId = drMetaData.mapId
        x = drMetaData.x
        y = drMetaData.y
        speed = DRMetaData.snapVelocity(drMetaData.speed)
        heading = DRMetaData.snapHeading(drMetaData.heading)
        lat = drMetaData.lat
        lon = drMetaData.lon
        u = 0
        v = 0
    }
    return drSnapped
}

fun Estimate.Companion.createDRRaw(drMetaData: DRMetaData): Estimate {
    val drRaw = Estimate()
    drRaw.q = Q()

    drRaw.run {
        mapId = drMetaData.mapId
        x = drMetaData.x
        y = drMetaData.y
        // Speed is copied as measured, with no 0.25 m/s snapping.
        speed = drMetaData.speed
        // The raw estimate takes magHeading, unlike the snapped one, which uses heading.
        heading = drMetaData.magHeading
        lat = drMetaData.lat
        lon = drMetaData.lon
        u = 0
        v = 0
    }
    return drRaw
}
