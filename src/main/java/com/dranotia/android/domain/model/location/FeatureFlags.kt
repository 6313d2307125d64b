/*
 * One name/value flag pair read by Gson, where JSON key "val" fills value.
 */
package com.dranotia.android.domain.model.location

import com.google.gson.annotations.SerializedName

class FeatureFlags(
    @SerializedName("name")
    var name: String? = null,
    @SerializedName("val")
    var value: String? = null
)
