/*
 * Gson model for dead-reckoning parameters, serialized under capitalised JSON keys.
 */
package com.dranotia.android.domain.model.dr

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class DRParams {
    @SerializedName("Present")
    @Expose
    var isPresent: Boolean = false

    @SerializedName("Speed")
    @Expose
    var speed: Double = 0.0

    @SerializedName("SpeedSd")
    @Expose
    var speedSd: Double = 0.0

    @SerializedName("Angle")
    @Expose
    var angle: Double = 0.0

    @SerializedName("AngleSd")
    @Expose
    var angleSd: Double = 0.0

    /**
     * An empty companion lets the createWith extension be called as DRParams.createWith.
     */
    companion object
}
