/*
 * Kill-switch settings read from JSON: a system-wide flag, an interval in minutes defaulting to
 * 15, and nested platform and feature sections.
 */
package com.dranotia.android.data.model.response

import com.google.gson.annotations.SerializedName

data class KillSwitch(
    @SerializedName("system_wide")
    var systemWide: Boolean = false,
    @SerializedName("interval_in_minutes")
    var intervalInMinutes: Long = 15,
    @SerializedName("platforms")
    var platforms: KSPlatforms? = KSPlatforms(),
    @SerializedName("features")
    var features: KSFeatures? = KSFeatures(),
)
