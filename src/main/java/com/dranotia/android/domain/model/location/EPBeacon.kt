/*
 * Gson model of a beacon's identifiers and its RSSI readings.
 */
package com.dranotia.android.domain.model.location

import com.google.gson.annotations.SerializedName

/**
 * As a data class, equality covers all four fields, including the reading list.
 */
data class EPBeacon(
    @SerializedName("UUID")
    var uuid: String? = null,
    @SerializedName("Major")
    var major: String? = null,
    @SerializedName("Minor")
    var minor: String? = null,
    @SerializedName("RSSIs")
    var rssis: ArrayList<Int> = ArrayList()
)
