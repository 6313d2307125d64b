/*
 * Groups four kill-switch feature entries by JSON name; each starts as a new Feature() and is
 * replaced only when the JSON supplies that key.
 */
package com.dranotia.android.data.model.response

import com.google.gson.annotations.SerializedName

data class KSFeatures(
    @SerializedName("revoke_all")
    var revokeAll: Feature? = Feature(),
    @SerializedName("telemetry")
    var telemetry: Feature? = Feature(),
    @SerializedName("zebra")
    var zebra: Feature? = Feature(),
    @SerializedName("location")
    var location: Feature? = Feature()
)
