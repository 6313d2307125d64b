/*
 * Drives MSTCentralManager's debug features against the cloud. Listener and debug-listener calls
 * are captured by Host.recorder into calls and debug, keyed by method name, and last() reads the
 * arguments of the latest call. One test runs an RF-diag recording, finds its markers among the
 * request bodies the cloud recorded, and then checks the heading and counters sent to the debug
 * listener. Another feeds an unreadable stop reply straight to MistRestApiManager. The third turns
 * LE off, runs dead reckoning, and compares the raw and snapped points of both estimates.
 */
package com.dranotia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.Sensor;
import android.os.Environment;

import com.dranotia.standin.StandInCloud;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** L8 RF-diag recording and collection markers, L9 debug statistics, L10 dead reckoning through the local engine. */
@RunWith(RobolectricTestRunner.class)
public class MSTCentralManagerDebugTest {
    private static final String SITE = "11111111-2222-4333-8444-555555555555";
    /**
     * Concurrent maps, because recorders add from the SDK's threads while the test thread reads.
     */
    private final Map<String, List<Object[]>> calls = new ConcurrentHashMap<>();
    private final Map<String, List<Object[]>> debug = new ConcurrentHashMap<>();

    /**
     * Returns null when the method was never called, so callers that index [0] rely on at least
     * one call.
     */
    private Object[] last(Map<String, List<Object[]>> recorded, String method) {
        List<Object[]> all = recorded.getOrDefault(method, List.of());
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    @Test
    public void recordingMarkersAndStatisticsReachTheDebugListener() throws Exception {
        StandInCloud cloud = Host.cloud();
        String orgId = cloud.org().getString("id");
        MSTCentralManager manager = new MSTCentralManager(Host.phone(), orgId, cloud.org().getString("secret"),
                Host.recorder(MSTCentralManagerListener.class, calls), Host.recorder(MSTCentralManagerDebugListener.class, debug));
        manager.start();
        // Lying flat, magnetic north along +x and a little -y: the phone's top points 256 deg from north.
        Host.sense(Sensor.TYPE_GRAVITY, 0f, 0f, 9.8f);
        Host.sense(Sensor.TYPE_MAGNETIC_FIELD, 20f, -5f, -40f);
        // The cloud records on the map of its last location for the client, so both must be known.
        assertTrue(Host.hear(orgId, () -> calls.containsKey("onMapUpdated") && manager.getResponseCounter() > 0, 20000, 1, -60));

        manager.startRFDiagRecording("Floor 1", SITE, "c0ffee00-0000-4000-8000-000000000001", "Survey 1");
        assertTrue(Host.hear(orgId, () -> debug.containsKey("onStartRFRecordingResponse"), 5000, 1, -60));
        // The response gives the recording id as its first argument and the success flag as its
        // second.
        String recording = (String) last(debug, "onStartRFRecordingResponse")[0];
        assertEquals(true, last(debug, "onStartRFRecordingResponse")[1]);
        // The request count is taken before the markers are set, so marker() looks only at later
        // requests.
        int before = cloud.requests.size();
        manager.setMarkerInformation("2026-12-15T21:40:00Z", 10, 10, recording, "s1");
        manager.setCollectionStatus("start");
        assertTrue(Host.hear(orgId, () -> marker(cloud, before, "IN_PROGRESS") != null, 5000, 1, -60));
        assertEquals(recording, marker(cloud, before, "IN_PROGRESS").getString("RecordingId"));
        assertEquals("s1", marker(cloud, before, "IN_PROGRESS").getString("WaypointName"));
        // "stop" marks one more packet "collection is completed"; after it the packets carry no marker.
        manager.setCollectionStatus("stop");
        // The +1 makes the wait last for at least two more requests. The last one must carry
        // Beacon without Marker, so the packet still marked completed comes first.
        int stopped = cloud.requests.size() + 1;
        assertTrue(Host.hear(orgId, () -> cloud.requests.size() > stopped
                && cloud.requests.get(cloud.requests.size() - 1).has("Beacon") && !cloud.requests.get(cloud.requests.size() - 1).has("Marker"), 5000, 1, -60));
        // A recording id the cloud does not know: the code finds no map_id in the answer.
        manager.stopRFDiagRecording("no-such-recording", SITE);
        assertTrue(Host.hear(orgId, () -> debug.containsKey("onStopRFRecordingResponse"), 5000, 1, -60));
        assertEquals(false, last(debug, "onStopRFRecordingResponse")[0]);
        manager.stopRFDiagRecording(recording, SITE);
        // debug.get is not null here, because the first stop reply has already been recorded.
        assertTrue(Host.hear(orgId, () -> debug.get("onStopRFRecordingResponse").size() == 2, 5000, 1, -60));
        assertEquals(true, last(debug, "onStopRFRecordingResponse")[0]);
        manager.stop();

        // The heading is checked to within 0.1 degrees.
        assertEquals(256.0, (double) last(debug, "didUpdateHeading")[0], 0.1);
        assertTrue((long) last(debug, "onRequestInTimeInt")[0] >= 0);
        long requests = manager.getRequestCounter();
        // At least one response arrived, and there are never more responses than requests.
        assertTrue(manager.getResponseCounter() > 0 && manager.getResponseCounter() <= requests);
        assertTrue((long) last(debug, "onUnansweredCountUpdated")[0] <= requests);
        assertTrue((long) last(debug, "onTimedOutRequestCountUpdated")[0] <= requests);
        assertTrue((double) last(debug, "onPacketsEgressUpdated")[0] > 0);
        assertTrue(debug.containsKey("onOSProvidedPacketStatsUpdated"));
        manager.resetRequestResponseCounter();
        assertEquals(0, manager.getRequestCounter() + manager.getResponseCounter());
    }

    @Test
    public void unreadableRecordingStopReplyIsReportedAsFailed() {
        MSTCentralManager manager = new MSTCentralManager(Host.phone(), "6f1a2b3c-4d5e-4f60-8a7b-9c0d1e2f3a4b", "secret",
                Host.recorder(MSTCentralManagerListener.class, calls), Host.recorder(MSTCentralManagerDebugListener.class, debug));
        // The unreadable reply to an rfdiags_stop request is reported as a failed stop.
        new MistRestApiManager(null, manager).onRestResponse(null, "Bad Gateway", "rfdiags_stop");
        assertEquals(false, last(debug, "onStopRFRecordingResponse")[0]);
    }

    /**
     * The first request after from whose Marker has the given status, or null; requests without a
     * Marker are skipped.
     */
    private static JSONObject marker(StandInCloud cloud, int from, String status) {
        return cloud.requests.stream().skip(from).map(request -> request.optJSONObject("Marker"))
                .filter(marker -> marker != null && status.equals(marker.optString("RecordingStatus"))).findFirst().orElse(null);
    }

    @Test
    public void deadReckoningFollowsTheLocalEngine() throws Exception {
        StandInCloud cloud = Host.cloud();
        String orgId = cloud.org().getString("id");
        MSTCentralManager manager = new MSTCentralManager(Host.phone(), orgId, cloud.org().getString("secret"),
                Host.recorder(MSTCentralManagerListener.class, calls));
        // Set before any estimate exists; the listener is told from the first one on.
        manager.setMistLocationAdvanceListener(Host.recorder(MistLocationAdvanceListener.class, calls));
        manager.useLE(false);
        manager.initializeDR();
        // This is what writes the file read at the end of the test.
        manager.isWriteDRResult(true);
        manager.start();
        // ap-1 at (10, 10) m: both estimates start there.
        assertTrue(Host.hear(orgId, () -> point("onDRRawLocationUpdated", 10, 10), 20000, 1, -60));
        // ap-3 at (40, 30) m: the cloud's estimate follows, the device's stays without LE updates.
        assertTrue(Host.hear(orgId, () -> point("onLERawLocationUpdated", 40, 30), 10000, 3, -60));
        // After ap-3 is heard, the DR estimate stays at (10, 10) until it is initialised again.
        assertTrue(point("onDRRawLocationUpdated", 10, 10));
        // Initialising again lets DR take up the current estimate, (40, 30).
        manager.initializeDR();
        assertTrue(Host.hear(orgId, () -> point("onDRRawLocationUpdated", 40, 30), 5000, 3, -60));
        assertTrue(point("onDRSnappedLocationUpdated", 40, 30) && point("onLESnappedLocationUpdated", 40, 30));
        manager.stop();
        manager.useLE(true); // the engine is one per process
        // One JSON object per line; the last line must hold LocationEstimates.
        List<String> written = Files.readAllLines(new File(Environment.getExternalStorageDirectory(), "Mist/dr_response_recording.txt").toPath());
        assertFalse(written.isEmpty());
        assertTrue(new JSONObject(written.get(written.size() - 1)).has("LocationEstimates"));
    }

    /** True when the last point the advance listener got from this method is (x, y). */
    private boolean point(String method, double x, double y) {
        Object[] args = last(calls, method);
        // The doubles are compared exactly, so the points must be exactly the AP coordinates.
        return args != null && ((MSTPoint) args[0]).getX() == x && ((MSTPoint) args[0]).getY() == y;
    }
}
