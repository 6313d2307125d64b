/*
 * Maps ScanCallback failure codes to named values, with UNKNOWN catching any code that is not
 * matched.
 */
package com.dranotia.android.domain.usecase.ble

import android.bluetooth.le.ScanCallback
import android.os.Build

import androidx.annotation.RequiresApi

enum class ScanFailedType(val value: Int) {
    ALREADY_STARTED(ScanCallback.SCAN_FAILED_ALREADY_STARTED),
    APPLICATION_REGISTRATION_FAILED(ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED),
    FEATURE_UNSUPPORTED(ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED),
    INTERNAL_ERROR(ScanCallback.SCAN_FAILED_INTERNAL_ERROR),
    UNKNOWN(0),

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    SCANNING_TOO_FREQUENTLY(ScanCallback.SCAN_FAILED_SCANNING_TOO_FREQUENTLY),

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    OUT_OF_HARDWARE_RESOURCES(ScanCallback.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES);

    companion object {
        /**
         * Scans the entries in order and returns the first whose value matches; for example, 0 or
         * an error code that no entry carries gives UNKNOWN.
         */
        fun valueOf(value: Int): ScanFailedType {
            return values().firstOrNull { it.value == value } ?: UNKNOWN
        }
    }
}
