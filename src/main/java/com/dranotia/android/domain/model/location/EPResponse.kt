/*
 * Models a positioning reply that Gson fills from JSON, with coordinates, error and probability
 * figures, map and identifier strings, and nested objects from this package.
 */
package com.dranotia.android.domain.model.location

import com.google.gson.annotations.SerializedName

/**
 * Properties keep the capitalized JSON key names. Every parameter has a default, so Kotlin emits a
 * no-argument constructor and Gson leaves absent keys at these values. X, Y, XFloat and YFloat
 * read 0.0, so a missing coordinate looks the same as a real zero, while nullable scalars read
 * null. Nested objects start as fresh empty instances rather than null, and lists start empty.
 * Unlike EPBeacon this is a plain class, so equality is by reference.
 */
class EPResponse(
    @SerializedName("X")
    var X: Double = 0.0,
    @SerializedName("YFloat")
    var YFloat: Double = 0.0,
    @SerializedName("Radius")
    var Radius: Double? = null,
    @SerializedName("AngleSet")
    var AngleSet: Boolean? = null,
    @SerializedName("Transform")
    var Transform: ArrayList<Double> = ArrayList(),
    @SerializedName("KHdr")
    var KHdr: KHdr? = KHdr(),
    @SerializedName("MapName")
    var MapName: String? = null,
    @SerializedName("XFloat")
    var XFloat: Double = 0.0,
    @SerializedName("ErrorValue")
    var ErrorValue: Double? = null,
    @SerializedName("UniqueID")
    var UniqueID: String? = null,
    @SerializedName("Ple")
    var Ple: Double? = null,
    @SerializedName("Angle")
    var Angle: Double? = null,
    @SerializedName("ZoneRequestUsed")
    var ZoneRequestUsed: Boolean? = null,
    @SerializedName("Cov")
    var Cov: Cov? = Cov(),
    @SerializedName("RMSD")
    var RMSD: Double? = null,
    @SerializedName("InfoFromTerminator")
    var InfoFromTerminator: InfoFromTerminator? = InfoFromTerminator(),
    @SerializedName("Motion")
    var Motion: Boolean? = null,
    @SerializedName("SpeedSet")
    var SpeedSet: Boolean? = null,
    @SerializedName("MistID")
    var MistID: String? = null,
    @SerializedName("RawEstimate")
    var RawEstimate: RawEstimate? = RawEstimate(),
    @SerializedName("Y")
    var Y: Double = 0.0,
    @SerializedName("Speed")
    var Speed: Double? = null,
    @SerializedName("Sequence")
    var Sequence: Sequence? = Sequence(),
    @SerializedName("Probability")
    var Probability: Double? = null,
    @SerializedName("Intercept")
    var Intercept: Double? = null,
    @SerializedName("FeatureFlags")
    var FeatureFlags: ArrayList<FeatureFlags> = ArrayList(),
    @SerializedName("ReplyPath")
    var ReplyPath: ReplyPath? = ReplyPath(),
    @SerializedName("Timestamp")
    var Timestamp: String? = null,
    @SerializedName("ErrorPresent")
    var ErrorPresent: Boolean? = null,
    @SerializedName("Empty")
    var Empty: Boolean? = null
)
