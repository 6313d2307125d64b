/*
 * Checks MSTCentralManager settings by what they change. Battery usage is read as the scan mode of
 * the shadow scanner. App mode and background parameters appear as Background blocks in the
 * request bodies the cloud records, and the sensor rate as RawAcc in requests. Log levels show in
 * the static flags, alerts and heartbeat as webhook posts, and the client MAC as a value in shared
 * preferences. Checks on requests and posts skip everything counted before a marker, so only the
 * effects of the latest change count.
 */
package com.dranotia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.dranotia.android.model.AppModeParams;
import com.dranotia.standin.StandInCloud;

import java.util.HashMap;
import java.util.function.IntSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** L3 app mode, battery and sensor rate; L11 log levels; L12 alerts and heartbeat; L13 client MAC from the AP. */
@RunWith(RobolectricTestRunner.class)
public class MSTCentralManagerSettingsTest {

    @Test
    public void appModeBatteryUsageAndSensorRate() throws Exception {
        StandInCloud cloud = Host.cloud();
        String orgId = cloud.org().getString("id");
        Application app = Host.phone();
        // A throwaway HashMap: these tests never read the listener calls.
        MSTCentralManager manager = new MSTCentralManager(app, orgId, cloud.org().getString("secret"), Host.recorder(MSTCentralManagerListener.class, new HashMap<>()));
        manager.setBatteryUsage(BatteryUsage.LOW_BATTERY_USAGE_LOW_ACCURACY);
        manager.start();
        // -1 when no scan runs; otherwise the mode of the first active scan.
        IntSupplier scanMode = () -> shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner())
                .getActiveScans().stream().mapToInt(scan -> scan.scanSettings().getScanMode()).findFirst().orElse(-1);
        assertTrue(Host.await(() -> scanMode.getAsInt() == ScanSettings.SCAN_MODE_LOW_POWER, 2000));
        int before = cloud.requests.size();
        assertTrue(Host.hear(orgId, () -> cloud.requests.size() > before, 10000, 3, -60));
        // Background work on, with 2 and 5, which come back as SendIntMins and RestIntMins.
        manager.setAppMode(new AppModeParams(AppMode.BACKGROUND, BatteryUsage.MEDIUM_BATTERY_USAGE_MEDIUM_ACCURACY, true, 2, 5));
        assertTrue(Host.hear(orgId, () -> background(cloud, before, 2, 5), 10000, 3, -60));
        // Non-positive durations are checked by the code: 1 minute of sending, 10 of rest.
        manager.setBackgroundParams(true, 0, -1);
        assertTrue(Host.hear(orgId, () -> background(cloud, before, 1, 10), 5000, 3, -60));
        manager.updateBatteryLevel(57.6); // kept by the metrics hub; nothing in this version reads it

        // Background without background work stops scanning and the connection; foreground resumes
        // them with the battery usage of the app mode.
        manager.setAppMode(new AppModeParams(AppMode.BACKGROUND, BatteryUsage.MEDIUM_BATTERY_USAGE_MEDIUM_ACCURACY));
        assertTrue(Host.await(() -> scanMode.getAsInt() == -1, 2000));
        int stopped = cloud.requests.size();
        manager.setAppMode(new AppModeParams(AppMode.FOREGROUND, BatteryUsage.MEDIUM_BATTERY_USAGE_MEDIUM_ACCURACY));
        // Medium usage in the foreground is seen as SCAN_MODE_BALANCED.
        assertTrue(Host.await(() -> scanMode.getAsInt() == ScanSettings.SCAN_MODE_BALANCED, 2000));
        // A request after the stop that carries Beacon and a WebsocketNum of 2 or more shows that
        // sending has resumed.
        assertTrue(Host.hear(orgId, () -> cloud.requests.stream().skip(stopped)
                .anyMatch(request -> request.optInt("WebsocketNum") >= 2 && request.has("Beacon")), 10000, 3, -60));

