/*
 * Gives each beacon kind a lowercase string value; OLD's value is "ble".
 */
package com.dranotia.android.domain.model.websocket

enum class BeaconType(val value: String) {
    AP("ap"),
    OLD("ble"),
    EDDYSTONE_UID("eddystone-uid")
}
