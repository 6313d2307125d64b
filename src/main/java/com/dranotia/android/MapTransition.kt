/*
 * Gson fills these nullable settings from the keys Active, TS_MAX_NAMES and MAP_HYSTERESIS, and
 * each stays null when its key is absent.
 */
package com.dranotia.android

import com.google.gson.annotations.SerializedName

class MapTransition (
    @SerializedName("Active")
    var active: Boolean? = null,
    @SerializedName("TS_MAX_NAMES")
    var TSMAXNAMES: Double? = null,
    @SerializedName("MAP_HYSTERESIS")
    var MAPHYSTERESIS: Double? = null
)
