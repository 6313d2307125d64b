/*
 * Holds one device record whose fields Gson maps to snake_case JSON keys such as map_id,
 * beam_disabled and ibeacon_uuid. Every field is mutable and has a default, so a record can be
 * built empty and filled in field by field.
 */
package com.dranotia.android.domain.model.websocket

import com.google.gson.annotations.SerializedName

/**
 * Not a data class, so equals and hashCode compare identity. The two list fields start as empty
 * lists, while every other field starts as null.
 */
class Device(

    @SerializedName("id")
    var id: String? = null,

    @SerializedName("type")
    var type: String? = null,

    @SerializedName("orientation")
    var orientation: Int? = null,

    @SerializedName("uuid")
    var uuid: String? = null,

    @SerializedName("x")
    var x: Double? = null,

    @SerializedName("y")
    var y: Double? = null,

    @SerializedName("map_id")
    var mapId: String? = null,

    @SerializedName("ant_type")
    var antType: String? = null,

    @SerializedName("power")
    var power: Int? = null,

    @SerializedName("height")
    var height: Double? = null,

    @SerializedName("major")
    var major: Int? = null,

    @SerializedName("minors")
    var minors: ArrayList<Int> = arrayListOf(),

    @SerializedName("beam_disabled")
    var beamDisabled: ArrayList<String> = arrayListOf(),

    @SerializedName("ibeacon_uuid")
    var ibeaconUuid: String? = null,

    @SerializedName("eddystone_namespace")
    var eddystoneNamespace: String? = null,

    @SerializedName("eddystone_instance")
    var eddystoneInstance: String? = null,

    @SerializedName("eddystone_url")
    var eddystoneUrl: String? = null
)
