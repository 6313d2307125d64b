/*
 * Test helper for Robolectric's shadow BLE scanner. It builds a scan record from a fixed header
 * plus the UID bytes and calls every registered scan callback directly.
 */
package com.dranotia.android

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.SystemClock
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The host's part for the Kotlin SDK's scanner: Eddystone-UID advertisements, heard by every running BLE scan. */
object Eddystone {
    /** A frame of namespace and instance (hex) heard at rssi. */
    @JvmStatic
    fun advertise(namespace: String, instance: String, rssi: Int) {
        // Each two hex digits make one byte, e.g. "0a1f" gives 0x0a, 0x1f.
        val uid = (namespace + instance).chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val head = byteArrayOf(2, 1, 6, 3, 3, 0xaa.toByte(), 0xfe.toByte(), 23, 0x16, 0xaa.toByte(), 0xfe.toByte(), 0, -20)
        val adapter = (RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val result = ScanResult(adapter.getRemoteDevice("5C:5B:35:00:00:01"), ScanRecord.parseFromBytes(head + uid + byteArrayOf(0, 0)),
            rssi, SystemClock.elapsedRealtimeNanos())
        // toList copies the callbacks, so a callback cannot disturb the shadow's own collection.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.toList().forEach { it.onScanResult(1, result) }
    }

    /** The frame of an org device's beam: the org namespace, then major and minor, low byte first. */
    @JvmStatic
    fun advertise(orgId: String, major: Int, minor: Int, rssi: Int) = advertise(orgId.replace("-", "").substring(0, 20),
        "%02x%02x%02x%02x0000".format(major and 0xff, major shr 8, minor and 0xff, minor shr 8), rssi)
}
