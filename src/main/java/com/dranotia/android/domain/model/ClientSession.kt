package com.dranotia.android.domain.model

import com.dranotia.android.Client
import java.io.Serializable
import java.util.Date

internal data class ClientSession(
    var token: String? = null,
    var client: Client? = null,
    var lastEnrolledAt: Date = Date(),
    var isAuthorizationFailed: Boolean = false,
) : Serializable

/**
 * The order of the two dates does not matter. Dates exactly 86,400,000 ms apart give false, and
 * one millisecond less gives true.
 */
internal fun Date.isDifferenceLessThan24Hours(date: Date): Boolean {
    val dateDiffCompareInMs = 1000 * 60 * 60 * 24 // 24 Hrs
    val diff = this.time - date.time
    // Getting the difference between currentDate and lastEnrollment Date.
    // Making number positive(abs) and then comparing if it's less than n hrs.
    return Math.abs(diff) < dateDiffCompareInMs
}
