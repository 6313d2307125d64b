/*
 * Describes one beacon reading as Gson maps it from JSON: user, org, site and map IDs, the beacon
 * UUID with its major and minor numbers, rssi, distance and proximity, a Point position, and
 * several time fields. Every property is nullable, so a key missing from the JSON leaves that
 * property at its default.
 */
package com.dranotia.android.domain.model.location

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor that Gson can
 * call. Point starts as a fresh BeaconPosition rather than null. Keys are case-sensitive and mixed
 * in style: JSON "mapID" fills mapID, but "MapID" would not.
 */
class VBeaconMessage(

	@field:SerializedName("Extra")
	var Extra: String? = null,

	@field:SerializedName("UserID")
	var UserID: String? = null,

	@field:SerializedName("clientType")
	var clientType: String? = null,

	@field:SerializedName("IsRandom")
	var IsRandom: Boolean? = null,

	@field:SerializedName("OrgID")
	var OrgID: String? = null,

	@field:SerializedName("SiteID")
	var SiteID: String? = null,

	@field:SerializedName("mapID")
	var  mapID:String? = null,

	@field:SerializedName("vbID")
	var vbID: String? = null,

	@field:SerializedName("vbUUID")
	var vbUUID: String? = null,

	@field:SerializedName("vbMajor")
	var vbMajor: Int? = null,

	@field:SerializedName("vbMinor")
	var vbMinor: Int? = null,

	@field:SerializedName("proximity")
	var proximity: String? = null,

	@field:SerializedName("distance")
	var distance: Double? = null,

	@field:SerializedName("rssi")
	var  rssi:Double? = null,

	@field:SerializedName("Point")
	var Point: BeaconPosition? = BeaconPosition(),

	@field:SerializedName("timestamp")
	var timestamp: String? = null,

	@field:SerializedName("orientation")
	var orientation: Long? = null,

	@field:SerializedName("direction")
	var direction: String? = null,

	@field:SerializedName("TimeEpoch")
	var TimeEpoch: Long? = null,

	@field:SerializedName("timezone")
	var timezone: String? = null,

	@field:SerializedName("tzoffset")
	var tzoffset: Long? = null,

	@field:SerializedName("origin")
	var origin: String? = null
)
