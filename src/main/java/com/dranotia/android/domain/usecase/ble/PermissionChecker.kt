/*
 * Checks at runtime whether the app holds the permissions a BLE scan needs on the device's API
 * level. It logs any that are missing and returns true only when none are.
 */
package com.dranotia.android.domain.usecase.ble

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.ContextCompat

import com.dranotia.android.domain.usecase.logging.MistLogger

object PermissionChecker {
    fun isAllBLEPermissionsProvided(context: Context): Boolean {
        val missingPermissionsToBeRequested = arrayListOf<String>()
        // BLUETOOTH_SCAN exists only from Android S (API 31), so below that level no scan
        // permission is checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            && (ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.BLUETOOTH_SCAN
            ) != PackageManager.PERMISSION_GRANTED)
        ) {
            missingPermissionsToBeRequested.add(android.Manifest.permission.BLUETOOTH_SCAN)
        }
        // From Q (API 29) fine location is required, and older versions check coarse location
        // instead, so exactly one location permission is checked on any device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(
                    context,
                    android.Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                missingPermissionsToBeRequested.add(android.Manifest.permission.ACCESS_FINE_LOCATION)
            }
        } else if (ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            missingPermissionsToBeRequested.add(android.Manifest.permission.ACCESS_COARSE_LOCATION)
        }

        // The missing names are only logged, not requested, and the caller just gets false.
        if (missingPermissionsToBeRequested.isNotEmpty()) {
            // Missing the above permissions.
            MistLogger.error("Missing the following permissions: $missingPermissionsToBeRequested")
            return false
        }

        return true
    }
}
