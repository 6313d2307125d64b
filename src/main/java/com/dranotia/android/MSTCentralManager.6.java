package com.dranotia.android;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.dranotia.android.logging.MistLog;
import com.dranotia.android.logging.MistLoggingLevelListener;
import com.dranotia.android.model.MessageObject;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSTCentralManager
        implements MistWebSocketListener, MistRestApiQueryResponseListener, MistBeaconManagerListener,
        MistCommonManagerListener, MistSensorManagerListener, MistLoggingLevelListener, MistVirtualBeaconListener {

    private static final String TAG = MSTCentralManager.class.getSimpleName();

    /**
     * These flags are computed once, when the class initializes. A later change to logLevel does
     * not update them unless they are reassigned. A level of 1 or 2 enables only ERROR, 3 adds
     * INFO, 4 adds DEBUG, and 5 or more adds VERBOSE.
     */
    public static boolean ERROR = MSTCentralManager.logLevel > 0;
    public static boolean INFO = MSTCentralManager.logLevel > 2;
    public static boolean DEBUG = MSTCentralManager.logLevel > 3;
    public static boolean VERBOSE = MSTCentralManager.logLevel > 4;

    private Application application;

    protected static String tag = "MSTCentralManager";
    private final Lock lock = new ReentrantLock();

    private boolean shouldSendMetricsNow;

    private volatile Handler healthHandler;

    private volatile Handler sendMethodHandler;
    private MistWebSocketManager webSocketManagerProducer;
    private JSONObject messageObject = new JSONObject();
    public boolean shouldSendLocationResponseAlways = true;

    private MistSensorManager mistSensorManager;

    MistLoggingMetricsHub mistLoggingMetricsHub;

    private MistCommonManager mistCommonManager;
    private String orgId;
    private String orgSecret;
    private String hostUri;
    private String topic;
    private String logTopic;
    private String walkToolTopic;
    private String staticCollectionTopic;
    private String sdkName;

    private volatile HandlerThread sendMethodHandlerThread;
    private volatile Handler prepareDataHandler;
    private volatile HandlerThread healthHandlerThread;

    private MistLocationManager mistLocationManager;
    private MistVirtualBeaconManager mistVirtualBeaconManager;
    private MistBeaconManager mistBeaconManager;
    private MistRestApiManager mistRestApiManager;

    private MSTCentralManagerListener mstCentralManagerListener;
    private MSTCentralManagerIndoorOnlyListener mstCentralManagerIndoorOnlyListener;

    private HashMap<String, HashMap<Integer, Integer[]>> vBLEList;
    private boolean isLocationCollectionOn;
    private boolean isWifiCollectionOn;

    private boolean shouldSendRawRSSIs = true;

    private boolean isAppStarted;
    private boolean isLastKnownLocationResponsePossible = false;
    private boolean enableDebugLogging;

    /**
     * Backend environment: Production, Staging, Dev or Kalam
     */
    private String environment = "Production";
    private String defaultAPHUUID;
    private Date currentDateTime;

    /**
     * Sensor data collected for the outgoing packets
     */
    private JSONArray updatedHeading = null;
    private JSONArray updatedLinearAcceleration = null;
    private JSONArray updatedMagneticHeading = null;

    private boolean isDataCollectionOn;

    private int beaconSlidingWindow = 1;
    private int sensorScanningRate = -1;

    private volatile ArrayBlockingQueue<MessageObject> messageObjectBlockingQueue = new ArrayBlockingQueue<MessageObject>(60);

    private double getXWithMapOrigin(LatLng mapOrigin, LatLng latLongLocation) {
        if (mapOrigin != null) {
            double radius = 6378137;
            // The result is an east offset in metres from the map origin on the WGS84 equatorial
            // radius, scaled by cos(latitude) because meridians converge. For example, with the
            // origin at latitude 0, a longitude difference of 0.001 degrees gives 6378137 * 0.001
            // / 57.2958, about 111.3, which rounds to 111.
            double x = radius * (latLongLocation.longitude - mapOrigin.longitude)
                    * Math.cos(Math.toRadians(mapOrigin.latitude))
                    / (180 / Math.PI);
            x = Math.round(x);
            return x;
        } else {
            return 0;
        }
    }

    private double getYWithMapOrigin(LatLng mapOrigin, LatLng latLongLocation) {
        if (mapOrigin != null) {
            double radius = 6378137;
            // The origin latitude comes first, so y grows as the location moves south of the
            // origin. For example, a location 0.001 degrees south gives about +111.
            double y = radius * (mapOrigin.latitude - latLongLocation.latitude) / (180 / Math.PI);
            y = Math.round(y);
            return y;
        } else {
            return 0;
        }
    }

    private ArrayList<Double> xPrevious;
    private ArrayList<Double> yPrevious;

    /**
     * This is a moving average over at most the last 5 samples. The window never grows past 5, and
     * the new sample is added before dividing, so the size is never zero. For example, with 1, 2,
     * 3, 4, 5 held, adding 6 drops the 1 and returns 4.
     */
    private double averageX(double x) {
        double avgX = 0.0;
        if (xPrevious == null) {
            xPrevious = new ArrayList<>();
        }
        if (xPrevious.size() < 5) {
            xPrevious.add(x);
        } else if (xPrevious.size() == 5) {
            xPrevious.remove(0);
            xPrevious.add(x);
        }

        for (int i = 0; i < xPrevious.size(); i++) {
            avgX = avgX + xPrevious.get(i);
        }
        avgX = avgX / xPrevious.size();

        return avgX;
    }

    private double averageY(double y) {
        double avgY = 0;
        if (yPrevious == null) {
            yPrevious = new ArrayList<>();
        }
        if (yPrevious.size() < 5) {
            yPrevious.add(y);
        } else if (yPrevious.size() == 5) {
            yPrevious.remove(0);
            yPrevious.add(y);
        }

        for (int i = 0; i < yPrevious.size(); i++) {
            avgY = avgY + yPrevious.get(i);
        }
        avgY = avgY / yPrevious.size();

        return avgY;
    }

    /**
     * Enables remote logging for the given session.
     */
    public void enableRemoteLogging(String sessionName) {
        Context ctx = application.getApplicationContext();
        MistLog.enableRemoteLogging(ctx, sessionName);
    }

    /**
     * Disables remote logging.
     */
    public void disableRemoteLogging() {
        MistLog.disableRemoteLogging();
    }

    public void enableDebugLogging() {
        this.enableDebugLogging = true;
    }

    public void disableDebugLogging() {
        this.enableDebugLogging = false;
        // This removes the file that errorLogging writes with logcat.
        File filename = new File(Environment.getExternalStorageDirectory() + "/logfile.log");
        if (filename.exists()) {
            filename.delete();
        }
    }

    protected void errorLogging() {
        try {
            // Any old file is deleted first, so each start begins a fresh log, and logcat then
            // writes to it.
            File filename = new File(Environment.getExternalStorageDirectory() + "/logfile.log");
            if (filename.exists()) {
                filename.delete();
            }
            filename.createNewFile();
            String cmd = "logcat -f " + filename.getAbsolutePath();
            Runtime.getRuntime().exec(cmd);
        } catch (IOException e) {
            if (ERROR) {
                MistLog.e(tag, "IOException in error logging. " + e.getMessage());
            }
        }
    }

    /**
     * Saves the client name through the REST manager
     */
    public void saveClientInformation(String clientName) {
        mistRestApiManager.saveClientInformation(clientName);
    }

    /**
     * Requests the client information through the REST manager
     */
    public void getClientInformation() {
        mistRestApiManager.sendClientInformationQuery();
    }

    /**
     * Starts the managers, the web socket connection and the periodic send and prepare tasks
     */
    public synchronized void start() {
        //clear the queue
        if (messageObjectBlockingQueue != null && messageObjectBlockingQueue.size() > 0) {
            // A non-empty queue is replaced rather than drained, so messages from a previous run
            // are dropped. The field is volatile so other threads see the new queue.
            messageObjectBlockingQueue = new ArrayBlockingQueue<MessageObject>(60);
        }
        // Below API 21 nothing is started, and only the listeners are told.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (INFO) {
                MistLog.i(tag, "OS version is at or higher than level 21. Mist Location will function as expected");
            }
            isLastKnownLocationResponsePossible = false;
            this.isAppStarted = true;
            ressurectLocationUpdates();
            startPrepareDataTask();
        } else {
            MistLog.a(tag, "OS version is lower than Level 20. Mist location will not function as expected");
            if (mstCentralManagerListener != null) {
                mstCentralManagerListener.onMistErrorReceived("OS version is lower than Level 21. Mist location will not function as expected", new Date());
            }
            if (mstCentralManagerIndoorOnlyListener != null) {
                mstCentralManagerIndoorOnlyListener.onMistErrorReceived("OS version is lower than Level 21. Mist location will not function as expected", new Date());
            }
        }
    }

    private void ressurectLocationUpdates() {

        try {
            // The lock is reentrant, so the nested initWebSocket and initiateManagers calls can
            // take it again on this thread.
            lock.lock();
            if (DEBUG) {
                MistLog.d(tag, "Starting MSTCentralManager: ");
            }
            if (this.enableDebugLogging) {
                errorLogging();
            }
            //start websocket manager in order to receive messages from server
            initWebSocket();

            // This must run after initWebSocket, because MistRestApiManager is built with
            // webSocketManagerProducer. If that creation failed and was caught, the REST manager
            // receives a null producer.
            initiateManagers();
            if (mistLoggingMetricsHub == null) {
                mistLoggingMetricsHub = new MistLoggingMetricsHub();

                // The metrics flag is copied only when the hub is first created. Later starts keep
                // the earlier value.
                this.shouldSendMetricsNow = mistLoggingMetricsHub.shouldSendMetricsNow;
            }

            // reset the collection and logging flags
                isLocationCollectionOn = false;
                this.isWifiCollectionOn = false;
                this.enableDebugLogging = false;
                this.shouldSendLocationResponseAlways = true;

            if (VERBOSE) {
                MistLog.v(sdkName, "Mist Manager Start");
            }
            if (DEBUG) {
                MistLog.d(tag, "Connecting to");
            }
            if (DEBUG) {
                MistLog.d(tag, hostUri);
            }
            if (DEBUG) {
                MistLog.d(tag, topic);
            }
            startServicesAndUpdate();
        } catch (Exception e) {
            if (ERROR) {
                MistLog.e(tag, "Exception in  ressurectLocationUpdates" + e.getMessage());
            }
        } finally {
            lock.unlock();
        }
    }

    private synchronized void initiateManagers() {
        try {
            lock.lock();
            if (mistRestApiManager == null) {
                mistRestApiManager = new MistRestApiManager(webSocketManagerProducer, this);
                mistRestApiManager.setRestListener();
            }
            if (mistBeaconManager == null) {
                // The field defaults to 1. The constructor without a window and raw-RSSI flag is
                // used only when the window was set below 1.
                if (beaconSlidingWindow >= 1) {
                    mistBeaconManager = new MistBeaconManager(this, application, sdkName, sdkName,
                            this, getBatteryUsage(), beaconSlidingWindow, shouldSendRawRSSIs);
                } else {
                    mistBeaconManager = new MistBeaconManager(this, application, sdkName, sdkName,
                            this, getBatteryUsage());
                }
                mistBeaconManager.defaultAPHUUID = defaultAPHUUID;

                mistBeaconManager.start();
                mistBeaconManager.isDataCollectionOn = isDataCollectionOn;
                // A null or empty list is not pushed, so the manager keeps any list it was given
                // before.
                if (vBLEList != null && vBLEList.size() > 0) {
                    mistBeaconManager.setVBLEList(vBLEList);
                }


            } else {

                // An existing manager is restarted rather than rebuilt, so it picks up the current
                // battery usage. The collection flag and the vBLE list are re-applied after
                // start() on every pass.
                mistBeaconManager.stop();
                mistBeaconManager.setBatteryUsage(getBatteryUsage());
                mistBeaconManager.start();
                mistBeaconManager.isDataCollectionOn = isDataCollectionOn;
                if (vBLEList != null && vBLEList.size() > 0) {
                    mistBeaconManager.setVBLEList(vBLEList);
                }
            }
            if (mistLocationManager == null) {
                mistLocationManager = new MistLocationManager(this, application, sdkName);

            }

            if (mistSensorManager == null) {
                startMistSensorManager();
            }
            if (mistVirtualBeaconManager == null) {
                mistVirtualBeaconManager = new MistVirtualBeaconManager(this);
            }

        } catch (Exception e) {
            if (ERROR) {
                MistLog.e(tag, "Exception in  initiateManagers" + e.getMessage());
            }
        } finally {
            lock.unlock();
        }
    }

    private void startMistSensorManager() {
        if (mistSensorManager == null) {
            // The field defaults to -1, so the manager's own scanning rate is used unless a
            // positive rate was set.
            if (sensorScanningRate > 0) {
                mistSensorManager = new MistSensorManager(this, application, sdkName, this, sensorScanningRate);
            } else {
                mistSensorManager = new MistSensorManager(this, application, sdkName, this);
            }
            mistSensorManager.start();
        }

    }


    /**
     * Creates the web socket manager for the selected environment
     */
    private void initWebSocket() {
        try {
            lock.lock();
            if (mistCommonManager == null) {
                mistCommonManager = new MistCommonManager(this);
            }

            if (webSocketManagerProducer == null) {
                hostUri = "wss://client-terminator.location-sdk.example:443/ws";
                topic = "mobile-client-production";
                logTopic = "mobile-logs-production";

                // The production values set just above stay in place when the environment name
                // matches none of these, and the match ignores case. The whole block runs only
                // while webSocketManagerProducer is null, so changing environment after the first
                // start has no effect here.
                if (environment.equalsIgnoreCase("Production")) {
                    hostUri = "wss://client-terminator.location-sdk.example:443/ws";
                    topic = "mobile-client-production";
                    logTopic = "mobile-logs-production";

                } else if (environment.equalsIgnoreCase("Staging")) {
                    hostUri = "wss://client-terminator-staging.location-sdk.example:443/ws";
                    topic = "mobile-client-staging";
                    logTopic = "mobile-logs-staging";

                } else if (environment.equalsIgnoreCase("Dev")) {
                    hostUri = "wss://client-terminator-dev.location-sdk.example:443/ws";
                    topic = "mobile-client-dev";
                    logTopic = "mobile-logs-dev";

                } else if (environment.equalsIgnoreCase("Kalam")) {
                    hostUri = "wss://client-terminator-kalam.location-lab.example:443/ws";
                    topic = "mobile-client-kalam";
                    logTopic = "mobile-logs-kalam";
                }


                // Unlike the host and main topics, these two have no default. With an unknown
                // environment they keep whatever value they held before.
                if (environment.equalsIgnoreCase("Production")) {
                    walkToolTopic = "mobile-walk-about-production";
                    staticCollectionTopic = "mobile-static-collection-production";
                } else if (environment.equalsIgnoreCase("Staging")) {
                    walkToolTopic = "mobile-walk-about-staging";
                    staticCollectionTopic = "mobile-static-collection-staging";
                } else if (environment.equalsIgnoreCase("Dev")) {
                    walkToolTopic = "mobile-walk-about-dev";
                    staticCollectionTopic = "mobile-static-collection-dev";
                } else if (environment.equalsIgnoreCase("Kalam")) {
                    walkToolTopic = "mobile-walk-about-kalam";
                    staticCollectionTopic = "mobile-static-collection-kalam";
                }


                webSocketManagerProducer = new MistWebSocketManager(application.getApplicationContext(), this, orgId, orgSecret,
                        hostUri, mistCommonManager);

                //pass on whether alerts should be sent
                webSocketManagerProducer.setIfShouldSendAlerts(getIfShouldSendAlerts());
            }
        } catch (Exception e) {
            if (ERROR) {
                MistLog.e(tag, "Exception in  initWebSocket" + e.getMessage());
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * this method starts sendMethodHandlerThread for running sendMethod every 1000 ms
     */
    private void startServicesAndUpdate() {
        try {
            lock.lock();
            // The thread must be started before its looper is handed to the Handler. Both the
            // thread and the handler are kept across starts, and the task is posted on every call.
            if (sendMethodHandlerThread == null) {
                sendMethodHandlerThread = new HandlerThread("sendMethodHandlerThread");
                sendMethodHandlerThread.start();
            }
            if (sendMethodHandler == null) {
                sendMethodHandler = new Handler(sendMethodHandlerThread.getLooper());
            }

            sendMethodHandler.postDelayed(sendMethodTask, 1000);

            if (healthHandlerThread == null) {
                healthHandlerThread = new HandlerThread("HealthCheckHandlerThread");
                healthHandlerThread.start();
            }
            if (healthHandler == null) {
                healthHandler = new Handler(healthHandlerThread.getLooper());
            }

            MistDeviceInfoManager.getDeviceInfoFromAP(application.getApplicationContext());
            // The keep-alive is switched on or off again on every start, to match the current
            // setting.
            if (getIfShouldSendKeepAlive()) {
                startImAlive();
            } else {
                stopImAlive();
            }
        } catch (Exception e) {
            if (ERROR) {
                MistLog.e(tag, "Exception in  startServicesAndUpdate" + e.getMessage());
            }
        } finally {
            lock.unlock();
        }
    }


    /**
     * Task that runs sendMethod every 1000 ms while sendMethodHandler is set.
     */
    private Runnable sendMethodTask = new Runnable() {
        @Override
        public void run() {
            // Setting sendMethodHandler to null ends the chain at the next tick. Reposting before
            // sendMethod runs keeps the 1 s cadence regardless of how long sendMethod takes.
            if (sendMethodHandler != null) {
                //self re-scheduling every 1 second
                sendMethodHandler.postDelayed(this, 1000);
                sendMethod();
            }
        }
    };


    /**
     * Refreshes the linear acceleration data from MistSensorManager
     */
    private void getLinearAcceleration() throws JSONException {
        try {
            if (mistSensorManager != null && mistSensorManager.isSensorCollectionOn()) {
                // Sensor data is fetched only after currentDateTime has been set, and only while
                // sensor collection is on.
                if (currentDateTime != null) {
                    if (mistSensorManager != null) {
                        try {
                            lock.lock();
                            updatedLinearAcceleration = mistSensorManager.getSensorInformation();

                            // A null reading becomes an empty array, so later packet building
                            // never sees null.
                            if (updatedLinearAcceleration == null) {
                                updatedLinearAcceleration = new JSONArray();
                            }
                        } finally {
                            lock.unlock();
                        }
                    }
                }
            }
        } catch (NullPointerException e) {
            if (ERROR) {
                MistLog.e(tag, "NPE error while getting sensor data to send " + e.getMessage());
            }
        }
    }

    private void getMagneticHeading() throws JSONException {
        try {
            // Under the lock, the collected headings are handed over and a fresh empty buffer is
            // started. Each batch is therefore read once.
            lock.lock();
            updatedMagneticHeading = new JSONArray();
            updatedMagneticHeading = updatedHeading;
            updatedHeading = new JSONArray();

            if (updatedMagneticHeading == null) {
                updatedMagneticHeading = new JSONArray();
            }
        } finally {
            lock.unlock();
        }
    }


    private void prepareData() {
        try {
            Log.v(TAG, "prepareData START");

            JSONArray tempBeaconInfo = null;
            // The same beacon array goes to both listeners and into the packet. It is null when
            // there is no beacon manager.
            if (mistBeaconManager != null) {
                tempBeaconInfo = mistBeaconManager.getBeaconInformation();

                if (mstCentralManagerIndoorOnlyListener != null) {
                    // Call Callback
                    mstCentralManagerIndoorOnlyListener.onBeaconDetected(tempBeaconInfo, new Date());
                }

                if (mstCentralManagerListener != null) {
                    // Call Callback
                    mstCentralManagerListener.onBeaconDetected(tempBeaconInfo, new Date());
                }
            }
            Log.v(TAG, "prepareData tempBeaconInfo ");

            JSONObject messageObject = preparePacketToSend(tempBeaconInfo);
            Log.v(TAG, "prepareData preparePacketToSend ");

            changeMapIfRequired();
            Log.v(TAG, "prepareData changeMapIfRequired ");

            calculateDeadReckoningEstimatesAndAppendResults(messageObject);
            Log.v(TAG, "prepareData calculateDeadReckoningEstimates ");

            publishCurrentDeadReckoningEstimates();
            Log.v(TAG, "prepareData END");

            // The JSON is copied by serializing and parsing it, so the cached entry and the stored
            // field do not share state with the local packet.
            addToNoInternetCache(new MessageObject(new JSONObject(messageObject.toString()), messageObject.optString("Date")));

            // This is assigned last, so only a fully prepared packet replaces the previous one.
            this.messageObject = new JSONObject(messageObject.toString());
        } catch (Exception e) {
            Log.e(TAG, "Exception in prepareData" + e.getMessage());
        }

    }


    private Runnable prepareDataTask = new Runnable() {
        @Override
        public void run() {
            // Setting prepareDataHandler to null ends the chain at the next tick. Exceptions in
            // prepareData are caught there, so the chain is not broken by a failed packet.
            if (prepareDataHandler != null) {
                //self re-scheduling every 1 second
                prepareDataHandler.postDelayed(this, 1000);
                prepareData();
            }
        }
    };

}
