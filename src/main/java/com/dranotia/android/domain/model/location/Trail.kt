/*
 * Holds a crumb, a big crumb, an integer crumb type and a UnixTime long, all nullable JSON fields.
 */
package com.dranotia.android.domain.model.location

import com.google.gson.annotations.SerializedName

class Trail(

	@SerializedName("Crumb")
	var Crumb: String? = null,

	@SerializedName("BigCrumb")
	var BigCrumb: String? = null,

	@SerializedName("CrumbType")
	var CrumbType: Int? = null,

	@SerializedName("UnixTime")
	var UnixTime: Long? = null
)
