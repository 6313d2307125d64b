/*
 * Scanner contract: start and stop scanning, and query scan and adapter state.
 */
package com.dranotia.android.domain.usecase.ble

interface BLEScanner {
    fun startScan()
    fun stopScan()
    fun isScanning(): Boolean
    fun isBluetoothEnabled() : Boolean
}
