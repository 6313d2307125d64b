/*
 * Pairs a raw and a snapped Estimate for Gson; a property left null is not written.
 */
package com.dranotia.android.domain.model.dr

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * A "Raw" and a "Snapped" estimate.
 */
class PointType {
    @SerializedName("Raw")
    @Expose
    var raw: Estimate? = null

    @SerializedName("Snapped")
    @Expose
    var snapped: Estimate? = null
}
