package com.dranotia.android

import com.google.gson.annotations.SerializedName

/**
 * A point on a map in metres, as in a waypoint's "position" {"x","y"}.
 */
class Position(
    @SerializedName("x") val x: Double,
    @SerializedName("y") val y: Double
)
