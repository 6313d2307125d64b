/*
 * Wraps a single raw Estimate for Gson under the key "Raw"; it stays null until set.
 */
package com.dranotia.android.domain.model.dr

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The offset section, which holds only a "Raw" estimate.
 */
class Offset {
    @SerializedName("Raw")
    @Expose
    var raw: Estimate? = null
}
