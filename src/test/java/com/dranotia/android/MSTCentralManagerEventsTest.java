/*
 * Runs one scenario through MSTCentralManager's listener for virtual beacons, zones and the client
 * name; listener calls are recorded into calls. A MistRangeNotifier appends each ranging result
 * and its region to two parallel lists. The client is moved by changing which APs are heard: first
 * near the Entrance inside the Lobby, then by ap-3 outside it. All assertions on the recorded
 * history run after stop.
 */
package com.dranotia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dranotia.standin.StandInCloud;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** L5 virtual beacons (list, ranging, notifications), L6 zone events and stats, L7 client name. */
@RunWith(RobolectricTestRunner.class)
public class MSTCentralManagerEventsTest {
    private final Map<String, List<Object[]>> calls = new ConcurrentHashMap<>();
    /**
     * regions and ranged are appended together, so index i of one belongs to index i of the other.
     */
    private final List<MSTBeaconRegion> regions = new CopyOnWriteArrayList<>();
    private final List<List<MSTBeacon>> ranged = new CopyOnWriteArrayList<>();

    @Test
    public void virtualBeaconsZonesAndClientName() throws Exception {
        StandInCloud cloud = Host.cloud();
        String orgId = cloud.org().getString("id");
        MSTCentralManager manager = new MSTCentralManager(Host.phone(), orgId, cloud.org().getString("secret"),
                Host.recorder(MSTCentralManagerListener.class, calls));
        manager.start();
        MistRangeNotifier notifier = (beacons, region) -> {
            regions.add(region);
            ranged.add(beacons);
        };
        UUID entrance = UUID.fromString("0a1b2c3d-4e5f-4a6b-8c7d-000000000b01");
        manager.startRangingBeaconsInRegion(new MSTBeaconRegion(entrance, "entrance"), notifier);
        // A region without an identifier is checked by the code: it matches no beacon.
        manager.startRangingBeaconsInRegion(new MSTBeaconRegion(entrance, null), notifier);

        // ap-1 and ap-4 loud, ap-2 and ap-3 faint: (13.3, 20) m, in the Lobby, 1.7 m from the Entrance.
        assertTrue(Host.hear(orgId, () -> ranged.stream().anyMatch(beacons -> !beacons.isEmpty()), 20000, 1, -50, 4, -50, 2, -60, 3, -60));
        manager.saveClientInformation("Desk 7");
        // Only ap-3 is heard: (40, 30) m, outside the Lobby.
        assertTrue(Host.hear(orgId, () -> notifications().stream().anyMatch(n -> n.contains("\"Trigger\":\"out\""))
                && names().contains("Desk 7"), 10000, 3, -50));
        manager.stop();

        // The first virtual beacon list that was reported.
        MSTVirtualBeacon[] list = (MSTVirtualBeacon[]) calls.get("onVirtualBeaconListUpdated").get(0)[0];
        assertEquals(1, list.length);
        assertEquals("Entrance", list[0].getName());
        // Results for the region without an identifier are always empty; for the named region, a
        // result that is not empty has major 2001 first and near.
        for (int i = 0; i < ranged.size(); i++) {
            if (regions.get(i).identifier == null) {
                assertTrue(ranged.get(i).isEmpty());
            } else if (!ranged.get(i).isEmpty()) {
                assertEquals(2001, ranged.get(i).get(0).getMajor());
                assertEquals(MSTBeacon.Proximity.ProximityNear, ranged.get(i).get(0).getProximity());
            }
        }
        assertTrue(notifications().stream().anyMatch(n -> n.contains("zone-event-vb") && n.contains("\"Extra\":\"Entrance\"")));
        // Zone notifications in order of arrival: the first must be "in" and the second "out".
        List<String> zoneEvents = notifications().stream().filter(n -> n.contains("zones-events")).collect(Collectors.toList());
        assertTrue(zoneEvents.get(0).contains("\"Trigger\":\"in\""));
        assertTrue(zoneEvents.get(1).contains("\"Trigger\":\"out\""));
        assertTrue(calls.containsKey("onZoneStatsUpdated"));
        // Before saving, the name reported is Anonymous.
        assertEquals("Anonymous", names().get(0));
        assertEquals("Desk 7", names().get(names().size() - 1));
    }

    private List<String> notifications() {
        return calls.getOrDefault("onNotificationReceived", List.of()).stream().map(args -> (String) args[1]).collect(Collectors.toList());
    }

    private List<String> names() {
        return calls.getOrDefault("onClientInformationUpdated", List.of()).stream().map(args -> (String) args[0]).collect(Collectors.toList());
    }
}
