package com.dranotia.example;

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
    private String[] credentials;

    @Test
    public void run() throws Exception {
        StandInCloud.start();
        Application app = Host.phone();

        // Legacy API, enrolment: a token gives the org id and secret.
        new MSTOrgCredentialsManager(app, (name, orgId, secret, details, envType) -> {
            System.out.println("enrolled: name=" + name + " orgId=" + orgId + " details=" + details + " env=" + envType);
            credentials = new String[] {orgId, secret};
        }).enrollDeviceWithToken("P-standin-token");
        Host.await(() -> credentials != null, 10000);

        // Legacy API, location: beacons heard and sensor values go to the cloud each second.
        MSTCentralManager manager = new MSTCentralManager(app, credentials[0], credentials[1], new PrintingListener());
        manager.start();
        for (int second = 0; second < 12; second++) {
            // Walking from ap-1 towards ap-2: the first fades, the second grows.
            for (int beam = 1; beam <= 4; beam++) {
                Host.advertise(credentials[0], 1, beam, -52 - 2 * second - beam % 2);
                Host.advertise(credentials[0], 2, beam, -76 + 2 * second - beam % 2);
                Host.advertise(credentials[0], 3, beam, -80 - beam % 2);
            }
            Host.sense(Sensor.TYPE_ACCELEROMETER, 0.4f, 0.3f, 9.9f);
            Host.sense(Sensor.TYPE_MAGNETIC_FIELD, 20f, -5f, -40f);
            Host.await(() -> false, 1000);
        }
        manager.stop();
        System.out.println("stopped");
    }

    private static class PrintingListener implements MSTCentralManagerListener {
        public void onLocationUpdated(LatLng location, MSTMap[] maps, SourceType sourceType, Date date) {
            System.out.println("location: " + location + " source=" + sourceType);
        }
        public void onRelativeLocationUpdated(MSTPoint userPosition, MSTMap[] maps, Date date) {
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
