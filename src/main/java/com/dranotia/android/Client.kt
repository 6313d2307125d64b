package com.dranotia.android

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The enrolled client: the enrolment reply ({"name","org_id","secret",...}) and the /self reply
 * ({"id","name","org_id","device_id"}). Keys missing from a reply stay null.
 */
class Client(
    @SerializedName("id") var id: String? = null,
    @SerializedName("name") var name: String? = null,
    @SerializedName("org_id") var orgId: String? = null,
    @SerializedName("device_id") var deviceId: String? = null,
    @SerializedName("secret") var secret: String? = null,
) : Serializable
