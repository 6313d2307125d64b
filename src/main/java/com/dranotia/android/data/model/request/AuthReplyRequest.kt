/*
 * Gson body whose nextDatetimeNs and rc serialize as nextdatetime_ns and RC; version defaults to 2
 * and authed to true.
 */
package com.dranotia.android.data.model.request

import com.google.gson.annotations.SerializedName

data class AuthReplyRequest(
    val version: Int = 2,
    @SerializedName("nextdatetime_ns") val nextDatetimeNs: Long,
    val authed: Boolean = true,
    @SerializedName("RC") val rc: String
)
