package com.dranotia.android.domain.model.location

import com.google.gson.annotations.SerializedName

/**
 * A virtual beacon's point. Each axis stays null when its key is absent.
 */
class BeaconPosition(
    @SerializedName("x")
    var x: Double? = null,
    @SerializedName("y")
    var y: Double? = null
)
