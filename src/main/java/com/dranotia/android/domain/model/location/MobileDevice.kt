/*
 * Gson maps five nullable device descriptors to capitalized JSON keys; as a data class, equality
 * and copy cover all five values.
 */
package com.dranotia.android.domain.model.location

import com.google.gson.annotations.SerializedName

data class MobileDevice(

	@SerializedName("UniqueID")
	var uniqueID: String? = null,

	@SerializedName("Name")
	var name: String? = null,

	@SerializedName("Model")
	var model: String? = null,

	@SerializedName("OS")
	var os: String? = null,

	@SerializedName("Version")
	var version: String? = null
)
