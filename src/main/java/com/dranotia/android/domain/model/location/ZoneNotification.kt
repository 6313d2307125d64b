/*
 * Wraps a ZoneMessage with delivery details: timestamp, type, level and recipient.
 */
package com.dranotia.android.domain.model.location

import com.google.gson.annotations.SerializedName

/**
 * Here "origin" is a String and "level" an Int, the reverse of ZoneMessage's Int origin and String
 * Level.
 */
class ZoneNotification(
    @SerializedName("message")
    var message: ZoneMessage? = ZoneMessage(),
    @SerializedName("timestamp")
    var timestamp: String? = null,
    @SerializedName("origin")
    var origin: String? = null,
    @SerializedName("level")
    var level: Int? = null,
    @SerializedName("type")
    var type: String? = null,
    @SerializedName("recipient")
    var recipient: String? = null,
    @SerializedName("recipientID")
    var recipientID: String? = null
)
