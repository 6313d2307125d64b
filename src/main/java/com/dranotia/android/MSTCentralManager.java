package com.dranotia.android;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.android.gms.maps.model.LatLng;
import com.dranotia.android.deadReckoning.MistDeadReckoning;
import com.dranotia.android.deadReckoning.filter.LPFilter;
import com.dranotia.android.deadReckoning.filter.averaging.MeanFilter;
import com.dranotia.android.logging.MistLog;
import com.dranotia.android.logging.MistLogParameters;
import com.dranotia.android.logging.MistLoggingLevelListener;
import com.dranotia.android.model.MessageObject;
import com.dranotia.android_framework.R;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Central hub and callback sink for the web socket, REST, beacon, common, sensor, logging and
 * virtual beacon managers. Every public constructor ends up in the private three-argument
 * constructor, and each sets exactly one of the two location listener kinds.
 */
public class MSTCentralManager implements MistWebSocketListener,
        MistRestApiQueryResponseListener, MistBeaconManagerListener,
        MistCommonManagerListener, MistSensorManagerListener,
        MistLoggingLevelListener, MistVirtualBeaconListener {

    public boolean shouldCompressData = true;
    private int beaconSlidingWindow = 1;
    private boolean shouldSendRawRSSIs = true;
    private boolean shouldSendAllSensorInformation = true;

    private String beaconsNotOnMap = null;
    private Application application;
    private String sdkName;

    protected static double NETWORK_LATENCY_THRESHOLD_MS = 1000;

    private static final int PRUNE_LIMIT = 100;

    public volatile boolean queueOnly = true;

    private boolean didJustMoveBackToForeground = false;
    private int sensorScanningRate = -1;
    private int counterSinceLastRestRequest = 0;
    private long mapChangeCounter;
    private boolean shouldWorkInBackground = false;

    private static final String FILENAME = "walkabout_test_results";

    private static int userLogLevel = 1;

    /**
     * Starts at construction time, not at the first reachability alert.
     */
    long noInternet;
    Date lastInternetReachableAlert = new Date();
    Date lastInternetDown;
    Handler keepAliveHandler;
    HandlerThread keepAliveHandlerThread;

    private String mistUUID;

    protected String testString;

    private boolean enableDebugLogging;

    private long timeSent = -1;

    private boolean isSending;

    private boolean shouldSendMetricsNow;

    private boolean isAppStarted;

    /**
     * Volatile for the same reason: these are assigned and read from different threads.
     */
    private volatile Handler healthHandler;
    private volatile HandlerThread healthHandlerThread;

    private String defaultAPHUUID;
    /**
     * Must stay declared above the ERROR..VERBOSE switches. Static initializers run in textual
     * order, so moving it below would make them read the default 0 and turn every switch off.
     */
    private static int logLevel = 1;

    // log level switches, derived from logLevel
    public static boolean ERROR = MSTCentralManager.logLevel > 0;
    /**
     * The switches are computed once, at class initialization. With logLevel 1 only ERROR is true,
     * and changing logLevel later does not update them.
     */
    public static boolean WARN = MSTCentralManager.logLevel > 1;
    public static boolean INFO = MSTCentralManager.logLevel > 2;
    public static boolean DEBUG = MSTCentralManager.logLevel > 3;
    public static boolean VERBOSE = MSTCentralManager.logLevel > 4;

    private static final String TAG = MSTCentralManager.class.getSimpleName();
    private static final String TAGFORGO = "GoLogApp";
    protected static String tag = "MSTCentralManager";

    public final String DATA_COLLECTION_START = "start";
    public final String DATA_COLLECTION_ACCURACY = "accuracy";
    public final String DATA_COLLECTION_STOP = "stop";
    public final String DATA_COLLECTION_NONE = "none";
    public static final String RECORDING_IN_PROGRESS = "IN_PROGRESS";
    public static final String RECORDING_COMPLETED = "COMPLETED";
    public static final String RECORDING_STATUS = "RecordingStatus";
    public static final String WAYPOINT_NODE_NAME = "WaypointName";
    private static final int INTERNET_DOWN_TOLERANCE = 3000;
    /**
     * These are minutes, as the fields at 190 and 191 show. In the background that means 1.0
     * minute of sending followed by 10.0 minutes of rest.
     */
    private static final double BACKGROUND_SEND_DURATION = 1.0;
    private static final double BACKGROUND_REST_DURATION = 10.0;
    private static final String kAppModifiedLocationTopic = "ondemand-location-zone";

    public static final int HEALTH_CHECK_PING_COUNT = 3;
    public static final int NO_INTERNET_CACHE_MAX_SIZE = 60;

    private static int OS_LOCATION_THRESHOLD = 8;
    protected static int NULL_MAP_THRESHOLD = 8;
    private static int DEAD_RECKONING_THRESHOLD = 2;
    private static int HEALTH_CHECK_THRESHOLD = 8;
    protected static int TCP_SOCKET_RESTART_THRESHOLD = 5;
    private static int CACHE_USAGE_COUNTER = 10;

    private int responseCounter;
    private int requestCounter;
    private static final int NUM_OF_SIGNIFICANT_DIGITS = 3;
    private static final int SEND_DURATION = 1000;
    private static final int FILTER_VALUE = 5;
    private static final int NO_RESPONSE_IDLE_TIME = 8;
    private static final int SEND_REST_REQUEST = 28800;

    private ScheduledExecutorService backgroundScheduledExecutorService;
    private ScheduledFuture backgroundScheduledFuture;

    private Handler testLabTimer;
    private Handler testLabTimer2;
    private Runnable testLabRunnable;
    private Runnable testLabRunnable2;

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
    private MSTOrgCredentialsManager mistOrgCredentialsManager;
    MistLoggingMetricsHub mistLoggingMetricsHub;
    private MistCommonManager mistCommonManager;
    private MistVirtualBeaconManager mistVirtualBeaconManager;

    private JSONArray updatedHeading = null;
    private JSONArray updatedAltitude = null;
    private JSONArray updatedGyroscope = null;
    private JSONArray updatedRawAcceleration = null;
    private JSONArray updatedGravity = null;
    private JSONArray updatedMagneticField = null;
    private JSONArray updatedUncalibratedGyroscope = null;
    private JSONArray updatedGeomagneticRotationVector = null;
    private JSONArray updatedRotationVector = null;
    private JSONArray updatedGameRotationVector = null;
    private boolean shouldUpdateAppAboutHeadingAccuracy = false;
    private JSONArray updatedLinearAcceleration = null;
    private JSONArray updatedMagneticHeading = null;
    private JSONObject clientInformation;
    private String clientName;

    private MistWebSocketManager webSocketManagerProducer;

    private volatile boolean isConnected;

    private volatile boolean isInternetConnection = false;

    private volatile boolean isConnectionToWebSocketInitated = false;


    private boolean isMapRequested = false;

    private boolean isStoreSiteMapListToLocalCloudCalled = false;

    private int webSocketReconnectCounter = 0;


    private volatile BatteryUsage batteryUsage;

    private boolean isInBackground = false;
    private double sendDurationInBackgroundInMins = BACKGROUND_SEND_DURATION;
    private double restDurationInBackgroundInMins = BACKGROUND_REST_DURATION;
    private AppMode appMode = AppMode.FOREGROUND;
    private BackgroundState backgroundState = BackgroundState.Unknown;

    private int backgroundSendCounter = 0;
    private long restStart;
    private long sendStart;
    private boolean shouldStopAndDisconnect = false;

    private boolean isLocationCollectionOn;
    private boolean isWifiCollectionOn;
    private boolean isConnectionUnderway;
    private boolean didReceiveLocationResponse = false;
    private boolean isUpdateTime = false;
    private LatLng location;
    private MSTPoint relativeLocation;

    private final Lock lock = new ReentrantLock();

    private JSONObject messageObject = new JSONObject();
    /**
     * Fixed capacity of NO_INTERNET_CACHE_MAX_SIZE (60) entries; an ArrayBlockingQueue never
     * grows. The field is volatile so that replacing the whole queue is seen by other threads.
     */
    private volatile ArrayBlockingQueue<MessageObject> messageObjectBlockingQueue = new ArrayBlockingQueue<MessageObject>(NO_INTERNET_CACHE_MAX_SIZE);
    private int sentCount = 0;

    private boolean didGetBeacons = false;

    private volatile long seqNum;
    private long webSocketCounter;

    public boolean shouldEnableDebugInfo = true;

    private long noBeaconsHeard;

    private long totalRequests;
    private long totalResponses;

    private double lastX;
    private double lastY;

    private boolean isFirstTime;

    private boolean isReconnect = false;

    private String[] siteIdArray;
    private String[] beaconArray;

    private HashMap<Integer, Integer[]> majorMinorMap;

    private HashMap<String, HashMap<Integer, Integer[]>> vBLEList;

    private ArrayList<Double> xPrevious;
    private ArrayList<Double> yPrevious;

    private JSONArray mapCache;
    private ArrayList<String> mapIDCache;

    private boolean isSmoothingOn;

    private boolean canShowMarker;

    private String topic;
    private String logTopic;
    private String hostUri;

    private int noResponseIdleTimeCounter;
    private String mapIdFromLEResult;

    private LatLng mapOrigin;
    private MSTMap mstMap;
    private int numMessageSentWithNoResponseCounter;
    public boolean shouldSwitchToOSLocation;
    public boolean shouldSendLocationResponseAlways = true;
    private boolean isSendingHealthCheck = false;

    private boolean isDeadReckoning;
    private boolean isLastKnownLocationResponsePossible = false;
    private boolean didReceiveHealthCheckPingResponse = false;
    private double lastHealthCheckPass;
    private int healthCheckCounter = 500;
    private ScheduledExecutorService scheduledExecutorServiceHealthCheck;
    private ScheduledFuture scheduledFutureHealthCheck;
    private double pressure = 0.0;

    private long timeOfLastEpResponse = 0;

    private long lastSeqNumber = 0;
    private double lastEpRequestMagneticHeading = 0.0;
    private double lastOffset = 0.0;
    private double lastSpeed = 0.0;
    private double lastTimeDeadReckoningEstimateCalculated = 0.0;
    protected String responseString;


    private String appName;
    private String appVersion;
    private String sdkVersion;

    private String orgId;
    private String orgSecret;
    private String environment = "Production";

    private String hostname;
    private TimeZone tz;
    /**
     * SimpleDateFormat is not thread-safe. Use this instance from one thread only, or guard it.
     */
    private SimpleDateFormat df;
    private Date currentDateTime;
    private long currentTimeInMilliseconds;
    private String receivedMessage;
    private int receivedHandle;

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname){
        this.hostname = hostname;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getOrgSecret() {
        return orgSecret;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment){
        this.environment = environment;
    }



    private long responseLatency = -1;
    private double backendLatency = -1.0;
    private long responseSeqNum = -1;
    private long unansweredRequests = -1;
    private long timedOutRequests = -1;
    private long responseWebsocketCounter = -1;
    private int compassOffset;
    private boolean useOffset;
    private boolean dDead;
    private String dateMarkerVisited;

    private boolean isCommentingModeOn;
    private String comment = "";
    private LatLng commentedLocation;
    private Date commentTime;
    private int commentCounter;
    private int startX;
    private int startY;
    private int endX = -1;
    private int endY = -1;
    private int staticX = 0;
    private int staticY = 0;
    private String rfRecordingId;
    private String waypointName;
    private Date startTime;
    private Date endTime;
    private boolean didSpotVbeacon = false;
    private Date vbeaconSpotDate;
    private double slope;
    private double velocity;
    private int walkSecondsCounter = 0;
    private boolean hasStartedWriting = false;
    private String collectionStatus = "none";
    private boolean isDataCollectionOn;
    private int collectionCounter = 0;
    private String walkComment = "";
    private boolean isFileContentsForWalkAlreadySent = true;
    private String walkToolTopic;
    private String staticCollectionTopic;
    private boolean shouldSendKeepAlive;
    /**
     * These flags are static, so they are shared by every instance in the process, not kept per
     * manager.
     */
    private static volatile boolean shouldSendAlerts;
    private static volatile boolean enabledPacketLogging;
    private static volatile boolean shouldSend = false;
    private volatile boolean shouldSendDRInternalsAlways;
    private volatile boolean isStartRfRecordingInitiated;
    private static volatile boolean isBluetoothAvailable;
    private static volatile boolean isSentAlertBeaconHeard;
    private static volatile boolean isSentAlertInternetReachable;


    public boolean shouldSendPressure = true;

    private LatLng appModifiedLocationLatLong;
    /**
     * Starts at -1.0 until the app supplies a location. didAppModifiedLocationXY is the separate
     * flag for whether one was given.
     */
    private double appModifiedLocationX = -1.0;
    private double appModifiedLocationY = -1.0;
    private boolean didAppModifiedLocationXY;
    private boolean isDRUnitTestModeEnabled = false;
    private boolean isWriteDRResultEnabled = false;
    private boolean isSnapToPathForDREnabled = false;
    private MistDeadReckoning mistDeadReckoning = new MistDeadReckoning().setOffsetFilter(new MeanFilter(12))
            .setMagneticFilter(new LPFilter(0.8));
    private int siteSurveySelectedIndex = -1;
    JSONObject drDotEstimate;
    JSONObject leDotEstimate;
    double drOffsetHeading;
    double drClientHeading;
    private boolean snappedDR = true;


    public MSTCentralManager(Application application, String orgId, String orgSecret,
                             MSTCentralManagerListener mstCentralManagerListener) {

        this(application, orgId, orgSecret);

        this.mstCentralManagerListener = mstCentralManagerListener;
    }

    public BatteryUsage getBatteryUsage() {
        return batteryUsage;
    }

    public void setBatteryUsage(BatteryUsage batteryUsage) {
        this.batteryUsage = batteryUsage;
    }


    /**
     * Holds the setup shared by all public constructors. The listeners are assigned only after
     * this returns, so they are still null for everything that runs in here.
     */
    private MSTCentralManager(Application application, String orgId, String orgSecret) {

        this.orgId = orgId;
        this.orgSecret = orgSecret;

        // A null application fails here with a NullPointerException, before any other state is
        // set.
        Context context = application.getApplicationContext();

        // Set the beacon battery usage variable
        this.batteryUsage = BatteryUsage.HIGH_BATTERY_USAGE_HIGH_ACCURACY;
        if (VERBOSE) {
            MistLog.d(tag, "batteryUsage: " + getBatteryUsage());
        }
        defaultAPHUUID = orgId;


        this.application = application;

        // If the package lookup below fails, sdkName keeps this prefix alone, ending in "-App-".
        String versionName = "Production-SDK-v4.0.1.-App-";
        mapIdFromLEResult = "";
        try {
            versionName = versionName
                    + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            if (ERROR) MistLog.e(tag, "NameNotFoundException while getting version. " + e.getMessage());
        }
        sdkName = versionName;

        mistUUID = MistIDGenerator.getMistUUID(application.getApplicationContext());

        // Any failure reading the resource falls back to the fixed version string below instead of
        // propagating.
        try {
            sdkVersion =  application.getApplicationContext().getString(R.string.mist_sdk_version);
        }
        catch (Exception e){
            if(ERROR) MistLog.e(tag,"Error in fetching SDK version " + e.getMessage());
            sdkVersion = "1.5.12";
        }

        // This registers the instance before the chaining constructor assigns its listener fields.
        // Anything that calls back through this registration during construction finds those
        // fields still null.
        MistLogParameters.setUUID(mistUUID);
        MistLogParameters.setLogListener(this);
        isFirstTime = true;

        if (DEBUG) {
            MistLog.d(tag, String.format(Locale.US, "*** MIST ID = %s ***", mistUUID));
            MistLog.d(tag, String.format(Locale.US, "*** ORG ID = %s ***", orgId));
        }

        // Creates the latency history map, which has no field initializer. Calling the public
        // method again later replaces it with an empty map and discards the history.
        initializeLatencyDebugData();

        // getDefaultAdapter returns null on devices without Bluetooth. The enabled state is read
        // once, at construction, into a static flag shared by all instances.
        if (BluetoothAdapter.getDefaultAdapter() != null)
            isBluetoothAvailable = BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    public MSTCentralManager(Application application, String orgId, String orgSecret,
                              MSTCentralManagerIndoorOnlyListener mstCentralManagerIndoorOnlyListener) {

        this(application,orgId,orgSecret);
        this.mstCentralManagerIndoorOnlyListener = mstCentralManagerIndoorOnlyListener;
    }

    /**
     * Adds a debug listener on top of the regular listener variant. The debug listener is assigned
     * last, after the whole constructor chain has run.
     */
    public MSTCentralManager(Application application, String orgId, String orgSecret,
                             MSTCentralManagerListener mstCentralManagerListener,
                             MSTCentralManagerDebugListener mstCentralManagerDebugListener) {

        this(application, orgId, orgSecret, mstCentralManagerListener);

        this.mstCentralManagerDebugListener = mstCentralManagerDebugListener;
    }

    public MSTCentralManager(Application application, String orgId, String orgSecret,
                             MSTCentralManagerIndoorOnlyListener mstCentralManagerIndoorOnlyListener,
                             MSTCentralManagerDebugListener mstCentralManagerDebugListener) {

        this(application,orgId,orgSecret,mstCentralManagerIndoorOnlyListener);
        this.mstCentralManagerDebugListener = mstCentralManagerDebugListener;
    }

    public MSTCentralManager(Application application, String orgId, String orgSecret,
                             MSTCentralManagerListener mstCentralManagerListener,
                             MSTCentralManagerDebugListener mstCentralManagerDebugListener,
                             int beaconSlidingWindow, boolean shouldSendRawRSSIs) {

        this(application, orgId, orgSecret, mstCentralManagerListener,
                mstCentralManagerDebugListener);
        // update the sliding window size on the MistBeaconManager instance
        // note: dont use updateslidingwindow because mistbeaconmanager is not yet
        // initialized
        this.beaconSlidingWindow = beaconSlidingWindow;
        this.shouldSendRawRSSIs = shouldSendRawRSSIs;
    }

    public MSTCentralManager(Application application, String orgId, String orgSecret,
                             MSTCentralManagerIndoorOnlyListener mstCentralManagerIndoorOnlyListener,
                             MSTCentralManagerDebugListener mstCentralManagerDebugListener,
                             int beaconSlidingWindow, boolean shouldSendRawRSSIs) {

        this(application, orgId, orgSecret, mstCentralManagerIndoorOnlyListener,
                mstCentralManagerDebugListener);
        // update the sliding window size on the MistBeaconManager instance
        // note: dont use updateslidingwindow because mistbeaconmanager is not yet
        // initialized
        this.beaconSlidingWindow = beaconSlidingWindow;
        this.shouldSendRawRSSIs = shouldSendRawRSSIs;
    }

    public void initializeLatencyDebugData() {

        requestInTimeIntsHistoric = new HashMap<>();
    }

    private HashMap<String, Integer> requestInTimeIntsHistoric;


    /**
     * Get Resource Id by the package and its id and its name
     * @param packageName app package name
     * @param className R class name eg. id (R.id)
     * @param variableName R class variable name eg. R.id.fab
     * @return resource id
     */

    static int getResourceIdByName(String packageName, String className, String variableName) {
        // Returns 0 when the R class, the nested class or the field is not found, or when
        // reflection fails. Android never uses 0 as a valid resource id, so callers can test for
        // it.
        Class r;
        int id = 0;
        try {
            r = Class.forName(packageName + ".R");

            Class[] classes = r.getClasses();
            Class desireClass = null;
            for (Class aClass : classes) {
                // Nested class binary names look like "com.example.R$id"; splitting on "$" gives
                // ["com.example.R", "id"], so index 1 is the simple name compared with className.
                if (aClass.getName().split("\\$")[1].equals(className)) {
                    desireClass = aClass;
                    break;
                }
            }

            // If no nested class matched, id stays 0. getInt reads a static field, so its argument
            // is ignored.
            if (desireClass != null)
                id = desireClass.getField(variableName).getInt(desireClass);
        } catch (ClassNotFoundException e) {
            // Every failure is logged at debug level under the ERROR switch and then falls through
            // to return 0.
            if (ERROR) MistLog.d(tag, "ClassNotFoundException");
        } catch (IllegalArgumentException e) {
            if (ERROR) MistLog.d(tag, "IllegalArgumentException");
        } catch (SecurityException e) {
            if (ERROR) MistLog.d(tag, "SecurityException");
        } catch (IllegalAccessException e) {
            if (ERROR) MistLog.d(tag, "IllegalAccessException");
        } catch (NoSuchFieldException e) {
            if (ERROR) MistLog.d(tag, "NoSuchFieldException");
        }

        return id;
    }

    /**
     * Updates the battery level in the metrics hub
     * @param batteryLevel battery level
     */

    public void updateBatteryLevel(double batteryLevel) {
        // Requires mistLoggingMetricsHub to be assigned already. Unlike the two beacon setters
        // below, this call is not guarded by a null check.
        mistLoggingMetricsHub.updateBatteryLevel(batteryLevel);
    }

    /**
     * Does nothing while mistBeaconManager is null. For that reason the constructors store
     * beaconSlidingWindow and shouldSendRawRSSIs in fields instead of calling these setters.
     */
    public void updateSlidingWindowSize(int slidingWindowSize) {
        if (mistBeaconManager != null) {
            mistBeaconManager.updateSlidingWindowSize(slidingWindowSize);
        }
    }

    public void updateSendRawRssisStatus(boolean shouldSendRawRSSIs) {
        if (mistBeaconManager != null) {
            mistBeaconManager.updateSendRawRssisStatus(shouldSendRawRSSIs);
        }
    }

    public void setMSTCentralManagerListener(
            MSTCentralManagerListener mstCentralManagerListener) {
        this.mstCentralManagerListener = mstCentralManagerListener;
    }

    public void setMSTCentralManagerDebugListener(
            MSTCentralManagerDebugListener mstCentralManagerDebugListener) {
        this.mstCentralManagerDebugListener = mstCentralManagerDebugListener;
    }

    public void setMSTCentralManagerIndoorOnlyListener(
            MSTCentralManagerIndoorOnlyListener mstCentralManagerIndoorOnlyListener) {
        this.mstCentralManagerIndoorOnlyListener = mstCentralManagerIndoorOnlyListener;
    }

    public void setSmoothing(boolean isSmoothingOn) {
        this.isSmoothingOn = isSmoothingOn;
    }

    public boolean canShowMarker() {
        return canShowMarker;
    }

    protected String getMistUUID() {
        return mistUUID;
    }

    public LatLng getCurrentLocation() {
        return location;
    }

    public MSTPoint getCurrentRelativeLocation() {
        return relativeLocation;
    }

    /**
     * Returns null both when there is no map yet and when the map has no origin.
     */
    public LatLng getMapOrigin() {
        if (mstMap != null && mstMap.mapOrigin != null) {
            return mstMap.mapOrigin;
        }
        else
            return null;
    }

    public MSTMap getMapDetails() {
        if (mstMap != null && DEBUG)
            MistLog.d(tag, "Get Map Details " + mstMap.mapName);
        return mstMap;
    }

    /**
     * Returns an empty string until a map id has been set, because the constructor initializes it
     * to "".
     */
    public String getMapId() {
        if (DEBUG)
            MistLog.d(tag, "Map ID is " + mapIdFromLEResult);
        return mapIdFromLEResult;
    }

    public MSTClient[] getClients() {
        return null;
    }

    public MSTZone[] getZones() {
        return null;
    }

    public MSTAsset[] getAssets() {
        return null;
    }


    @Deprecated
    public void getSecretInformation(String qrCodeContents) {
    }


    /**
     * Handler fields are volatile so that a handler created on one thread is seen by another
     * thread that posts to it.
     */
    private volatile HandlerThread sendMethodHandlerThread;
    private volatile Handler sendMethodHandler;

    private volatile HandlerThread prepareDataHandlerThread;
    private volatile Handler prepareDataHandler;

}
