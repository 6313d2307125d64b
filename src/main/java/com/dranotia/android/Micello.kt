/*
 * Holds map account, drawing and level settings parsed by Gson from snake_case keys; each plain
 * value is a nullable string or double that stays null when its key is missing.
 */
package com.dranotia.android

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so a new instance gets its own TransformParams object, and
 * transformParams is null only when the JSON sets it to null.
 */
class Micello (
    @SerializedName("account_key")
    var accountKey: String? = null,
    @SerializedName("map_id")
    var mapId: String? = null,
    @SerializedName("scale_ratio")
    var scaleRatio: Double? = null,
    @SerializedName("drawing_id")
    var drawingId: String? = null,
    @SerializedName("geo_id")
    var geoId: String? = null,
    @SerializedName("default_level_id")
    var defaultLevelId: String? = null,
    @SerializedName("cid")
    var cid: String? = null,
    @SerializedName("did")
    var did: String? = null,
    @SerializedName("lid")
    var lid: String? = null,
    @SerializedName("image_url")
    var imageUrl: String? = null,
    @SerializedName("zoom_level")
    var zoomLevel: String? = null,
    @SerializedName("enable_POI")
    var enablePOI: String? = null,
    @SerializedName("transform_params")
    var transformParams: TransformParams? = TransformParams()) {

}
