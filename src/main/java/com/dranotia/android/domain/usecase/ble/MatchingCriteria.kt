/*
 * Maps the number-of-matches choice to ScanSettings constants for getScanSetting.
 */
package com.dranotia.android.domain.usecase.ble

enum class MatchingCriteria(val value: Int) {
    MAX(android.bluetooth.le.ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT),
    FEW(android.bluetooth.le.ScanSettings.MATCH_NUM_FEW_ADVERTISEMENT)
}
