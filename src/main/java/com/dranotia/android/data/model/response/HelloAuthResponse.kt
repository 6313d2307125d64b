/*
 * Holds a server reply parsed by Gson, with SerializedName mapping upper-case and snake_case JSON
 * keys such as RS, QS and datetime_ns onto camelCase properties; only version has no default.
 */
package com.dranotia.android.data.model.response

import com.google.gson.annotations.SerializedName

data class HelloAuthResponse(
    val version: Long,
    @SerializedName("RS")
    val rs: String? = "",
    val suite: Long? = 0,
    @SerializedName("datetime_ns")
    val datetimeNs: Long = 0,
    @SerializedName("QS")
    val qs: String? = "",
    @SerializedName("ENV")
    val env: String? = null,
    @SerializedName("ServerName")
    val serverName: String? = null,
    @SerializedName("backoff_ms")
    val backoffMs: Long? = 0
)
