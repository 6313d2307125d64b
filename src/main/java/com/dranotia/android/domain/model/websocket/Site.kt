/*
 * Holds one site record parsed by Gson from JSON, mapping snake_case keys to camelCase properties
 * through SerializedName. Most fields are nullable and default to null. The exceptions are latlng,
 * which defaults to an empty Latlng, and sitegroupIds, which defaults to an empty list, so callers
 * get an object rather than null when these keys are missing.
 */
package com.dranotia.android.domain.model.websocket

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin generates a no-argument constructor that Gson can use,
 * which keeps these defaults for keys absent from the JSON.
 */
class Site(
    @SerializedName("timezone")
    var timezone: String? = null,
    @SerializedName("latlng")
    var latlng: Latlng? = Latlng(),
    @SerializedName("sitegroup_ids")
    var sitegroupIds: ArrayList<String> = ArrayList(),
    @SerializedName("country_code")
    var countryCode: String? = null,
    @SerializedName("address")
    var address: String? = null,
    @SerializedName("id")
    var id: String? = null,
    @SerializedName("name")
    var name: String? = null,
    @SerializedName("org_id")
    var orgId: String? = null,
    @SerializedName("created_time")
    var createdTime: Int? = null,
    @SerializedName("modified_time")
    var modifiedTime: Int? = null,
    @SerializedName("rftemplate_id")
    var rftemplateId: String? = null,
    @SerializedName("aptemplate_id")
    var aptemplateId: String? = null,
    @SerializedName("secpolicy_id")
    var secpolicyId: String? = null,
    @SerializedName("alarmtemplate_id")
    var alarmtemplateId: String? = null,
    @SerializedName("networktemplate_id")
    var networktemplateId: String? = null,
    @SerializedName("gatewaytemplate_id")
    var gatewaytemplateId: String? = null,
    @SerializedName("sitetemplate_id")
    var sitetemplateId: String? = null,
    @SerializedName("tzoffset")
    var tzoffset: Int? = null
)
