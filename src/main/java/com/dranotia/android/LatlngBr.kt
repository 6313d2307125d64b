/*
 * Holds a lat and lng pair parsed by Gson; either may be null.
 */
package com.dranotia.android

import com.google.gson.annotations.SerializedName

class LatlngBr (@SerializedName("lat")
                var lat: Double? = null, @SerializedName("lng")
                var lng: Double? = null) {

}
