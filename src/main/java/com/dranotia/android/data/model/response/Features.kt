/*
 * Gson-mapped telemetry option flags, each left null when the JSON omits its key.
 */
package com.dranotia.android.data.model.response

import com.google.gson.annotations.SerializedName

data class Features(
    @SerializedName("ProtobufTelemetry")
    var protobufTelemetry: Boolean? = null,
    @SerializedName("SmallTelemetryHeader")
    var smallTelemetryHeader: Boolean? = null
)
