/*
 * Gson body whose defaults fix version 2, suite 1, model sdk and firmware 1.0; qc serializes as
 * QC.
 */
package com.dranotia.android.data.model.request

import com.google.gson.annotations.SerializedName

data class HelloAuthRequest(
    val version: Int = 2,
    val suite: Int = 1,
    val model: String = "sdk",
    val firmware: String = "1.0",
    val id: String,
    val counter: Long,
    @SerializedName("QC") val qc: String
)
