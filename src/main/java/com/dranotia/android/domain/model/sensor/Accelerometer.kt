package com.dranotia.android.domain.model.sensor

import com.google.gson.annotations.SerializedName

/**
 * Gson reads and writes the capitalised keys X, Y, Z and Time.
 */
data class Accelerometer (

    @SerializedName("X")
    var x: Double,

    @SerializedName("Y")
    var y: Double,

    @SerializedName("Z")
    var z: Double,

    @SerializedName("Time")
    var time: Double
)
