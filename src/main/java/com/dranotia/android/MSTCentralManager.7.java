package com.dranotia.android;

import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import com.dranotia.android.deadReckoning.path.Utility;
import com.dranotia.android.logging.MistLog;
import com.dranotia.android.logging.MistLoggingLevelListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess", "unused"})
public class MSTCentralManager implements MistWebSocketListener,
        MistRestApiQueryResponseListener,
        MistBeaconManagerListener,
        MistCommonManagerListener,
        MistSensorManagerListener, MistLoggingLevelListener, MistVirtualBeaconListener {

    private static volatile boolean shouldSend = false;
    long noInternet;
    Date lastInternetDown;
    JSONObject drDotEstimate;
    JSONObject leDotEstimate;
    private static final String TAG = MSTCentralManager.class.getSimpleName();
    // These flags take their value from logLevel when the class is initialized, and each one needs
    // a higher level. For example, logLevel 3 turns on ERROR, WARN and INFO but leaves DEBUG and
    // VERBOSE off.
    public static boolean ERROR = MSTCentralManager.logLevel > 0;
    public static boolean WARN = MSTCentralManager.logLevel > 1;
    public static boolean INFO = MSTCentralManager.logLevel > 2;
    public static boolean DEBUG = MSTCentralManager.logLevel > 3;
    public static boolean VERBOSE = MSTCentralManager.logLevel > 4;
    private Application application;
    private String sdkName;

    protected static String tag = "MSTCentralManager";
    private long timeSent = -1;

    private boolean isSending;
    private boolean isAppStarted;

    // health check with server
    private volatile Handler healthHandler;
    private volatile HandlerThread healthHandlerThread;

    private Handler testLabTimer, testLabTimer2;
    private Runnable testLabRunnable, testLabRunnable2;
    private boolean isInTestingLab = false;

    private MistBeaconManager mistBeaconManager;
    private MistWifiManager mistWifiManager;
    private MistLocationManager mistLocationManager;
    private MistSensorManager mistSensorManager;
    private MistRestApiManager mistRestApiManager;

    private MSTCentralManagerListener mstCentralManagerListener;
    private MSTCentralManagerIndoorOnlyListener mstCentralManagerIndoorOnlyListener;
    private MSTCentralManagerDebugListener mstCentralManagerDebugListener;
    private MistLocationAdvanceListener mistLocationAdvanceListener;

    private MistWebSocketManager webSocketManagerProducer;

    private volatile boolean isConnected;
    private volatile boolean isInternetConnection = false;
    private volatile boolean isConnectionToWebSocketInitated = false;
    private int webSocketReconnectCounter = 0;

    private boolean isLocationCollectionOn;
    private boolean isWifiCollectionOn;

    //// Relative Location
    private MSTPoint relativeLocation;

    private final Lock lock = new ReentrantLock();
    private int sentCount = 0;

    private int counterSinceLastRestRequest = 0;

    private boolean isFirstTime;
    private boolean canShowMarker;
    private String mapIdFromLEResult;
    private MSTMap mstMap;

    private long timeOfLastEpResponse = 0;
    private String collectionStatus = "none";
    private int collectionCounter = 0;

    private volatile HandlerThread sendMethodHandlerThread;
    private volatile Handler sendMethodHandler;

    // Runs sendMethod once a second while the send handler exists
    private Runnable sendMethodTask = new Runnable() {
        @Override
        public void run() {
            // The task posts its next run before calling sendMethod, so ticks stay about 1000 ms
            // apart no matter how long sendMethod takes. Once stop() sets the handler to null, the
            // loop ends on the next tick.
            if (sendMethodHandler != null) {
                sendMethodHandler.postDelayed(this, 1000);
                sendMethod();
            }
        }
    };

    // This is one tick of the send loop, and it runs on the send handler thread. With internet and
    // an open socket it sends, and on the first connected tick it also starts the managers and
    // queries sites and client info. With internet but no socket it asks for a reconnect. Without
    // internet it records when the outage began.
    private void sendMethod() {
        if(getEnabledPacketLogging()){
            Utils.saveLogInFile("packet_timestamp.txt", Utils.getDateString() + "\tsendMethod Entry", "WebSocket Client Timestamp\t Message|MessageObject Timestamp\t Seq Number");
        }
        Log.v(TAG, "sendMethod");
        if (webSocketManagerProducer != null)
            webSocketManagerProducer.getSocketDetails();
        boolean checkInternetConnection = checkInternetConnection();
        if (checkInternetConnection) {
            if(getEnabledPacketLogging()){
                Utils.saveLogInFile("packet_timestamp.txt", Utils.getDateString() + "\tsendMethod checkInternetConnection true", "WebSocket Client Timestamp\t Message|MessageObject Timestamp\t Seq Number");
            }
            if (isConnected) {
                if(getEnabledPacketLogging()){
                    Utils.saveLogInFile("packet_timestamp.txt", Utils.getDateString() + "\tsendMethod isConnected true", "WebSocket Client Timestamp\t Message|MessageObject Timestamp\t Seq Number");
                }
                MistLog.i(tag, "Attempting to send packet..  ");

                if (lastInternetDown != null) {
                    // This gives whole seconds of outage, because long division truncates. For
                    // example, going down at 10:00:00.000 and back at 10:00:45.900 gives 45.
                    noInternet = (new Date().getTime() - lastInternetDown.getTime()) / 1000;
                    MistLog.i(tag, "No internet for " + noInternet);
                    lastInternetDown = null;
                    if (getIfShouldSendAlerts())
                        sendAlerts(String.format("Internet has been down for %d secs", noInternet), "CLEAR");
                }

                if (isFirstTime) {
                    if (INFO) MistLog.i("Mist Info", "Starting Mist beacon");
                    // isLocationCollectionOn is set only when an existing manager is started.
                    // stopAllManagers stops the location manager only while this flag is set.
                    if (mistLocationManager != null) {
                        mistLocationManager.start();
                        isLocationCollectionOn = true;
                    } else {
                        mistLocationManager = new MistLocationManager(this, application, sdkName);
                    }
                    if (mistSensorManager == null) {
                        startMistSensorManager();
                    }
                    // mistRestApiManager must be non-null by the first connected tick.
                    mistRestApiManager.sendSitesQuery();

                    if (INFO) MistLog.i(tag, "Downloading sites");
                    if (mstCentralManagerListener != null)
                        mstCentralManagerListener.receivedLogMessageForCode("Downloading sites", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
                    if (mstCentralManagerIndoorOnlyListener != null)
                        mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode("Downloading sites", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
                    mistRestApiManager.sendClientInformationQuery();
                    isFirstTime = false;
                }
                // The counter goes up once per connected tick, so 3600 * 8 = 28800 ticks is about
                // eight hours of connected time before sites are downloaded again. The tick that
                // refreshes sites skips sending.
                if (counterSinceLastRestRequest >= 3600 * 8) {
                    mistRestApiManager.sendSitesQuery();
                    if (INFO) MistLog.i(tag, "Downloading sites");
                    if (mstCentralManagerListener != null)
                        mstCentralManagerListener.receivedLogMessageForCode("Downloading sites", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
                    if (mstCentralManagerIndoorOnlyListener != null)
                        mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode("Downloading sites", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
                    counterSinceLastRestRequest = 0;
                } else {
                    counterSinceLastRestRequest = counterSinceLastRestRequest + 1;
                    // A send starts only when none is in progress and at least 900 ms have passed
                    // since the last one. A timeSent of -1 means nothing has been sent yet.
                    // Because 900 ms is below the 1000 ms tick period, a tick that runs slightly
                    // early still sends.
                    if (!isSending && (timeSent == -1 || (System.currentTimeMillis() - timeSent) >= 900))
                    {
                        timeSent = System.currentTimeMillis();
                        if (collectionStatus.equals("start"))
                            collectionCounter++;
                        send(MSTCentralManager.shouldSend);
                    }
                }
                if (sentCount == 0) if (WARN) MistLog.w("Websocket", "No Packet");
            } else {

                if(getEnabledPacketLogging()){
                    Utils.saveLogInFile("packet_timestamp.txt", Utils.getDateString() + "\tsendMethod isConnected false", "WebSocket Client Timestamp\t Message|MessageObject Timestamp\t Seq Number");
                }
                MistLog.i(tag, "Attempting to reconnect ");
                if (INFO) MistLog.i("Mist Info", "Internet Connection is back");
                reconnectConnection();

            }
            if(mstCentralManagerDebugListener != null) {
                mstCentralManagerDebugListener.onNoInternetCountUpdated(0);
            }
        } else {

            if(getEnabledPacketLogging()){
                Utils.saveLogInFile("packet_timestamp.txt", Utils.getDateString() + "\tsendMethod checkInternetConnection false", "WebSocket Client Timestamp\t Message|MessageObject Timestamp\t Seq Number");
            }
            MistLog.i(tag, "No internet");
            canShowMarker = false;
            // Clearing this flag during an outage lets the first tick after internet returns begin
            // a fresh connection attempt in reconnectConnection.
            isConnectionToWebSocketInitated = false;
            if (DEBUG)
                MistLog.d(tag, "Connection to websocket is " + (isConnected ? "Up" : "Down"));
            if (WARN) MistLog.w(tag, "No Internet Connection");
            // The outage start is set only on the first offline tick, so the reported count grows
            // from that moment. Line 130 clears it once the socket is up again.
            if (lastInternetDown == null) lastInternetDown = new Date();

            if(mstCentralManagerDebugListener != null) {
                // The division is done on longs before widening to double, so the count is in
                // whole seconds.
                double noInternetCount = (new Date().getTime() - lastInternetDown.getTime()) / 1000;
                mstCentralManagerDebugListener.onNoInternetCountUpdated(noInternetCount);
            }
        }
    }

    /**
     * <p> Fetch one of site survey path on the basis of supplied ordered index value </p>
     *
     * @param siteSurveyPaths all site survey paths
     * @param selectedIndex   selected Index of site survey required
     * @return JSONObject of site survey path required
     */
    private JSONObject getValidSiteSurveyPath(String siteSurveyPaths, int selectedIndex) {
        JSONArray validPaths = new JSONArray();
        JSONObject resultPath = null;
        try {
            if (!TextUtils.isEmpty(siteSurveyPaths)) {
                JSONArray siteSurveyPathString = new JSONArray(siteSurveyPaths);
                JSONObject siteSurveyPath = null;
                int index = 0;
                for (int i = 0; i < siteSurveyPathString.length(); i++) {
                    if (siteSurveyPathString.opt(i) != null)
                        siteSurveyPath = new JSONObject(siteSurveyPathString.opt(i).toString());
                    if (siteSurveyPath != null) {
                        JSONArray nodesFromFile = siteSurveyPath.optJSONArray("nodes");                       //validating if the site survey read from file is not empty
                        if (!Utility.isEmpty(nodesFromFile)) if (nodesFromFile.length() > 0) {
                            validPaths.put(siteSurveyPath);
                            index++;
                        }
                    }
                }
            }
            if (validPaths.length() > 0) resultPath = validPaths.getJSONObject(selectedIndex);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultPath;
    }

    /**
     * <p>publish current dead reckoning and location engine estimates to the listeners</p>
     */
    private void publishCurrentDeadReckoningEstimates() {
        if (mstCentralManagerListener != null) {
            long timeElapsed = (System.currentTimeMillis() - timeOfLastEpResponse) / 1000;
            mstCentralManagerListener.onRelativeLocationUpdated(relativeLocation, new MSTMap[]{mstMap}, new Date());
        }
        if (mstCentralManagerIndoorOnlyListener != null) {
            mstCentralManagerIndoorOnlyListener.onRelativeLocationUpdated(relativeLocation, new MSTMap[]{mstMap}, new Date());
        }
        if (mistLocationAdvanceListener != null) {
            // drDotEstimate and leDotEstimate must both be set before this runs while an advance
            // listener is registered.
            JSONObject drRaw = drDotEstimate.optJSONObject("Raw");
            JSONObject drSnapped = drDotEstimate.optJSONObject("Snapped");
            JSONObject leRaw = leDotEstimate.optJSONObject("Raw");
            JSONObject leSnapped = leDotEstimate.optJSONObject("Snapped");

            mistLocationAdvanceListener.onDRRawLocationUpdated(getMstPointFromDRJson(drRaw, true), mstMap, new Date());
            mistLocationAdvanceListener.onDRSnappedLocationUpdated(getMstPointFromDRJson(drSnapped, true), mstMap, new Date());
            mistLocationAdvanceListener.onLERawLocationUpdated(getMstPointFromDRJson(leRaw, false), mstMap, new Date());
            mistLocationAdvanceListener.onLESnappedLocationUpdated(getMstPointFromDRJson(leSnapped, false), mstMap, new Date());
        }
    }

    // A null object or a missing key makes Double.valueOf throw. In that case the point is built
    // without a type or heading, from whatever X and Y were parsed before the failure. For
    // example, if X and Y are present but Heading is missing, the point keeps X and Y with heading
    // dropped.
    private MSTPoint getMstPointFromDRJson(JSONObject jsonObject, boolean isDeviceEstimate) {
        MSTPoint mstPoint;
        double x = 0, y = 0, heading = 0;
        MSTPointType mstPointType;
        if (isDeviceEstimate) {
            mstPointType = MSTPointType.Device;
        } else {
            mstPointType = MSTPointType.Cloud;
        }
        try {
            x = Double.valueOf(jsonObject.optString("X"));
            y = Double.valueOf(jsonObject.optString("Y"));
            heading = Double.valueOf(jsonObject.optString("Heading"));
            mstPoint = new MSTPoint(x, y, mstPointType, heading);
        } catch (Exception e) {
            Log.e(TAG, "Exception while creating MSTPpoint From DR object with message:" + e.getMessage());
            mstPoint = new MSTPoint(x, y);
        }
        return mstPoint;
    }
    // Example: round(1.2367, 2) scales by 100 to 123.67, rounds to 124, and returns 1.24.
    // Math.round rounds halves toward positive infinity, so -2.5 becomes -2. Very large values or
    // place counts saturate at the long limits.
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    // This is synchronized so two ticks cannot both start a connection. There are three cases:
    // start a connection, report one already pending, or, with no internet, clear the pending
    // flag.
    private synchronized void reconnectConnection() {
        if (isInternetConnection && !isConnectionToWebSocketInitated && !isConnected) {
            // The flag is set before connectToMist, so repeated calls while the attempt is pending
            // take the second branch instead of connecting again.
            isConnectionToWebSocketInitated = true;
            HashMap<String, String> map = new HashMap<>();
            map.put("Attempting Connection", String.format("%s", new Date()));
            if (getIfShouldSendAlerts())
                MistAlertMechanism.sendConnectionStats(map, getMistUUID());
            if (INFO) MistLog.i(tag, "Attempting to reconnect to websocket if possible");
            if (mstCentralManagerListener != null)
                mstCentralManagerListener.receivedLogMessageForCode("Attempting to reconnect to websocket if possible", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeConnecting);
            if (mstCentralManagerIndoorOnlyListener != null)
                mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode("Connecting to web-socket", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeConnecting);
            isAppStarted = false;
            webSocketReconnectCounter = 0;
            webSocketManagerProducer.connectToMist();

        } else if (isInternetConnection && isConnectionToWebSocketInitated) {
            if (INFO) MistLog.i("Mist Info", "Reconnection to websocket initiated already");
            if (getIfShouldSendAlerts())
                sendAlerts("Attempting reconnect", "Msg");
        } else {
            isConnectionToWebSocketInitated = false;
        }
    }

    private synchronized void terminateLocationUpdates() {
        try {
            // This is a ReentrantLock, so it is acquired again when called from stop() or
            // stopForBackground(). Each unlock in a finally releases one hold.
            lock.lock();
            if (VERBOSE) MistLog.v(sdkName, "Mist Manager Stop");
            mapIdFromLEResult = null;
            if (sendMethodHandler != null) {
                // Only the pending tick is removed here. The handler and its thread stay alive
                // until stop().
                sendMethodHandler.removeCallbacks(sendMethodTask);
            }
            if (healthHandler != null) {
                healthHandler.removeCallbacks(waitForHealthPong);
            }
            isAppStarted = false;
            System.out.println("Terminate Location Updates -- Disconnect");
            if (webSocketManagerProducer != null) {
                webSocketManagerProducer.disconnect();
            }
            canShowMarker = false;
            stopImAlive();
        } catch (Exception e) {
            if (ERROR) MistLog.e(sdkName, "Exception while terminateLocationUpdates");
        } finally {
            lock.unlock();
        }
    }

    // The Wi-Fi and location managers are stopped only when their collection flags are set. The
    // beacon and sensor managers are stopped whenever they exist. References are set to null, so
    // the next start creates new managers.
    private synchronized void stopAllManagers() {
        try {
            lock.lock();
            if (isWifiCollectionOn && mistWifiManager != null) {
                mistWifiManager.stop();
                mistWifiManager = null;
                isWifiCollectionOn = false;
            }
            if (mistLocationManager != null && isLocationCollectionOn) {
                isLocationCollectionOn = false;
                mistLocationManager.stop();
                mistLocationManager = null;
            }
            if (mistBeaconManager != null) {
                mistBeaconManager.stop();
                mistBeaconManager.destroy();
                mistBeaconManager = null;
            }
            if (mistSensorManager != null) {
                mistSensorManager.stop();
                mistSensorManager.destroy();
                mistSensorManager = null;
            }
        } catch (Exception e) {
            if (ERROR) MistLog.e(sdkName, "Exception while stopAllManagers");
        } finally {
            lock.unlock();
        }
    }

    // Unlike stop(), this leaves the send and health handler threads running with no ticks queued.
    private synchronized void stopForBackground() {
        try {
            lock.lock();
            stopAllManagers();
            terminateLocationUpdates();
        } catch (Exception e) {
            if (ERROR) MistLog.e(tag, "Exception in  stopForBackground" + e.getMessage());
        } finally {
            lock.unlock();
        }
    }

    public synchronized void stop() {
        try {
            lock.lock();

            stopAllManagers();
            terminateLocationUpdates();

            //Prepare Data Task (Dont prepare data for websocket)
            stopPrepareDataTask();

            //Stop Send Method Task
            if (sendMethodHandler != null) {
                sendMethodHandler.removeCallbacks(sendMethodTask);
                sendMethodHandler = null;
            }
            if (sendMethodHandlerThread != null) {
                // quitSafely lets messages that are already due finish before the looper ends.
                sendMethodHandlerThread.quitSafely();
                sendMethodHandlerThread= null;
            }
            if (healthHandler != null) {
                healthHandler.removeCallbacks(waitForHealthPong);
                healthHandler = null;
            }
            if (healthHandlerThread != null) {
                healthHandlerThread.quitSafely();
                healthHandlerThread= null;
            }
        } catch (Exception e) {
            if (ERROR) MistLog.e(tag, "Exception in  stop"+e.getMessage());
        } finally {
            lock.unlock();
        }

    }

    // The countdown runs 30 one-second ticks after an initial 1 s delay, so the tests begin about
    // 31 s after this call. Calling again cancels a countdown that has not finished yet.
    public void startTestsForDurationInMins(long mins) {
        if (testLabTimer2 != null) {
            if (testLabRunnable2 != null) {
                testLabTimer2.removeCallbacks(testLabRunnable2);
                testLabRunnable2 = null;
            }
            testLabTimer2 = null;
        }
        HandlerThread testLabHandlerThread2 = new HandlerThread("TestLab2");
        testLabHandlerThread2.start();
        testLabTimer2 = new Handler(testLabHandlerThread2.getLooper());
        // A one-element array lets the anonymous Runnable change the count, because captured
        // locals must be effectively final.
        final int[] counter = {0};
        final long duration = mins;
        // Wait 30 seconds before starting the tests
        testLabRunnable2 = new Runnable() {
            @Override
            public void run() {
                if (counter[0] == 30) {
                    testLabTimer2.removeCallbacks(testLabRunnable2);
                    testLabRunnable2 = null;
                    testLabTimer2 = null;
                    startTestsNowForDurationInMins(duration);
                } else {
                    counter[0]++;
                    testLabTimer2.postDelayed(testLabRunnable2, 1000);
                }
            }
        };
        testLabTimer2.postDelayed(testLabRunnable2, 1000);
    }

    // Nothing happens if a test run is already active or if MistFilterManager.listOfVBLEs has no
    // entries.
    private void startTestsNowForDurationInMins(final long mins) {
        if (!isInTestingLab) {
            if (MistFilterManager.listOfVBLEs != null && MistFilterManager.listOfVBLEs.keySet().size() > 0) {
                startTests(mins);
            } else {
                isInTestingLab = false;
            }
        }
    }

    // The list is copied in iteration order. Null elements are kept, and a null list throws.
    public static Integer[] convertIntegers(ArrayList<Integer> integers) {
        Integer[] ret = new Integer[integers.size()];
        Iterator<Integer> iterator = integers.iterator();
        for (int i = 0; i < ret.length; i++) {
            ret[i] = iterator.next();
        }
        return ret;
    }

    private void startTests(final long mins) {
        isInTestingLab = true;
        if (MistFilterManager.listOfVBLEs != null && MistFilterManager.listOfVBLEs.size() > 0 && mistBeaconManager != null) {
            mistBeaconManager.setTestLabParametersArray(MistFilterManager.listOfVBLEs);
            if (testLabTimer != null) {
                if (testLabRunnable != null) {
                    testLabTimer.removeCallbacks(testLabRunnable);
                    testLabRunnable = null;
                }
                testLabTimer = null;
            }
            HandlerThread testLabHandlerThread = new HandlerThread("TestLab");
            testLabHandlerThread.start();
            testLabTimer = new Handler(testLabHandlerThread.getLooper());
            final int[] counter = {0};
            final long duration = mins;
            testLabRunnable = new Runnable() {
                @Override
                public void run() {
                    // The run lasts duration * 60 one-second ticks. For example, 5 minutes gives
                    // 300 ticks and ends about 301 s after start. A duration of 0 ends on the
                    // first tick.
                    if (counter[0] == (duration * 60)) {
                        isInTestingLab = false;
                        testLabTimer.removeCallbacks(testLabRunnable);
                        testLabRunnable = null;
                        testLabTimer = null;
                    } else {
                        counter[0]++;
                        testLabTimer.postDelayed(testLabRunnable, 1000);
                    }
                }
            };
            testLabTimer.postDelayed(testLabRunnable, 1000);
        }
    }
}
