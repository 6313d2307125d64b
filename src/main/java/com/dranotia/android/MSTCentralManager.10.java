package com.dranotia.android;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import com.google.android.gms.maps.model.LatLng;
import com.dranotia.android.adapter.go.LocalCloud;
import com.dranotia.android.logging.MistLog;
import com.dranotia.android.logging.MistLoggingLevelListener;
import com.dranotia.android.model.AppModeParams;
import com.dranotia.android.model.MessageObject;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSTCentralManager implements MistWebSocketListener,
        MistRestApiQueryResponseListener,
        MistBeaconManagerListener,
        MistCommonManagerListener,
        MistSensorManagerListener,
        MistLoggingLevelListener,
        MistVirtualBeaconListener {

    private static int logLevel = 1;

    private static final String TAG = MSTCentralManager.class.getSimpleName();

    private static int userLogLevel = 1;

    /**
     * These flags are computed once from logLevel when the class loads, and updateDebug recomputes
     * them after a change. The default level 1 enables only ERROR.
     */
    public static boolean ERROR = logLevel > 0;
    public static boolean WARN = logLevel > 1;
    public static boolean INFO = logLevel > 2;
    public static boolean DEBUG = logLevel > 3;
    public static boolean VERBOSE = logLevel > 4;
    private String mistUUID;

    private Application application;

    protected static String tag = "MSTCentralManager";

    private boolean isAppStarted;

    private MistLocationManager mistLocationManager;

    private MistSensorManager mistSensorManager;

    /** Central Manager Events callback to client */
    private MSTCentralManagerListener mstCentralManagerListener;

    private MSTCentralManagerIndoorOnlyListener mstCentralManagerIndoorOnlyListener;

    private MSTCentralManagerDebugListener mstCentralManagerDebugListener;

    /** Virtual Beacon manager handle */
    private MistVirtualBeaconManager mistVirtualBeaconManager;

    private JSONObject clientInformation;

    private String clientName;

    private volatile boolean isConnected;
    private boolean shouldWorkInBackground = false;
    private double sendDurationInBackgroundInMins = 1;
    private double restDurationInBackgroundInMins = 10;

    private AppMode appMode = AppMode.FOREGROUND;

    private BackgroundState backgroundState = BackgroundState.Unknown;

    private boolean didJustMoveBackToForeground = false;

    private int backgroundSendCounter = 0;

    private long restStart;
    private long sendStart;

    private boolean shouldStopAndDisconnect = false;
    private boolean didReceiveLocationResponse = false;

    private JSONObject messageObject = new JSONObject();

    /**
     * At most 60 pending messages are held; entries are dropped only when a response handle
     * arrives.
     */
    private volatile ArrayBlockingQueue<MessageObject> messageObjectBlockingQueue = new ArrayBlockingQueue<>(60);

    private String[] beaconArray;

    private MSTMap mstMap;

    private boolean didReceiveHealthCheckPingResponse = false;
    private double lastHealthCheckPass;
    private String receivedMessage;
    private long responseLatency = -1;
    private long responseSeqNum = -1;
    private long unansweredRequests = -1;
    private long timedOutRequests = -1;
    private long responseWebsocketCounter = -1;


    //----------------------------------------------------


    @Override
    public void onVirtualBeaconQuery(JSONArray jsonArray) {
        // Any reply from the REST or socket side counts as a passing health check and refreshes
        // its timestamp.
        didReceiveHealthCheckPingResponse = true;
        lastHealthCheckPass = System.currentTimeMillis();
        String beaconMsg = "Received virtual beacons from API:" + jsonArray.toString();
        if (VERBOSE) {
            MistLog.v(tag, beaconMsg);
        }

        if (mstCentralManagerListener != null) {
            mstCentralManagerListener.receivedLogMessageForCode("Received virtual beacons from API ", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
            mstCentralManagerListener.receivedVerboseLogMessage(beaconMsg);
        }
        if (mstCentralManagerIndoorOnlyListener != null) {
            mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode("Received virtual beacons from API ", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
            mstCentralManagerIndoorOnlyListener.receivedVerboseLogMessage(beaconMsg);
        }

        JSONObject jsonObject;
        ArrayList<MSTVirtualBeacon> mstVBeaconList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            jsonObject = null;
            try {
                jsonObject = jsonArray.getJSONObject(i);

                // Only beacons for the current map are kept, with map_id compared ignoring case.
                // An entry missing major, minor, power, uuid, x, y, message or url, or with a
                // malformed uuid string, throws and is skipped on its own. Missing id or name
                // become empty strings.
                if (jsonObject.has("map_id") && jsonObject.getString("map_id").equalsIgnoreCase(mstMap.mapId)) {
                    MSTVirtualBeacon vbeacon = new MSTVirtualBeacon();
                    vbeacon.vbid = jsonObject.optString("id");
                    vbeacon.name = jsonObject.optString("name");
                    vbeacon.major = jsonObject.getInt("major");
                    vbeacon.map = mstMap;
                    vbeacon.minor = jsonObject.getInt("minor");
                    vbeacon.power = jsonObject.getString("power");
                    // The UUID text is lowercased before parsing.
                    vbeacon.uuid = UUID.fromString(jsonObject.getString("uuid").toLowerCase());
                    vbeacon.x = jsonObject.getInt("x");
                    vbeacon.y = jsonObject.getInt("y");
                    vbeacon.message = jsonObject.getString("message");
                    vbeacon.url = jsonObject.getString("url");

                    mstVBeaconList.add(vbeacon);
                }
            } catch (JSONException e) {
                if (ERROR) {
                    MistLog.e(tag, "JSON Extraction error in virtual beacon REST Query. " + e.getMessage());
                }
            }

        }

        // If nothing matched, listeners and the virtual beacon manager still receive an empty
        // array rather than null.
        MSTVirtualBeacon[] mstVirtualBeaconArray = new MSTVirtualBeacon[mstVBeaconList.size()];
        mstVirtualBeaconArray = mstVBeaconList.toArray(mstVirtualBeaconArray);

        if (VERBOSE) {
            MistLog.v(tag, "onVirtualBeaconListUpdated: mstVirtualBeaconArray = " + mstVirtualBeaconArray.toString());
        }
        if (mstCentralManagerListener != null) {
            mstCentralManagerListener.onVirtualBeaconListUpdated(mstVirtualBeaconArray, new Date());
        }
        if (mstCentralManagerIndoorOnlyListener != null) {
            mstCentralManagerIndoorOnlyListener.onVirtualBeaconListUpdated(mstVirtualBeaconArray, new Date());
        }
        if (mistVirtualBeaconManager != null) {
            mistVirtualBeaconManager.didReceiveVirtualBeaconInformation(mstVirtualBeaconArray);
        }
    }

    //----------------------------------------------------

    @Override
    public void onRFDiagStartResponse(JSONObject jsonObject) {

        // With a null object, the formatted text shows "null" and the parse branch reports
        // failure.
        String rfDiagResponse = String.format("Received RFDiag Start response: %1s", (jsonObject != null ? jsonObject.toString() : null));
        if (VERBOSE) {
            MistLog.v(tag, rfDiagResponse);
        }
        try {
            // A missing or different map_id is reported to the debug listener with the same
            // parsing failure message as a thrown JSONException.
            if(jsonObject != null && jsonObject.has("map_id") && jsonObject.getString("map_id").equalsIgnoreCase(mstMap.mapId)) {
                String recordingId = jsonObject.optString("id");
                if(recordingId != null && recordingId.length()>0) {
                    if(mstCentralManagerDebugListener!=null) {
                        mstCentralManagerDebugListener.onStartRFRecordingResponse(recordingId, true, "");
                        // DR initialization runs only when a debug listener is registered.
                        LocalCloud.getInstance().initializeDR();
                    }
                }
                else {

                    if(mstCentralManagerDebugListener!=null)
                        mstCentralManagerDebugListener.onStartRFRecordingResponse("", false, "Empty Recording ID");
                }
            }
            else {

                if(mstCentralManagerDebugListener!=null)
                    mstCentralManagerDebugListener.onStartRFRecordingResponse("", false, "Exception in Json parsing");
            }
        } catch (JSONException e) {

            if (ERROR) {
                MistLog.e(tag, "JSON Extraction error in RFDiag Start REST Query. " + e.getMessage());
            }
            if(mstCentralManagerDebugListener!=null)
                mstCentralManagerDebugListener.onStartRFRecordingResponse("", false, "Exception in Json parsing");
        }
    }

//----------------------------------------------------

    @Override
    public void onRFDiagStopResponse(JSONObject jsonObject) {

        String rfDiagResponse = "Received RFDiag Stop response:" + jsonObject.toString();
        if (VERBOSE) {
            MistLog.v(tag, rfDiagResponse);
        }
        try {
            if(jsonObject != null && jsonObject.has("map_id") && jsonObject.getString("map_id").equalsIgnoreCase(mstMap.mapId)) {

                String recordingId = jsonObject.optString("id");
                if(recordingId != null && recordingId.length()>0)
                {
                    // A missing or non-integer duration throws and is reported as a parsing
                    // failure.
                    int duration = jsonObject.getInt("duration");

                    if(mstCentralManagerDebugListener!=null)
                        mstCentralManagerDebugListener.onStopRFRecordingResponse(true, "", duration);
                }
                else {

                    if(mstCentralManagerDebugListener!=null)
                        mstCentralManagerDebugListener.onStopRFRecordingResponse(false, "Empty Recording ID", 0);
                }
            }else {

                if(mstCentralManagerDebugListener!=null)
                    mstCentralManagerDebugListener.onStopRFRecordingResponse(false, "Exception in Json parsing", 0);
            }

        } catch (JSONException e) {

            if (ERROR) {
                MistLog.e(tag, "JSON Extraction error in RFDiag Stop REST Query. " + e.getMessage());
            }
            if(mstCentralManagerDebugListener!=null)
                mstCentralManagerDebugListener.onStopRFRecordingResponse(false, "Exception in Json parsing", 0);
        }
    }

//----------------------------------------------------

    @Override
    public void onClientInformation(JSONObject clientInformation) {
        didReceiveHealthCheckPingResponse = true;
        lastHealthCheckPass = System.currentTimeMillis();
        if (clientInformation != null) {
            try {
                // A payload without "name" is ignored, and the earlier client information and name
                // are kept.
                if (clientInformation.has("name")) {
                    this.clientInformation = clientInformation;
                    clientName = clientInformation.getString("name");
                    if (VERBOSE) {
                        MistLog.v(tag, "onClientInformationUpdated: Client information was updated to be " + clientInformation.getString("name"));
                    }
                    if (mstCentralManagerListener != null) {
                        mstCentralManagerListener.onClientInformationUpdated(clientName);
                    }
                    if (mstCentralManagerIndoorOnlyListener != null) {
                        mstCentralManagerIndoorOnlyListener.onClientInformationUpdated(clientName);
                    }
                }
            } catch (JSONException e) {
                if (ERROR) {
                    MistLog.e(tag, "JSONException in onClientInformation. " + e.getMessage());
                }
            }
        }
    }

//----------------------------------------------------

    @Override
    public void onClientInformationUpdated(JSONObject clientInformation, boolean status) {
        didReceiveHealthCheckPingResponse = true;
        lastHealthCheckPass = System.currentTimeMillis();
        if (status) {
            // A successful update triggers a new fetch so that listeners get the stored name.
            getClientInformation();
        }
    }

//----------------------------------------------------

    @Override
    public void onZoneStatsUpdated(JSONObject zoneStats) {
        String zoneMsg = "onZoneStatsUpdated: Zone Stats Updated: " + zoneStats;
        if (VERBOSE) {
            MistLog.v(tag, zoneMsg);
        }
        if (mstCentralManagerListener != null) {
            // Listeners receive only the time of the update; the stats object is logged but not
            // passed on.
            mstCentralManagerListener.onZoneStatsUpdated(null, new Date());
        }
        if(mstCentralManagerIndoorOnlyListener !=null) {
            mstCentralManagerIndoorOnlyListener.onZoneStatsUpdated(null, new Date());
        }
    }

//----------------------------------------------------

    @Override
    public void onOtherResponse(String response) {
        System.out.println("Socket: OTHER: "+response);

        didReceiveHealthCheckPingResponse = true;
        lastHealthCheckPass = System.currentTimeMillis();
        if (VERBOSE) {
            MistLog.v(tag, "onOtherResponse: " + response);
        }
        // The order of these checks decides routing. A response containing "ReplyPath" goes to
        // location handling even if it also contains "ZoneID" or "message". Anything matching none
        // of them only counts as a health check pass.
        if (response.contains("ReplyPath")) {
            didReceiveLocationResponse = true;
            receivedMessage = response;
            receiveLocationData(response);
            if (VERBOSE) {
                MistLog.v(tag, "receivedReplyPath from onOtherResponse: " + response);
            }
        } else if (response.contains("ZoneID")) {
            if (VERBOSE) {
                MistLog.v(tag, "onNotificationReceived: msg = " + response);
            }
            if (mstCentralManagerListener != null) {
                mstCentralManagerListener.onNotificationReceived(new Date(), response);
            }
            if (mstCentralManagerIndoorOnlyListener != null) {
                mstCentralManagerIndoorOnlyListener.onNotificationReceived(new Date(), response);
            }
        }
        else if (response.contains("message")){
            if (VERBOSE) {
                MistLog.v(tag, "onNotificationReceived: msg = " + response);
            }
            if (mstCentralManagerListener != null) {
                mstCentralManagerListener.onNotificationReceived(new Date(), response);
            }
            if (mstCentralManagerIndoorOnlyListener != null) {
                mstCentralManagerIndoorOnlyListener.onNotificationReceived(new Date(), response);
            }
        }
    }

    @Override
    public void onLoggingLevelChanged(int logLevel, boolean revert) {
        // A non-revert change stores the level, refreshes the flags and then enables remote
        // logging for this client's id. A revert only disables remote logging.
        if (!revert) {
            MSTCentralManager.logLevel = logLevel;
            MistLog.v(tag, String.format(Locale.US, "Setting the log level to be %d",logLevel));

            updateDebug();
            enableRemoteLogging(mistUUID);

        } else {
            if(userLogLevel != logLevel) {
              logLevel = userLogLevel;
            }
            disableRemoteLogging();
        }
    }
    /**
     * Each flag is on above its threshold. For example, level 3 turns on ERROR, WARN and INFO, and
     * leaves DEBUG and VERBOSE off.
     */
    private void updateDebug() {

        ERROR = logLevel > 0;
        WARN = logLevel > 1;
        INFO = logLevel > 2;
        DEBUG = logLevel > 3;
        VERBOSE = logLevel > 4;
    }
    //----------------------------------------------------
    @Override
    public void onBeaconDetected(MSTBeacon[] beaconArray, String region, Date dateUpdated) {
        if (VERBOSE) {
            MistLog.v(tag, "onBeaconDetected: beaconArray = " + beaconArray.toString() + ", region = " + region + ", dateUpdate = " + dateUpdated);
        }
        if (mstCentralManagerListener != null) {
            mstCentralManagerListener.onBeaconDetected(beaconArray, region, dateUpdated);
        }
        if (mstCentralManagerIndoorOnlyListener != null) {
            mstCentralManagerIndoorOnlyListener.onBeaconDetected(beaconArray, region, dateUpdated);
        }
    }

    //----------------------------------------------------

    /**
     * Get current OS location
     * @return LatLng OS location
     */
    public LatLng getCurrentOSLocation() {
        // Returns null while the location manager has no fix.
        Location currentOSLocation = this.mistLocationManager.getCurrentLocation();
        if (currentOSLocation != null) {
            return new LatLng(currentOSLocation.getLatitude(), currentOSLocation.getLongitude());
        } else {
            return null;
        }
    }

    /**
     * Set whether the app keeps working in the background
     * @param runOnBackground <b>boolean</b> value indicating whether app should work in the background
     * @param sendDuration <b>double</b> duration of a send period in the background (in minutes)
     * @param restDuration <b>double</b> duration of a rest period in the background (in minutes)
     */
    @Deprecated
    public void setBackgroundParams(boolean runOnBackground, double sendDuration, double restDuration) {
        shouldWorkInBackground = runOnBackground;
        if (shouldWorkInBackground) {
            // Non-positive values fall back to a 1 minute send and a 10 minute rest. When
            // background work is off, the previous durations are left unchanged.
            sendDurationInBackgroundInMins = sendDuration > 0 ? sendDuration : 1;
            restDurationInBackgroundInMins = restDuration > 0 ? restDuration : 10;
        }
    }

    /* Sensor scanning rate */
    private int sensorScanningRate = -1;

    /**
     * Set sensor scanning rate
     * @param sensorScanRate Sensor scanning rate
     */
    public void setSensorScanningRate(int sensorScanRate) {
        sensorScanningRate = sensorScanRate;
        if(this.mistSensorManager !=null) {
            this.mistSensorManager.setScanDuration(sensorScanRate);
            this.mistSensorManager.restart();
        }
    }

    public void setAppMode(AppModeParams appModeParams) {

        setBatteryUsage(appModeParams.getBatteryUsage());
        shouldWorkInBackground = appModeParams.isShouldWorkInBackground();
        // Unlike setBackgroundParams, non-positive durations become 0 here, not 1 and 10. With a
        // rest of 0, the first resting tick after the stop ends the rest.
        sendDurationInBackgroundInMins = appModeParams.getSendDuration() > 0 ? appModeParams.getSendDuration() : 0;
        restDurationInBackgroundInMins = appModeParams.getRestDuration() > 0 ? appModeParams.getRestDuration() : 0;
        appMode = appModeParams.getAppMode();

        // FOREGROUND only does work after a BACKGROUND call has set didJustMoveBackToForeground
        // and the app is not started. The scheduler is stopped first so no tick can stop the
        // managers again after location updates are restarted.
        switch (appModeParams.getAppMode()) {

            case FOREGROUND:
                if (!isAppStarted) {
                    if(didJustMoveBackToForeground) {

                        stopBackground();
                        Log.d(TAG,"Terminate Location Updates -- Moving to foreground");
                        stopForBackground();
                        ressurectLocationUpdates();
                        didJustMoveBackToForeground = false;
                    }
                }
            break;

            case BACKGROUND:
                // This is set before starting background work so that the next FOREGROUND call
                // knows it must undo it.
                didJustMoveBackToForeground = true;
                if (appModeParams.isShouldWorkInBackground()) {
                    startBackground();
                } else {
                    System.out.println("Terminate Location Updates -- Moving to Background");
                    stopForBackground();
                }
            break;

            default:
            break;
        }

    }

    private void startBackground() {

        // When connected and online, sending starts at once with the counter and start time reset.
        // Otherwise the state is Transition and location updates are restarted to reconnect.
        if (isConnected && checkInternetConnection()) {

            backgroundState = BackgroundState.Sending;
            backgroundSendCounter = 0;
            sendStart = 0;
        } else {

            backgroundState = BackgroundState.Transition;
            ressurectLocationUpdates();
        }

        // A new pool is created on every call. The task runs right away and then once a minute.
        backgroundScheduledExecutorService = Executors.newScheduledThreadPool(4);
        backgroundScheduledFuture = backgroundScheduledExecutorService.scheduleAtFixedRate(backgroundRunnableTask, 0, 1, TimeUnit.MINUTES);
    }

    private void stopBackground() {

        shouldStopAndDisconnect = false;
        backgroundSendCounter = 0;
        sendStart = 0;
        backgroundState = BackgroundState.Unknown;

        // cancel(true) may interrupt a tick that is running. After this, both references are null
        // until startBackground runs again.
        if(backgroundScheduledFuture != null) {
            backgroundScheduledFuture.cancel(true);
        }
        backgroundScheduledFuture = null;
        backgroundScheduledExecutorService = null;
    }

    private ScheduledExecutorService backgroundScheduledExecutorService;
    private ScheduledFuture backgroundScheduledFuture;

    private Runnable backgroundRunnableTask = new Runnable() {
        @Override
        public void run() {

            // The tick only acts while resting; Sending and Transition ticks do nothing here. The
            // first resting tick with shouldStopAndDisconnect set stops the managers and clears
            // the flag. Later ticks only check whether the rest period is over.
            if (backgroundState == BackgroundState.Resting) {

                if (shouldStopAndDisconnect) {

                    if(VERBOSE) {
                        MistLog.v(tag,"Just entering rest. Need to terminate managers");
                    }
                    shouldStopAndDisconnect = false;
                    System.out.println("Terminate Location Updates -- Resting");
                    stopForBackground();
                } else {
                    if(VERBOSE) {
                        MistLog.v(tag,"Continuing to rest");
                    }
                    // Minutes are converted to milliseconds. For example, a 10 minute rest ends
                    // once 600000 ms have passed since restStart, and the state then moves to
                    // Transition and location updates restart.
                    if (System.currentTimeMillis() - restStart > (restDurationInBackgroundInMins * 60 * 1000)) {

                        if(VERBOSE) {
                            MistLog.v(tag,"Rest duration is over");
                        }
                        backgroundState = BackgroundState.Transition;
                        ressurectLocationUpdates();
                    }
                }
            }
        }
    };

    //--------------------------------------------------------------------
    /*
        Web Socket Mist Listener methods
     */
    //--------------------------------------------------------------------
    @Override
    public void didUpdateLatency(long latencyMS, long handle, long totalResponseMessages, String serverResponse) {

        this.responseLatency = latencyMS;

        this.responseSeqNum = handle;

        responseWebsocketCounter = totalResponseMessages;

        // The server response is passed to location handling before the latency is reported.
        this.receiveLocationData(serverResponse);

        provideRequestInTimeInt(latencyMS);
    }

//---------------------------------------------------

    @Override
    public void didUpdateOverallUnansweredRequestsCount(long countTotal) {
        // The count is stored for later reads and forwarded to the debug listener with the current
        // time.
        unansweredRequests = countTotal;
        if(DEBUG) {
            MistLog.d(tag, String.format(Locale.US,"%s Outstanding requests count: %d", new Date().toString(), countTotal));
        }
        if(mstCentralManagerDebugListener!=null) {
            mstCentralManagerDebugListener.onUnansweredCountUpdated(countTotal, new Date());
        }
    }
//---------------------------------------------------

    @Override
    public void didUpdateTimedOutRequests(long timedOutRequestsCount) {
        timedOutRequests = timedOutRequestsCount;
        if(DEBUG) {
        MistLog.d(tag, String.format(Locale.US,"%s Timed out requests count: %d", new Date().toString(), timedOutRequestsCount));
        }
        if(mstCentralManagerDebugListener!=null) {
            mstCentralManagerDebugListener.onTimedOutRequestCountUpdated(timedOutRequestsCount, new Date());
        }
    }

    //--------------------------------------------------------------------
    /*
        Common Mist Listeners methods
     */
    //--------------------------------------------------------------------
    @Override
    public synchronized void onHandleForRequest(int currentHandle, String messageDate) {

        // This is synchronized with onHandleForResponse so that handle assignment and pruning do
        // not interleave. Every queued message whose date string matches, ignoring case, gets the
        // same handle.
        for (MessageObject messageObject : messageObjectBlockingQueue) {

            if (messageDate.equalsIgnoreCase(messageObject.getDateString())) {
                messageObject.setHandle(currentHandle);
            }
        }
    }

    @Override
    public synchronized void onHandleForResponse(int currentHandle) {
        // Removing through the inner iterator while the outer loop runs relies on
        // ArrayBlockingQueue iterators being weakly consistent, so no
        // ConcurrentModificationException is thrown.
        for (MessageObject messageObject : messageObjectBlockingQueue) {

            if (currentHandle == messageObject.getHandle()) {

                // Drop queued messages older than the one that was answered
                for (Iterator<MessageObject> i = messageObjectBlockingQueue.iterator(); i.hasNext(); ) {
                    try {
                        MessageObject item = i.next();
                        if (item.getJsonObject().getLong("TimeMs") < messageObject.getJsonObject().getLong("TimeMs")) {
                            i.remove();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error while removing packet from queue" + e.getMessage());
                    }
                }
            }

        }
    }

    /**
     * Called when heading value is updated
     * @param heading <b>double</b> heading value of device
     * @param hdop <b>int</b> heading accuracy
     * @param magneticVector <b>float[]</b> values of earth's magnetic field
     */
    @Override
    public void didUpdateHeading(double heading, int hdop, float[] magneticVector) {

        // The heading accuracy is checked before the heading array is updated, and the debug
        // listener is told last.
        shouldIntimateAppAboutHeadingAccuracy(hdop);
        updateHeadingArray(heading, hdop, magneticVector);
        if (mstCentralManagerDebugListener != null) {
            mstCentralManagerDebugListener.didUpdateHeading(heading, hdop, magneticVector);
        }
    }

    /**
     * Writes the display rotation under "Orientation". It writes an empty string if the rotation
     * matches none of the four Surface constants. It needs application to be set.
     */
    public void getDisplayOrientation(JSONObject messageObject) throws JSONException {

        WindowManager mWindowsManager;
        mWindowsManager = (WindowManager) application.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        int rotation = mWindowsManager.getDefaultDisplay().getRotation();
        String orientation = "";
        switch (rotation)
        {

            case Surface.ROTATION_0:
                orientation = "ROTATION_0";
                break;
            case Surface.ROTATION_90:
                orientation = "ROTATION_90";
                break;
            case Surface.ROTATION_180:
                orientation = "ROTATION_180";
                break;
            case Surface.ROTATION_270:
                orientation = "ROTATION_270";
            break;
        }
        messageObject.put("Orientation", orientation);
    }



}
