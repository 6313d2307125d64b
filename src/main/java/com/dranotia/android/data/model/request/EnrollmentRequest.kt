/*
 * Gson body carrying one device identifier, sent under the device_id key.
 */
package com.dranotia.android.data.model.request

import com.google.gson.annotations.SerializedName

data class EnrollmentRequest(
    @SerializedName("device_id") var deviceId: String
)
