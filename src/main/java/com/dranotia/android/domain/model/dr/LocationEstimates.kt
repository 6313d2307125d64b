/*
 * Gson maps the Client, Backend and Offset JSON keys to these fields; any key missing from the
 * payload leaves its field null.
 */
package com.dranotia.android.domain.model.dr

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * DR Location payload.
 */
class LocationEstimates {
    @SerializedName("Client")
    @Expose
    var client: PointType? = null

    @SerializedName("Backend")
    @Expose
    var backend: PointType? = null

    @SerializedName("Offset")
    @Expose
    var offset: Offset? = null
}
