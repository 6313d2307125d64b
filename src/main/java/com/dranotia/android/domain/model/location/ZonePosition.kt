/*
 * Holds a point as three nullable doubles.
 */
package com.dranotia.android.domain.model.location

import com.google.gson.annotations.SerializedName

/**
 * Any coordinate absent from the JSON stays null.
 */
class ZonePosition(
    @SerializedName("x")
    var x: Double? = null,
    @SerializedName("y")
    var y: Double? = null,
    @SerializedName("z")
    var z: Double? = null
)
