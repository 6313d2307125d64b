package com.dranotia.android;

import java.util.Date;

/**
 * Package-private; only code in com.dranotia.android can implement or call it.
 */
interface MistBeaconManagerListener {
    void onBeaconDetected(MSTBeacon[] beacons, String identifier, Date epoch);
    void onRestartScan(long restartTime);
    void didBluetoothStateChange(boolean bluetoothState);
}