        manager.setSensorScanningRate(SensorManager.SENSOR_DELAY_FASTEST);
        int rated = cloud.requests.size();
        // A reading is sent on every check, so RawAcc can show up as soon as the new rate lets it.
        assertTrue(Host.hear(orgId, () -> {
            Host.sense(Sensor.TYPE_ACCELEROMETER, 0.5f, 0.2f, 9.8f);
            return cloud.requests.stream().skip(rated).anyMatch(request -> request.has("RawAcc"));
        }, 5000, 3, -60));
        manager.stop();
    }

    @Test
    public void logLevelsAlertsAndHeartbeat() throws Exception {
        StandInCloud cloud = Host.cloud();
        String orgId = cloud.org().getString("id");
        Application app = Host.phone();
        MSTCentralManager manager = new MSTCentralManager(app, orgId, cloud.org().getString("secret"), Host.recorder(MSTCentralManagerListener.class, new HashMap<>()));
        // Level 2 sets WARN and clears INFO.
        manager.setLogLevel(2);
        assertTrue(MSTCentralManager.WARN && !MSTCentralManager.INFO);
        String device = MistIDGenerator.getMistUUID(app);
        // The cloud reports level 5 for this device's id; once it is applied, VERBOSE becomes
        // true.
        cloud.logLevels.put(device, 5);
        int posts = cloud.webhookPosts.size();
        manager.start();
        assertTrue(Host.hear(orgId, () -> MSTCentralManager.VERBOSE, 10000, 3, -60));
        cloud.logLevels.remove(device);
        // The cloud withdrawing its level (as the next query, a minute later, reports): back to the app's.
        manager.onLoggingLevelChanged(5, true);
        assertTrue(MSTCentralManager.WARN && !MSTCentralManager.INFO);
        // Alerts and heartbeat are off by default.
        assertEquals(posts, cloud.webhookPosts.size());

        manager.setIfShouldSendAlerts(true);
        manager.setIfShouldSendKeepAlive(true);
        assertTrue(Host.hear(orgId, () -> posted(cloud, posts, "#sdk-heart-beat", device) && posted(cloud, posts, "#sdk-alerts", device), 5000, 3, -60));
        manager.setIfShouldSendAlerts(false);
        manager.setIfShouldSendKeepAlive(false);
        // The first second lets posts already on their way land; the next 1.5 s must add none.
        Host.hear(orgId, () -> false, 1000, 3, -60);
        int off = cloud.webhookPosts.size();
        Host.hear(orgId, () -> false, 1500, 3, -60);
        manager.stop();
        manager.setLogLevel(1);
        assertEquals(off, cloud.webhookPosts.size());
    }

    private static boolean posted(StandInCloud cloud, int from, String channel, String device) {
        return cloud.webhookPosts.stream().skip(from)
                .anyMatch(post -> post.contains("\"channel\":\"" + channel + "\"") && post.contains(device));
    }

    @Test
    public void clientMacComesFromTheAccessPoint() throws Exception {
        Host.cloud();
        Application app = Host.phone();
        // The MAC saved here is replaced by the one read from the AP.
        MistDeviceInfoManager.saveClientMAC(app, "02:00:00:00:00:01");
        assertEquals("02:00:00:00:00:01", MistDeviceInfoManager.getClientMAC(app));
        MistDeviceInfoManager.getDeviceInfoFromAP(app);
        // The AP page says "Client MAC: 5C:5B:35:0E:12:ED"; it is kept in lower case and replaces the one read before.
        assertTrue(Host.await(() -> "5c:5b:35:0e:12:ed".equals(app.getSharedPreferences("mist", Context.MODE_PRIVATE).getString("client_mac", null)), 5000));
        assertEquals("5c:5b:35:0e:12:ed", MistDeviceInfoManager.getClientMAC(app));
    }

    private static boolean background(StandInCloud cloud, int from, double sendMins, double restMins) {
        // optDouble gives NaN for a missing field, which equals nothing, so requests without these
        // fields never match.
        return cloud.requests.stream().skip(from).map(request -> request.optJSONObject("Background"))
                .anyMatch(info -> info != null && info.optDouble("SendIntMins") == sendMins && info.optDouble("RestIntMins") == restMins);
    }
}
