/*
 * Gson model that pairs a trail name with its Trail list.
 */
package com.dranotia.android.domain.model.location

import com.google.gson.annotations.SerializedName

/**
 * The list starts empty if the JSON omits Trail.
 */
class KHdr(
    @SerializedName("TrailName")
    var TrailName: String? = null,
    @SerializedName("Trail")
    var Trail: ArrayList<Trail> = ArrayList()
)
