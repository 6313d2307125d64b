/*
 * Maps a JSON object to a platform-wide flag plus one list of strings per platform or SDK
 * component, with Gson matching each property by its @SerializedName key, including hyphenated
 * keys.
 */
package com.dranotia.android.data.model.response

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor Gson can use, and
 * absent keys stay false or an empty list.
 */
data class Platform(

    @SerializedName("platform_wide")
    var platformWide: Boolean = false,
    @SerializedName("os_versions")
    var osVersions: ArrayList<String> = ArrayList(),
    @SerializedName("marvis_app")
    var marvisApp: ArrayList<String> = ArrayList(),
    @SerializedName("core-sdk")
    var coreSDK: ArrayList<String> = ArrayList(),
    @SerializedName("marvis-sdk")
    var marvisSDK: ArrayList<String> = ArrayList(),

    @SerializedName("marvis-location-sdk")
    var marvisLocationSDK: ArrayList<String> = ArrayList(),
    @SerializedName("marvis-onboarding-sdk")
    var marvisOnboardingSDK: ArrayList<String> = ArrayList(),
    @SerializedName("marvis-onboarding-location-sdk")
    var marvisOnboardingLocationSDK: ArrayList<String> = ArrayList(),
    @SerializedName("onboarding-sdk")
    var onboardingSDK: ArrayList<String> = ArrayList()
)
