/*
 * Deserialised from a cloud map reply with Gson. Every constructor parameter has a null default,
 * so Kotlin generates a no-argument constructor, and any key missing from the JSON leaves its
 * property null. The nested GeoRefParams, GeoRefPoint and Wayfinding classes follow the same
 * all-nullable rule for the georeference and linked-map parts. Since nothing is required, readers
 * must handle null for every property, numbers included.
 */
package com.dranotia.android

import com.dranotia.android.domain.usecase.wayfinding.WPGraph
import com.google.gson.annotations.SerializedName

/**
 * A site map as the cloud sends it. Sizes are in pixels (width, height) and metres (width_m,
 * height_m), ppm is pixels per metre. GeoRefParamsv2 ties three mist x/y points (metres) to
 * lat/lon for dead reckoning, wayfinding_path is the waypoint graph. Absent keys stay null.
 */
class MistMap(
    @SerializedName("id") var id: String? = null,
    @SerializedName("name") var name: String? = null,
    @SerializedName("type") var type: String? = null,
    @SerializedName("url") var url: String? = null,
    @SerializedName("thumbnail_url") var thumbnailUrl: String? = null,
    @SerializedName("site_id") var siteId: String? = null,
    @SerializedName("org_id") var orgId: String? = null,
    @SerializedName("ppm") var ppm: Double? = null,
    @SerializedName("width") var width: Int? = null,
    @SerializedName("height") var height: Int? = null,
    @SerializedName("width_m") var widthM: Double? = null,
    @SerializedName("height_m") var heightM: Double? = null,
    @SerializedName("latlng_tl") var latlngTl: LatlngTl? = null,
    @SerializedName("latlng_br") var latlngBr: LatlngBr? = null,
    @SerializedName("GeoRefParamsv2") var geoRefParamsv2: GeoRefParams? = null,
    @SerializedName("wayfinding_path") var wayfindingPath: WPGraph? = null,
    @SerializedName("wayfinding") var wayfinding: Wayfinding? = null,
    @SerializedName("MapTransition") var mapTransition: MapTransition? = null
) {
    /** Active georeference params: each point pairs "mist_xy" with "lat_lon" (x = lat, y = lon). */
    class GeoRefParams(
        @SerializedName("active") var active: Boolean? = null,
        @SerializedName("p1") var p1: GeoRefPoint? = null,
        @SerializedName("p2") var p2: GeoRefPoint? = null,
        @SerializedName("p3") var p3: GeoRefPoint? = null
    )

    /**
     * Pairs the same location in map metres and in lat/lon; GeoRefParams holds three of these as
     * p1 to p3. Either side stays null when its key is absent.
     */
    class GeoRefPoint(
        @SerializedName("mist_xy") var mistXy: MistXy? = null,
        @SerializedName("lat_lon") var latLon: LatLon? = null
    )

    /** The third-party indoor maps this map is linked to. */
    class Wayfinding(
        @SerializedName("micello") var micello: Micello? = null,
        @SerializedName("jibestream") var jibestream: Jibestream? = null
    )
}
