package com.dranotia.android;

import java.util.UUID;

/**
 * Object representing a Bluetooth iBeacon, with information about beacon identity and relative location.
 **/
public class MSTBeacon {

    /**
     * Both getUUID and getProximityUUID return this same field.
     */
    protected UUID proximityUUID;
    protected int major;
    protected int minor;
    protected int rssi;
    protected Proximity proximity;
    protected double distance;
    protected double accuracy;

    /**
     * Enum defining a proximity classification of a beacon, based on distance.
     */
    @SuppressWarnings("unused")
    public enum Proximity {
        /**
         * Declared out of distance order, so ordinal comparisons do not rank nearness. Unknown
         * comes last.
         */
        ProximityFar,
        ProximityImmediate,
        ProximityNear,
        ProximityUnknown,
    }

    /**
     * The UUID from an iBeacon.
     * @return Beacon UUID
     */
    public UUID getUUID() {
        // Same value as getProximityUUID; the two getters are interchangeable.
        return proximityUUID;
    }

    /**
     * The Major number from an iBeacon.
     * @return Beacon Major number
     */
    public int getMajor() {
        return major;
    }

    /**
     * The Minor number from an iBeacon.
     * @return Beacon Minor number
     */
    public int getMinor() {
        return minor;
    }

    /**
     * The RSSI (signal strength) from an iBeacon.
     * @return RSSI value
     */
    public int getRSSI() {
        return rssi;
    }

    /**
     * The Proximity UUID from the iBeacon
     * @return The UUID for the proximity beacon
     */
    public UUID getProximityUUID() {
        return proximityUUID;
    }

    /**
     * The proximity classification of an iBeacon
     * @return The Proximity enum describing approximate distance from an iBeacon
     */
    public Proximity getProximity() {
        return proximity;
    }

    /**
     * The distance from an iBeacon
     * @return The distance from the iBeacon
     */
    public double getDistance() {
        return distance;
    }

    /**
     * The accuracy of a distance reading to an iBeacon
     * @return The accuracy of the distance reading
     */
    public double getAccuracy() {
        return accuracy;
    }

    /**
     * Show beacon details. Primarily intended for debugging.
     * @return String representation of MSTBeacon object
     */
    @Override
    public String toString() {
        // Includes every field; a proximity that was never set prints as "null".
        return "MSTBeacon{" +
                "proximityUUID=" + proximityUUID +
                ", major=" + major +
                ", minor=" + minor +
                ", rssi=" + rssi +
                ", proximity=" + proximity +
                ", distance=" + distance +
                ", accuracy=" + accuracy +
                '}';
    }
}
