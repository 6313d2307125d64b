/*
 * Gives Robolectric tests a phone and the means to drive the SDK under test from outside. phone()
 * grants the location and Bluetooth permissions, switches the adapter on and adds any missing
 * sensors. sense() and advertise() then push sensor events and BLE scan results into whatever
 * listeners and scan callbacks the SDK has registered on those shadows. hear() repeats
 * advertisements every 200 ms, and await() moves the main looper's clock in step with real sleeps
 * so that timed work on every thread makes progress. recorder() builds proxy listeners that log
 * each call into a map for the tests to inspect.
 */
package com.dranotia.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;

import com.dranotia.standin.StandInCloud;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * The host's part of a run under Robolectric: the stand-in cloud, and running the main looper
 * while the SDK works on its own threads.
 */
public final class Host {
    private Host() {
    }

    public static StandInCloud cloud() throws Exception {
        return StandInCloud.start();
    }

    /**
     * Sensor types phone() makes sure exist, so that getDefaultSensor in sense() finds a sensor
     * for each of them.
     */
    private static final int[] SENSORS = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_PRESSURE, Sensor.TYPE_GRAVITY};

    /** What a phone gives the app: granted permissions, Bluetooth on, motion and pressure sensors. */
    public static Application phone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Both the state and the enabled flag are set, so a check of either one reports Bluetooth
        // as on.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(adapter).setEnabled(true);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        for (int type : SENSORS) {
            // A sensor is added only when the type has none, so calling phone() twice does not
            // register a second sensor of the same type.
            if (sensors.getDefaultSensor(type) == null) {
                shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
            }
        }
        return app;
    }

    /** One reading of a sensor, delivered to the listeners the SDK registered. */
    public static void sense(int type, float... values) {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The timestamp comes from SystemClock, which Robolectric ties to its own clock, so
        // readings sent after await() has moved time on carry later timestamps.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(type))
                .setValues(values).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    /** An iBeacon advertisement (uuid, major, minor) heard at rssi by every running BLE scan. */
    public static void advertise(String uuid, int major, int minor, int rssi) {
        // Layout: the 9 head bytes, the 16 UUID bytes at 9 to 24, major at 25 and 26 and minor at
        // 27 and 28 (both high byte first), and one last byte at 29, for 30 bytes in all.
        byte[] record = new byte[30];
        byte[] head = {0x02, 0x01, 0x06, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        String hex = uuid.replace("-", "");
        for (int i = 0; i < 16; i++) {
            // Two hex digits make one byte once the dashes are removed; fewer than 32 digits makes
            // substring throw, and a non-hex digit makes parseInt throw.
            record[9 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // Only the low 16 bits are kept: major 258 is written as 0x01 then 0x02, and 65536 is
        // written as two zero bytes.
        record[25] = (byte) (major >> 8);
        record[26] = (byte) major;
        record[27] = (byte) (minor >> 8);
        record[28] = (byte) minor;
        record[29] = (byte) 0xc5;
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The device address ends in the major, so major 3 gives 5C:5B:35:00:00:03 and each AP
        // appears as a device of its own.
        ScanResult result = new ScanResult(adapter.getRemoteDevice("5C:5B:35:00:00:0" + major), ScanRecord.parseFromBytes(record),
                rssi, SystemClock.elapsedRealtimeNanos());
        // The list is copied first, so a callback that starts or stops a scan while it handles the
        // result does not change the list being walked.
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(1, result);
        }
    }

    /**
     * Hears the org's APs every 200 ms, each as (major, rssi) on a rotating beam, until the
     * condition holds or the time is up; returns the condition.
     */
    public static boolean hear(String orgId, BooleanSupplier condition, long timeoutMs, int... majorRssi) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is checked before each round, so nothing is advertised when it already
        // holds; orgId is passed as the beacon UUID, so it must be a full UUID.
        for (int tick = 0; !condition.getAsBoolean() && System.currentTimeMillis() < end; tick++) {
            for (int i = 0; i < majorRssi.length; i += 2) {
                // majorRssi holds pairs, so (1, -60, 3, -50) means major 1 at -60 and major 3 at
                // -50. The minor cycles 1 to 8 with the tick: tick 0 gives 1, tick 7 gives 8 and
                // tick 8 gives 1 again.
                advertise(orgId, majorRssi[i], 1 + tick % 8, majorRssi[i + 1]);
            }
            // A condition that is never true makes await() simply let 200 ms pass, with the looper
            // moved along the same distance.
            await(() -> false, 200);
        }
        return condition.getAsBoolean();
    }

    /** A listener of the given interface that keeps the arguments of each call under the method's name. */
    public static <T> T recorder(Class<T> type, Map<String, List<Object[]>> calls) {
        // Object methods are answered by a plain Object, so equals, hashCode and toString on the
        // proxy work and are not recorded. If they returned null instead, unboxing the primitive
        // result would throw.
        Object identity = new Object();
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(identity, args);
            }
            // args is null for a method without parameters, so such a call is recorded as a null
            // entry. The list is copy-on-write so the SDK's threads can add while a test reads.
            calls.computeIfAbsent(method.getName(), name -> new CopyOnWriteArrayList<>()).add(args);
            return null;
        }));
    }

    /**
     * Lets time pass until the condition holds or the time is up, and returns the condition.
     * Robolectric's clock moves only when told, so it is moved along with real time: the SDK's
     * handler threads run their delayed tasks, and the main looper runs its messages.
     */
    public static boolean await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each round sleeps 20 ms of real time and then moves the looper 20 ms, so looper time
            // never runs ahead of the real time spent. A 10000 ms timeout moves it by at most
            // about 10 s.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // A last idle runs whatever is due now, even when the condition held from the start, so
        // messages posted just before it turned true are still delivered.
        shadowOf(Looper.getMainLooper()).idle();
        // The condition is checked again after that idle, so it can come back true even though the
        // deadline passed.
        return condition.getAsBoolean();
    }
}
