/*
 * Holds a topic string and an opaque string, read from JSON keys Topic and Opaque.
 */
package com.dranotia.android.domain.model.location

import com.google.gson.annotations.SerializedName

class ReplyPath(

	@SerializedName("Topic")
	var Topic: String? = null,

	@SerializedName("Opaque")
	var Opaque: String? = null
)
