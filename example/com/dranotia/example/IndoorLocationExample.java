package com.dranotia.example;

// current API
import androidx.work.Configuration;
import androidx.work.WorkManager;
import com.dranotia.android.BatteryUsage;
import com.dranotia.android.Eddystone;
import com.dranotia.android.IndoorLocationCallback;
import com.dranotia.android.IndoorLocationManager;
import com.dranotia.android.MistEvent;
import com.dranotia.android.external.config.LogLevel;
import com.dranotia.android.external.config.MistConfiguration;

import android.app.Application;
import android.hardware.Sensor;

import com.dranotia.android.Host;
import com.dranotia.android.MSTBeacon;
import com.dranotia.android.MSTCentralManager;
import com.dranotia.android.MSTCentralManagerListener;
import com.dranotia.android.MSTCentralManagerStatusCode;
import com.dranotia.android.MSTMap;
import com.dranotia.android.MSTOrgCredentialsManager;
import com.dranotia.android.MSTPoint;
import com.dranotia.android.MSTVirtualBeacon;
import com.dranotia.android.MSTZone;
import com.dranotia.android.SourceType;
import com.dranotia.standin.StandInCloud;
import com.google.android.gms.maps.model.LatLng;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The SDK as an app uses it, on Robolectric as the Android host, against the stand-in cloud:
 * enrol with a token, start location with the returned credentials, walk past the beacons for a
 * few seconds, stop. Run it with: mvn -B -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class IndoorLocationExample {
    /**
     * Written by the enrolment callback and polled by run(). Index 0 is the org id and index 1 the
     * secret, the order in which MSTCentralManager is given them.
     */
    private String[] credentials;

    @Test
    public void run() throws Exception {
        StandInCloud.start();
        Application app = Host.phone();

        // Legacy API, enrolment: a token gives the org id and secret.
        new MSTOrgCredentialsManager(app, (name, orgId, secret, details, envType) -> {
            // details is null on success and holds the reason on failure, so this line shows
            // either outcome.
            System.out.println("enrolled: name=" + name + " orgId=" + orgId + " details=" + details + " env=" + envType);
            // Set on success and on failure alike, which is what ends the wait below. On failure
            // both entries are null.
            credentials = new String[] {orgId, secret};
        }).enrollDeviceWithToken("P-standin-token");
        // Waits up to 10000 ms for the callback, because the manager below reads credentials
        // straight after.
        Host.await(() -> credentials != null, 10000);

        // Legacy API, location: beacons heard and sensor values go to the cloud each second.
        MSTCentralManager manager = new MSTCentralManager(app, credentials[0], credentials[1], new PrintingListener());
        manager.start();
        for (int second = 0; second < 12; second++) {
            // Walking from ap-1 towards ap-2: the first fades, the second grows.
            for (int beam = 1; beam <= 4; beam++) {
                // Beacon 1 drops 2 dB a second and odd beams read 1 dB lower: second 0 gives -53
                // on beam 1 and -52 on beam 2, and second 11 gives -75 and -74.
                Host.advertise(credentials[0], 1, beam, -52 - 2 * second - beam % 2);
                // Beacon 2 rises at the same rate, from -77/-76 to -55/-54. At second 6 both
                // beacons read -64 on even beams, which is where the stronger one changes.
                Host.advertise(credentials[0], 2, beam, -76 + 2 * second - beam % 2);
                // Always -80 or -81, weaker than both other beacons at every step.
                Host.advertise(credentials[0], 3, beam, -80 - beam % 2);
            }
            // The same readings every second, with about 9.9 m/s² on z, so only the beacon values
            // change over the walk.
            Host.sense(Sensor.TYPE_ACCELEROMETER, 0.4f, 0.3f, 9.9f);
            Host.sense(Sensor.TYPE_MAGNETIC_FIELD, 20f, -5f, -40f);
            // The condition never holds, so this serves only as a 1000 ms pause that paces the
            // loop.
            Host.await(() -> false, 1000);
        }
        manager.stop();
        System.out.println("stopped");
    }

    /**
     * The current API: IndoorLocationManager with a configuration and a callback that prints its
     * events, while the phone walks past the org's Eddystone beacons for a few seconds; then stop.
     */
    @Test
    public void currentApi() throws Exception {
        String orgId = StandInCloud.start().org().getString("id");
        Application app = Host.phone();
        // What an app's startup provider does for WorkManager, which runs the kill-switch check. The
        // app's process is named after its package (Robolectric leaves applicationInfo.processName unset).
        WorkManager.initialize(app, new Configuration.Builder().setDefaultProcessName(app.getPackageName()).build());
        // The callback prints every event through describe. HIGH_BATTERY_USAGE_HIGH_ACCURACY is
        // the most accurate of the three BatteryUsage choices.
        IndoorLocationManager.INSTANCE.start(new MistConfiguration(app, "P-standin-token", orgId, "", LogLevel.INFO, false,
                BatteryUsage.HIGH_BATTERY_USAGE_HIGH_ACCURACY), new IndoorLocationCallback() {
                    @Override
                    public void onReceiveEvent(MistEvent event) {
                        System.out.println("current API: " + describe(event));
                    }
                });
        // 24 ticks of 500 ms give the same 12 s walk as run(), at twice the frame rate.
        for (int tick = 0; tick < 24; tick++) {
            // Walking from ap-1 towards ap-2, two frames a second each.
            Eddystone.advertise(orgId, 1, 1, -52 - tick);
            // Rises from -76 to -53, so both beacons read -64 at tick 12, halfway through.
            Eddystone.advertise(orgId, 2, 1, -76 + tick);
            Host.sense(Sensor.TYPE_ACCELEROMETER, 0.4f, 0.3f, 9.9f);
            Host.await(() -> false, 500);
        }
        IndoorLocationManager.INSTANCE.stop();
        // One more 500 ms pause lets any events that come after stop print before the final line.
        Host.await(() -> false, 500);
        System.out.println("current API: stopped");
    }

    /**
     * Tests the event against each known MistEvent type in turn with pattern-matching instanceof,
     * then formats that type's fields.
     */
    private static String describe(MistEvent event) {
        if (event instanceof MistEvent.OnRelativeLocationUpdate e) {
            return String.format("relative location: x=%.2f m y=%.2f m (lat %.6f, lon %.6f)", e.getPoint().getX(), e.getPoint().getY(),
                    e.getPoint().getLatitude(), e.getPoint().getLongitude());
        } else if (event instanceof MistEvent.OnReceivedClientInfo e) {
            return "client: name=" + e.getClient().getName() + " orgId=" + e.getClient().getOrgId();
        } else if (event instanceof MistEvent.OnReceivedAllMaps e) {
            return "maps: " + e.getMaps().size();
        } else if (event instanceof MistEvent.OnMapUpdate e) {
            return "map: " + e.getMap().getName() + " (" + e.getMap().getId() + ") " + e.getMap().getWidthM() + " x " + e.getMap().getHeightM() + " m";
        } else if (event instanceof MistEvent.OnConnectionStatus e) {
            return "connected=" + e.getConnectionStatus().isConnected();
        } else if (event instanceof MistEvent.OnEnterZone e) {
            return "entered zone " + e.getZone().getId();
        } else if (event instanceof MistEvent.OnExitZone e) {
            return "left zone " + e.getZone().getId();
        } else if (event instanceof MistEvent.OnUpdateVirtualBeaconList e) {
            return "virtual beacons: " + e.getVirtualBeacons().length;
        } else if (event instanceof MistEvent.OnRangeVirtualBeacon e) {
            return "virtual beacon in range: " + e.getVirtualBeacon().getName();
        } else if (event instanceof MistEvent.OnMessage e) {
            return "message " + e.getMessage().getType() + ": " + e.getMessage().getMessage();
        } else if (event instanceof MistEvent.OnError e) {
            return "error " + e.getError();
        }
        // Any other MistEvent subtype prints as its bare class name.
        return event.getClass().getSimpleName();
    }

    /**
     * Implements every listener method, because the interface has no defaults. Callbacks the
     * example does not need have empty bodies.
     */
    private static class PrintingListener implements MSTCentralManagerListener {
        public void onLocationUpdated(LatLng location, MSTMap[] maps, SourceType sourceType, Date date) {
            // location is null when the map has no geographic origin, and string concatenation
            // then prints null.
            System.out.println("location: " + location + " source=" + sourceType);
        }
        public void onRelativeLocationUpdated(MSTPoint userPosition, MSTMap[] maps, Date date) {
            // Skips a null position, since getX would otherwise throw.
            if (userPosition != null) {
                System.out.printf("relative location: x=%.2f m y=%.2f m%n", userPosition.getX(), userPosition.getY());
            }
        }
        public void onMapUpdated(MSTMap map, Date date) {
            System.out.println("map: " + map.getMapName() + " (" + map.getMapId() + ") " + map.getMapWidth() + " x " + map.getMapHeight() + " m");
        }
        public void onBeaconListUpdated(HashMap<String, HashMap<Integer, Integer[]>> beaconMap, Date date) {
            System.out.println("beacon list: " + beaconMap.keySet());
        }
        public void onBeaconDetected(MSTBeacon[] beaconsDetected, String locationClassification, Date date) { }
        public void onBeaconDetected(JSONArray dailyLegacyBeacons, Date date) { }
        public void onPressureUpdated(double pressure, Date date) { }
        public void onZoneStatsUpdated(MSTZone[] zoneStatsArray, Date date) { }
        public void onVirtualBeaconListUpdated(MSTVirtualBeacon[] virtualBeacons, Date date) {
            System.out.println("virtual beacons: " + virtualBeacons.length);
        }
        public void onNotificationReceived(Date date, String notificationMessage) {
            System.out.println("notification: " + notificationMessage);
        }
        public void onClientInformationUpdated(String clientName) {
            System.out.println("client name: " + clientName);
        }
        public void receivedLogMessageForCode(String message, MSTCentralManagerStatusCode code) {
            System.out.println("status " + code + ": " + message);
        }
        public void receivedVerboseLogMessage(String message) { }
        public void onMistErrorReceived(String code, Date date) {
            System.out.println("error: " + code);
        }
        public void onMistRecommendedAction(String action) { }
    }
}
