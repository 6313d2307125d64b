package com.dranotia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.Sensor;

import com.dranotia.standin.StandInCloud;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** L2: start, location from the heard beacons over the authenticated websocket, stop, the beacon list from the site's devices; L4: app-supplied location. */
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

    @Test
    public void convertsToLatLngOnGeographicMapAndSendsAppLocations() throws Exception {
        StandInCloud cloud = Host.cloud();
        String orgId = cloud.org().getString("id");
        Map<String, List<Object[]>> calls = new ConcurrentHashMap<>();
        MSTCentralManager manager = new MSTCentralManager(Host.phone(), orgId, cloud.org().getString("secret"),
                Host.recorder(MSTCentralManagerListener.class, calls));
        manager.start();
        // Only ap-5 is heard: (20, 10) m on the Courtyard map, whose top-left corner is 37.001, -122.001.
        assertTrue(Host.hear(orgId, () -> firstLatLng(calls) != null, 20000, 5, -60));
        // 10 m south is 0.0000898 deg of latitude, 20 m east at 37 deg N 0.000225 deg of longitude.
        assertEquals(37.00091, firstLatLng(calls).latitude, 1e-6);
        assertEquals(-122.00078, firstLatLng(calls).longitude, 1e-6);

        int before = cloud.telemetry.size();
        manager.sendAppModifiedLocation(null); // checked by the code: nothing is sent
        manager.sendAppModifiedLocation(new LatLng(37.00082, -122.00066));
        manager.sendAppModifiedLocationXY(12, 8);
        List<JSONObject> sent = new ArrayList<>();
        Host.await(() -> {
            sent.clear();
            cloud.telemetry.stream().skip(before)
                    .filter(t -> t.optString("Topic").equals("ondemand-location-zone-production")).forEach(sent::add);
            return sent.size() >= 2;
        }, 5000);
        manager.stop();
        assertEquals(2, sent.size());
        assertEquals("bbbbbbbb-cccc-4ddd-8eee-ffffffffffff", sent.get(0).getString("MapName"));
        assertEquals(37.00082, sent.get(0).getJSONObject("EstimateLatLong").getDouble("Lat"), 1e-9);
        // 30 m east and 20 m south of the map's origin.
        assertEquals(30, sent.get(0).getJSONObject("Estimate").getInt("X"));
        assertEquals(20, sent.get(0).getJSONObject("Estimate").getInt("Y"));
        assertEquals(12, sent.get(1).getJSONObject("Estimate").getInt("X"));
        assertEquals(8, sent.get(1).getJSONObject("Estimate").getInt("Y"));
    }

    @Test
    public void beaconListKeepsDevicesWithoutMinorsAndSkipsUnreadableMajors() throws Exception {
        Map<String, List<Object[]>> calls = new ConcurrentHashMap<>();
        MSTCentralManager manager = new MSTCentralManager(Host.phone(), "6f1a2b3c-4d5e-4f60-8a7b-9c0d1e2f3a4b", "secret",
                Host.recorder(MSTCentralManagerListener.class, calls));
        String uuid = "11111111-0000-4000-8000-000000000001";
        ArrayList<JSONArray> devices = new ArrayList<>();
        devices.add(new JSONArray().put(new JSONObject().put("type", "ap").put("uuid", uuid).put("major", 1).put("minors", new JSONArray("[1,2]")))
                .put(new JSONObject().put("type", "switch").put("uuid", uuid).put("major", 2))
                .put(new JSONObject().put("type", "ap").put("uuid", uuid).put("major", JSONObject.NULL).put("minors", new JSONArray("[3]"))));
        manager.onBeaconsQuery(devices);
        @SuppressWarnings("unchecked")
        HashMap<Integer, Integer[]> majors = ((HashMap<String, HashMap<Integer, Integer[]>>) calls.get("onBeaconListUpdated").get(0)[0]).get(uuid);
        assertEquals(2, majors.size());
        assertEquals(List.of(1, 2), List.of(majors.get(1)));
        assertEquals(0, majors.get(2).length);
    }

    private static LatLng firstLatLng(Map<String, List<Object[]>> calls) {
        return calls.getOrDefault("onLocationUpdated", List.of()).stream().map(args -> (LatLng) args[0])
                .filter(location -> location != null).findFirst().orElse(null);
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
