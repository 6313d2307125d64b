/*
 * Turns the wrapper enums into the platform ScanSettings and the service-UUID ScanFilter list that
 * a BLE scan is started with.
 */
package com.dranotia.android.domain.usecase.ble

import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.os.ParcelUuid

fun getScanSetting(
    scanMode: ScanMode = ScanMode.HIGH_FREQUENCY,
    reportDelay: Long = 0,
    matchingCriteria: MatchingCriteria = MatchingCriteria.MAX,
    matchingMode: MatchingMode = MatchingMode.AGGRESSIVE,
    callbackType: CallbackType = CallbackType.ALL_MATCHES
): ScanSettings {
    return ScanSettings.Builder()
        .setScanMode(scanMode.value)
        .setReportDelay(reportDelay)
        .setNumOfMatches(matchingCriteria.value)
        .setMatchMode(matchingMode.value)
        .setCallbackType(callbackType.value)
        .build()
}

/**
 * The when is exhaustive over the enum, so each new entry needs its own branch; this one yields a
 * single filter that matches its service UUID.
 */
fun BeaconServiceId.scanFilters(): List<ScanFilter> = when (this) {
    BeaconServiceId.EDDYSTONE -> listOf(
        ScanFilter.Builder()
            .setServiceUuid(ParcelUuid.fromString(this.serviceId))
            .build()
    )
}
