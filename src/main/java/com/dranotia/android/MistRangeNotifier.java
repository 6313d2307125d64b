package com.dranotia.android;

import java.util.List;

/**
 * Receives the virtual beacons ranged in a region, about once a second per region.
 */
public interface MistRangeNotifier {

    /**
     * @param beacons Beacons in range; may be empty or null.
     * @param region The region passed to startRangingBeaconsInRegion.
     */
    void didRangeBeaconsInRegion(List<MSTBeacon> beacons, MSTBeaconRegion region);
}
