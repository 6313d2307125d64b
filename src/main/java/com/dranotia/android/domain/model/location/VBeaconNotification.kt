/*
 * Wraps a beacon message together with timestamp, origin, level, type and recipient fields for
 * Gson to read.
 */
package com.dranotia.android.domain.model.location

import com.google.gson.annotations.SerializedName

/**
 * message defaults to a new VBeaconMessage, which in turn holds a new BeaconPosition, so a fresh
 * notification has both nested objects.
 */
class VBeaconNotification(

	@SerializedName("message")
	var message: VBeaconMessage? = VBeaconMessage(),

	@SerializedName("timestamp")
	var timestamp: String? = null,

	@SerializedName("origin")
	var  origin:String? = null,

	@SerializedName("level")
	var level: Long? = null,

	@SerializedName("type")
	var type: String? = null,

	@SerializedName("recipient")
	var recipient: String? = null,

	@SerializedName("recipientID")
	var recipientID: String? = null
)
