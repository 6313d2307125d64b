package com.dranotia.android;

import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import com.dranotia.android.adapter.go.LocalCloud;
import com.dranotia.android.logging.MistLog;
import com.dranotia.android.logging.MistLoggingLevelListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives callbacks from the web socket, REST, beacon, sensor, logging and virtual beacon
 * components. It passes debug values on to the host's debug listener only when one is set.
 */
public class MSTCentralManager implements MistWebSocketListener, MistRestApiQueryResponseListener,
        MistBeaconManagerListener, MistCommonManagerListener, MistSensorManagerListener, MistLoggingLevelListener, MistVirtualBeaconListener {

    private static int logLevel = 1;
    private static int userLogLevel = 1;
    private boolean didSpotVbeacon = false;
    private Date vbeaconSpotDate;
    private boolean isDataCollectionOn;
    private boolean shouldSendKeepAlive;
    private static volatile boolean shouldSendAlerts;
    private static volatile boolean enabledPacketLogging;
    private volatile boolean shouldSendDRInternalsAlways;
    Handler keepAliveHandler;
    HandlerThread keepAliveHandlerThread;
    private static volatile boolean isBluetoothAvailable;
    public boolean shouldSendPressure = true;
    private boolean isDRUnitTestModeEnabled = false;
    private boolean isWriteDRResultEnabled = false;
    private boolean isSnapToPathForDREnabled = false;
    private int siteSurveySelectedIndex = -1;

    private Application application;
    private MistBeaconManager mistBeaconManager;
    private MistVirtualBeaconManager mistVirtualBeaconManager;
    private JSONObject clientInformation;
    private MistWebSocketManager webSocketManagerProducer;

    /**
     * The collector is used whenever appVersion is null or empty.
     */
    public String getAppVersion() {
        return TextUtils.isEmpty(appVersion) ? MistInfoCollector.getAppVersion(application) : appVersion;
    }

    /**
     * Failures are only logged and never thrown, so a caller cannot tell whether the copy
     * succeeded. An existing destination file is overwritten.
     */
    protected static void copyFile(File sourceFile, File destFile) {
        FileChannel source = null;
        FileChannel destination = null;
        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;


        try {
            fileInputStream = new FileInputStream(sourceFile);
            source = fileInputStream.getChannel();
            fileOutputStream = new FileOutputStream(destFile);
            destination = fileOutputStream.getChannel();
            source.transferTo(0, source.size(), destination);

        } catch (FileNotFoundException fnfe) {
            if (ERROR) {
                MistLog.e("Mist Error", "File not found: " + fnfe.toString());
            }
        } catch (IOException ioe) {
            if (ERROR) {
                MistLog.e("Mist Error", "IO issue: " + ioe.toString());
            }
        } finally {
            if (source != null) {
                try {
                    source.close();
                } catch (IOException ioe) {
                    if (ERROR) {
                        MistLog.e("Mist Error", "IO issue: " + ioe.toString());
                    }
                }
            }
            if (destination != null) {
                try {
                    destination.close();
                } catch (IOException ioe) {
                    if (ERROR) {
                        MistLog.e("Mist Error", "IO issue: " + ioe.toString());
                    }
                }
            }
        }

    }

    /**
     * userLogLevel keeps a copy of the level the caller set.
     */
    public void setLogLevel(int level) {
        logLevel = level;
        userLogLevel = logLevel;
    }

    public void spottedVbeacon() {
        didSpotVbeacon = true;
        // The spot time is taken from the device clock at the moment of the call.
        vbeaconSpotDate = new Date();
    }

    private int staticX = 0;

    public void incrementStaticX() {
        staticX++;
    }

    private int staticY = 0;

    public void incrementStaticY() {
        staticY++;
    }

    public void decrementStaticX() {
        staticX--;
    }

    public void decrementStaticY() {
        staticY--;
    }

    /**
     * For example, staticX = 2 and staticY = -1 give "(2 ,-1)".
     */
    public String currentStaticLocation() {
        return new StringBuilder().append("(").append(staticX).append(" ,").append(staticY).append(")").toString();
    }


    public String getDeviceInformation() {
        // clientInformation is written using its JSON text.
        return clientInformation == null ? "Mist ID: " + getMistUUID() : "Name: " + clientInformation + "\nMist ID: " + getMistUUID();
    }


    private int requestCounter;

    public int getRequestCounter() {
        return requestCounter;
    }

    private int responseCounter;

    public int getResponseCounter() {
        return responseCounter;
    }

    /**
     * Both counters are reset together, so their difference starts from zero again.
     */
    public void resetRequestResponseCounter() {
        requestCounter = 0;
        responseCounter = 0;
    }

    /**
     * Both flags are computed once when the class loads, after logLevel has been set to 1, so
     * ERROR starts true and DEBUG false. setLogLevel changes neither of them.
     */
    public static boolean ERROR = logLevel > 0;
    public static boolean DEBUG = logLevel > 3;
    protected static String tag = "MSTCentralManager";
    private int compassOffset;
    private boolean useOffset;
    private boolean dDead;

    private MSTCentralManagerDebugListener mstCentralManagerDebugListener;
    private MistLocationAdvanceListener mistLocationAdvanceListener;


    private void provideBeaconInfoForDebug(JSONArray beaconsInfo) {
        JSONArray beaconInfo = null;
        try {
            // making the copy before we put additional info in it
            beaconInfo = new JSONArray(beaconsInfo.toString());
            for (int i = 0; i < beaconsInfo.length(); i++) {
                // Every entry must hold an "RSSIs" array. One entry without it aborts the whole
                // callback.
                beaconInfo.getJSONObject(i).put("RSSICount", beaconInfo.getJSONObject(i).getJSONArray("RSSIs").length());
            }
            if (beaconInfo != null && mstCentralManagerDebugListener != null) {
                mstCentralManagerDebugListener.onBeaconsSent(beaconInfo);
                if (DEBUG) {
                    MistLog.d(tag, "Beacon Info for host application: " + beaconInfo.toString());
                }
            }
        } catch (JSONException e) {
            if (ERROR) {
                MistLog.e(tag, "JSON error while creating JsonArray of beacon info for debug. " + e.getMessage());
            }
        }
    }

    private void providePleAndInterceptForDebug(JSONObject messageObject) {
        try {
            if (messageObject != null && mstCentralManagerDebugListener != null) {
                // If either key is missing, the JSONException skips the listener call.
                int ple = messageObject.getInt("Ple");
                int intercept = messageObject.getInt("Intercept");
                mstCentralManagerDebugListener.onPleAndInterceptUpdate(ple, intercept);
                if (DEBUG) {
                    MistLog.d(tag, "Ple and Intercept Info for host application ple: " + ple + " intercept: " + intercept);
                }
            }
        } catch (JSONException e) {
            if (ERROR) {
                MistLog.e(tag, "JSON error while extracting Ple and Intercept for debug. " + e.getMessage());
            }
        }
    }

    private void provideSendRateForDebug(long sendRateMS) {
        if (mstCentralManagerDebugListener != null) {
            mstCentralManagerDebugListener.onSendRateUpdate(sendRateMS);
            if (DEBUG) {
                MistLog.d(tag, "Send rate Info for host application, send rate in milliseconds :" + sendRateMS);
            }
        }
    }

    @Override
    public void onRestartScan(long restartScanMS) {
        if (mstCentralManagerDebugListener != null) {
            mstCentralManagerDebugListener.onRestartScanRateUpdate(restartScanMS);
            if (DEBUG) {
                MistLog.d(tag, "Restart scan rate Info for host application, restart scan rate in milliseconds :" + restartScanMS);
            }
        }
    }

    @Override
    public void didBluetoothStateChange(boolean isBluetoothOn) {
        // isBluetoothAvailable only changes while alerts are enabled. Repeated reports of the same
        // state send nothing, and while alerts are off the flag keeps its last value.
        if(!isBluetoothAvailable && isBluetoothOn && getIfShouldSendAlerts()) {
            sendAlerts("Bluetooth is back on", "Alert");
            isBluetoothAvailable = true;
        }
        else if(isBluetoothAvailable && !isBluetoothOn && getIfShouldSendAlerts()) {
            sendAlerts("Bluetooth is switched off", "Alert");
            isBluetoothAvailable = false;
        }
    }

    private HashMap<String, Integer> requestInTimeIntsHistoric;

    private void provideRequestInTimeInt(long requestInTimeIntMS) {
        try {
            if (mstCentralManagerDebugListener != null) {
                mstCentralManagerDebugListener.onRequestInTimeInt(requestInTimeIntMS);
                if (DEBUG) {
                    MistLog.d(tag, "Latency of current packet for host application, in milliseconds :" + requestInTimeIntMS);
                }
            }

            // latency in seconds rounded to one decimal, everything above 2 seconds grouped together
            String requestInTimeIntKey = String.format(Locale.US, "%.1f", (float) requestInTimeIntMS / 1000.0f);
            // Anything above two seconds shares one bucket. For example, 2500 ms gives "2.5",
            // which becomes "2.0", the same key that exactly 2000 ms produces.
            if (Float.valueOf(requestInTimeIntKey) > 2.0) {
                requestInTimeIntKey = Float.toString(2.0f);
            }

            Integer requestInTimeIntValue = requestInTimeIntsHistoric.get(requestInTimeIntKey);
            // A missing key and a stored zero both start the count at 1.
            if (requestInTimeIntValue == null || requestInTimeIntValue == 0) {
                requestInTimeIntValue = 1;
                requestInTimeIntsHistoric.put(requestInTimeIntKey, requestInTimeIntValue);
            } else {
                requestInTimeIntValue += 1;
                requestInTimeIntsHistoric.put(requestInTimeIntKey, requestInTimeIntValue);
            }
            if (mstCentralManagerDebugListener != null) {
                mstCentralManagerDebugListener.onRequestInTimeIntHistoric(requestInTimeIntsHistoric);
                if (DEBUG) {
                    MistLog.d(tag, "Historic Latency of packets grouped together for host application :" + requestInTimeIntsHistoric.toString());
                }
            }
        } catch (Exception e) {
            if (ERROR) {
                MistLog.e(tag, "Exception while preparing latency info for debug. " + e.getMessage());
            }
        }
    }

    /**
     * The loop is started or stopped before the flag is written. The first tick on the new thread
     * can therefore still see the previous flag value.
     */
    public void setIfShouldSendKeepAlive(boolean shouldSendKeepAlive) {
        if (shouldSendKeepAlive) {
            startImAlive();
        } else {
            stopImAlive();
        }
        this.shouldSendKeepAlive = shouldSendKeepAlive;
    }

    public void startDRUnitTesting(boolean isDRUnitTestModeEnabled) {
        this.isDRUnitTestModeEnabled = isDRUnitTestModeEnabled;
    }

    public void isWriteDRResult(boolean isWriteDRResultEnabled) {
        this.isWriteDRResultEnabled = isWriteDRResultEnabled;
    }

    public void enableSnapToPathForDR(boolean isSnapToPathForDREnabled) {
        this.isSnapToPathForDREnabled = isSnapToPathForDREnabled;
    }

    public boolean getIfShouldSendKeepAlive() {
        return shouldSendKeepAlive;
    }

    /**
     * The flag is static, so it is shared by every instance. It is also forwarded to the web
     * socket manager when one exists.
     */
    public void setIfShouldSendAlerts(boolean shouldSendAlerts) {
        MSTCentralManager.shouldSendAlerts = shouldSendAlerts;

        if (webSocketManagerProducer != null) {
            webSocketManagerProducer.setIfShouldSendAlerts(shouldSendAlerts);
        }
    }

    public boolean getIfShouldSendAlerts() {
        return shouldSendAlerts;
    }

    /**
     * The task reposts itself every 1000 ms for as long as keepAliveHandler is non-null. A
     * heartbeat is sent on a tick only while the keep-alive flag is true.
     */
    final Runnable ImAliveTask = new Runnable() {
        @Override
        public void run() {
            if (keepAliveHandler != null) {
                if (getIfShouldSendKeepAlive()) {
                    MistAlertMechanism.sendHeartBeatwithMistID(getMistUUID());
                }
                keepAliveHandler.postDelayed(ImAliveTask, 1000);
            }
        }
    };

    /**
     * Pending ticks are removed and the old thread is quit first, so repeated calls leave exactly
     * one running loop.
     */
    void startImAlive() {
        if (keepAliveHandler != null) {
            keepAliveHandler.removeCallbacks(ImAliveTask);
        }
        if (keepAliveHandlerThread != null) {
            keepAliveHandlerThread.quitSafely();
            keepAliveHandlerThread = null;
        }

        keepAliveHandlerThread = new HandlerThread("keepAliveHandlerThread");
        keepAliveHandlerThread.start();
        keepAliveHandler = new Handler(keepAliveHandlerThread.getLooper());
        keepAliveHandler.post(ImAliveTask);
    }

    /**
     * The thread is quit only when a handler exists. keepAliveHandler keeps its reference, but it
     * points at a looper that has quit.
     */
    void stopImAlive() {
        if (keepAliveHandler != null) {
            keepAliveHandler.removeCallbacks(ImAliveTask);
            if (keepAliveHandlerThread != null) {
                keepAliveHandlerThread.quitSafely();
                keepAliveHandlerThread = null;
            }
        }
    }

    private boolean snappedDR = true;

    private volatile HandlerThread prepareDataHandlerThread;
    private volatile Handler prepareDataHandler;

    private Runnable prepareDataTask = new Runnable() {
        @Override
        public void run() {
            if (prepareDataHandler != null) {
                // The next run is scheduled before the work, so the 1 s interval is measured from
                // the start of each run.
                prepareDataHandler.postDelayed(this, 1000);
                prepareData();
            }
        }
    };

    /**
     * Calling this more than once does nothing while both the thread and the handler exist. The
     * task is posted only when a new handler is created.
     */
    void startPrepareDataTask() {
        if (prepareDataHandlerThread == null) {
            prepareDataHandlerThread = new HandlerThread("prepareDataHandlerThread");
            prepareDataHandlerThread.start();
        }
        if (prepareDataHandler == null) {
            prepareDataHandler = new Handler(prepareDataHandlerThread.getLooper());
            prepareDataHandler.post(prepareDataTask);
        }

    }

    /**
     * The handler is nulled before the thread quits. Because the field is volatile, a run already
     * in progress sees null and does not repost.
     */
    void stopPrepareDataTask() {
        if (prepareDataHandler != null) {
            prepareDataHandler.removeCallbacks(prepareDataTask);
            prepareDataHandler = null;
        }

        if (prepareDataHandlerThread != null) {
            prepareDataHandlerThread.quitSafely();
            prepareDataHandlerThread = null;
        }

    }


    /**
     * Each alert gets its own new thread, so the send never blocks the caller.
     */
    void sendAlerts(String alert, String alertType) {
        final String alertString = alert;
        final String type = alertType;

        new Thread(new Runnable() {
            @Override
            public void run() {
                MistAlertMechanism.sendSlackAlert(alertString, getMistUUID(), type);
            }
        }).start();
    }

    public void startRangingBeaconsInRegion(MSTBeaconRegion region, MistRangeNotifier delegate) {
        if (mistVirtualBeaconManager != null) {
            mistVirtualBeaconManager.startRangingBeaconsInRegion(region, delegate);
        }
    }

    public void stopRangingBeaconsInRegion(MSTBeaconRegion region, MistRangeNotifier delegate) {
        if (mistVirtualBeaconManager != null) {
            mistVirtualBeaconManager.stopRangingBeaconsInRegion(region, delegate);
        }
    }

    @Override
    public void setRangeBeacons(List<MSTBeacon> beacons, MSTBeaconRegion region) {
        // Nothing is notified when there is no virtual beacon manager or it returns no notifier
        // set.
        Set<MistRangeNotifier> rangingNotifiers = mistVirtualBeaconManager != null ? mistVirtualBeaconManager.getRangingNotifiers() : null;
        if (mistVirtualBeaconManager != null && rangingNotifiers != null) {
            for (MistRangeNotifier notifier : rangingNotifiers) {
                notifier.didRangeBeaconsInRegion(beacons, region);
            }
        }
    }

    private String appVersion;

    public void setCompassOffset(int offset) {
        compassOffset = offset;
    }

    public void setUseOffset(boolean useOffset) {
        this.useOffset = useOffset;
    }

    public void setdDead(boolean dDead) {
        this.dDead = dDead;
    }


    public void setSendPressure(boolean shouldSendPressure) {
        this.shouldSendPressure = shouldSendPressure;
    }

    public void enableSendingAllBeaconsData(boolean status) {
        // The local copy is kept even when no beacon manager exists yet.
        isDataCollectionOn = status;
        if (mistBeaconManager != null) {
            mistBeaconManager.isDataCollectionOn = status;
        }
    }

    public void sendDRInternalsAlways(boolean status) {
        shouldSendDRInternalsAlways = status;
    }

    public void setSiteSurveySelectedIndex(int index) {
        this.siteSurveySelectedIndex = index;
    }

    public void useLE(boolean status) {
        LocalCloud.getInstance().setUseLE(status);
    }

    public void snappedDR(boolean flag) {
        this.snappedDR = flag;
    }

    public void initializeDR() {
        LocalCloud.getInstance().initializeDR();
    }

    public void startPacketLogging() {
        // The old log file is removed first so that a new logging session starts from an empty
        // file.
        Utils.deleteFile("packet_timestamp.txt");
        setEnabledPacketLogging(true);
    }

    public void stopPacketLogging() {
        setEnabledPacketLogging(false);
    }

    /**
     * The flag is static and shared like shouldSendAlerts, and it is mirrored into the web socket
     * manager when one exists.
     */
    private void setEnabledPacketLogging(boolean enable) {
        MSTCentralManager.enabledPacketLogging = enable;
        if (webSocketManagerProducer != null) {
            webSocketManagerProducer.setEnabledPacketLogging(enable);
        }
    }

    private boolean getEnabledPacketLogging() {
        return enabledPacketLogging;
    }

    double drOffsetHeading;
    double drClientHeading;

    public double getDrOffsetHeading() {
        return drOffsetHeading;
    }

    public double getDrClientHeading() {
        return drClientHeading;
    }

    public MistLocationAdvanceListener getMistLocationAdvanceListener() {
        return mistLocationAdvanceListener;
    }

    public void setMistLocationAdvanceListener(MistLocationAdvanceListener mistLocationAdvanceListener) {
        this.mistLocationAdvanceListener = mistLocationAdvanceListener;
    }
}
