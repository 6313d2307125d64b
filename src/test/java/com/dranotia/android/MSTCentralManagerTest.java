package com.dranotia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.Sensor;

import com.google.android.gms.maps.model.LatLng;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** L2: start, location from the heard beacons over the authenticated websocket, stop. */
@RunWith(RobolectricTestRunner.class)
public class MSTCentralManagerTest {
    private final List<MSTCentralManagerStatusCode> codes = new CopyOnWriteArrayList<>();
    private final List<MSTPoint> points = new CopyOnWriteArrayList<>();
    private final List<String> maps = new CopyOnWriteArrayList<>();

    @Test
    public void locatesFromHeardBeaconsUntilStopped() throws Exception {
        JSONObject org = Host.cloud().org();
        MSTCentralManager manager = new MSTCentralManager(Host.phone(), org.getString("id"), org.getString("secret"), new Listener());
        manager.start();
        long end = System.currentTimeMillis() + 20000;
        for (int tick = 0; points.isEmpty() && System.currentTimeMillis() < end; tick++) {
            // Only ap-3, at (800, 600) px = (40, 30) m on the 20 ppm map, is heard.
            Host.advertise(org.getString("id"), 3, 1 + tick % 8, -60 - tick % 3);
            Host.sense(Sensor.TYPE_ACCELEROMETER, 0.1f, 0.2f, 9.8f);
            Host.await(() -> false, 200);
        }
        manager.stop();
        assertTrue(codes.contains(MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeConnected));
        assertTrue(codes.contains(MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeReceivedLE));
        assertEquals(40.0, points.get(0).getX(), 0.01);
        assertEquals(30.0, points.get(0).getY(), 0.01);
        assertEquals("aaaaaaaa-bbbb-4ccc-8ddd-eeeeeeeeeeee", maps.get(0));
        int seen = points.size();
        Host.await(() -> false, 2500);
        assertEquals(seen, points.size());
    }

    private class Listener implements MSTCentralManagerListener {
        public void onLocationUpdated(LatLng location, MSTMap[] maps, SourceType sourceType, Date date) { }
        public void onBeaconDetected(MSTBeacon[] beaconsDetected, String locationClassification, Date date) { }
        public void onBeaconDetected(JSONArray dailyLegacyBeacons, Date date) { }
        public void onBeaconListUpdated(HashMap<String, HashMap<Integer, Integer[]>> beaconMap, Date date) { }
        public void onRelativeLocationUpdated(MSTPoint userPosition, MSTMap[] maps, Date date) {
            // Until the first fix the SDK reports a null position.
            if (userPosition != null) {
                points.add(userPosition);
            }
        }
        public void onPressureUpdated(double pressure, Date date) { }
        public void onZoneStatsUpdated(MSTZone[] zoneStatsArray, Date date) { }
        public void onMapUpdated(MSTMap map, Date date) { maps.add(map.getMapId()); }
        public void onVirtualBeaconListUpdated(MSTVirtualBeacon[] virtualBeacons, Date date) { }
        public void onNotificationReceived(Date date, String notificationMessage) { }
        public void onClientInformationUpdated(String clientName) { }
        public void receivedLogMessageForCode(String message, MSTCentralManagerStatusCode code) { codes.add(code); }
        public void receivedVerboseLogMessage(String message) { }
        public void onMistErrorReceived(String code, Date date) { }
        public void onMistRecommendedAction(String action) { }
    }
}
