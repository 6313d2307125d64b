package com.dranotia.android.domain.model.location

import com.google.gson.annotations.SerializedName

/**
 * The request's debug block, with the keys the Java client sends. Null fields are left out, so an
 * unfilled block goes as {}.
 */
class Debug(
    @SerializedName("NoBeacon") var noBeacon: Long? = null,
    @SerializedName("MapChange") var mapChange: Long? = null,
    @SerializedName("LastX") var lastX: Double? = null,
    @SerializedName("LastY") var lastY: Double? = null,
    @SerializedName("NoInternet") var noInternet: Long? = null,
    @SerializedName("MapID") var mapID: String? = null,
    @SerializedName("Connection") var connection: String? = null,
    @SerializedName("Battery") var battery: Int? = null
)
