/*
 * Turns raw advertisement bytes into a MistBleAdvertisement in three steps. It splits the bytes
 * into length-prefixed PDUs, classifies the beacon type by searching the hex form of the whole
 * record for marker strings, and then reads identifiers from fixed byte offsets for that type. For
 * iBeacon, AltBeacon and Eddystone UID, the identifiers go to
 * MistFilterManager.getParametersForBeacon, whose reply may replace uuid, major and minor. The
 * order of these calls matters: parseBeaconType reads deviceName and frameType, and
 * parseBeaconPayload switches on the type, so both must be set first.
 */
package com.dranotia.android;

import com.dranotia.android.logging.MistLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MistBleParser {
    private static final String TAG = "MistBleParser";

    /**
     * Lookup table indexed by a 4-bit value (0–15), used by bytesToHex.
     */
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    public static final byte EDDYSTONE_UID_FRAME_TYPE  = 0x00;
    public static final byte EDDYSTONE_URL_FRAME_TYPE  = 0x10;
    public static final byte EDDYSTONE_TLM_FRAME_TYPE  = 0x20;

    public MistBleParser() {
        // This constructor is intentionally left blank
    }

    /**
     * The device must be non-null, since its name is read to tell EST_IBEACON apart from
     * MIST_IBEACON.
     */
    public MistBleAdvertisement parseScanRecord(MistBleScanRecord scanRecord) {

        MistBleAdvertisement advertisement = new MistBleAdvertisement();
        advertisement.bytes = scanRecord.getBytes();
        advertisement.rssi = scanRecord.getRssi();
        advertisement.device = scanRecord.getDevice();
        advertisement.frameType = scanRecord.getFrameType();
        advertisement.pdus = parsePdus(advertisement.bytes);

        // deviceName is set before parseBeaconType runs because the EST check reads it.
        String deviceName = advertisement.device.getName();
        advertisement.deviceName = deviceName == null ? "unknown" : deviceName;
        advertisement.beaconType = parseBeaconType(advertisement);
        parseBeaconPayload(advertisement);

        return advertisement;
    }

    /****
     * Parses raw scan record bytes that come without a Bluetooth device.
     */
    public MistBleAdvertisement parseScanRecord(byte[] scanRecord, int rssi) {

        // frameType is left at its default of 0, which equals EDDYSTONE_UID_FRAME_TYPE. A record
        // through this path that contains "aafe" is therefore classified as EDDYSTONE_UID.
        MistBleAdvertisement advertisement = new MistBleAdvertisement();
        advertisement.bytes = scanRecord;
        advertisement.rssi = rssi;
        advertisement.pdus = parsePdus(advertisement.bytes);

        //Hard-coding for now
        advertisement.deviceName = "unknown";

        advertisement.beaconType = parseBeaconType(advertisement);
        parseBeaconPayload(advertisement);

        return advertisement;
    }

    /**
     * Walks the record one PDU at a time. Each PDU takes its declared length plus one byte for the
     * length itself. For example, a PDU at index 0 declaring length 2 moves the index to 3. The
     * walk ends when MistBlePdu.parse returns null or the index reaches the end of the array.
     */
    private List<MistBlePdu> parsePdus(byte[] bytes) {

        List<MistBlePdu> pdus = new ArrayList<>(10);

        MistBlePdu pdu = null;
        int index = 0;

        do {
            pdu = MistBlePdu.parse(bytes, index);
            if (pdu != null) {

                index = index + pdu.getDeclaredLength() + 1;
                pdus.add(pdu);
            }
        } while (pdu != null && index < bytes.length);

        return pdus;
    }

    /**
     * Matches markers against the upper-case hex of the whole record converted to lower case, and
     * the first branch that matches decides the type. Because the iBeacon marker is tested before
     * "beac" and "aafe", a record containing several markers is classified as the iBeacon variant.
     * Without any marker, the type stays UNKNOWN.
     */
    private MistBleAdvertisement.BeaconType parseBeaconType(MistBleAdvertisement advertisement) {
        String  bytesAsString = bytesToHex(advertisement.bytes);
        String deviceName = advertisement.deviceName;
        MistBleAdvertisement.BeaconType beaconType = MistBleAdvertisement.BeaconType.UNKNOWN;

        // Only this branch uses the device name: a name containing "EST" in any case, together
        // with the iBeacon marker, selects EST_IBEACON.
        if (deviceName != null && deviceName.toUpperCase().contains("EST") &&
                bytesAsString.toLowerCase().contains("4c000215")) {
            beaconType = MistBleAdvertisement.BeaconType.EST_IBEACON;

        } else if (bytesAsString.toLowerCase().contains("4c000215")) {
            beaconType = MistBleAdvertisement.BeaconType.MIST_IBEACON;

        } else if (bytesAsString.toLowerCase().contains("beac")) {
            beaconType = MistBleAdvertisement.BeaconType.MIST_ALTBEACON;

        } else if (bytesAsString.toLowerCase().contains("aafe")) {
            byte frameType = advertisement.frameType;
            // Eddystone records are split further by the frameType taken from the service data. An
            // unlisted frame type is logged and leaves the result UNKNOWN.
            switch (frameType) {
                case EDDYSTONE_UID_FRAME_TYPE:
                    beaconType = MistBleAdvertisement.BeaconType.EDDYSTONE_UID;
                    break;

                case EDDYSTONE_URL_FRAME_TYPE:
                    beaconType = MistBleAdvertisement.BeaconType.EDDYSTONE_URL;
                    break;

                case EDDYSTONE_TLM_FRAME_TYPE:
                    beaconType = MistBleAdvertisement.BeaconType.EDDYSTONE_TLM;
                    break;

                default:
                    if (MSTCentralManager.INFO) {
                        MistLog.i(TAG, "Received other Eddystone frame type = " + frameType);
                    }
                    break;
            }

        } else if (bytesAsString.toLowerCase().contains("4c000215")) {
            beaconType = MistBleAdvertisement.BeaconType.IBEACON;
        }


        return beaconType;
    }

    /**
     * Fills uuid, major and minor (or decodes a URL) from fixed offsets, according to the type
     * already set on the advertisement. Every fixed-offset branch first requires at least 29 bytes
     * so that indices up to 28 stay inside the array.
     */
    protected void parseBeaconPayload(MistBleAdvertisement advertisement) {
        String hex = "";
        byte[] tmp;
        byte[] data = advertisement.bytes;
        String uuid = "";
        String uuid2 = "";
        int major = 0, minor = 0;
        String url = "";

        switch (advertisement.beaconType) {
            case IBEACON:
                // Fall-through
            case MIST_IBEACON:
                // Fall-through
            case EST_IBEACON:
                if (data.length >= 29) {
                    int counter = 0;
                    // Builds the uuid from the 16 bytes at indices 9–24 as hex, inserting a dash
                    // after the 4th, 6th, 8th and 10th byte, which gives groups of 8-4-4-4-12 hex
                    // digits.
                    for ( int i = 9 ; i < 25 ; i++) {
                        counter++;
                        hex = uuid;
                        tmp = new byte[] { data[i] };
                        hex = hex.concat(bytesToHex(tmp));
                        uuid = hex;
                        if ( counter == 4 || counter == 6 || counter == 8 || counter == 10) {
                            hex = uuid;
                            tmp = new byte[] {'-'};
                            hex = hex.concat(new String(tmp));
                            uuid = hex;
                        }
                    }
                    uuid = uuid.toLowerCase();
                    // major is bytes 25–26 read big-endian as an unsigned 16-bit value; for
                    // example 0x01, 0x2C gives "012C", which is 300. minor is built the same way
                    // from bytes 27–28.
                    hex = bytesToHex(new byte[] {data[25]});
                    hex = hex.concat(bytesToHex(new byte[] {data[26]}));
                    major = Integer.parseInt(hex, 16);
                    hex = bytesToHex(new byte[] {data[27]});
                    hex = hex.concat(bytesToHex(new byte[] {data[28]}));
                    minor = Integer.parseInt(hex, 16);
                    try {
                        JSONObject config = new JSONObject();
                        config.put("type", "ibeacon");
                        config.put("uuid", uuid);
                        config.put("major", major);
                        config.put("minor", minor);
                        JSONObject params = MistFilterManager.getParametersForBeacon(config);
                        // The filter reply replaces the parsed values only when it carries all
                        // three keys; otherwise the values read from the bytes are kept.
                        if (params != null && params.has("uuid") && params.has("major") && params.has("minor")) {
                            uuid = params.getString("uuid");
                            major = params.getInt("major");
                            minor = params.getInt("minor");
                        }
                    } catch (JSONException e) {
                        // On a JSON error the locally parsed uuid, major and minor are still kept
                        // and stored below.
                        if (MSTCentralManager.ERROR) {
                            MistLog.e(TAG, "JSONException in parseBeaconPayload iBeacon");
                        }
                    }
                }
                else {
                    // The min amount here is for uuid, major, minor
                    if (MSTCentralManager.INFO) {
                        MistLog.i(TAG, "Skipping Mist iBeacon which is less than 29 bytes");
                    }
                }
                break;

            case MIST_ALTBEACON:
                // Fall-through
            case ALTBEACON:
                // Same layout and offsets as the iBeacon branch; only the "type" sent to the
                // filter manager differs.
                if (data.length >= 29) {
                    int counter = 0;
                    for ( int i = 9 ; i < 25 ; i++) {
                        counter++;
                        hex = uuid;
                        tmp = new byte[] { data[i] };
                        hex = hex.concat(bytesToHex(tmp));
                        uuid = hex;
                        if ( counter == 4 || counter == 6 || counter == 8 || counter == 10) {
                            hex = uuid;
                            tmp = new byte[] {'-'};
                            hex = hex.concat(new String(tmp));
                            uuid = hex;
                        }
                    }
                    uuid = uuid.toLowerCase();
                    hex = bytesToHex(new byte[] {data[25]});
                    hex = hex.concat(bytesToHex(new byte[] {data[26]}));
                    major = Integer.parseInt(hex, 16);
                    hex = bytesToHex(new byte[] {data[27]});
                    hex = hex.concat(bytesToHex(new byte[] {data[28]}));
                    minor = Integer.parseInt(hex, 16);
                    try {
                        JSONObject config = new JSONObject();
                        config.put("type", "Altbeacon");
                        config.put("uuid", uuid);
                        config.put("major", major);
                        config.put("minor", minor);
                        JSONObject params = MistFilterManager.getParametersForBeacon(config);
                        if (params != null && params.has("uuid") && params.has("major") && params.has("minor")) {
                            uuid = params.getString("uuid");
                            major = params.getInt("major");
                            minor = params.getInt("minor");
                        }
                    } catch (JSONException e) {
                        if (MSTCentralManager.ERROR) {
                            MistLog.e(TAG, "JSONException in parseBeaconPayload Altbeacon");
                        }
                    }
                }
                else {
                    // The min amount here is for uuid, major, minor
                    if (MSTCentralManager.INFO) {
                        MistLog.i(TAG, "Skipping altbeacon which is less than 29 bytes");
                    }
                }
                break;

            case MIST_EDDYSTONE_UID:
                // Fall-through
            case EDDYSTONE_UID:
                // Namespace is the 10 bytes at indices 13–22 (20 hex digits) and instance is the 6
                // bytes at 23–28 (12 hex digits), both in lower case.
                if (data.length >= 29) {          // The min amount here is for namespace and instance
                    String namespace="";
                    String instance="";
                    for ( int i = 13 ; i < 23 ; i++) {
                        namespace = namespace.concat(bytesToHex(new byte[] {data[i]})).toLowerCase();
                    }
                    for ( int i = 23 ; i < 29 ; i++) {
                        instance = instance.concat(bytesToHex(new byte[] {data[i]})).toLowerCase();
                    }

                    try {
                        JSONObject config = new JSONObject();
                        config.put("type", "eddystone-uid");        // make sure lower case
                        config.put("namespace", namespace);
                        config.put("instance", instance);
                        JSONObject params = MistFilterManager.getParametersForBeacon(config);
                        // Nothing from the bytes is stored for this type: uuid stays empty, and
                        // therefore the advertisement is left unchanged, unless the filter manager
                        // returns uuid, major and minor.
                        if (params != null && params.has("uuid") && params.has("major") && params.has("minor")) {
                            uuid = params.getString("uuid");
                            major = params.getInt("major");
                            minor = params.getInt("minor");
                        }
                    } catch (JSONException e) {
                        if (MSTCentralManager.ERROR) {
                            MistLog.e(MSTCentralManager.tag, "JSONException in parseBeaconPayload Eddystone UID");
                        }
                    }
                }
                else {
                    if (MSTCentralManager.INFO) {
                        MistLog.i(TAG, "Skipping eddystone beacon which is less than 29 bytes");
                    }
                }
                break;

            case EDDYSTONE_URL:
                // Zero bytes are left out whole, so the hex digits stay in byte pairs.
                for ( int i = 14 ; i < data.length ; i++) {
                    if (data[i] != 0) hex = hex.concat(bytesToHex(new byte[]{data[i]}));
                }

                StringBuilder output = new StringBuilder();
                // Turns each pair of hex digits back into one character by its code, so a byte
                // 0x68 becomes 'h'. Because zero bytes were skipped above, the string always has
                // an even length.
                for (int i = 0; i < hex.length(); i+=2) {
                    String str = hex.substring(i, i+2);
                    output.append((char)Integer.parseInt(str, 16));
                }
                url = output.toString();
                break;

            case UNKNOWN:
                if (MSTCentralManager.DEBUG) {
                    MistLog.d(MSTCentralManager.tag, "Unknown packet");
                }
                break;
        }

       // Types without a uuid, such as Eddystone URL or TLM and UNKNOWN, reach this point with
       // uuid "" and leave the advertisement's defaults in place.
       if (uuid != null && uuid.length() > 0) {
           advertisement.uuid = uuid;
           advertisement.major = major;
           advertisement.minor = minor;
       }
    }

    /***
     * Helper method to convert byte values to hex-strings
     */
    protected static String bytesToHex(byte[] bytes) {
        // Produces two upper-case hex digits per byte, so an empty array gives an empty string.
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF turns the signed byte into 0–255. Without it, a byte such as -1
            // would sign-extend and v >>> 4 would index past the 16-entry table. With it, -1 gives
            // 255, which becomes "FF".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

}
