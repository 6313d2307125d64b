/*
 * Called once for every advertisement that MistBeaconWorker parses.
 */
package com.dranotia.android;

/**
 * Receives each advertisement parsed by MistBeaconWorker.
 */
public interface MistBeaconWorkerListener {

    void onBleAdvertisement(MistBleAdvertisement advertisement);
}
