/*
 * Callback through which the scanner passes each parsed beacon onward.
 */
package com.dranotia.android.domain.usecase.ble

import com.dranotia.android.domain.model.GenericBeacon

internal interface BLEListener {
    fun onBLEScanResult(data: GenericBeacon?)
}
