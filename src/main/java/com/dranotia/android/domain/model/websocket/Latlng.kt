/*
 * Holds a map point read from the JSON keys lat and lng.
 */
package com.dranotia.android.domain.model.websocket

import com.google.gson.annotations.SerializedName

class Latlng(
    @SerializedName("lat")
    var lat: Double? = null,
    @SerializedName("lng")
    var lng: Double? = null
)
