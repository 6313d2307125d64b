/*
 * Gson model of nested reply metadata, holding identifiers, a timestamp string and a latency
 * count.
 */
package com.dranotia.android.domain.model.location

import com.google.gson.annotations.SerializedName

/**
 * JSON key Latency_ms fills LatencyMs, which stays 0 when the key is absent.
 */
class InfoFromTerminator(
    @SerializedName("ID")
    var ID: String? = null,
    @SerializedName("OrgID")
    var OrgID: String? = null,
    @SerializedName("SiteID")
    var SiteID: String? = null,
    @SerializedName("Timestamp")
    var Timestamp: String? = null,
    @SerializedName("Terminator")
    var Terminator: String? = null,
    @SerializedName("Latency_ms")
    var LatencyMs: Long = 0
)
