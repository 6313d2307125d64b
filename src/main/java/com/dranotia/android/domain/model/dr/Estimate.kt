/*
 * Holds one position estimate as properties that Gson binds to capitalised JSON keys, each marked
 * @Expose so it also serializes under a Gson that keeps only exposed fields. Every property starts
 * null, and the companion's extension functions fill them from one DRMetaData.
 */
package com.dranotia.android.domain.model.dr

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * One position estimate of the DR payload. Null fields are left out of the JSON. The companion
 * carries the createDRSnapped/createDRRaw extensions.
 */
class Estimate {
    @SerializedName("MapId") @Expose var mapId: String? = null
    @SerializedName("X") @Expose var x: Double? = null
    @SerializedName("Y") @Expose var y: Double? = null
    @SerializedName("Speed") @Expose var speed: Double? = null
    @SerializedName("Heading") @Expose var heading: Double? = null
    @SerializedName("Lat") @Expose var lat: Double? = null
    @SerializedName("Lon") @Expose var lon: Double? = null
    @SerializedName("U") @Expose var u: Int? = null
    @SerializedName("V") @Expose var v: Int? = null
    /**
     * Both factory functions set q to an empty Q, so it is written as {} rather than omitted.
     */
    @SerializedName("Q") @Expose var q: Q? = null

    companion object
}
