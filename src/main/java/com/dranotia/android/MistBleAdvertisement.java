/*
 * Holds the result of parsing one advertisement record: the raw bytes, RSSI, device, its PDUs, the
 * classified beacon type and any uuid, major, minor or URL pulled from the payload. MistBleParser
 * fills these public fields directly.
 */
package com.dranotia.android;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

public class MistBleAdvertisement {
    private static final String TAG = MistBleAdvertisement.class.getSimpleName();
    public enum BeaconType { ALTBEACON, IBEACON, EDDYSTONE_UID, EDDYSTONE_URL, EDDYSTONE_TLM, MIST_SCAN_RESPONSE, MIST_IBEACON, EST_IBEACON,
        MIST_ALTBEACON, MIST_EDDYSTONE_UID, UNKNOWN };


    /**
     * Defaults to "unknown", and the parser also stores "unknown" when the device reports no name.
     */
    public String deviceName;
    public BluetoothDevice device;

    public BeaconType beaconType;

    public byte frameType;

    /**
     * uuid, major and minor keep these defaults unless the parser finds a non-empty uuid.
     */
    public int major = 0;
    public int minor = 0;
    public String uuid = "";
    public String uuid2 = "";
    public String url;

    /**
     * Starts empty rather than null, and bytes starts as an empty array, so callers can iterate
     * both without a null check.
     */
    public List<MistBlePdu> pdus;

    public byte[] bytes;
    public int    rssi;

    public MistBleAdvertisement() {
        deviceName = "unknown";
        url = "";
        beaconType = BeaconType.UNKNOWN;
        pdus = new ArrayList<MistBlePdu>();
        bytes = new byte[]{};
        rssi = 0;
        frameType = 0;
    }

    /**
     * Reports true as soon as any PDU starts after byte index 30 of the record; an empty PDU list
     * gives false.
     */
    public boolean containsScanResponse() {
        boolean result = false;
        for (MistBlePdu pdu : pdus) {
            if (pdu.getStartIndex() > 30) {
                result = true;
                break;
            }
        }
        return result;
    }

}
