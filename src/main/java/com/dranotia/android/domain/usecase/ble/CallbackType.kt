/*
 * Maps callback type choices to the ScanSettings constants that getScanSetting applies.
 */
package com.dranotia.android.domain.usecase.ble

enum class CallbackType(val value: Int) {
    ALL_MATCHES(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES),
    FIRST_MATCH(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_FIRST_MATCH),
    MATCH_LOST(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_MATCH_LOST)
}
