/*
 * Holds one request record whose properties map to JSON keys through Gson's SerializedName
 * annotations. Each property is a mutable var. Identifiers, counters and timing values sit
 * alongside nested device, debug, location-estimate and DR-parameter objects, plus lists of
 * gyroscope, accelerometer, magnetometer and beacon samples. Callers fill the record field by
 * field before it is serialized.
 */
package com.dranotia.android.domain.model.location

import com.google.gson.annotations.SerializedName
import com.dranotia.android.domain.model.dr.DRParams
import com.dranotia.android.domain.model.dr.LocationEstimates
import com.dranotia.android.domain.model.sensor.Accelerometer
import com.dranotia.android.domain.model.sensor.Gyroscope
import com.dranotia.android.domain.model.sensor.Magnetometer

/**
 * Every parameter has a default, so Kotlin also gives the class a no-argument constructor; Gson
 * can use it, so keys missing from parsed JSON keep these defaults rather than becoming null.
 * Nested objects start as fresh instances, and lists start empty. RspSeqNum, RspWSNum, OutstReqs
 * and TimeOutReqs start at 1, and both latencies start at 0. With Gson's default settings, null
 * fields are left out of the output. copy() shares the same list instances.
 */
data class EPRequest(
    @SerializedName("Topic") var topic: String? = null,
    @SerializedName("HashKey") var hashKey: String? = null,
    @SerializedName("Date") var date: String? = null,
    @SerializedName("TimeMs") var timeMs: Long? = null,
    @SerializedName("MistID") var mistID: String? = null,
    @SerializedName("SDKVersion") var sdkVersion: String? = null,
    @SerializedName("App") var app: String? = null,
    @SerializedName("AppVersion") var appVersion: String? = null,
    @SerializedName("SeqNum") var seqNum: Int? = null,
    @SerializedName("WebsocketNum") var websocketNum: Int? = null,
    @SerializedName("TotalReqs") var totalReqs: Int? = null,
    @SerializedName("TotalRsps") var totalRsps: Int? = null,
    @SerializedName("SiteID") var siteID: String? = null,
    @SerializedName("OrgId") var orgId: String? = null,
    @SerializedName("MapId") var mapId: String? = null,
    @SerializedName("Debug") var debug: Debug? = Debug(),
    @SerializedName("Device") var device: MobileDevice? = MobileDevice(),
    @SerializedName("LocationEstimates") var locationEstimates: LocationEstimates? = LocationEstimates(),
    @SerializedName("DrParams") var drParams: DRParams? = DRParams(),
    @SerializedName("MilliBars") var milliBars: Double? = null,
    @SerializedName("Gyroscope") var gyroscope: ArrayList<Gyroscope> = ArrayList(),
    @SerializedName("RawAcc") var rawAcc: ArrayList<Accelerometer> = ArrayList(),
    @SerializedName("MagneticField") var magneticField: ArrayList<Magnetometer> = ArrayList(),
    @SerializedName("Latency") var latency: Long? = 0L,
    @SerializedName("CloudLatency") var cloudLatency: Long? = 0L,
    @SerializedName("RspSeqNum") var rspSeqNum: Int? = 1,
    @SerializedName("RspWSNum") var rspWSNum: Int? = 1,
    @SerializedName("OutstReqs") var outstReqs: Int? = 1,
    @SerializedName("TimeOutReqs") var timeOutReqs: Int? = 1,
    @SerializedName("Beacon") var epBeacon: ArrayList<EPBeacon> = ArrayList(),
    @SerializedName("DateSent") var dateSent: String? = null,
    @SerializedName("isRetry") var isRetry: Boolean? = false

)
