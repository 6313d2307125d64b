/*
 * Maps match mode choices to ScanSettings constants for getScanSetting.
 */
package com.dranotia.android.domain.usecase.ble

enum class MatchingMode(val value: Int) {
    AGGRESSIVE(android.bluetooth.le.ScanSettings.MATCH_MODE_AGGRESSIVE),
    STICKY(android.bluetooth.le.ScanSettings.MATCH_MODE_STICKY)
}
