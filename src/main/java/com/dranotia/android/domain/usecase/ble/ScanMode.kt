/*
 * Maps scan frequency choices to ScanSettings scan modes, from low latency down to low power.
 */
package com.dranotia.android.domain.usecase.ble

enum class ScanMode(val value: Int) {
    HIGH_FREQUENCY(android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_LATENCY),
    MEDIUM_FREQUENCY(android.bluetooth.le.ScanSettings.SCAN_MODE_BALANCED),
    LOW_FREQUENCY(android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_POWER),
}
