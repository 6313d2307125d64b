/*
 * Gets the ranged MSTBeacon list together with the region it was ranged in.
 */
package com.dranotia.android;

import java.util.List;

/**
 * Receives the virtual beacons ranged in a region from MistVirtualBeaconManager.
 */
public interface MistVirtualBeaconListener {

    void setRangeBeacons(List<MSTBeacon> beacons, MSTBeaconRegion region);
}
