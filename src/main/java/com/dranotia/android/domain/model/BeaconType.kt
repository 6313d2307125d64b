/*
 * Lists the three beacon formats, two Eddystone kinds and iBeacon.
 */
package com.dranotia.android.domain.model

/**
 *@hide
 */
enum class BeaconType {
    EDDYSTONE_UID,
    IBEACON,
    EDDYSTONE_URL
}
