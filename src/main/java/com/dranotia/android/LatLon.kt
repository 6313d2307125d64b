/*
 * Holds an x and y pair parsed by Gson; either may be null.
 */
package com.dranotia.android

import com.google.gson.annotations.SerializedName

class LatLon (
    @SerializedName("x")
    var x: Double? = null,
    @SerializedName("y")
    var y: Double? = null) {

}
