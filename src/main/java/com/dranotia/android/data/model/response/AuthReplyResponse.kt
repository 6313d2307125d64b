/*
 * Gson-mapped reply whose fields are all nullable; keys missing from the JSON stay null, except
 * Features, which keeps a default Features instance.
 */
package com.dranotia.android.data.model.response

import com.google.gson.annotations.SerializedName

data class AuthReplyResponse(
    @SerializedName("version")
    var version: Int? = null,

    @SerializedName("nextcounter")
    var nextcounter: Long? = null,

    @SerializedName("authed")
    var authed: Boolean? = null,

    @SerializedName("backoff_ms")
    var backoffMs: Long? = null,

    @SerializedName("Features")
    var features: Features? = Features(),
)
