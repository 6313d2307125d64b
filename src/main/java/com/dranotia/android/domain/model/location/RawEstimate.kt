/*
 * Carries X, Y and Z coordinates read from JSON; any absent key stays null.
 */
package com.dranotia.android.domain.model.location

import com.google.gson.annotations.SerializedName

class RawEstimate(

	@SerializedName("X")
	var X: Double? = null,

	@SerializedName("Y")
	var Y: Double? = null,

	@SerializedName("Z")
	var Z: Double? = null
)
