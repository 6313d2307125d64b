/*
 * Holds one immutable set of beacon counts from MistBeaconMetrics.update, stamped with the time of
 * its collation.
 */
package com.dranotia.android;

/**
 * Beacon figures of one collation: how many distinct beacons (beams) were heard and how many
 * advertisements (RSSI samples) they held.
 */
public class MistBeaconMetricEntry {
    /**
     * Epoch milliseconds from new Date().getTime(). MistBeaconMetrics prunes its 15 s list by this
     * value.
     */
    private final long timestamp;
    private final int numUniqueBeams;
    private final int totalBeacons;

    public MistBeaconMetricEntry(long timestamp, int numUniqueBeams, int totalBeacons) {
        this.timestamp = timestamp;
        this.numUniqueBeams = numUniqueBeams;
        this.totalBeacons = totalBeacons;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getNumUniqueBeams() {
        return numUniqueBeams;
    }

    public int getTotalBeacons() {
        return totalBeacons;
    }
}
