package com.dranotia.android;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Build;

import com.dranotia.android.logging.MistLog;

import java.util.Arrays;

/**
 * Captures what the parser needs from one BLE scan result: device, RSSI, raw record bytes, and an
 * Eddystone frame type taken from service data when there is any. One constructor takes an Android
 * ScanResult; the other takes the three values as separate arguments and always uses the 0x50
 * frame type. Instances are only read through getters once built.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MistBleScanRecord {
    private final String TAG = this.getClass().getName();

    private BluetoothDevice device;
    private int             rssi;
    private byte[]          bytes;
    private byte            frameType;

    public MistBleScanRecord(ScanResult scanResult) {

        ScanRecord scanRecord = scanResult.getScanRecord();

        this.device = scanResult.getDevice();
        this.rssi = scanResult.getRssi();
        // The raw bytes of the whole advertisement record. These are what the parser splits into
        // PDUs and searches for beacon markers.
        this.bytes = scanRecord.getBytes();

        // getServiceData returns null when the record has no service data for that UUID, which
        // selects the default frame type below.
        byte[] serviceData = scanRecord.getServiceData(MistBeaconManager.EDDYSTONE_SERVICE_UUID);
        if (serviceData != null) {
            // Only the first byte of the service data is used as the frame type; the rest is
            // ignored here.
            this.frameType = serviceData[0];
        } else {
            // 'P' (0x50) when no Eddystone service data is present
            this.frameType = (byte) 0x50;
        }
    }

    public MistBleScanRecord(BluetoothDevice device, int rssi, byte[] scanRecord) {

        this.device = device;
        this.rssi = rssi;
        this.bytes = scanRecord;
        // No service data is available through this constructor, so the frame type is always the
        // default 0x50, which matches none of the parser's three Eddystone frame types.
        this.frameType = (byte) 0x50;

        if (MSTCentralManager.VERBOSE) {
            // With VERBOSE logging enabled, device must be non-null here.
            MistLog.v(TAG, "device = " + device.getName() + " " + device.getAddress() +
                            " rssi = " + rssi + " bytes = " + Arrays.toString(scanRecord));
        }
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getRssi() {
        return rssi;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public byte getFrameType() {
        return frameType;
    }
}
