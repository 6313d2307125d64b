/*
 * Holds map settings read from JSON through Gson, which matches each snake_case key to its
 * property through the SerializedName annotations.
 */
package com.dranotia.android

import com.google.gson.annotations.SerializedName

/**
 * Numeric values such as ppm and mmpp are kept as strings; id parses mapId, so the default "0"
 * gives 0.
 */
class Jibestream (
    @SerializedName("venue_id")
    var venueId: String = "0",
    @SerializedName("map_id")
    var mapId: String = "0",
    @SerializedName("ppm")
    var ppm: String? = null,
    @SerializedName("client_id")
    var clientId: String? = null,
    @SerializedName("client_secret")
    var clientSecret: String? = null,
    @SerializedName("customer_id")
    var customerId: String? = null,
    @SerializedName("endpoint_url")
    var endpointUrl: String? = null,
    @SerializedName("mmpp")
    var mmpp: String = "0.0") {

    // Reads are always derived from mapId; the setter only stores the backing field.
    var id: Int = 0
        get() = mapId.toInt()
}
