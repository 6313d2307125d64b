/*
 * Pairs an integer Id with request and response message strings, each read from its same-named
 * JSON key.
 */
package com.dranotia.android.domain.model.location

import com.google.gson.annotations.SerializedName

class Sequence(

	@SerializedName("Id")
	 var Id: Int? = null,

	@SerializedName("RequestMsg")
	var RequestMsg: String? = null,

	@SerializedName("ResponseMsg")
	var ResponseMsg: String? = null
)
