/*
 * Per-platform kill-switch settings; only the android entry is mapped, defaulting to Platform().
 */
package com.dranotia.android.data.model.response

import com.google.gson.annotations.SerializedName

data class KSPlatforms(
    @SerializedName("android")
    var android: Platform? = Platform()
)
