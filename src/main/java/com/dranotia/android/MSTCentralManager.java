/*
 * Runs an indoor location client on three handler threads. Each second the prepare thread builds
 * one JSON request from beacon scans, lock-guarded sensor buffers, map and latency state. It runs
 * that request through the local dead reckoning engine, caches a copy for replay and hands it to
 * the send thread. The send thread checks connectivity, reconnects the websocket and sends the
 * packet, while unanswered-request counts trigger health-check pings or last-known location
 * replays. Inbound callbacks turn location replies into latitude and longitude and chain site,
 * beacon, map and virtual beacon queries. start must run before the tasks exist; stop and
 * background mode tear them down.
 */
package com.dranotia.android;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.android.gms.maps.model.LatLng;
import com.dranotia.android.logging.MistLog;
import com.dranotia.android.logging.MistLogParameters;
import com.dranotia.android.logging.MistLoggingLevelListener;
import com.dranotia.android.model.MessageObject;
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
import android.annotation.TargetApi;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;
import com.dranotia.android.adapter.go.LocalCloud;
import com.dranotia.android.deadReckoning.path.Utility;
import com.dranotia.android.model.AppModeParams;
import com.dranotia.android.util.MapImageDownloader;
import com.dranotia.android.utils.DeviceInfo;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.java_websocket.WebSocket;
import org.json.JSONException;

public class MSTCentralManager implements MistWebSocketListener,
        MistRestApiQueryResponseListener, MistBeaconManagerListener,
        MistCommonManagerListener, MistSensorManagerListener,
        MistLoggingLevelListener, MistVirtualBeaconListener {

    /**
     * Chooses between MistCompression.getCompressedStream and plain JSON for location packets and
     * app-modified locations. It also decides whether packetStats reports the compressed or
     * uncompressed size to the debug listener. Packets replayed from the offline cache in
     * onConnected are compressed whatever this flag says.
     */
    public boolean shouldCompressData = true;
    /**
     * Beacon sliding window handed to the MistBeaconManager constructor by initiateManagers. Only
     * values of 1 or more select the constructor that takes a window and the raw RSSI flag;
     * anything lower uses the shorter constructor.
     */
    private int beaconSlidingWindow = 1;
    /**
     * Raw RSSI flag handed to MistBeaconManager together with the sliding window when
     * initiateManagers creates it. updateSendRawRssisStatus changes it on a running manager
     * instead.
     */
    private boolean shouldSendRawRSSIs = true;
    /**
     * When false, getSensorDataToSend thins the linear acceleration readings of a packet to every
     * sixth reading or the last 10, instead of sending all of them.
     */
    private boolean shouldSendAllSensorInformation = true;

    /**
     * Text of beacons to report to the metrics hub. onBeaconsQuery turns null into an empty string
     * and reports the text only when it is non-empty; sendLogs resets it to null after each log
     * upload.
     */
    private String beaconsNotOnMap = null;
    /**
     * Application whose context supplies system services, package information and storage to every
     * manager created here.
     */
    private Application application;
    /**
     * Built in the constructor as a fixed prefix plus the app's versionName. Used as the log tag
     * for start and stop messages, passed to each manager, and embedded in the TestID of every
     * packet.
     */
    private String sdkName;

    /**
     * Response latency in milliseconds above which receiveLocationData labels a location
     * SourceType.MISTLAGGY. With the default 1000, a reply measured at 1200 ms is laggy and one at
     * 800 ms is plain MIST.
     */
    protected static double NETWORK_LATENCY_THRESHOLD_MS = 1000;

    /**
     * Upper bound on beacon entries in one packet; onlyTopBeams drops entries from the end of the
     * array until 100 remain.
     */
    private static final int PRUNE_LIMIT = 100;

    /**
     * While true, sendInformation still counts a packet as sent but does not hand it to the
     * websocket. onDisconnected and onError set it. onConnected keeps it set while replaying the
     * offline cache and clears it afterwards.
     */
    public volatile boolean queueOnly = true;

    /**
     * Set by setAppMode when entering background. The FOREGROUND branch restarts location updates
     * only while this is set, and then clears it.
     */
    private boolean didJustMoveBackToForeground = false;
    /**
     * Scan rate handed to MistSensorManager. -1, or any value of 0 or less, makes
     * startMistSensorManager use the constructor without a rate.
     */
    private int sensorScanningRate = -1;
    /**
     * Counts connected send ticks since the last sites download. Once it reaches
     * SEND_REST_REQUEST, sendMethod re-queries sites and resets it.
     */
    private int counterSinceLastRestRequest = 0;
    /**
     * Number of map switches made by changeMapIfRequired since the socket connected. onConnected
     * resets it, and each packet reports it in its Debug block.
     */
    private long mapChangeCounter;
    private boolean shouldWorkInBackground = false;

    private static final String FILENAME = "walkabout_test_results";

    /**
     * Log level last chosen by the app through setLogLevel. It is kept so that a reverted remote
     * level change can restore it.
     */
    private static int userLogLevel = 1;

    /**
     * Length in seconds of the last internet outage. sendMethod sets it when the socket is up
     * again after an outage, and sendInformation resets it to 0 once a packet goes out. Packets
     * report it as Debug.NoInternet.
     */
    long noInternet;
    /**
     * Time of the last Internet reachable alert on a non-WiFi network. checkInternetConnection
     * sends that alert again only when more than 60 seconds have passed since it.
     */
    Date lastInternetReachableAlert = new Date();
    /**
     * Start of the current internet outage, or null while online. sendMethod and
     * checkInternetConnection both set it only on the first offline tick, and sendMethod clears it
     * after computing noInternet.
     */
    Date lastInternetDown;
    /**
     * Handler and thread for the one-second heartbeat posted by startImAlive; stopImAlive quits
     * the thread.
     */
    Handler keepAliveHandler;
    HandlerThread keepAliveHandlerThread;

    /**
     * Per-install client id from MistIDGenerator. It is sent as UniqueID, Hashkey and MistID in
     * each packet and used as the remote-logging session and alert id.
     */
    private String mistUUID;

    protected String testString;

    private boolean enableDebugLogging;

    /**
     * Wall-clock time of the last send attempt, or -1 before the first one. sendMethod sends only
     * when at least 900 ms have passed since it.
     */
    private long timeSent = -1;

    /**
     * True from the moment send starts until sendInformation has taken the current packet;
     * sendMethod skips a tick while it is set.
     */
    private boolean isSending;

    /**
     * When true, the next metrics upload carries Baseline: true. It is seeded from the metrics hub
     * when the hub is created and cleared after every metrics send.
     */
    private boolean shouldSendMetricsNow;

    /**
     * True after start on API 21 and above; reconnectConnection and terminateLocationUpdates clear
     * it. setAppMode restarts location updates on return to foreground only while it is false.
     */
    private boolean isAppStarted;

    /**
     * Handler on HealthCheckHandlerThread that runs waitForHealthPong every 100 ms.
     * startServicesAndUpdate creates it and stop nulls it.
     */
    private volatile Handler healthHandler;
    private volatile HandlerThread healthHandlerThread;

    /**
     * Defaults to the org id and is copied into each new MistBeaconManager.
     */
    private String defaultAPHUUID;
    /**
     * Shared by all instances; updateDebug turns it into the ERROR to VERBOSE switches. Level 1
     * enables only ERROR.
     */
    private static int logLevel = 1;

    // log level switches, derived from logLevel
    public static boolean ERROR = MSTCentralManager.logLevel > 0;
    /**
     * The switches start from logLevel 1 (only ERROR is true); setLogLevel and the remote level
     * recompute them through updateDebug.
     */
    public static boolean WARN = MSTCentralManager.logLevel > 1;
    public static boolean INFO = MSTCentralManager.logLevel > 2;
    public static boolean DEBUG = MSTCentralManager.logLevel > 3;
    public static boolean VERBOSE = MSTCentralManager.logLevel > 4;

    /**
     * TAG, the simple class name, is used for android.util.Log calls; tag is the name used for
     * most MistLog calls.
     */
    private static final String TAG = MSTCentralManager.class.getSimpleName();
    private static final String TAGFORGO = "GoLogApp";
    protected static String tag = "MSTCentralManager";

    /**
     * Collection states. collectionStatus holds one of these values, although the code compares
     * against the literal strings.
     */
    public final String DATA_COLLECTION_START = "start";
    public final String DATA_COLLECTION_ACCURACY = "accuracy";
    public final String DATA_COLLECTION_STOP = "stop";
    public final String DATA_COLLECTION_NONE = "none";
    /**
     * Values written under the RecordingStatus key of a marker while a recording id is set:
     * IN_PROGRESS while collection is start, COMPLETED on stop.
     */
    public static final String RECORDING_IN_PROGRESS = "IN_PROGRESS";
    public static final String RECORDING_COMPLETED = "COMPLETED";
    public static final String RECORDING_STATUS = "RecordingStatus";
    public static final String WAYPOINT_NODE_NAME = "WaypointName";
    /**
     * Milliseconds offline that checkInternetConnection tolerates before it disconnects the
     * socket. With ticks one second apart, an outage first seen at 0 s leads to a disconnect at
     * the 3 s tick.
     */
    private static final int INTERNET_DOWN_TOLERANCE = 3000;
    /**
     * These are minutes, like the sendDurationInBackgroundInMins and restDurationInBackgroundInMins
     * fields they seed. In the background that means 1.0 minute of sending followed by 10.0
     * minutes of rest.
     */
    private static final double BACKGROUND_SEND_DURATION = 1.0;
    private static final double BACKGROUND_REST_DURATION = 10.0;
    /**
     * Topic segment of app-modified location messages. sendAppModifiedLocation builds the topic by
     * replacing mobile-client in the main topic with this same text, so mobile-client-production
     * becomes ondemand-location-zone-production.
     */
    private static final String kAppModifiedLocationTopic = "ondemand-location-zone";

    /**
     * Pings per health-check burst. Each ping is paired with a time request and a client
     * information query.
     */
    public static final int HEALTH_CHECK_PING_COUNT = 3;
    /**
     * Capacity of the offline packet cache. At one packet a second it holds about the last minute
     * of requests, and addToNoInternetCache drops the oldest packet when it is full.
     */
    public static final int NO_INTERNET_CACHE_MAX_SIZE = 60;

    /**
     * reportInvalidLocationResponse switches to OS location only once unanswered requests exceed
     * this value plus 2, that is from 11 onwards.
     */
    private static int OS_LOCATION_THRESHOLD = 8;
    protected static int NULL_MAP_THRESHOLD = 8;
    /**
     * checkIfCorrectiveActionNeedsToBeTaken replays the last known location when unanswered
     * requests are above 1 and at most this value, so only at exactly 2.
     */
    private static int DEAD_RECKONING_THRESHOLD = 2;
    /**
     * Used twice by checkIfCorrectiveActionNeedsToBeTaken. A health check needs more than 8
     * unanswered requests, and either no earlier pass or more than 8 seconds since the last pass.
     */
    private static int HEALTH_CHECK_THRESHOLD = 8;
    protected static int TCP_SOCKET_RESTART_THRESHOLD = 5;
    private static int CACHE_USAGE_COUNTER = 10;

    /**
     * Requests and responses since resetRequestResponseCounter, readable through getRequestCounter
     * and getResponseCounter.
     */
    private int responseCounter;
    private int requestCounter;
    /**
     * Decimal places kept when getMapDataToSend converts the map origin from pixels to metres.
     */
    private static final int NUM_OF_SIGNIFICANT_DIGITS = 3;
    /**
     * Period of the send task in milliseconds; the prepare task uses the same 1000 ms as a
     * literal.
     */
    private static final int SEND_DURATION = 1000;
    /**
     * Window length of the averageX and averageY moving averages.
     */
    private static final int FILTER_VALUE = 5;
    /**
     * After this many consecutive null replies in receiveLocationData, sendHealthCheckPings is
     * called and the count restarts.
     */
    private static final int NO_RESPONSE_IDLE_TIME = 8;
    /**
     * Connected send ticks between sites downloads; at one tick per second this is 8 hours.
     */
    private static final int SEND_REST_REQUEST = 28800;

    /**
     * Executor and future for the one-minute background task. startBackground creates them and
     * stopBackground shuts them down.
     */
    private ScheduledExecutorService backgroundScheduledExecutorService;
    private ScheduledFuture backgroundScheduledFuture;

    /**
     * Timers for the lab test. testLabTimer2 waits 30 seconds before startTests runs, and
     * testLabTimer counts the test duration in seconds.
     */
    private Handler testLabTimer;
    private Handler testLabTimer2;
    private Runnable testLabRunnable;
    private Runnable testLabRunnable2;

    /**
     * True while a lab test is counting down. startTestsNowForDurationInMins checks it, so a
     * second test cannot start meanwhile.
     */
    private boolean isInTestingLab = false;

    /**
     * Managers created by initiateManagers. stopAllManagers destroys and nulls the beacon, sensor
     * and location managers, so the next start creates new ones.
     */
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
    /**
     * Created once in ressurectLocationUpdates. sendMetrics, sendLogs, receiveLocationData and
     * updateBatteryLevel use it, so they need start to have run.
     */
    MistLoggingMetricsHub mistLoggingMetricsHub;
    private MistCommonManager mistCommonManager;
    private MistVirtualBeaconManager mistVirtualBeaconManager;

    /**
     * Sensor sample buffers filled by the didUpdate callbacks and swapped for fresh arrays by the
     * payload builders, both under lock. Each entry is a JSON object with X, Y, Z and Time in
     * seconds. It is an empty object when the callback got the wrong number of values.
     */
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
    /**
     * Set by shouldIntimateAppAboutHeadingAccuracy when heading accuracy drops below 2.
     * getCompassInformation sends one recommendation and clears it.
     */
    private boolean shouldUpdateAppAboutHeadingAccuracy = false;
    private JSONArray updatedLinearAcceleration = null;
    private JSONArray updatedMagneticHeading = null;
    /**
     * Last client information that had a name. getDeviceInformation prints it, and clientName
     * feeds Device.Name in each packet.
     */
    private JSONObject clientInformation;
    private String clientName;

    /**
     * Websocket manager created once by initWebSocket. stop disconnects it but keeps the instance,
     * so a later start reuses the same URI and topics.
     */
    private MistWebSocketManager webSocketManagerProducer;

    /**
     * Socket state seen by the send thread. onConnected sets it; onDisconnected, onError, a failed
     * health check and a long internet outage clear it.
     */
    private volatile boolean isConnected;

    /**
     * Result of the latest checkInternetConnection call; reconnectConnection connects only while
     * it is true.
     */
    private volatile boolean isInternetConnection = false;

    /**
     * Set when reconnectConnection calls connectToMist, so later ticks do not open a second
     * connection. It is cleared by onConnected, onDisconnected, onError and while
     * reconnectConnection finds no internet.
     */
    private volatile boolean isConnectionToWebSocketInitated = false;


    /**
     * Set when changeMapIfRequired sends a maps query, so later ticks do not repeat it.
     * getMapDetailsFromCache clears it when the wanted map is found.
     */
    private boolean isMapRequested = false;

    /**
     * Makes storeSiteMapListToLocalCloud hand the site's map list to LocalCloud only once per
     * instance.
     */
    private boolean isStoreSiteMapListToLocalCloudCalled = false;

    private int webSocketReconnectCounter = 0;


    /**
     * Battery mode passed to the beacon manager. initiateManagers restarts an existing beacon
     * manager, so a new value set through setAppMode takes effect there.
     */
    private volatile BatteryUsage batteryUsage;

    private boolean isInBackground = false;
    /**
     * Send and rest window lengths in minutes for background mode. sendInformation allows
     * sendDurationInBackgroundInMins * 60 sends per window, one per one-second tick.
     */
    private double sendDurationInBackgroundInMins = BACKGROUND_SEND_DURATION;
    private double restDurationInBackgroundInMins = BACKGROUND_REST_DURATION;
    /**
     * appMode selects foreground or background packet gating; backgroundState moves through
     * Transition, Sending and Resting while in background.
     */
    private AppMode appMode = AppMode.FOREGROUND;
    private BackgroundState backgroundState = BackgroundState.Unknown;

    /**
     * Packets sent in the current background send window. The first one stamps sendStart, and
     * backgroundInformation resets the count in foreground.
     */
    private int backgroundSendCounter = 0;
    /**
     * Start times in milliseconds of the current rest and send windows; a sendStart of 0 means no
     * packet has gone out in the window yet.
     */
    private long restStart;
    private long sendStart;
    /**
     * Set when a send window ends. The next background task run sees it, stops the managers and
     * socket once, and clears it.
     */
    private boolean shouldStopAndDisconnect = false;

    private boolean isLocationCollectionOn;
    private boolean isWifiCollectionOn;
    private boolean isConnectionUnderway;
    private boolean didReceiveLocationResponse = false;
    private boolean isUpdateTime = false;
    /**
     * Latitude and longitude from the last location reply. It is null when no map origin is known
     * or when either converted coordinate came out as 0.
     */
    private LatLng location;
    /**
     * Map position picked from the local engine estimates by the map's locationDotSource; null
     * until the first estimate arrives.
     */
    private MSTPoint relativeLocation;

    /**
     * Taken by sendAppModifiedLocation around building and sending the message.
     * Guards the sensor buffers shared between the thread that fills them and the thread that
     * builds payloads.
     */
    private final Lock lock = new ReentrantLock();

    /**
     * Packet handed from the prepare thread to the send thread. prepareData stores a copy here,
     * and sendInformation takes it and leaves an empty object behind.
     */
    private JSONObject messageObject = new JSONObject();
    /**
     * Offline cache of prepared packets. It is filled on each prepare tick and emptied on connect
     * by replaying every entry with isRetry. onHandleForResponse prunes entries older than an
     * answered one.
     */
    private volatile ArrayBlockingQueue<MessageObject> messageObjectBlockingQueue = new ArrayBlockingQueue<MessageObject>(NO_INTERNET_CACHE_MAX_SIZE);
    /**
     * Packets sent since the last dropped packet; sendMethod logs No Packet while it is 0.
     */
    private int sentCount = 0;

    /**
     * Set once the org beacon list has been received; read only for an info log on the first send.
     */
    private boolean didGetBeacons = false;

    /**
     * Sequence number of the next packet. onConnected resets it to 1 after replaying the cache,
     * and each sent or replayed packet advances it by one.
     */
    private volatile long seqNum;
    /**
     * Counts websocket connections. onConnected increments it, and every packet carries it as
     * WebsocketNum.
     */
    private long webSocketCounter;

    public boolean shouldEnableDebugInfo = true;

    /**
     * Consecutive prepare ticks without beacons, reset by any tick that hears one. It decides when
     * packets stop carrying beacons and when the beacon manager restarts.
     */
    private long noBeaconsHeard;

    /**
     * Lifetime request and response counts, sent in every packet as TotalReqs and TotalRsps.
     */
    private long totalRequests;
    private long totalResponses;

    /**
     * Coordinates from the last parsed location reply, echoed in each packet's Debug block.
     */
    private double lastX;
    private double lastY;

    /**
     * When true, the next connected send tick starts the location and sensor managers and
     * downloads sites and client information. The constructor sets it, and so does onConnected
     * unless the last disconnect was a failed ping.
     */
    private boolean isFirstTime;

    /**
     * Set by onDisconnected for codes 998 and 999; the next onConnected then skips the first-time
     * setup.
     */
    private boolean isReconnect = false;

    /**
     * Site ids from the last sites query; changeMapIfRequired needs them before it can request
     * maps.
     */
    private String[] siteIdArray;
    /**
     * UUIDs of all known beacons, rebuilt from vBLEList on each beacons response and checked by
     * apiBeacons.
     */
    private String[] beaconArray;

    /**
     * All majors of vBLEList flattened into one map. Because it uses putAll, a major shared by two
     * UUIDs keeps the minors of whichever UUID the iteration visits last.
     */
    private HashMap<Integer, Integer[]> majorMinorMap;

    /**
     * Maps beacon UUID to major to minors. It is merged across beacons responses and pushed to the
     * beacon manager.
     */
    private HashMap<String, HashMap<Integer, Integer[]>> vBLEList;

    /**
     * The last X and Y values, up to five each, used for smoothing. They are set to null whenever
     * smoothing is off, so smoothing restarts with an empty window.
     */
    private ArrayList<Double> xPrevious;
    private ArrayList<Double> yPrevious;

    /**
     * Map JSON objects from maps queries, merged by id. onConnected resets it to null, so maps are
     * fetched again after each connection.
     */
    private JSONArray mapCache;
    private ArrayList<String> mapIDCache;

    /**
     * Turns on the five-value moving average of reply coordinates in receiveLocationData.
     */
    private boolean isSmoothingOn;

    /**
     * True after a location reply arrives; false when none arrives, while offline, or after
     * termination.
     */
    private boolean canShowMarker;

    /**
     * Destination topics and socket URI chosen by initWebSocket from the environment.
     */
    private String topic;
    private String logTopic;
    private String hostUri;

    /**
     * Consecutive calls of receiveLocationData with no reply. At NO_RESPONSE_IDLE_TIME,
     * sendHealthCheckPings is called and the count restarts at 0.
     */
    private int noResponseIdleTimeCounter;
    /**
     * Id of the map chosen by LocalCloud from the current beacons. It starts empty and is set to
     * null on connect, on stop, and by onSitesQuery before a maps refresh.
     */
    private String mapIdFromLEResult;

    private LatLng mapOrigin;
    /**
     * Currently loaded map. getMapDetailsFromCache replaces it when it finds the current map id in
     * the cache.
     */
    private MSTMap mstMap;
    /**
     * Requests sent since the last location reply. receiveLocationData and onConnected reset it,
     * and checkIfCorrectiveActionNeedsToBeTaken uses it to choose between a health check and a
     * last-known replay.
     */
    private int numMessageSentWithNoResponseCounter;
    /**
     * When true together with shouldSendLocationResponseAlways, a failed send and a long silence
     * report OS location to the main listener.
     */
    public boolean shouldSwitchToOSLocation;
    public boolean shouldSendLocationResponseAlways = true;
    /**
     * True while a health-check poll is running, so checkIfCorrectiveActionNeedsToBeTaken does not
     * start a second one.
     */
    private boolean isSendingHealthCheck = false;

    private boolean isDeadReckoning;
    /**
     * Allows last-known location replays once a reply has arrived since start.
     */
    private boolean isLastKnownLocationResponsePossible = false;
    /**
     * Set by nearly every inbound callback and by reported latency values; waitForHealthPong stops
     * polling as soon as it sees it.
     */
    private boolean didReceiveHealthCheckPingResponse = false;
    /**
     * Epoch milliseconds of the last sign of life from the server; 0 means none yet.
     */
    private double lastHealthCheckPass;
    /**
     * Countdown for one health-check poll, decremented every 100 ms from 500, so a poll lasts
     * about 50 seconds. A burst of pings goes out whenever the count is a multiple of 100.
     */
    private int healthCheckCounter = 500;
    private ScheduledExecutorService scheduledExecutorServiceHealthCheck;
    private ScheduledFuture scheduledFutureHealthCheck;
    /**
     * Mean barometric reading of the last packet. It is 0.0 when no buffer existed or when
     * pressure sending is off.
     */
    private double pressure = 0.0;

    /**
     * Time of the last parsed reply. A last-known replay within about 2 s of it is sent to the
     * main listener a second time.
     */
    private long timeOfLastEpResponse = 0;

    private long lastSeqNumber = 0;
    private double lastEpRequestMagneticHeading = 0.0;
    private double lastOffset = 0.0;
    private double lastSpeed = 0.0;
    private double lastTimeDeadReckoningEstimateCalculated = 0.0;
    /**
     * X and Y of the last reply as text, rounded to two decimals when smoothing is on.
     */
    protected String responseString;


    private String appName;
    private String appVersion;
    private String sdkVersion;

    /**
     * Org credentials given to the constructor and handed to the websocket manager.
     */
    private String orgId;
    private String orgSecret;
    /**
     * Backend environment: Production, Staging, Dev or Kalam
     */
    private String environment = "Production";

    private String hostname;
    private TimeZone tz;
    /**
     * df formats packet dates in UTC with four fraction digits. preparePacketToSend creates it and
     * stamps currentDateTime before basicInformation formats them.
     */
    private SimpleDateFormat df;
    private Date currentDateTime;
    private long currentTimeInMilliseconds;
    /**
     * Text and handle of the last location reply, as stored by onLocationResponse.
     */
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



    /**
     * Latency and counter values from the websocket manager. -1 means nothing to report;
     * getLatencyDataToSend puts each real value into one packet and resets it to -1.
     */
    private long responseLatency = -1;
    private double backendLatency = -1.0;
    private long responseSeqNum = -1;
    private long unansweredRequests = -1;
    private long timedOutRequests = -1;
    private long responseWebsocketCounter = -1;
    /**
     * Compass options set by the app and sent unchanged in every packet header.
     */
    private int compassOffset;
    private boolean useOffset;
    private boolean dDead;
    // store current date ->> used to identify start point of motion.
    private String dateMarkerVisited;

    /**
     * Commenting state. While on, up to five packets carry a Notes object built from commentTime,
     * commentedLocation and comment.
     */
    private boolean isCommentingModeOn;
    private String comment = "";
    private LatLng commentedLocation;
    private Date commentTime;
    private int commentCounter;
    /**
     * Marker positions in map units. endX and endY of -1 mean a static marker without a
     * destination, which gives Motion 0. staticX and staticY start at the marker and can be nudged
     * by one unit.
     */
    private int startX;
    private int startY;
    private int endX = -1;
    private int endY = -1;
    private int staticX = 0;
    private int staticY = 0;
    /**
     * Recording id and waypoint name added to the marker while the id is non-empty.
     */
    private String rfRecordingId;
    private String waypointName;
    /**
     * Walk start and end times used by calculateVelocity.
     */
    private Date startTime;
    private Date endTime;
    /**
     * A virtual beacon sighting noted by spottedVbeacon and reported once in a later packet.
     */
    private boolean didSpotVbeacon = false;
    private Date vbeaconSpotDate;
    /**
     * Walk line slope and velocity used by calculateNextX and calculateNextY.
     */
    private double slope;
    private double velocity;
    private int walkSecondsCounter = 0;
    private boolean hasStartedWriting = false;
    /**
     * Collection state: start, accuracy, stop or none. stop makes one packet carry the final
     * marker, after which the state becomes none.
     */
    private String collectionStatus = "none";
    private boolean isDataCollectionOn;
    /**
     * Send ticks during a start collection. It is reset when a collection starts or when it is
     * read after stop.
     */
    private int collectionCounter = 0;
    /**
     * Comment attached to walk markers, with newlines removed, while data collection is on.
     */
    private String walkComment = "";
    private boolean isFileContentsForWalkAlreadySent = true;
    /**
     * Topics for walk and static collection data, chosen by initWebSocket from the environment.
     */
    private String walkToolTopic;
    private String staticCollectionTopic;
    private boolean shouldSendKeepAlive;
    /**
     * Static flags shared by all instances. They record whether alerts and packet logging are on
     * and whether the last packet should be sent. They also record which alert conditions were
     * last reported, so a Clear alert follows only a reported problem.
     */
    private static volatile boolean shouldSendAlerts;
    private static volatile boolean enabledPacketLogging;
    private static volatile boolean shouldSend = false;
    /**
     * Either flag makes the local engine's DRInternals part of the packet.
     */
    private volatile boolean shouldSendDRInternalsAlways;
    private volatile boolean isStartRfRecordingInitiated;
    private static volatile boolean isBluetoothAvailable;
    private static volatile boolean isSentAlertBeaconHeard;
    private static volatile boolean isSentAlertInternetReachable;


    public boolean shouldSendPressure = true;

    /**
     * App-set location waiting to go into the next packet; getAppModifiedLocationToSend sends it
     * once and clears it.
     */
    private LatLng appModifiedLocationLatLong;
    /**
     * App-set X and Y, and whether they are waiting to go into the next packet. -1 is sent when
     * none is waiting.
     */
    private double appModifiedLocationX = -1.0;
    private double appModifiedLocationY = -1.0;
    private boolean didAppModifiedLocationXY;
    /**
     * When true, location replies are not stored in LocalCloud.
     */
    private boolean isDRUnitTestModeEnabled = false;
    /**
     * When true, each local engine answer is appended to dr_response_recording.txt.
     */
    private boolean isWriteDRResultEnabled = false;
    private boolean isSnapToPathForDREnabled = false;
    private int siteSurveySelectedIndex = -1;
    /**
     * Latest local engine estimates: Client for the device and Backend for the server, each with
     * Raw and Snapped positions.
     */
    JSONObject drDotEstimate;
    JSONObject leDotEstimate;
    /**
     * Headings from the Offset Raw estimate and from the Client Snapped estimate, readable through
     * getDrOffsetHeading and getDrClientHeading.
     */
    double drOffsetHeading;
    double drClientHeading;
    private boolean snappedDR = true;


    /**
     * The private constructor sets up ids, versions and logging, and then the main listener is
     * attached. Nothing runs until start is called.
     */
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
     * Sets up everything that does not need a connection: credentials, battery mode, versioned SDK
     * name, client id, SDK version, log parameters and the latency histogram. start creates the
     * managers, threads and socket later.
     */
    private MSTCentralManager(Application application, String orgId, String orgSecret) {

        this.orgId = orgId;
        this.orgSecret = orgSecret;

        Context context = application.getApplicationContext();

        // Set the beacon battery usage variable
        this.batteryUsage = BatteryUsage.HIGH_BATTERY_USAGE_HIGH_ACCURACY;
        if (VERBOSE) {
            MistLog.d(tag, "batteryUsage: " + getBatteryUsage());
        }
        // The org id doubles as the default id handed to the beacon manager.
        defaultAPHUUID = orgId;


        this.application = application;

        // The app's versionName is appended to this prefix. If the package lookup fails, the
        // prefix alone is kept.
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

        try {
            // The SDK version comes from a string resource, and any failure falls back to the
            // literal.
            sdkVersion =  application.getApplicationContext().getString(R.string.mist_sdk_version);
        }
        catch (Exception e){
            if(ERROR) MistLog.e(tag,"Error in fetching SDK version " + e.getMessage());
            sdkVersion = "1.5.12";
        }

        // Registers this object, so remote logging level changes arrive in onLoggingLevelChanged.
        MistLogParameters.setUUID(mistUUID);
        MistLogParameters.setLogListener(this);
        // Makes the first connected send tick run the start-up downloads.
        isFirstTime = true;

        if (DEBUG) {
            MistLog.d(tag, String.format(Locale.US, "*** MIST ID = %s ***", mistUUID));
            MistLog.d(tag, String.format(Locale.US, "*** ORG ID = %s ***", orgId));
        }

        initializeLatencyDebugData();

        // getDefaultAdapter is null on devices without Bluetooth. The static flag then keeps its
        // previous value, which is false in a fresh process.
        if (BluetoothAdapter.getDefaultAdapter() != null)
            isBluetoothAvailable = BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    /**
     * Counterpart of the main-listener constructor. The indoor-only listener gets relative
     * locations, beacons, maps and status messages, but receiveLocationData calls
     * onLocationUpdated only on the main listener.
     */
    public MSTCentralManager(Application application, String orgId, String orgSecret,
                              MSTCentralManagerIndoorOnlyListener mstCentralManagerIndoorOnlyListener) {

        this(application,orgId,orgSecret);
        this.mstCentralManagerIndoorOnlyListener = mstCentralManagerIndoorOnlyListener;
    }

    /**
     * Adds a debug listener, which receives packet, latency, beacon and network statistics.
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

    /**
     * Starts a fresh latency histogram; the constructor calls it.
     */
    public void initializeLatencyDebugData() {

        requestInTimeIntsHistoric = new HashMap<>();
    }

    /**
     * Latency histogram keyed by seconds with one decimal, with everything above 2.0 counted under
     * 2.0. provideRequestInTimeInt fills it.
     */
    private HashMap<String, Integer> requestInTimeIntsHistoric;


    /**
     * Get Resource Id by the package and its id and its name
     * @param packageName app package name
     * @param className R class name eg. id (R.id)
     * @param variableName R class variable name eg. R.id.fab
     * @return resource id
     */

    static int getResourceIdByName(String packageName, String className, String variableName) {
        // Loads the app's R class by reflection, finds the nested class by simple name and reads
        // its static int field. Returns 0 when the class, nested class or field is missing.
        Class r;
        int id = 0;
        try {
            r = Class.forName(packageName + ".R");

            Class[] classes = r.getClasses();
            Class desireClass = null;
            for (Class aClass : classes) {
                // Nested classes are named like pkg.R$string, so index 1 after splitting on the
                // dollar sign is string.
                if (aClass.getName().split("\\$")[1].equals(className)) {
                    desireClass = aClass;
                    break;
                }
            }

            if (desireClass != null)
                id = desireClass.getField(variableName).getInt(desireClass);
        } catch (ClassNotFoundException e) {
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
        // The metrics hub exists only after start has run.
        mistLoggingMetricsHub.updateBatteryLevel(batteryLevel);
    }

    /**
     * Applies only to a beacon manager that already runs. Before start, the window given to the
     * constructor is used.
     */
    public void updateSlidingWindowSize(int slidingWindowSize) {
        if (mistBeaconManager != null) {
            mistBeaconManager.updateSlidingWindowSize(slidingWindowSize);
        }
    }

    /**
     * Reaches only a beacon manager that already exists.
     */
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

    /**
     * Takes effect on the next reply. Turning it off also discards the stored smoothing windows.
     */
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
     * getMapDetailsFromCache sets an origin only for maps of type google that carry latlng_tl.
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
     * Id of the map chosen by LocalCloud. It may be null or empty before the first choice.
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
     * Send and prepare threads with their handlers. terminateLocationUpdates keeps the send
     * handler, and only stop nulls it. Only stopPrepareDataTask clears the prepare pair.
     */
    private volatile HandlerThread sendMethodHandlerThread;
    private volatile Handler sendMethodHandler;

    private volatile HandlerThread prepareDataHandlerThread;
    private volatile Handler prepareDataHandler;

	/**
	 * Method will send the metrics for the location request.
	 * @param date Date of the response to the location request
	 */
	private void sendMetrics(JSONObject deviceInformation, String date) {
		// Sends a metrics record only when the hub asks for one, then resets the hub's counter
		// even if no date was given. It writes into deviceInformation itself, the same object
		// sendLogs reuses next. The topic is the log topic with logs turned into stats, so
		// mobile-logs-production becomes mobile-stats-production.
		if (mistLoggingMetricsHub.shouldSendMetrics()) {
			try {
				if (date != null) {
					JSONObject metricsObject = deviceInformation;
					metricsObject.put("Topic",
							logTopic.replace("logs", "stats"));
					if (getAppName() != null && getAppVersion() != null) {
						if(getAppName().equalsIgnoreCase("Unknown"))
							metricsObject.put("AppID", getAppName().concat(" ").concat(getAppVersion()));
					}
					if (shouldSendMetricsNow) {
						metricsObject.put("Baseline", true);
					}
					if (DEBUG)
						MistLog.d(tag, "Sending metrics " + metricsObject
								+ " to " + logTopic.replace("logs", "stats"));
					webSocketManagerProducer.sendMetrics(metricsObject);
					if (DEBUG)
						MistLog.d(tag, "Sending Metric " + metricsObject);
					// Baseline goes out once, and the hub's copy of the flag is cleared with it.
					shouldSendMetricsNow = false;
					mistLoggingMetricsHub.shouldSendMetricsNow = shouldSendMetricsNow;
				}
				}catch (JSONException e) {
				if (ERROR)
					MistLog.e(tag, "JSONException sendMetrics. "
							+ e.getMessage());
			}
			mistLoggingMetricsHub.metricsCounter = 0;
		}
	}

	/**
	 * Method will send the logs for the location request.
	 * @param date Date of the response to the location request
	 */
	private void sendLogs(JSONObject deviceInformation, String date) {
		// Sends the hub's pending log message under the log topic. It then clears the hub's flag
		// and the beacons-not-on-map text.
		if (mistLoggingMetricsHub.shouldLoggingOccur) {
			try {
				if (date != null) {
					JSONObject logsObject = deviceInformation;
					logsObject.put("Topic", logTopic);
					if (getAppName() != null && getAppVersion() != null) {
						if(getAppName().equalsIgnoreCase("Unknown"))
							logsObject.put("AppID", getAppName().concat(" ").concat(getAppVersion()));
					}
					logsObject.put("Message",
							mistLoggingMetricsHub.getLogMessage());
					if (DEBUG)
						MistLog.d(tag, "Sending logs " + logsObject + " to "
								+ logTopic);
					webSocketManagerProducer.sendLogs(logsObject);
					if (DEBUG)
						MistLog.d(tag, "Sending Logs " + logsObject);
				}
			} catch (JSONException e) {
				if (ERROR)
					MistLog.e(tag, "JSONException sendLogs. " + e.getMessage());
			}
			mistLoggingMetricsHub.shouldLoggingOccur = false;
			beaconsNotOnMap = null;
		}
	}


	/**
	 * Mean of sqrt(X² + Y² + Z²) over the samples. An unparseable entry adds nothing but still
	 * counts in the divisor. Samples (3,4,0) and (0,0,0) give (5+0)/2 = 2.5, and an empty array
	 * gives 0/0, which is NaN.
	 */
	private double sensorAverage(JSONArray sensorInformation) {
		// Average magnitude of the (X, Y, Z) samples
		double sumOfMagnitudes = 0;
		double count = sensorInformation.length();
		for (int i = 0; i < sensorInformation.length(); i++) {
			try {
				JSONObject sensorObj = sensorInformation.getJSONObject(i);
				double xVal = sensorObj.getDouble("X");
				double yVal = sensorObj.getDouble("Y");
				double zVal = sensorObj.getDouble("Z");
				sumOfMagnitudes = sumOfMagnitudes + Math.sqrt(Math.pow(xVal, 2) + Math.pow(yVal, 2) + Math.pow(zVal, 2));
			} catch (JSONException e) {
				continue;
			}
		}

		return sumOfMagnitudes / count;
	}

	// ----------------------------------------------------- //
	// ---------------- Dead Reckoning -------------------- //
	// ----------------------------------------------------- //

	/**
	 * Method to see if an in session dead reckoning request / response should
	 * start
	 */
	private boolean shouldDeadReckoningStart() {
		return false;
	}

	private void checkIfDeadReckoningCanStart(String message) {
	}

	/**
	 * Runs after each send attempt. More than 8 unanswered requests, with no pass in the last 8 s,
	 * starts a health-check poll unless one is already running. Exactly 2 unanswered requests
	 * replays the last relative and absolute location as LASTKNOWN. For example, 9 unanswered
	 * requests and a last pass 12 s ago start a poll.
	 */
	private void checkIfCorrectiveActionNeedsToBeTaken() {
		// ------------------ FOR DEBUG ------------------//
		if (mstCentralManagerDebugListener != null) {
			mstCentralManagerDebugListener
			.onMessageSentWithNoResponseCountUpdated(numMessageSentWithNoResponseCounter);
		}
		// ------------------ FOR DEBUG ------------------//

		System.out.println("Request Connection Check: Unanswered requests = "
				+ numMessageSentWithNoResponseCounter
				+ " Last Health Check pass: "
				+ (System.currentTimeMillis() - lastHealthCheckPass)/1000.0
				+ " isSendingHC = " + (isSendingHealthCheck ? "true" : "false"));

		// Figure out if a health check is needed
		if (
				numMessageSentWithNoResponseCounter > 0
				&& numMessageSentWithNoResponseCounter > HEALTH_CHECK_THRESHOLD
				&&
				( // Initially health check has not been done yet
						lastHealthCheckPass == 0
						// Last health check passed long enough ago
						|| (System.currentTimeMillis() - lastHealthCheckPass) / 1000 > HEALTH_CHECK_THRESHOLD)) {
			System.out.println("Socket: numMessageSentWithNoResponseCounter > " + HEALTH_CHECK_THRESHOLD);
			// Skip health check if already waiting for a response
			if (
					!isSendingHealthCheck
					) {
				// The counter is reset before the first burst, so sendHealthCheckPings fires at
				// 500 and then every 100 poll steps.
				isSendingHealthCheck= true;
				healthCheckCounter = 500;
				System.out.println("Socket: RESETTTING!!! Resetting health check counter. Unanswered: " + numMessageSentWithNoResponseCounter);
				didReceiveHealthCheckPingResponse = false;
				// Pings go out first; then the poll starts on the health thread and watches for
				// any reply.
				sendHealthCheckPings();
				waitForSometimeForHealthResponse();
			}
		} else if (numMessageSentWithNoResponseCounter <= DEAD_RECKONING_THRESHOLD
				&& numMessageSentWithNoResponseCounter > 1
				) {
			if (DEBUG)
				MistLog.d(tag, "Sending the last known location");
			// use relative estimate from last good result
			if (!isDeadReckoning && isLastKnownLocationResponsePossible
					&& this.relativeLocation != null
					&& this.relativeLocation.x != 0 && this.relativeLocation.y != 0
					&& this.mstMap != null) {
						// The replay needs a reply seen since start, a non-zero relative location
						// and a map. It is skipped while dead reckoning is flagged.
						MSTMap [] lastKnownMapArray = new MSTMap[1];
				lastKnownMapArray[0] = this.mstMap;
				if (DEBUG) {
					MistLog.d(tag, "DEBUG:Last known x = " + this.relativeLocation.x
							+ ", y = " + this.relativeLocation.y + ". motion = "
					+ (this.relativeLocation.hasMotion? "true" : "false"));
				}
				// Each replay adds 1000 ms to the latency of the stored location, so after three
				// replays it has grown by 3000 ms.
				this.relativeLocation.latency += 1000;// starts drifting
				Date date = new Date();

				if (this.mstCentralManagerListener != null){
					this.mstCentralManagerListener.onRelativeLocationUpdated(
					this.relativeLocation,
					lastKnownMapArray,
					date);

					// Elapsed time is truncated to whole seconds before the comparison, so any gap
					// under 3000 ms passes: 2900 ms gives 2, which is below 2.2. The second call
					// also needs a debug listener.
					if (((System.currentTimeMillis() - timeOfLastEpResponse) / 1000) < 2.2){// 2.2 seconds
						if (mstCentralManagerDebugListener != null){
								this.mstCentralManagerListener.onRelativeLocationUpdated(
								this.relativeLocation,
								(new MSTMap [] {this.mstMap}),
								new Date());
						}
					}
					// The absolute location is replayed even when it is null.
					this.mstCentralManagerListener.onLocationUpdated(this.location,
							lastKnownMapArray,
							SourceType.LASTKNOWN, date);
				}
				if (this.mstCentralManagerIndoorOnlyListener != null) {
					this.mstCentralManagerIndoorOnlyListener.onRelativeLocationUpdated(
							this.relativeLocation, lastKnownMapArray, date);
				}
			}
		}
	}

	/**
	 * Applies once more than OS_LOCATION_THRESHOLD + 2 requests go unanswered and both location
	 * flags allow it. The main listener then gets an error and the OS location; the indoor-only
	 * listener gets only the error.
	 */
	private void reportInvalidLocationResponse() {
		// Based on the number of requests free, report an invalid response
		// Also switch to OS location if there is no response from Mist server
		if (this.shouldSendLocationResponseAlways && this.shouldSwitchToOSLocation && numMessageSentWithNoResponseCounter > OS_LOCATION_THRESHOLD + 2) {
			if (this.mstCentralManagerListener != null){
				this.mstCentralManagerListener.onMistErrorReceived("No response from Mist. Switching to OS Location", new Date());
			// Send OS Location
				this.mstCentralManagerListener.onLocationUpdated(getCurrentOSLocation(), null, SourceType.OS, new Date());
			}
			if (this.mstCentralManagerIndoorOnlyListener != null) {
				this.mstCentralManagerIndoorOnlyListener.onMistErrorReceived("No response from Mist. Switching to OS Location", new Date());
			}
		}
	}

	/**
	 * Sends a burst only when healthCheckCounter is a multiple of 100. The corrective check calls
	 * it at 500, and during a poll the counter drops by one every 100 ms. Further bursts therefore
	 * go out at 400, 300, 200, 100 and 0, about 10 s apart. Outside a poll the counter stays where
	 * the last poll left it.
	 */
	private void sendHealthCheckPings() {
		if (healthCheckCounter%100 == 0) {
			for (int i=0; i< HEALTH_CHECK_PING_COUNT; i++){
				webSocketManagerProducer.sendHealthCheckPing(); // health check ping over the websocket
				webSocketManagerProducer.sendTimeRequest();
				getClientInformation();
			}
		}
	}

	/**
	 * Poll step that runs every 100 ms on the health thread. It reposts itself before doing any
	 * work and removes that post once finished. It finishes when the reply flag is seen or the
	 * counter drops below 0, about 50 s after a start at 500. Without a reply the socket is
	 * disconnected and isConnected cleared, so the next send tick reconnects. With a reply, the
	 * pass time is recorded.
	 */
	Runnable waitForHealthPong = new Runnable(){
		@Override
		public void run(){
			if (healthHandler != null) {
				healthHandler.postDelayed(this, 100);
			}
			healthCheckCounter--;
			sendHealthCheckPings();
			if (healthCheckCounter < 0 || didReceiveHealthCheckPingResponse) {
				System.out.println("Socket: CANCEL as didReceiveHealthCheckPingResponse = " + (didReceiveHealthCheckPingResponse ? "true" : "false"));

				// Stop polling once the health check is finished
				if (healthHandler != null) {
					healthHandler.removeCallbacks(this);
				}
				// Clears the executor fields that onHealthCheck also clears, so both ways out
				// leave the same idle state.
				if (scheduledFutureHealthCheck != null) {
					scheduledFutureHealthCheck.cancel(true);
				}
				scheduledFutureHealthCheck = null;
				scheduledExecutorServiceHealthCheck = null;
				// Lets the corrective check start a new poll later.
				isSendingHealthCheck = false;

				if (!didReceiveHealthCheckPingResponse) {
					webSocketManagerProducer.disconnect();
					isConnected = false;
					if (getEnabledPacketLogging())
						Utils.saveLogInFile(
								"packet_timestamp.txt",
								Utils.getDateString() + "\twaitForHealthPong didReceiveHealthCheckPingResponse false"
										,
								"WebSocket Client Timestamp\t Message|MessageObject Timestamp\t Seq Number");
				} else {
					lastHealthCheckPass = System.currentTimeMillis();
					if (mstCentralManagerListener != null) {
						mstCentralManagerListener
								.receivedLogMessageForCode(
										"Health check passed",
										MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeHealthCheck);
					}
					if (mstCentralManagerIndoorOnlyListener != null) {
						mstCentralManagerIndoorOnlyListener
								.receivedLogMessageForCode(
										"Health check passed",
										MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeHealthCheck);
					}
				}
			} else if (healthCheckCounter%800 == 0 && !didReceiveHealthCheckPingResponse) {
				// With the counter starting at 500 and the poll stopping below 0, this flush runs
				// only at 0, the last poll step before a failed check.
				System.out.println("Socket: HealthCheckCounter: " + healthCheckCounter);
				if (webSocketManagerProducer != null) {
					webSocketManagerProducer.flushOutStream();
				}
			}
		}
	};

	/**
	 * Method will start polling for a health check response on the health
	 * handler
	 */

	private synchronized void waitForSometimeForHealthResponse() {
		// Tells the listeners that a check is under way and posts the first poll step. Without a
		// health handler, which exists only between start and stop, no polling happens.
		if (INFO){
			MistLog.i(tag, "Sent health check ping, waiting");
		}
		if (this.mstCentralManagerListener != null) {
			this.mstCentralManagerListener
			.receivedLogMessageForCode(
					"Sent health check ping, waiting",
					MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeHealthCheck);
		}
		if (this.mstCentralManagerIndoorOnlyListener != null) {
			this.mstCentralManagerIndoorOnlyListener
					.receivedLogMessageForCode(
							"Sent health check ping, waiting",
							MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeHealthCheck);
		}
		if(healthHandler != null) {
			healthHandler.post(waitForHealthPong);
		}
	}

	/**
	 * Method will send a location set by the app as latitude / longitude.
	 */
	public void sendAppModifiedLocation(LatLng modifiedLocation) {
		// Sends an app-chosen latitude and longitude right away as an ondemand-location-zone
		// message and also leaves it for the next regular packet. It needs a connected socket and
		// a loaded map with an id. The shared lock is held throughout, so the prepare thread
		// cannot consume the location halfway.
		JSONObject basicDeviceInfo;
		try{
			lock.lock();
			appModifiedLocationLatLong = modifiedLocation;
			// The header from basicInformation formats currentDateTime with df, and both exist
			// only after preparePacketToSend has run once.
			basicDeviceInfo = basicDeviceInfo();
			if (isConnected && mstMap != null && mstMap.mapId != null
					&& appModifiedLocationLatLong != null) {
				try {

					JSONObject messageObject = basicInformation(basicDeviceInfo, false);
					// mobile-client-production becomes ondemand-location-zone-production.
					messageObject.put("Topic", topic.replace("mobile-client", "ondemand-location-zone"));
					messageObject.put("Type", "BLE");
					messageObject.put("MapName", mstMap.mapId);
					messageObject.put("Latitude", modifiedLocation.latitude);
					messageObject.put("Longitude", modifiedLocation.longitude);

					JSONObject last_coordinates = new JSONObject();
					// Metres from the map origin, rounded; both values are 0 when the map has no
					// origin.
					last_coordinates.put("X",
							this.getXWithMapOrigin(getMapOrigin(), modifiedLocation));
					last_coordinates.put("Y",
							getYWithMapOrigin(getMapOrigin(), modifiedLocation));

					messageObject.put("Estimate", last_coordinates);

					last_coordinates = new JSONObject();
					last_coordinates.put("Lat", modifiedLocation.latitude);
					last_coordinates.put("Long", modifiedLocation.longitude);

					messageObject.put("EstimateLatLong", last_coordinates);

					if (mstCentralManagerListener != null) {
						mstCentralManagerListener
								.receivedLogMessageForCode(
										"Begin sending app modified location",
										MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeSentJSON);
					}
					if (mstCentralManagerIndoorOnlyListener != null) {
						mstCentralManagerIndoorOnlyListener
								.receivedLogMessageForCode(
										"Begin sending app modified location",
										MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeSentJSON);
					}
					if (shouldCompressData){
						webSocketManagerProducer.sendAppModifiedLocation(MistCompression.getCompressedStream(messageObject));
						// send a compressed stream
					}
					else{
						webSocketManagerProducer.sendAppModifiedLocation(messageObject);
					}

				} catch (JSONException e) {
					if (ERROR)
						MistLog.e(tag,
								"JSON Extraction error while sending location request. "
										+ e.getMessage());
				}
			} else {
				if (DEBUG) {
					if(isConnected){
						MistLog.d(tag, "MSTMap is null or MSTMap object has a null id");
					}else {
						MistLog.d(tag, "Connection is down");
					}
				}
			}
		}catch (NullPointerException e){
			// A null location, a null topic or a missing date formatter ends up here and is only
			// logged.
			if(ERROR){
				MistLog.e(tag, "NPE in sendAppModifiedLocationLatLong when modifiedLocation = " + modifiedLocation + " and appModifiedLocationLatLong = " + appModifiedLocationLatLong );
			}
		}finally{
			lock.unlock();
		}
	}

	/**
	 * Method will send a location set by the app as X / Y on the map.
	 */
	public void sendAppModifiedLocationXY(double x, double y) {
		// Same as sendAppModifiedLocation, but with map X and Y given directly. The values stay
		// pending for the next regular packet whether or not the connection allows an immediate
		// send.
		JSONObject basicDeviceInfo = basicDeviceInfo();
		appModifiedLocationX = x;
		appModifiedLocationY = y;
		didAppModifiedLocationXY = true;
		if (isConnected && mstMap != null && mstMap.mapId != null) {
			try {

				JSONObject messageObject = basicInformation(basicDeviceInfo, false);
				messageObject.put("Topic", topic.replace("mobile-client", "ondemand-location-zone"));
				messageObject.put("Type", "BLE");
				messageObject.put("MapName", mstMap.mapId);

				JSONObject last_coordinates = new JSONObject();
				last_coordinates.put("X", appModifiedLocationX);
				last_coordinates.put("Y", appModifiedLocationY);

				messageObject.put("Estimate", last_coordinates);

				if (mstCentralManagerListener != null) {
					mstCentralManagerListener
							.receivedLogMessageForCode(
									"Begin sending app modified location",
									MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeSentJSON);
				}
				if (mstCentralManagerIndoorOnlyListener != null) {
					mstCentralManagerIndoorOnlyListener
							.receivedLogMessageForCode(
									"Begin sending app modified location",
									MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeSentJSON);
				}
				if (shouldCompressData){
					webSocketManagerProducer.sendAppModifiedLocation(MistCompression.getCompressedStream(messageObject));
					// sends a compressed stream
				}
				else{
					webSocketManagerProducer.sendAppModifiedLocation(messageObject);
				}

			} catch (JSONException e) {
				if (ERROR)
					MistLog.e(tag,
							"JSON Extraction error while sending location request. "
									+ e.getMessage());
			}
		} else {
			if (DEBUG) {
				if(isConnected){
					MistLog.d(tag, "MSTMap is null or MSTMap object has a null id");
				}else {
					MistLog.d(tag, "Connection is down");
				}
			}
		}
	}
    /**
     * Builds one request packet. The date is stamped first because every later header call formats
     * it. Linear acceleration and magnetic heading are refreshed before getSensorDataToSend reads
     * them. The packet is returned even when a step fails, holding whatever was added before the
     * failure. The method also sets the static shouldSend that the send tick passes on.
     */
    private JSONObject preparePacketToSend(JSONArray beaconArray) {
        JSONObject messageObject = new JSONObject();
        try {
            JSONObject deviceInformation = basicDeviceInfo();

            if (DEBUG) {
                MistLog.d(tag, "Sending data to Mist Cloud: UUID = " + getMistUUID());
            }

            try {

                // Created on first use and reused for every packet; basicInformation depends on
                // it.
                if(df == null) {
                    df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSS'Z'"
                            , Locale.US);
                    tz = TimeZone.getTimeZone("UTC");
                    df.setTimeZone(tz);
                }
                Date now = new Date();

                // Gap between this packet and the previous one, 0 for the first. It is reported to
                // the debug listener as the send rate.
                long timeDiffMS = 0;
                if (currentDateTime != null) {
                    timeDiffMS = now.getTime() - currentDateTime.getTime();
                }
                currentDateTime = now;
                currentTimeInMilliseconds = System.currentTimeMillis();
                provideSendRateForDebug(timeDiffMS);

                basicInformation(messageObject, deviceInformation);

                backgroundInformation(messageObject);

                // Overwrites the Debug block set by basicInformation with a fuller one that also
                // holds NoInternet, Connection and Battery.
                checkIfDebugInfoToSend(messageObject);

                getLinearAcceleration();

                getMagneticHeading();

                getSensorDataToSend(messageObject);

                getMapDataToSend(messageObject);

                getLatencyDataToSend(messageObject);

                getAppModifiedLocationToSend(messageObject);

                getTestDataToSendIfApplicable(messageObject);

                JSONObject packetStats = null;
                try {
                    packetStats = packetStats();
                    if (packetStats != null) {
                        messageObject.put("Stats", packetStats);
                    }
                } catch (JSONException e) {
                    if (ERROR) {
                        MistLog.e(tag, "JSONException in getting the packet Stats " + e.getMessage());
                    }
                }

                // Beacons are considered only while the beacon manager is collecting. Otherwise
                // the packet carries an empty Beacon array and is marked not to send.
                if(mistBeaconManager != null && mistBeaconManager.isBeaconCollectionOn()) {
                    JSONArray tempBeaconInfo = beaconArray;
                    // In background mode, switch to resting once the sending window has elapsed
                    if (appMode == AppMode.BACKGROUND && backgroundState == BackgroundState.Sending && sendStart > 0 && System.currentTimeMillis() - sendStart > ((sendDurationInBackgroundInMins * 60) + 60) * 1000) {
                        backgroundState = BackgroundState.Resting;
                        restStart = System.currentTimeMillis();
                        shouldStopAndDisconnect = true;
                    }

                    // An empty scan counts toward noBeaconsHeard, and a non-empty one resets it.
                    if (tempBeaconInfo != null) {
                        if (tempBeaconInfo.length() > 0) {
                            noBeaconsHeard = 0;
                        } else {
                            noBeaconsHeard++;
                        }
                        // The first 20 consecutive beaconless packets still go out with an empty
                        // Beacon array. From the 21st on, packets are marked not to send until a
                        // beacon is heard.
                        if (noBeaconsHeard <= 20) {
                            onlyTopBeams(tempBeaconInfo);

                            // Static flag that sendMethod reads on the send thread.
                            shouldSend = true;

                            messageObject.put("Beacon", tempBeaconInfo);

                            String beaconTypes = null;
                            JSONArray beaconFrames = null;

                            if(mistBeaconManager != null) {
                                beaconTypes = mistBeaconManager.getBeaconTypesInformation();
                                beaconFrames = mistBeaconManager.getBeaconFrameInformation();
                            }

                            if (beaconTypes != null) {
                                messageObject.put("BeaconType", beaconTypes);
                            } else {
                                messageObject.put("BeaconType", "");
                            }

                            if (beaconFrames != null) {
                                messageObject.put("BeaconFrame", beaconFrames);
                            } else {
                                messageObject.put("BeaconFrame", new JSONArray());
                            }

                            // A Clear alert goes out only once after a no-beacons alert.
                            if(isSentAlertBeaconHeard == false && getIfShouldSendAlerts()) {
                                sendAlerts("Started hearing VBLEs/beams/third party beacons again", "Clear");
                                isSentAlertBeaconHeard = true;
                            }

                        } else {
                            shouldSend = false;

                            tempBeaconInfo = new JSONArray();

                            messageObject.put("Beacon", tempBeaconInfo);

                            if(getIfShouldSendAlerts()) {
                                isSentAlertBeaconHeard = false;
                                sendAlerts("No VBLEs/Beams/Third party beacons are heard", "Alert");
                            }
                        }
                        // The debug listener sees this packet's beacons with their RSSI counts.
                        provideBeaconInfoForDebug(tempBeaconInfo);
                    } else {
                        // A null scan counts toward noBeaconsHeard and marks the packet not to
                        // send right away.
                        shouldSend = false;
                        noBeaconsHeard++;
                        tempBeaconInfo = new JSONArray();
                        messageObject.put("Beacon", tempBeaconInfo);

                        if(getIfShouldSendAlerts()) {
                            isSentAlertBeaconHeard = false;
                            sendAlerts("No VBLEs/Beams/Third party beacons are heard", "Alert");
                        }
                    }
                } else {
                    shouldSend = false;
                    JSONArray tempBeaconInfo = new JSONArray();
                    messageObject.put("Beacon", tempBeaconInfo);
                }

                // Restart the beacon manager after every 20 packets without beacons
                if (noBeaconsHeard > 0 && noBeaconsHeard % 20 == 0) {
                    if (mistBeaconManager != null) {
                        mistBeaconManager.restart();
                    }
                }
            } catch (JSONException e) {
                if (ERROR) {
                    MistLog.e(tag, "JSON Extraction error while sending location request. " + e.getMessage());
                }
            }
        } catch (Exception e) {
            MistLog.e(TAG, "Exception while preparing paccket for sending. " + e.getMessage());
        }
        return messageObject;
    }

    /**
     * ArrayBlockingQueue.add throws when the queue is full, so a full cache drops its oldest
     * packet first. With 60 queued, one is removed and the new packet brings the count back to 60.
     */
    private synchronized void addToNoInternetCache(MessageObject messageObject) {
        if(messageObjectBlockingQueue.size() >= NO_INTERNET_CACHE_MAX_SIZE) {
            popFromNoInternetCache();
            messageObjectBlockingQueue.add(messageObject);
        } else {
            messageObjectBlockingQueue.add(messageObject);
        }
    }

    /**
     * Removes the oldest cached packet and returns its JSON. Returns null when the cache is empty
     * or the entry holds no JSON.
     */
    private synchronized JSONObject popFromNoInternetCache() {
        if(messageObjectBlockingQueue != null && messageObjectBlockingQueue.size() > 0) {
            JSONObject jsonObject = null;
            MessageObject messageObject = messageObjectBlockingQueue.remove();
            if(messageObject != null) {
                jsonObject = messageObject.getJsonObject();
            }
            return jsonObject;
        }
        return null;
    }

    /**
     * Marks a replayed packet with isRetry true. Returns null if the flag cannot be added.
     */
    private synchronized JSONObject addFlagToRequestsInCache(JSONObject requestObject) {
        try {
            requestObject.put("isRetry", true);
            return requestObject;
        } catch (JSONException e) {
            if(ERROR) {
                MistLog.e(tag, "JSONException in addFlagToRequestsInCache");
            }
            return null;
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private synchronized void send(boolean shouldMessageBeSent) {
        isSending = true;

        JSONObject deviceInformation = basicDeviceInfo();
        sendInformation(shouldMessageBeSent, deviceInformation);
    }

    /**
     * Deep copy of the pending packet through its string form, with a Debug object that is empty
     * when the packet had none.
     */
    private JSONObject getFullMessageObjectForDR() throws JSONException {
        JSONObject copiedMessageObject = new JSONObject(messageObject.toString());
        JSONObject debugInfo = new JSONObject();
        if (copiedMessageObject != null && copiedMessageObject.has("Debug")) {
            debugInfo = copiedMessageObject.getJSONObject("Debug");
        }
        copiedMessageObject.put("Debug", debugInfo);
        return copiedMessageObject;
    }

    /**
     * Logs a map JSON and, when it has one, its nested wayfinding entry.
     */
    private void logMapInfoForDebug(JSONObject mapInJson) {
        MistLog.i("GoLogApp", "calling storeMapInfo with data :  ");
        MistLog.i("GoLogApp", mapInJson.toString());
        if (mapInJson.has("wayfinding")) {
            try {
                MistLog.i("GoLogApp", "wayfinding -> micello : " + mapInJson.getJSONObject("wayfinding").getJSONObject("micello").toString());
            } catch (Exception e) {
                MistLog.e("GoLogApp", "error while getting wayfinding from map data " + e.toString());
            }
        }
    }

    /**
     * Sends the packet to the local engine and writes the answer back into the same packet. This
     * adds LocationEstimates, DrParams and DRVersion, plus DRInternals only when requested.
     * relativeLocation is taken from the Client or Backend estimate, Raw or Snapped, as the map's
     * locationDotSource says. Only JSONException is caught here; anything else, such as a null
     * map, goes up to prepareData and skips the rest of that tick.
     */
    private void calculateDeadReckoningEstimatesAndAppendResults(JSONObject messageObject) {
        try {
            JSONObject respMsgObj = LocalCloud.getInstance().getDrEstimates(messageObject);
            if (isWriteDRResultEnabled) {
                saveFile("dr_response_recording.txt", respMsgObj);
            }
            Log.i(TAG, respMsgObj != null ? respMsgObj.toString() : "respMsgObj is null");
            if (respMsgObj != null && respMsgObj.has("LocationEstimates")) {
                MistLog.i("GoLogApp", "Go response");
                MistLog.i("GoLogApp", respMsgObj.getJSONObject("LocationEstimates").toString());
                if (getEnabledPacketLogging()) {
                    String respString = respMsgObj.getJSONObject("LocationEstimates").toString();
                    Utils.saveLogInFile("packet_timestamp.txt", Utils.getDateString() + "\tDR Response " + respString, "WebSocket Client Timestamp\t Message|MessageObject Timestamp\t Seq Number");
                }
                messageObject.put("LocationEstimates", respMsgObj.getJSONObject("LocationEstimates"));
                drDotEstimate = respMsgObj.getJSONObject("LocationEstimates").getJSONObject("Client");
                leDotEstimate = respMsgObj.getJSONObject("LocationEstimates").getJSONObject("Backend");
                drClientHeading = drDotEstimate.getJSONObject("Snapped").optDouble("Heading");
                drOffsetHeading = respMsgObj.getJSONObject("LocationEstimates").getJSONObject("Offset").getJSONObject("Raw").optDouble("Heading");

                // Motion is judged by the engine from this tick's linear acceleration; without
                // samples it is false.
                boolean hasMotion = this.updatedLinearAcceleration != null && LocalCloud.getInstance().detectMotion(this.updatedLinearAcceleration);
                JSONObject jsonObject;

                // Client estimates become Device points and Backend estimates become Cloud points.
                // An unknown source falls back to the snapped client estimate.
                switch (mstMap.locationDotSource) {
                    case DRRaw:
                        jsonObject = drDotEstimate.optJSONObject("Raw");
                        relativeLocation = getMstPointFromDRJson(jsonObject, true);
                        break;
                    case DRSnapped:
                        jsonObject = drDotEstimate.optJSONObject("Snapped");
                        relativeLocation = getMstPointFromDRJson(jsonObject, true);
                        break;
                    case LERaw:
                        jsonObject = leDotEstimate.optJSONObject("Raw");
                        relativeLocation = getMstPointFromDRJson(jsonObject, false);
                        break;
                    case LESnapped:
                        jsonObject = leDotEstimate.optJSONObject("Snapped");
                        relativeLocation = getMstPointFromDRJson(jsonObject, false);
                        break;
                    default:
                        jsonObject = drDotEstimate.optJSONObject("Snapped");
                        relativeLocation = getMstPointFromDRJson(jsonObject, true);
                        break;
                }
                relativeLocation.setHasMotion(hasMotion);
            }

            if (respMsgObj != null && respMsgObj.has("DrParams")) {
                messageObject.put("DrParams", respMsgObj.getJSONObject("DrParams"));
            }
            // DRInternals is included when it is always requested, or while an RF recording
            // started by startRFDiagRecording is running.
            if (respMsgObj != null && respMsgObj.has("DRInternals") && (shouldSendDRInternalsAlways || isStartRfRecordingInitiated)) {
                messageObject.put("DRInternals", respMsgObj.getJSONObject("DRInternals"));
            }
            if (respMsgObj != null && respMsgObj.has("DRVersion")) {
                messageObject.put("DRVersion", respMsgObj.getString("DRVersion"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            MistLog.e(TAG, "Exception in calculateDeadReckoningEstimatesAndAppendResults" + e.getMessage());
        }
        MistLog.v(tag, "called local cloud dr estimate function");
    }


    /**
     * Appends the JSON as one line to a file in a folder under external storage, creating the
     * folder and the file when they are missing. If finding the folder fails, the path stays empty
     * and the file is looked up as a slash plus its name.
     */
    public void saveFile(String filename, JSONObject jsonObject) {
        String folderPath = "";
        BufferedWriter bw = null;
        FileWriter fw = null;
        try {
            File sdPath = new File(Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/Mist/");
            if (!sdPath.exists()) {
                sdPath.mkdirs();
                folderPath = sdPath.getAbsolutePath();
            } else if (sdPath.exists()) {
                folderPath = sdPath.getAbsolutePath();
            }

        } catch (Exception e) {
            Log.e(TAG, "error while creating folder");
            e.printStackTrace();
        }


        try {
            File file = new File(folderPath + File.separator + filename);
            // if file doesnt exists, then create it
            if (!file.exists()) {
                file.createNewFile();
            }
            fw = new FileWriter(file.getAbsoluteFile(), true);
            bw = new BufferedWriter(fw);
            bw.write(jsonObject.toString());
            bw.write("\n");
            bw.close();

        } catch (Exception e) {
            Log.e(TAG, "file not found");
            e.printStackTrace();
        } finally {
            try {
                if (bw != null)
                    bw.close();
            } catch (IOException ex) {

                Log.e(TAG, "IOException while saving file");
                ex.printStackTrace();

            }
        }
    }

    /**
     * Adds app-set location data to the packet once. A pending latitude and longitude wins and is
     * then cleared. Otherwise pending X and Y go out and are cleared; if neither is pending, X and
     * Y of -1 mark that nothing was set. For example, sendAppModifiedLocationXY(12, 7) gives
     * ModifiedEstimate_App {X:12, Y:7} in the next packet and {X:-1, Y:-1} after that.
     */
    private void getAppModifiedLocationToSend(JSONObject messageObject) throws JSONException {
        try {
            lock.lock();
            if (appModifiedLocationLatLong != null) {
                JSONObject latlongJSONObject = new JSONObject();
                latlongJSONObject.put("Lat", appModifiedLocationLatLong.latitude);
                latlongJSONObject.put("Long", appModifiedLocationLatLong.longitude);
                messageObject.put("ModifiedEstimateLatLong_App", latlongJSONObject);
                appModifiedLocationLatLong = null;
            } else if (didAppModifiedLocationXY == true) {
                JSONObject xyJSONObject = new JSONObject();
                xyJSONObject.put("X", appModifiedLocationX);
                xyJSONObject.put("Y", appModifiedLocationY);
                messageObject.put("ModifiedEstimate_App", xyJSONObject);
                didAppModifiedLocationXY = false;
            } else {
                appModifiedLocationX = -1;
                appModifiedLocationY = -1;

                JSONObject xyJSONObject = new JSONObject();
                xyJSONObject.put("X", appModifiedLocationX);
                xyJSONObject.put("Y", appModifiedLocationY);
                messageObject.put("ModifiedEstimate_App", xyJSONObject);
                didAppModifiedLocationXY = false;
            }

        } finally {
            lock.unlock();
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void onlyTopBeams(JSONArray tempBeaconInfo) {
        if (tempBeaconInfo.length() >= PRUNE_LIMIT) {
            try {
                lock.lock();

                while (tempBeaconInfo.length() > PRUNE_LIMIT) {
                    if (DEBUG) {
                        MistLog.d(tag, String.format(Locale.US, "Dropping %s since beam limit reached", tempBeaconInfo.get(tempBeaconInfo.length() - 1)));
                    }
                    // removes the last element of the array until only 100 are left
                    tempBeaconInfo.remove(tempBeaconInfo.length() - 1);
                }
            } catch (JSONException e) {
                if (ERROR) {
                    MistLog.e(tag, String.format(Locale.US, "JSONException %s in onlyTopBeacons", e.getMessage()));
                }
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * When debug info is on, replaces the packet's Debug object. The new object holds counters,
     * last position, outage length, map id, connection type and battery level, with an empty
     * string standing for no map id.
     */
    private void checkIfDebugInfoToSend(JSONObject messageObject) throws JSONException {
        if (shouldEnableDebugInfo) {
            JSONObject debugInfo = new JSONObject();
            debugInfo.put("NoBeacon", noBeaconsHeard);
            debugInfo.put("MapChange", mapChangeCounter);
            debugInfo.put("LastX", lastX);
            debugInfo.put("LastY", lastY);
            debugInfo.put("NoInternet", noInternet);
            if (mapIdFromLEResult != null && mapIdFromLEResult.length() > 0) {
                debugInfo.put("MapID", mapIdFromLEResult);
            } else {
                debugInfo.put("MapID", "");
            }

            debugInfo.put("Connection", DeviceInfo.INSTANCE.getConnectionType(application));
            debugInfo.put("Battery", DeviceInfo.INSTANCE.getBatteryLevel(application));
            if (messageObject != null) {
                messageObject.put("Debug", debugInfo);
            }
        }
    }


    /**
     * Reports the latest sizes MistCompression recorded, divided by 1024 and labelled kbps, so
     * 2048 bytes appears as 2.0kbps. The debug listener gets the compressed figure when
     * compression is on and the uncompressed one otherwise.
     */
    private JSONObject packetStats() throws JSONException {
        double uncompressed = MistCompression.uncompressedLength / 1024.0;
        double compressed = MistCompression.compressedLength / 1024.0;


        JSONObject packetStats = new JSONObject();
        packetStats.put("Uncompressed", "" + uncompressed + "kbps");
        packetStats.put("Compressed", "" + compressed + "kbps");
        packetStats.put("Compression", shouldCompressData ? "T" : "F");
        if ((shouldCompressData) && (mstCentralManagerDebugListener != null)) {
            mstCentralManagerDebugListener.onPacketsEgressUpdated(compressed, new Date());
        } else if (mstCentralManagerDebugListener != null) {
            mstCentralManagerDebugListener.onPacketsEgressUpdated(uncompressed, new Date());
        }

        return packetStats;
    }

    /**
     * Device block of every packet: client id, name, model, OS, version and, when known, MAC. The
     * name falls back to Anonymous until client information arrives.
     */
    private JSONObject basicDeviceInfo() {
        JSONObject deviceInformation = null;
        try {
            deviceInformation = new JSONObject();
            deviceInformation.put("UniqueID", mistUUID);
            if (clientName == null)
                clientName = "Anonymous";
            deviceInformation.put("Name", clientName);
            deviceInformation.put("Model", DeviceInfo.INSTANCE.getModelInfo());
            deviceInformation.put("OS", DeviceInfo.INSTANCE.getOSInfo());
            deviceInformation.put("Version", DeviceInfo.INSTANCE.getVersion());
            Context ctx = application.getApplicationContext();
            String macAddr = MistDeviceInfoManager.getClientMAC(ctx);
            if (macAddr != null && !macAddr.equals("")) {
                deviceInformation.put("MAC", macAddr);
            }

        } catch (JSONException e) {
            if (ERROR) {
                MistLog.e(tag, "JSONException getting basic device information");
            }
        }
        return deviceInformation;
    }
    /**
     * Builds a fresh header for app-modified location messages; with isRequest true it returns an
     * empty object. Its TestID suffix differs from the packet overload's. It formats
     * currentDateTime, so preparePacketToSend must have run once.
     */
    private JSONObject basicInformation(JSONObject deviceInformation, boolean isRequest) throws JSONException {
        JSONObject messageObject = new JSONObject();
        if(!isRequest) {
            messageObject.put("Topic", topic);
            messageObject.put("Hashkey", mistUUID);
            String dateString = df.format(currentDateTime);
            messageObject.put("Date", dateString);
            messageObject.put("TimeMs", currentTimeInMilliseconds);

            messageObject.put("MistID", mistUUID);

            messageObject.put("TestID", sdkName.concat("-beacon-restart-fix-mark-v2"));
            messageObject.put("SDKVersion", sdkVersion);
            messageObject.put("App", getAppName());
            messageObject.put("AppVersion", getAppVersion());
            messageObject.put("SeqNum", seqNum);

            messageObject.put("WebsocketNum", webSocketCounter);

            messageObject.put("TotalReqs", totalRequests);
            messageObject.put("TotalRsps", totalResponses);
            System.out.println("Socket: TotalReqs: "+ totalRequests + " TotalRsps: "+ totalResponses + " ∆: "+(totalRequests - totalResponses));
            if (mstCentralManagerDebugListener != null) {
                mstCentralManagerDebugListener.onLocationPacketStatsUpdated(totalRequests, totalResponses, dateString);
            }
            messageObject.put("CompassOffset",compassOffset);
            messageObject.put("UseOffset",useOffset);
            messageObject.put("DDead",dDead);

            if (shouldEnableDebugInfo) {
                JSONObject debugInfo = new JSONObject();
                debugInfo.put("NoBeacon", noBeaconsHeard);
                debugInfo.put("MapChange", mapChangeCounter);
                debugInfo.put("LastX", lastX);
                debugInfo.put("LastY", lastY);
                if (mapIdFromLEResult != null && mapIdFromLEResult.length() > 0) {
                    debugInfo.put("MapID", mapIdFromLEResult);
                } else {
                    debugInfo.put("MapID", "");
                }

                messageObject.put("Debug", debugInfo);
            }

            messageObject.put("Device", deviceInformation);
        }
        return messageObject;
    }

    /**
     * Writes the header of a regular packet into the given object. It holds topic, ids, UTC date
     * and epoch milliseconds, SDK and app versions, sequence and connection numbers, and request
     * totals. It also holds the compass options, a short Debug block and the device block.
     */
    private void basicInformation(JSONObject messageObject, JSONObject deviceInformation) throws JSONException {
        messageObject.put("Topic", topic);
        messageObject.put("Hashkey", mistUUID);
        String dateString = df.format(currentDateTime);
        messageObject.put("Date", dateString);
        messageObject.put("TimeMs", currentTimeInMilliseconds);

        messageObject.put("MistID", mistUUID);

        messageObject.put("TestID", sdkName.concat("-production"));
        messageObject.put("SDKVersion", sdkVersion);
        messageObject.put("App", getAppName());
        messageObject.put("AppVersion", getAppVersion());
        messageObject.put("SeqNum", seqNum);

        messageObject.put("WebsocketNum", webSocketCounter);

        messageObject.put("TotalReqs", totalRequests);
        messageObject.put("TotalRsps", totalResponses);
        System.out.println("Socket: TotalReqs: "+totalRequests+" TotalRsps: "+totalResponses + " ∆: "+(totalRequests - totalResponses));
        if (mstCentralManagerDebugListener != null) {
            mstCentralManagerDebugListener.onLocationPacketStatsUpdated(totalRequests, totalResponses, dateString);
        }
        messageObject.put("CompassOffset",compassOffset);
        messageObject.put("UseOffset",useOffset);
        messageObject.put("DDead",dDead);
        if (shouldEnableDebugInfo) {
            JSONObject debugInfo = new JSONObject();
            debugInfo.put("NoBeacon", noBeaconsHeard);
            debugInfo.put("MapChange", mapChangeCounter);
            debugInfo.put("LastX", lastX);
            debugInfo.put("LastY", lastY);
            if (mapIdFromLEResult != null && mapIdFromLEResult.length() > 0) {
                debugInfo.put("MapID", mapIdFromLEResult);
            } else {
                debugInfo.put("MapID", "");
            }

            messageObject.put("Debug", debugInfo);
        }

        messageObject.put("Device", deviceInformation);
    }

    /**
     * In background mode, adds the remaining sends in this window and the window lengths.
     * RemSendCount is minutes * 60 minus the sends so far, so 1.0 minute after 15 sends gives
     * 45.0. In foreground it only resets the send count.
     */
    private void backgroundInformation(JSONObject messageObject) throws JSONException {
        if (appMode == AppMode.BACKGROUND) {
            {
                JSONObject backgroundInfo = new JSONObject();
                backgroundInfo.put("RemSendCount", sendDurationInBackgroundInMins * 60 - backgroundSendCounter);
                backgroundInfo.put("RestInfo", "");
                backgroundInfo.put("SendIntMins", sendDurationInBackgroundInMins);
                backgroundInfo.put("RestIntMins", restDurationInBackgroundInMins);

                messageObject.put("Background", backgroundInfo);
            }
        } else {
            if (backgroundSendCounter > 0) backgroundSendCounter = 0;
        }
    }
    /**
     * Takes the pending packet, leaves an empty one in its place, and sends it if allowed.
     * Foreground always sends. Background sends only in the Sending state while fewer than
     * send-minutes * 60 packets have gone out, and otherwise switches to Resting. Every attempt
     * counts as a request and an unanswered message, even when queueOnly keeps it off the socket.
     * Afterwards it runs the corrective check, advances seqNum and sends any due metrics and logs.
     */
    private void sendInformation(boolean shouldMessageBeSent, JSONObject deviceInformation) {
        JSONObject tempObject = new JSONObject();
        boolean shouldSend = shouldMessageBeSent;
        try {
            // The swap locks on the packet object it takes.
            synchronized (messageObject) {
                tempObject = messageObject;
                messageObject = new JSONObject();
            }
        }
        catch (ConcurrentModificationException e) {
            if (ERROR) MistLog.e(tag, "ConcurrentModificationException");
            tempObject = null;
            shouldSend = false;
        }
        isSending = false;
        if (shouldSend) {
            try {
                if (isFirstTime) {
                    if (didGetBeacons) {
                        if (INFO) MistLog.i("Mist Info", "Got the beacons");
                    } else {
                        if (INFO) MistLog.i("Mist Info", "Waiting for beacons");
                    }
                }

                if (INFO) MistLog.i(tag, "Begin sending JSON. Waiting for LE results");

                if (mstCentralManagerListener != null) {
                    mstCentralManagerListener.receivedLogMessageForCode("Begin sending JSON. Waiting for LE results", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeSentJSON);
                    mstCentralManagerListener.receivedVerboseLogMessage("Begin sending JSON. Waiting for LE results");
                }

                if (mstCentralManagerIndoorOnlyListener != null) {
                    mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode("Begin sending JSON. Waiting for LE results", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeSentJSON);
                    mstCentralManagerIndoorOnlyListener.receivedVerboseLogMessage("Begin sending JSON. Waiting for LE results");
                }

                // With a 1.0 minute window, sends 1 to 60 pass this check and the 61st switches to
                // Resting.
                if (appMode == AppMode.FOREGROUND || (backgroundState == BackgroundState.Sending && backgroundSendCounter < sendDurationInBackgroundInMins * 60)) {
                    if (appMode == AppMode.BACKGROUND) {
                        backgroundSendCounter++;

                        // The first background send opens the window that preparePacketToSend
                        // times.
                        if (backgroundSendCounter == 1)
                            sendStart = System.currentTimeMillis();
                    }

                    if (shouldCompressData) {
                        totalRequests++;
                        String date = "";
                        if (tempObject != null) {
                            date = tempObject.optString("Date");
                        }
                        // Counted as sent even while queueOnly is set; the copy in the offline
                        // cache is then the one replayed on the next connection.
                        if(!queueOnly) {
                            webSocketManagerProducer.sendCompressedData(MistCompression.getCompressedStream(tempObject), seqNum, webSocketCounter, date);
                        }
                        numMessageSentWithNoResponseCounter++;
                        requestCounter++;
                        noInternet = 0;
                    } else {
                        totalRequests++;
                        String date = "";
                        if (tempObject != null) {
                            date = tempObject.optString("Date");
                        }
                        if(!queueOnly) {
                            webSocketManagerProducer.send(tempObject, seqNum, webSocketCounter, date);
                        }
                        numMessageSentWithNoResponseCounter++;
                        requestCounter++;
                        noInternet = 0;
                        // The plain path records its own byte size for packetStats.
                        byte[] message = null;
                        try {
                            message = tempObject.toString().getBytes("UTF-8");
                        } catch (UnsupportedEncodingException ignored) {
                            if (ERROR) MistLog.e(tag, "UnsupportedEncodingExcepion in getting uncompressed data lenght " + ignored.getMessage());
                        }
                        MistCompression.uncompressedLength = message.length;
                    }
                } else {
                    // Reached in background once the window's send budget is used up; the next
                    // background task run stops the managers.
                    if (backgroundState == BackgroundState.Sending && backgroundSendCounter >= sendDurationInBackgroundInMins * 60) {
                        backgroundState = BackgroundState.Resting;
                        restStart = System.currentTimeMillis();
                        shouldStopAndDisconnect = true;
                    }
                }
                // The corrective check runs after every attempt, whether the packet went out or
                // was only counted.
                checkIfCorrectiveActionNeedsToBeTaken();
                if(collectionStatus.equals("start") || collectionStatus.equals("accuracy")) {
                    sendStaticData(tempObject);
                    sendDataCollectionData(tempObject);
                }
                // seqNum advances with each attempt, so packets held back by queueOnly still use
                // up a number.
                seqNum++;
                if (DEBUG) MistLog.d(tag, String.format(Locale.US, "Sending packet %s with seq number %d and websocket counter %d", tempObject.toString(), seqNum, webSocketCounter));
                sentCount++;

                String dateString = new Date().toString();
                sendMetrics(deviceInformation, dateString);
                sendLogs(deviceInformation, dateString);

            }
            catch (ConcurrentModificationException e) {
                // A concurrent change while sending drops the packet. With both location flags on,
                // the main listener gets the OS location instead.
                if (WARN) MistLog.w(tag, String.format(Locale.US, "Dropping the packet with seq number %d and websocket counter %d", seqNum, webSocketCounter));
                sentCount = 0;

                if (shouldSendLocationResponseAlways) { //Always SDK responds back with location
                    if (shouldSwitchToOSLocation) {
                        Location currentOSLocation = mistLocationManager.getCurrentLocation();
                        Date date = new Date();
                        if (currentOSLocation != null) {
                            if (INFO) MistLog.i(tag, "onLocationUpdated: lat = " + currentOSLocation.getLatitude() + ", lng = " + currentOSLocation.getLongitude());
                            if (mstCentralManagerListener != null) {
                                mstCentralManagerListener.onLocationUpdated(new LatLng(currentOSLocation.getLatitude(), currentOSLocation.getLongitude()), null, SourceType.OS, date);
                            }
                        }
                    }
                }
            }
        } else {
            // Also reached when the prepare tick marked the packet not to send, for example after
            // 20 beaconless packets.
            if (WARN) MistLog.w(tag, String.format(Locale.US, "Dropping packet with seq num %d and websocket num %d", seqNum, webSocketCounter));
            sentCount = 0;
        }
    }

    /**
     * Asks LocalCloud which map the current beacons belong to and switches to it when it differs
     * from the current one. Without a map cache it requests maps once, provided site ids are
     * known. The map is then set on a later tick, when the cache exists and this method takes the
     * else branch.
     */
    private void changeMapIfRequired() {
        try {
            if (mistBeaconManager != null) {
                JSONArray tempBeaconInfo = mistBeaconManager.getBeaconInformation();
                if (tempBeaconInfo != null && tempBeaconInfo.length() > 0) {
                    JSONObject request = new JSONObject();
                    request.put("Beacon", tempBeaconInfo);
                    MistLog.w(tag,"H% : temp beacon is : "+ tempBeaconInfo.toString());
                    String mapId = LocalCloud.getInstance().getMapId(request);
                    if (mapId != null && mapId.trim().length() != 0) {
                        // A missing stored id, a missing map or a different id each count as a
                        // change.
                        if (mapIdFromLEResult == null || mstMap == null || !mapId.equals(mapIdFromLEResult) || !mstMap.mapId.equals(mapId)) {
                            if (mapCache == null && siteIdArray != null) {
                                if (!isMapRequested) {
                                    isMapRequested = true;
                                    mistRestApiManager.sendMapsQuery(siteIdArray);
                                }
                            } else {
                                mapIdFromLEResult = mapId;
                                getMapDetailsFromCache();
                                mapChangeCounter++;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            MistLog.e(tag, e.getMessage());
        }
    }

    /**
     * Passes all cached maps of the current map's site to LocalCloud, but only the first time a
     * list is found.
     */
    private void storeSiteMapListToLocalCloud() {
        try {
            JSONArray mapList = getListOfAllMapsBelongsToSameSite(mstMap.getSiteId());
            if (mapList != null && !isStoreSiteMapListToLocalCloudCalled) {
                isStoreSiteMapListToLocalCloudCalled = true;
                LocalCloud.getInstance().storeMapInfo(mapList);
            }
        } catch(Exception e) {
            MistLog.e(TAG, e.getMessage());
        }
    }

    /**
     * Returns the cached maps whose site_id equals the given id, or null for a null or empty id.
     */
    private JSONArray getListOfAllMapsBelongsToSameSite(String siteId) throws JSONException {
        JSONArray results = new JSONArray();

        if(siteId == null || "".equals(siteId)) {
            return null;
        }

        JSONObject jsonObject;
        for(int i = 0; i < mapCache.length(); i++) {
            jsonObject = mapCache.getJSONObject(i);
            if(jsonObject.has("site_id") && jsonObject.getString("site_id").equals(siteId)) {
                results.put(jsonObject);
            }
        }

        return results;
    }

    /**
     * Adds marker, virtual beacon sighting and comment data to a packet. A stop status gives one
     * last marker and then becomes none. Notes go into five packets, and a sixth call turns
     * commenting off: counts 0 to 4 add Notes and count 5 resets. Notes need commentTime and
     * commentedLocation to be set; a null one lands in the catch below.
     */
    private void getTestDataToSendIfApplicable(JSONObject messageObject) {
        try {
            JSONObject markerObj = null;

            if(collectionStatus.equals("start")) {
                markerObj = getMarkerJSONObject();
            }

            if(collectionStatus.equals("accuracy")) {
                markerObj = getMarkerJSONObject();
            }

            if(collectionStatus.equals("stop")) {
                markerObj = getMarkerJSONObject();
                collectionStatus = "none";
            }

            if(isDataCollectionOn && walkComment!=null && markerObj!=null) {
                markerObj.put("Comment", walkComment.replace("\n", ""));
            }

            if (markerObj != null && messageObject != null) {
                messageObject.put("Marker", markerObj);
            }

            // The sighting is reported once and then forgotten.
            if(didSpotVbeacon && messageObject!=null) {
                messageObject.put("Vbeacon", "Spotted a vbeacon at "+vbeaconSpotDate.toString());
                didSpotVbeacon = false;
                vbeaconSpotDate = null;
            }

            if(isCommentingModeOn && messageObject!=null) {
                if(commentCounter<5) {
                    JSONObject commentObject = new JSONObject();
                    commentObject.put("Date", commentTime.toString());
                    commentObject.put("Location", commentedLocation.latitude + ", " + commentedLocation.longitude);
                    commentObject.put("Comment", comment);
                    messageObject.put("Notes", commentObject);
                    commentCounter++;
                } else {
                    commentCounter = 0;
                    isCommentingModeOn = false;
                }
            }
        } catch (JSONException | NullPointerException e) {
            if (ERROR) MistLog.e("MistError","Error in marker");
        }
    }

    @NonNull
    private JSONObject getMarkerJSONObject() throws JSONException {
        JSONObject markerObj = new JSONObject();
        markerObj.put("Collection", collectionStatus.equals("stop") || collectionStatus.equals("none")?"collection is completed":"collection is in progress");
        if(DEBUG)MistLog.d(tag,"Collection is in progress");
        markerObj.put("Date", dateMarkerVisited);
        JSONObject markerTempObject  = new JSONObject();
        markerTempObject.put("X",startX);
        markerTempObject.put("Y",startY);
        markerObj.put("Actual", markerTempObject);
        markerTempObject  = new JSONObject();
        markerTempObject.put("X",endX);
        markerTempObject.put("Y",endY);
        markerObj.put("Dest", markerTempObject);
        markerTempObject  = new JSONObject();
        markerTempObject.put("X",staticX);
        markerTempObject.put("Y",staticY);
        markerObj.put("Current", markerTempObject);

        markerObj.put("StaticX", staticX);
        markerObj.put("StaticY", staticY);

        if(endX!=-1 && endY !=-1) {
            markerObj.put("Motion", 1);
            walkSecondsCounter = 0;
        }
        else markerObj.put("Motion", 0);
        if (!TextUtils.isEmpty(rfRecordingId)) {
            markerObj.put("RecordingId", rfRecordingId);
            markerObj.put("WaypointName", waypointName);
            if (collectionStatus.equalsIgnoreCase("start")) {
                markerObj.put("RecordingStatus", "IN_PROGRESS");
            } else if (collectionStatus.equalsIgnoreCase("stop")) {
                markerObj.put("RecordingStatus", "COMPLETED");
            }
        }
        return markerObj;
    }

    /**
     * Converts the map origin from pixels to metres using pixels per metre, rounded to three
     * decimals; 1000 px at 3 ppm gives 333.333. It is skipped unless a map with a positive ppm is
     * loaded.
     */
    private void getMapDataToSend(JSONObject messageObject) throws JSONException {
        if (mstMap != null &&  mstMap.ppm > 0
                && messageObject != null
                ) {
            messageObject.put("originX",Math.round( mstMap.originX / mstMap.ppm * Math.pow(10, NUM_OF_SIGNIFICANT_DIGITS)) / Math.pow(10, NUM_OF_SIGNIFICANT_DIGITS));
            messageObject.put("originY",Math.round( mstMap.originY / mstMap.ppm * Math.pow(10, NUM_OF_SIGNIFICANT_DIGITS)) / Math.pow(10, NUM_OF_SIGNIFICANT_DIGITS));
        }
    }

    /**
     * Puts each pending latency and counter value into this packet once and resets it to -1.
     * Latency, backend latency, response sequence number and response connection number also count
     * as proof that the server answers, so they refresh the health-check pass time.
     */
    private void getLatencyDataToSend(JSONObject messageObject) throws JSONException {
        System.out.println("Socket: RTT: "+responseLatency+" CloudRTT: "+backendLatency);
        if(responseLatency > -1 && messageObject!=null) {
            messageObject.put("Latency", responseLatency);
            responseLatency = -1;

            didReceiveHealthCheckPingResponse = true;
            lastHealthCheckPass = System.currentTimeMillis();
        }

        if(backendLatency > -1 && messageObject!=null) {
            messageObject.put("CloudLatency", backendLatency);
            backendLatency = -1;

            didReceiveHealthCheckPingResponse = true;
            lastHealthCheckPass = System.currentTimeMillis();
        }

        if(responseSeqNum > -1 && messageObject!=null) {
            messageObject.put("RspSeqNum", responseSeqNum);
            responseSeqNum = -1;

            didReceiveHealthCheckPingResponse = true;
            lastHealthCheckPass = System.currentTimeMillis();
        }

        if(responseWebsocketCounter > -1 && messageObject!=null) {
            messageObject.put("RspWSNum", responseWebsocketCounter);
            responseWebsocketCounter = -1;

            didReceiveHealthCheckPingResponse = true;
            lastHealthCheckPass = System.currentTimeMillis();
        }

        if(unansweredRequests > -1 && messageObject!=null) {
            messageObject.put("OutstReqs", unansweredRequests);
            unansweredRequests = -1;
        }

        if(timedOutRequests > -1 && messageObject!=null) {
            messageObject.put("TimeOutReqs", timedOutRequests);
            timedOutRequests = -1;
        }
    }
    /**
     * Decides whether there is "movement" from the linear acceleration readings. The assumption is that most
     * readings are close to 0.0, so a single reading above the threshold sets the 'motion' flag to true.
     * 
     * @param linearAccelerationInformation
     *            - a JSONArray of linear acceleration information from the device
     * @return true if at least one reading is above the threshold
     */
    private boolean calculateMotion(JSONArray linearAccelerationInformation) {
        // Counts samples whose squared magnitude exceeds 0.007 and reports motion when at least
        // one does. (0.05, 0.05, 0.05) gives 0.0075 and counts; (0.04, 0.04, 0.04) gives 0.0048
        // and does not.
        JSONArray tempSensorInfo = null;
        try {
            // The lock guards only the read of the reference; the array itself is read afterwards
            // without it.
            lock.lock();
            tempSensorInfo = linearAccelerationInformation;
        } finally {
            lock.unlock();
        }

        int numActivity = 0;
        if (tempSensorInfo != null && tempSensorInfo.length() > 0) {
            boolean[] isActive = new boolean[tempSensorInfo.length()];
            for (int i = 0; i < tempSensorInfo.length(); i++) {
                try {
                    JSONObject accJsonObject = tempSensorInfo.getJSONObject(i);
                    double norm = Math.pow(accJsonObject.getDouble("X"), 2) + Math.pow(accJsonObject.getDouble("Y"), 2) + Math.pow(accJsonObject.getDouble("Z"), 2);
                    if (norm > 0.007) {
                        isActive[i] = true;
                    } else {
                        isActive[i] = false;
                    }
                } catch (JSONException je) {
                }
            }

            for (int i = 0; i < isActive.length; i++) {
                numActivity += (isActive[i] ? 1 : 0);
            }
        }

        return (numActivity > 0);
    }

    /**
     * This function will prepare the sensor related information payload.
     * 
     * @param messageObject
     *            - The location request/response payload
     * @throws JSONException
     */
    private void getSensorDataToSend(JSONObject messageObject) throws JSONException {
        // Adds LinearAcc and then every other sensor block; before the first packet date exists,
        // LinearAcc is empty. With thinning on and more than 10 readings, 60 or more readings keep
        // indices 5, 11, 17 and so on, so 75 readings become 12. Between 11 and 59 readings, the
        // last 10 are kept. A null pointer anywhere skips the remaining sensor blocks of this
        // packet.
        try {
            if (mistSensorManager != null && mistSensorManager.isSensorCollectionOn()) {
                if (currentDateTime != null) {
                    // atomic block begins, so that no other threads can access the updatedLinearAcceleration variable
                    JSONArray tempSensorInfo = null;
                    try {
                        lock.lock();
                        tempSensorInfo = updatedLinearAcceleration;
                    } finally {
                        lock.unlock();
                    }

                    sensorAverage(tempSensorInfo);
                    if (!shouldSendAllSensorInformation && tempSensorInfo.length() > 10) {
                        // with 60 or more readings keep every sixth one, otherwise keep the last 10 readings
                        JSONArray newTempSensor = new JSONArray();
                        if (tempSensorInfo.length() >= 60) {
                            for (int i = 0; i < tempSensorInfo.length(); i++) {
                                if (i % 6 == 5) {
                                    newTempSensor.put(tempSensorInfo.get(i));
                                }
                            }
                        } else {
                            for (int i = tempSensorInfo.length() - 10; i < tempSensorInfo.length(); i++) {
                                newTempSensor.put(tempSensorInfo.get(i));
                            }
                        }
                        tempSensorInfo = newTempSensor;
                        if (tempSensorInfo != null) {
                            messageObject.put("LinearAcc", tempSensorInfo);
                        } else {
                            tempSensorInfo = new JSONArray();
                            messageObject.put("LinearAcc", tempSensorInfo);
                        }
                        newTempSensor = null;
                    } else {

                        if (tempSensorInfo != null) {
                            messageObject.put("LinearAcc", tempSensorInfo);
                        } else {
                            tempSensorInfo = new JSONArray();
                            messageObject.put("LinearAcc", tempSensorInfo);
                        }
                    }
                    tempSensorInfo = null;

                    // atomic block ends

                } else {
                    JSONArray tempSensorInfo = new JSONArray();
                    messageObject.put("LinearAcc", tempSensorInfo);
                    tempSensorInfo = null;
                }

                getCompassInformation(messageObject);
                getAltitudeInformation(messageObject);
                getGyroscope(messageObject);
                getGameRotationVector(messageObject);
                getDisplayOrientation(messageObject);
                // Rotation and geomagnetic rotation vectors are only cleared here; they are not
                // added to the packet.
                getRotationVector();
                getGeomagneticRotationVector();
                getGravity(messageObject);
                getRawAcceleration(messageObject);
                getMagneticField(messageObject);
            }
        } catch (NullPointerException e) {
            if (ERROR) {
                MistLog.e(tag, "NPE error while getting sensor data to send " + e.getMessage());
            }
        }
    }

    /**
     * This method will add the compass information to the request payload
     * 
     * @param messageObject
     *            - the payload to which we will add the compass information (as Compass key)
     * @throws JSONException
     */
    private void getCompassInformation(JSONObject messageObject) throws JSONException {
        // Adds this tick's heading samples as Compass, or an empty array, and sends one compass
        // calibration hint when low accuracy was flagged.
        JSONArray tempCompassInfo = null;
        try {
            lock.lock();
            tempCompassInfo = updatedMagneticHeading;
        } finally {
            lock.unlock();
        }

        if (tempCompassInfo != null) {
            messageObject.put("Compass", tempCompassInfo);
        } else {
            tempCompassInfo = new JSONArray();
            messageObject.put("Compass", tempCompassInfo);
        }

        if (shouldUpdateAppAboutHeadingAccuracy) {
            if (mstCentralManagerListener != null) {
                mstCentralManagerListener.onMistRecommendedAction(
                    "The Compass isn't calibrated. This will affect accuracy. Please" + " move the device in a figure 8 movement till this message disappears.");
            }
            if (mstCentralManagerIndoorOnlyListener != null) {
                mstCentralManagerIndoorOnlyListener.onMistRecommendedAction(
                    "The Compass isn't calibrated. This will affect accuracy. Please" + " move the device in a figure 8 movement till this message disappears.");
            }
            shouldUpdateAppAboutHeadingAccuracy = false;
        }

    }

    /**
     * This function will add the raw acceleration to the location request payload
     * 
     * @param messageObject
     *            - the payload to add the raw acceleration information (as key RawAcc)
     * @throws JSONException
     */

    private void getRawAcceleration(JSONObject messageObject) throws JSONException {
        // Takes the raw acceleration samples gathered since the last packet and leaves an empty
        // buffer, so samples are not repeated across packets.
        JSONArray tempRawAcceleration = null;
        try {
            lock.lock();
            tempRawAcceleration = updatedRawAcceleration;
            updatedRawAcceleration = new JSONArray();

            if (tempRawAcceleration != null) {
                messageObject.put("RawAcc", tempRawAcceleration);
            } else {
                tempRawAcceleration = new JSONArray();
                messageObject.put("RawAcc", tempRawAcceleration);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * This function will add the magnetic field to the location request payload
     * 
     * @param messageObject
     *            - the payload to add the magnetic field information (as key MagneticField)
     * @throws JSONException
     */

    private void getMagneticField(JSONObject messageObject) throws JSONException {
        // Same swap as for raw acceleration, applied to magnetic field samples.
        JSONArray tempMagneticField = null;
        try {
            lock.lock();
            tempMagneticField = updatedMagneticField;
            updatedMagneticField = new JSONArray();

            if (tempMagneticField != null) {
                messageObject.put("MagneticField", tempMagneticField);
            } else {
                tempMagneticField = new JSONArray();
                messageObject.put("MagneticField", tempMagneticField);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * This function will add the gravity to the location request payload
     * 
     * @param messageObject
     *            - the payload to add the gravity information (as key Gravity)
     * @throws JSONException
     */

    private void getGravity(JSONObject messageObject) throws JSONException {
        // Same swap as for raw acceleration, applied to gravity samples.
        JSONArray tempGravity = null;
        try {
            lock.lock();
            tempGravity = updatedGravity;
            updatedGravity = new JSONArray();

            if (tempGravity != null) {
                messageObject.put("Gravity", tempGravity);
            } else {
                tempGravity = new JSONArray();
                messageObject.put("Gravity", tempGravity);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * This function will add the quaternion (game rotation vector) to the location request payload
     * 
     * @param messageObject
     *            - the payload to add the game rotation vector information (as key Quaternion)
     * @throws JSONException
     */

    private void getGameRotationVector(JSONObject messageObject) throws JSONException {
        // Same swap, applied to game rotation vector samples, which include W.
        JSONArray tempGameRotationVector = null;
        try {
            lock.lock();
            tempGameRotationVector = updatedGameRotationVector;
            updatedGameRotationVector = new JSONArray();

            if (tempGameRotationVector != null) {
                messageObject.put("Quaternion", tempGameRotationVector);
            } else {
                tempGameRotationVector = new JSONArray();
                messageObject.put("Quaternion", tempGameRotationVector);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * This function will add the Gyroscope information to the location request payload
     * 
     * @param messageObject
     *            - the payload to add the Gyroscope information (as key Gyroscope)
     * @throws JSONException
     */

    private void getGyroscope(JSONObject messageObject) throws JSONException {
        // Same swap, applied to gyroscope samples.
        JSONArray tempGyroscopeInfo = null;
        try {
            lock.lock();
            tempGyroscopeInfo = updatedGyroscope;
            updatedGyroscope = new JSONArray();

            if (tempGyroscopeInfo != null) {
                messageObject.put("Gyroscope", tempGyroscopeInfo);
            } else {
                tempGyroscopeInfo = new JSONArray();
                messageObject.put("Gyroscope", tempGyroscopeInfo);
            }

            // Also empties the uncalibrated gyroscope buffer, whose samples are not sent.
            updatedUncalibratedGyroscope = new JSONArray();
        } finally {
            lock.unlock();
        }
    }
    /**
     * This function will add the mean pressure information to the location request payload
     * 
     * @param messageObject
     *            - the payload to add the altitude information (as key MilliBars)
     * @throws JSONException
     */
    @SuppressWarnings("deprecation")
    private void getAltitudeInformation(JSONObject messageObject) throws JSONException {

        // Averages the pressure readings buffered since the last packet, so readings 1000 and 1002
        // give 1001. Listeners get the mean whenever a buffer existed, and 0.0 for an empty one.
        // With pressure sending off, the packet carries 0.0 but listeners still get the measured
        // mean.
        JSONArray tempAltitudeInfo = null;
        try {
            lock.lock();
            tempAltitudeInfo = updatedAltitude;
            updatedAltitude = new JSONArray();
        } finally {
            lock.unlock();
        }

        pressure = 0.0;
        if (tempAltitudeInfo != null) {
            double sum = 0.0;
            for (int i = 0; i < tempAltitudeInfo.length(); i++) {
                sum += tempAltitudeInfo.getDouble(i);
            }
            if (tempAltitudeInfo.length() > 0) {
                pressure = sum / tempAltitudeInfo.length();
            }
            if (mstCentralManagerListener != null) {
                mstCentralManagerListener.onPressureUpdated(pressure, new Date());
            }
            if (mstCentralManagerIndoorOnlyListener != null) {
                mstCentralManagerIndoorOnlyListener.onPressureUpdated(pressure, new Date());
            }
        }
        if (!shouldSendPressure) {
            pressure = 0.0;
        }
        messageObject.put("MilliBars", pressure);
    }

    /**
     * This function resets the buffered geomagnetic rotation vector information
     * 
     * @throws JSONException
     */

    private void getGeomagneticRotationVector() throws JSONException {
        try {
            lock.lock();
            updatedGeomagneticRotationVector = new JSONArray();
        } finally {
            lock.unlock();
        }
    }

    /**
     * This function resets the buffered rotation vector information
     * 
     * @throws JSONException
     */
    private void getRotationVector() throws JSONException {
        try {
            lock.lock();
            updatedRotationVector = new JSONArray();
        } finally {
            lock.unlock();
        }
    }

    /**
     * This function computes latitude from the Y coordinate which has to be shown in the form of latitude and longitude.
     * 
     * @param y
     *            - the Y coordinate in mist coordinate system
     * 
     * @return the latitude corresponding to the Y coordinate
     */
    private double convertedLatitude(double y) {
        // Turns metres south of the origin into latitude: 57.2957... is degrees per radian and
        // 6.378137E06 is the equatorial radius in metres. 111.32 m south of latitude 37.0 gives
        // 37.0 - 0.001 = 36.999. The result is rounded to five decimals, about a metre. Without an
        // origin it returns 0.0, which receiveLocationData treats as no location.
        if (getMapOrigin() != null) {
            // degrees per radian * (distance / earth radius in metres)
            double dLat = getMapOrigin().latitude - (57.29577951308232 * (y / 6.378137E06));
            dLat = dLat * 100000;
            dLat = Math.round(dLat);
            dLat = dLat / 100000;
            return dLat;
        } else {
            // fall back code
            return 0.0;
        }
    }

    /**
     * This function computes longitude from the X coordinate which has to be shown in the form of latitude and
     * longitude.
     * 
     * @param x
     *            - the X coordinate in mist coordinate system
     * 
     * @return the longitude corresponding to the X coordinate
     */
    private double convertedLongitude(double x) {
        // Metres east of the origin become degrees, widened by 1/cos(latitude) because meridians
        // converge. At latitude 60, where the cosine is 0.5, 55.66 m gives 0.0005 / 0.5 = 0.001
        // degrees.
        if (getMapOrigin() != null) {

            double dLong = getMapOrigin().longitude
                + 57.29577951308232 * (x / 6.378137E06) / Math.cos(Math.toRadians(getMapOrigin().latitude));
            dLong = dLong * 100000;
            dLong = Math.round(dLong);
            dLong = dLong / 100000;
            return dLong;
        } else {
            // fall back code
            return 0.0;
        }
    }
    /**
     * Handles one location reply, or null for a missing one. A reply resets the unanswered count
     * and is stored in LocalCloud. It is parsed only when ReplyPath, XFloat, YFloat and MapName
     * are all present; otherwise X and Y stay 0 and the location becomes null. Coordinates are
     * optionally smoothed, converted and given to the main listener with a latency-based source
     * type. A null reply gives the main listener the OS location instead.
     */
    private void receiveLocationData(String leResponse) {

        receivedMessage = leResponse;
        if (receivedMessage != null) {
            if (VERBOSE) {
                MistLog.v(tag, String.format(Locale.US, "Received location response: %s", receivedMessage));
            }

            numMessageSentWithNoResponseCounter = 0;
            isLastKnownLocationResponsePossible = true;
            String id = null;
            String timestamp = null;
            double x = 0.0, y = 0.0;
            boolean hasMotion = false;
            double rad = 0.0;
            double prob = 0.0;
            boolean mot = false;
            boolean angleSet = false, speedSet = false;
            double angle = 0.0, speed = 0.0;
            String mapIDReceived = null;
            if (VERBOSE) {
                MistLog.v(tag, String.format(Locale.US, "Received %s as location response", receivedMessage));
            }

            canShowMarker = true;
            noResponseIdleTimeCounter = 0;
            try {
                JSONObject obj = new JSONObject(receivedMessage);

                if (!isDRUnitTestModeEnabled) {
                    // Stored before parsing, so the local engine sees every reply, even one that
                    // fails the checks below.
                    LocalCloud.getInstance().storeEpResponse(obj, responseLatency);
                }

                if (obj.has("ReplyPath") && obj.has("XFloat") && obj.has("YFloat") && obj.has("MapName")) {

                    providePleAndInterceptForDebug(obj);

                    if (DEBUG) {
                        MistLog.d(tag, String.format(Locale.US, "Converted location response to JSON as %s", obj.toString()));
                    }

                    @SuppressWarnings("unused")
                    String replyPath = obj.getString("ReplyPath");

                    if (obj.has("UniqueID")) {
                        id = obj.getString("UniqueID");
                    }

                    if (obj.has("Timestamp")) {
                        timestamp = obj.getString("Timestamp");
                    }

                    x = obj.getDouble("XFloat");
                    y = obj.getDouble("YFloat");
                    mapIDReceived = obj.getString("MapName");
                    if (obj.has("AngleSet") && obj.has("Angle")) {
                        angleSet = obj.getBoolean("AngleSet");
                        angle = obj.getDouble("Angle");
                    }

                    timeLastResponseReceived();

                    if (obj.has("SpeedSet") && obj.has("Speed")) {
                        speedSet = obj.getBoolean("SpeedSet");
                        speed = obj.getDouble("Speed");
                    }

                    // Angles are normalised to 0–360, so -30 becomes 330.
                    if (angle < 0) {
                        angle += 360;
                    }

                    if (VERBOSE) {
                        MistLog.v(tag, String.format(Locale.US, "Location response: id %s, timestamp %s, x %f, y %f map %s", id, timestamp, x, y, mapIDReceived));
                    }

                    lastX = x;
                    lastY = y;

                    hasMotion = obj.getBoolean("Motion");

                    // Radius and Probability are read as ints. A missing one ends parsing in the
                    // catch below, after X, Y and the map name have already been taken.
                    rad = obj.getInt("Radius");
                    prob = obj.getInt("Probability");
                    mot = obj.getBoolean("Motion");

                    // backend latency reported in the response
                    if (obj.has("InfoFromTerminator")) {
                        JSONObject infoFromTerminator = obj.getJSONObject("InfoFromTerminator");
                        if (infoFromTerminator.has("Latency_ms"))
                            backendLatency = infoFromTerminator.getDouble("Latency_ms");
                    }

                    if (DEBUG) {
                        MistLog.d(tag, "receiveLocationData: " + obj);
                    }

                }
            } catch (JSONException e) {
                if (ERROR) {
                    MistLog.e(tag, "JSON Extraction error while parsing location response. " + e.getMessage());
                }
                mistLoggingMetricsHub.reportLogMessage("Issue parsing the location response: " + receivedMessage, MistOriginator.CENTRAL_MANAGER, MistLogType.ISSUE_PARSING_JSON);
                mistLoggingMetricsHub.increaseMetrics(MistOriginator.CENTRAL_MANAGER, MistLogType.ISSUE_PARSING_JSON);
            }

            didReceiveLocationResponse = false;

            // With smoothing off the windows are dropped, so turning it back on starts from an
            // empty window.
            if (!isSmoothingOn) {

                if (xPrevious != null) {
                    xPrevious = null;
                }
                if (yPrevious != null) {
                    yPrevious = null;
                }
                if (DEBUG) {
                    MistLog.d(tag, "Smoothing Off");
                }

                responseString = "X " + x + " Y " + y;
            } else {

                if (DEBUG) {
                    MistLog.d(tag, "Smoothing On");
                }

                x = averageX(x);
                y = averageY(y);
                // The text form keeps two decimals, so 3.14159 becomes 3.14.
                double tempX = Math.round(x * 100);
                tempX = tempX / 100;
                double tempY = Math.round(y * 100);
                tempY = tempY / 100;

                responseString = "X " + tempX + " Y " + tempY;

                if (DEBUG) {
                    MistLog.d(tag, "Response " + responseString);
                }
            }

            // update the map if needed
            MSTMap[] mapArray = null;
            if (mstMap != null) {
                mapArray = new MSTMap[1];
                mapArray[0] = mstMap;
            }
            Date now = new Date();
            totalResponses++;
            responseCounter++;

            // first get Lat and Long
            double dLat = convertedLatitude(y);
            double dLong = convertedLongitude(x);
            if (VERBOSE) {
                MistLog.d(tag, String.format(Locale.US, "Converted latitude=%f, longitude=%f", dLat, dLong));
            }

            // Either coordinate being exactly 0 counts as no location, which also covers a missing
            // map origin.
            if ((dLat == 0) || (dLong == 0)) {
                if (WARN) {
                    MistLog.w(tag, "MSTCentralManager: setting the lat long to null");
                }
                location = null;
            } else {
                MistLog.i(tag, "MSTCentralManager: setting the lat long");
                location = new LatLng(dLat, dLong);
            }

            if (INFO) {
                MistLog.i(tag, "Receiving location with map");
            }

            String locMsg = location == null ? "onLocationUpdated: location = NULL" : "onLocationUpdated: lat = " + location.latitude + ", lng = " + location.longitude;

            if (INFO) {
                MistLog.i(tag, locMsg);
            }

            SourceType sourceType = SourceType.MIST;

            // Latency is whatever didUpdateLatency stored just before this call, and 0 is reported
            // as unknown lag. A reply arriving through onOtherResponse keeps the current value,
            // which is -1 once a packet has carried it and gives MIST.
            if (responseLatency > NETWORK_LATENCY_THRESHOLD_MS) { // Mist latency is too high
                sourceType = SourceType.MISTLAGGY;
            } else if (responseLatency == 0) {
                sourceType = SourceType.MISTUNKNOWNLAG;
            }

            // Only the main listener receives the absolute location; the indoor-only listener gets
            // the status messages.
            if (mstCentralManagerListener != null) { // Now notify the user with the location
                mstCentralManagerListener.receivedLogMessageForCode("Receiving location with map", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeReceivedLE);

                mstCentralManagerListener.receivedVerboseLogMessage("Receiving location with map");
                mstCentralManagerListener.onLocationUpdated(location, mapArray, sourceType, now);
            }

            if (mstCentralManagerIndoorOnlyListener != null) { // Now notify the user with the location
                mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode("Receiving location with map", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeReceivedLE);

                mstCentralManagerIndoorOnlyListener.receivedVerboseLogMessage("Receiving location with map");
            }

            String sHasMotion = hasMotion ? "1" : "0";
            String blueDotMsg = "BLUEDOT: Using LE (x=" + x + ", y=" + y + ", hasMotion=" + sHasMotion + ", latency=" + responseLatency + ", Type=" + 0 + ")";
            System.out.println(blueDotMsg);

            if (VERBOSE) {
                MistLog.v(tag, blueDotMsg);
            }

            if (mstCentralManagerListener != null && !isDRUnitTestModeEnabled) {
            }

            if (mstCentralManagerIndoorOnlyListener != null && !isDRUnitTestModeEnabled) {
            }

            if (location != null) {
                if (VERBOSE) {
                    MistLog.v(tag, "Location: " + timestamp + " Lat = " + location.latitude + "; Long = " + location.longitude);
                } else {
                    if (VERBOSE) {
                        MistLog.v(tag, "Relative Location:" + timestamp + " X = " + relativeLocation.x + " Y = " + relativeLocation.y);
                    }
                }
            }

        } else {
            // No response from Mist cloud, fall back to using the OS location and log this information so that it can be reported
            canShowMarker = false;
            noResponseIdleTimeCounter++;

            mistLoggingMetricsHub.reportLogMessage("No location response received from cloud. Switching to OS location", MistOriginator.CENTRAL_MANAGER, MistLogType.NO_MIST_LOCATION);

            Location currentOSLocation = mistLocationManager.getCurrentLocation();
            Date date = new Date();

            if (currentOSLocation != null && INFO) {
                MistLog.i(tag, "onLocationUpdated: lat = " + currentOSLocation.getLatitude() + ", lng = " + currentOSLocation.getLongitude());
            }

            if (mstCentralManagerListener != null && currentOSLocation != null) {
                mstCentralManagerListener.onLocationUpdated(new LatLng(currentOSLocation.getLatitude(), currentOSLocation.getLongitude()), null, SourceType.OS, date);
            }

            // after 8 calls without a response, send health check pings
            if (noResponseIdleTimeCounter == NO_RESPONSE_IDLE_TIME) {
                sendHealthCheckPings();
                noResponseIdleTimeCounter = 0;
            }

        }

    }

    /**
     * Returns a fixed one-entry beacon description parsed from a literal.
     */
    private JSONArray getDummyDeviceInfo() throws JSONException {

        JSONArray dummyJSONArray = new JSONArray(
                "[{\"UUID\":\"b425e4f2-ad72-11e6-8a23-0242ac110004\",\"Major\":1,\"Minor\":[2528,2529,2530,2531,2532,2533,2534,2535],\"Orientation\":90,\"X\":14.3784,\"Y\":13.9477, \"Mac\" : \"5c5b350e12ed\", \"MapId\" : \"85fbba9e-4e12-11e6-9188-0242ac110007\"}]");
        return dummyJSONArray;
    }
    private void timeLastResponseReceived() {
        timeOfLastEpResponse = System.currentTimeMillis();
    }
    /**
     * Inverse of convertedLongitude, in whole metres east of the origin. At latitude 60, 0.001
     * degrees east gives 6378137 * 0.001 * 0.5 / 57.2958 = 55.66, rounded to 56. Returns 0 without
     * an origin.
     */
    private double getXWithMapOrigin(LatLng mapOrigin, LatLng latLongLocation) {
        if (mapOrigin != null) {
            double radius = 6378137;
            double x = radius * (latLongLocation.longitude - mapOrigin.longitude)
                    * Math.cos(Math.toRadians(mapOrigin.latitude))
                    / (180 / Math.PI);
            x = Math.round(x);
            return x;
        } else {
            return 0;
        }
    }

    /**
     * Metres south of the origin, rounded: 0.001 degrees south gives 111.32, stored as 111.
     * Positive Y therefore points south.
     */
    private double getYWithMapOrigin(LatLng mapOrigin, LatLng latLongLocation) {
        if (mapOrigin != null) {
            double radius = 6378137;
            double y = radius * (mapOrigin.latitude - latLongLocation.latitude) / (180 / Math.PI);
            y = Math.round(y);
            return y;
        } else {
            return 0;
        }
    }
    /**
     * Moving average over the last five X values. After 1, 2, 3, 4 and 5 the window is full;
     * adding 10 drops the 1 and gives (2+3+4+5+10)/5 = 4.8. Before the window fills, it averages
     * the values it has.
     */
    private double averageX(double x) {
        double avgX = 0.0;
        if (xPrevious == null) {
            xPrevious = new ArrayList<>();
        }
        if (xPrevious.size() < FILTER_VALUE) {
            xPrevious.add(x);
        } else if (xPrevious.size() == FILTER_VALUE) {
            xPrevious.remove(0);
            xPrevious.add(x);
        }

        for (int i = 0; i < xPrevious.size(); i++) {
            avgX = avgX + xPrevious.get(i);
        }
        avgX = avgX / xPrevious.size();

        return avgX;
    }

    /**
     * Same five-value moving average for Y, with its own window.
     */
    private double averageY(double y) {
        double avgY = 0;
        if (yPrevious == null) {
            yPrevious = new ArrayList<>();
        }
        if (yPrevious.size() < FILTER_VALUE) {
            yPrevious.add(y);
        } else if (yPrevious.size() == FILTER_VALUE) {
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
        // Remote logging uses the given name as the session; onLoggingLevelChanged passes the
        // client id.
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

    /**
     * Also deletes the logcat capture file written by errorLogging.
     */
    public void disableDebugLogging() {
        this.enableDebugLogging = false;
        File filename = new File(Environment.getExternalStorageDirectory() + "/logfile.log");
        if (filename.exists()) {
            filename.delete();
        }
    }

    /**
     * Starts a logcat process that writes to logfile.log on external storage, replacing any
     * earlier file. ressurectLocationUpdates calls it only when debug logging is on and then turns
     * the flag off, so enableDebugLogging must be called again before each start.
     */
    protected void errorLogging() {
        try {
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
        // Needs the REST manager that start creates.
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
            // A non-empty offline cache is replaced, so packets from an earlier session are not
            // replayed.
            messageObjectBlockingQueue = new ArrayBlockingQueue<MessageObject>(NO_INTERNET_CACHE_MAX_SIZE);
        }
        // On API 21 and above, creates the socket, managers and send task through
        // ressurectLocationUpdates and then starts the prepare task. Below that it only reports an
        // error to both listeners.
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

    /**
     * Order matters here. initWebSocket creates the websocket manager that initiateManagers hands
     * to the REST manager, and the metrics hub must exist before the send task calls sendMetrics.
     * The flags reset below make the first connected send tick start the location manager again.
     * Also used to resume after a background rest and on return to foreground.
     */
    private void ressurectLocationUpdates() {

        try {
            lock.lock();
            if (DEBUG) {
                MistLog.d(tag, "Starting MSTCentralManager: ");
            }
            if (this.enableDebugLogging) {
                errorLogging();
            }
            //start websocket manager in order to receive messages from server
            initWebSocket();

            initiateManagers();
            if (mistLoggingMetricsHub == null) {
                mistLoggingMetricsHub = new MistLoggingMetricsHub();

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

    /**
     * Creates each missing manager. An existing beacon manager is stopped and started again, so a
     * new battery mode applies. The known beacon list is given to the beacon manager each time,
     * because a newly created one starts without it.
     */
    private synchronized void initiateManagers() {
        try {
            lock.lock();
            if (mistRestApiManager == null) {
                mistRestApiManager = new MistRestApiManager(webSocketManagerProducer, this);
                mistRestApiManager.setRestListener();
            }
            if (mistBeaconManager == null) {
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
                if (vBLEList != null && vBLEList.size() > 0) {
                    mistBeaconManager.setVBLEList(vBLEList);
                }


            } else {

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

    /**
     * Creates and starts the sensor manager once, with the configured scan rate when that rate is
     * positive.
     */
    private void startMistSensorManager() {
        if (mistSensorManager == null) {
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
        // Creates the websocket manager on the first call only, with the URI and topics of the
        // current environment. An unrecognised environment keeps the production URI and topics but
        // leaves the walk and static collection topics unset. Because of the null check,
        // setEnvironment after the first start does not move the socket.
        try {
            lock.lock();
            if (mistCommonManager == null) {
                mistCommonManager = new MistCommonManager(this);
            }

            if (webSocketManagerProducer == null) {
                hostUri = "wss://client-terminator.location-sdk.example:443/ws";
                topic = "mobile-client-production";
                logTopic = "mobile-logs-production";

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
            // thread and the handler are kept across starts; a run still pending from an earlier
            // start is removed, so one chain of the task runs.
            if (sendMethodHandlerThread == null) {
                sendMethodHandlerThread = new HandlerThread("sendMethodHandlerThread");
                sendMethodHandlerThread.start();
            }
            if (sendMethodHandler == null) {
                sendMethodHandler = new Handler(sendMethodHandlerThread.getLooper());
            }

            sendMethodHandler.removeCallbacks(sendMethodTask);
            sendMethodHandler.postDelayed(sendMethodTask, SEND_DURATION);

            // The health thread is created here so health-check polling can run; stop quits it.
            if (healthHandlerThread == null) {
                healthHandlerThread = new HandlerThread("HealthCheckHandlerThread");
                healthHandlerThread.start();
            }
            if (healthHandler == null) {
                healthHandler = new Handler(healthHandlerThread.getLooper());
            }

            // Refreshes device information from the access point on every start.
            MistDeviceInfoManager.getDeviceInfoFromAP(application.getApplicationContext());
            // Keep-alive heartbeats follow the stored flag on each start.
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
            // Reposting before the work keeps one run per second. After stop nulls the handler, a
            // late run does nothing and the chain ends.
            if (sendMethodHandler != null) {
                //self re-scheduling every 1 second
                sendMethodHandler.postDelayed(this, SEND_DURATION);
                sendMethod();
            }
        }
    };


    /**
     * Refreshes the linear acceleration data from MistSensorManager
     */
    private void getLinearAcceleration() throws JSONException {
        // Replaces the linear acceleration buffer with the sensor manager's current readings, or
        // an empty array when it has none. It runs only after a packet date exists, that is once
        // preparePacketToSend has stamped one.
        try {
            if (mistSensorManager != null && mistSensorManager.isSensorCollectionOn()) {
                if (currentDateTime != null) {
                    if (mistSensorManager != null) {
                        try {
                            lock.lock();
                            updatedLinearAcceleration = mistSensorManager.getSensorInformation();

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

    /**
     * Moves the heading samples collected by updateHeadingArray into the buffer that
     * getCompassInformation reads, and starts a new collection buffer.
     */
    private void getMagneticHeading() throws JSONException {
        try {
            lock.lock();
            updatedMagneticHeading = updatedHeading;
            updatedHeading = new JSONArray();

            if (updatedMagneticHeading == null) {
                updatedMagneticHeading = new JSONArray();
            }
        } finally {
            lock.unlock();
        }
    }


    /**
     * One prepare tick. It reports scanned beacons to both listeners, builds the packet, switches
     * map if needed and adds the local engine estimates. It then publishes positions, caches a
     * copy for replay and hands another copy to the send thread. The copies go through strings, so
     * the cache, the hand-off and the working object share no JSON objects. Any exception ends the
     * tick before the caching and the hand-off.
     */
    private void prepareData() {
        try {
            Log.v(TAG, "prepareData START");

            JSONArray tempBeaconInfo = null;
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

            addToNoInternetCache(new MessageObject(new JSONObject(messageObject.toString()), messageObject.optString("Date")));

            this.messageObject = new JSONObject(messageObject.toString());
        } catch (Exception e) {
            Log.e(TAG, "Exception in prepareData" + e.getMessage());
        }

    }


    /**
     * Prepare task, posted every 1000 ms on the prepare thread while its handler is set.
     */
    private Runnable prepareDataTask = new Runnable() {
        @Override
        public void run() {
            if (prepareDataHandler != null) {
                //self re-scheduling every 1 second
                prepareDataHandler.postDelayed(this, 1000);
                prepareData();
            }
        }
    };
    /**
     * One send tick. With internet and a connected socket, it handles outage recovery, runs
     * first-time setup, and either refreshes sites or sends the pending packet. With internet but
     * no socket, it reconnects. Without internet, it records the outage start and reports its
     * length to the debug listener.
     */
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

                // An outage from T to T+45 s gives noInternet 45, reported in Debug until a send
                // resets it.
                if (lastInternetDown != null) {
                    noInternet = (new Date().getTime() - lastInternetDown.getTime()) / 1000;
                    MistLog.i(tag, "No internet for " + noInternet);
                    lastInternetDown = null;
                    if (getIfShouldSendAlerts())
                        sendAlerts(String.format("Internet has been down for %d secs", noInternet), "CLEAR");
                }

                if (isFirstTime) {
                    if (INFO) MistLog.i("Mist Info", "Starting Mist beacon");
                    // stopAllManagers stops the location manager only while isLocationCollectionOn is
                    // set.
                    if (mistLocationManager == null) {
                        mistLocationManager = new MistLocationManager(this, application, sdkName);
                    }
                    mistLocationManager.start();
                    isLocationCollectionOn = true;
                    if (mistSensorManager == null) {
                        startMistSensorManager();
                    }
                    // The sites reply starts the beacons and zone stats queries, which fill the
                    // beacon lists that the map choice depends on.
                    mistRestApiManager.sendSitesQuery();

                    if (INFO) MistLog.i(tag, "Downloading sites");
                    if (mstCentralManagerListener != null)
                        mstCentralManagerListener.receivedLogMessageForCode("Downloading sites", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
                    if (mstCentralManagerIndoorOnlyListener != null)
                        mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode("Downloading sites", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
                    mistRestApiManager.sendClientInformationQuery();
                    isFirstTime = false;
                }
                // The counter goes up once per connected tick, so SEND_REST_REQUEST (28800) ticks
                // is about eight hours of connected time before sites are downloaded again. The
                // tick that refreshes sites skips sending.
                if (counterSinceLastRestRequest >= SEND_REST_REQUEST) {
                    mistRestApiManager.sendSitesQuery();
                    if (INFO) MistLog.i(tag, "Downloading sites");
                    if (mstCentralManagerListener != null)
                        mstCentralManagerListener.receivedLogMessageForCode("Downloading sites", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
                    if (mstCentralManagerIndoorOnlyListener != null)
                        mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode("Downloading sites", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
                    counterSinceLastRestRequest = 0;
                } else {
                    counterSinceLastRestRequest = counterSinceLastRestRequest + 1;
                    // The 900 ms gap against a 1000 ms tick allows one send per tick despite
                    // timing jitter. A tick is skipped only while the previous send is still
                    // taking the packet.
                    if (!isSending && (timeSent == -1 || (System.currentTimeMillis() - timeSent) >= 900))
                    {
                        timeSent = System.currentTimeMillis();
                        if (collectionStatus.equals("start"))
                            collectionCounter++;
                        // Passes the static flag set by the last prepare tick; false drops the
                        // pending packet.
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
            isConnectionToWebSocketInitated = false;
            if (DEBUG)
                MistLog.d(tag, "Connection to websocket is " + (isConnected ? "Up" : "Down"));
            if (WARN) MistLog.w(tag, "No Internet Connection");
            // The outage start is set only on the first offline tick, so the reported count grows
            // from that moment. The connected branch clears it once the socket is up again.
            if (lastInternetDown == null) lastInternetDown = new Date();

            if(mstCentralManagerDebugListener != null) {
                // Seconds since the outage began, as a whole number from long division, reported
                // on every offline tick.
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
        // Keeps the paths that have at least one node and returns the one at selectedIndex among
        // them. With three paths where the second has no nodes, index 1 gives the third. An index
        // outside the valid paths ends in the catch and returns null.
        JSONArray validPaths = new JSONArray();
        JSONObject resultPath = null;
        try {
            if (!TextUtils.isEmpty(siteSurveyPaths)) {
                JSONArray siteSurveyPathArray = new JSONArray(siteSurveyPaths);
                JSONObject siteSurveyPath = null;
                int index = 0;
                for (int i = 0; i < siteSurveyPathArray.length(); i++) {
                    if (siteSurveyPathArray.opt(i) != null)
                        siteSurveyPath = new JSONObject(siteSurveyPathArray.opt(i).toString());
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
        // Sends relativeLocation to both listeners every tick; it is null until the first
        // estimate. The advance listener gets all four estimates once both the client and backend
        // estimates exist.
        if (mstCentralManagerListener != null) {
            mstCentralManagerListener.onRelativeLocationUpdated(relativeLocation, new MSTMap[]{mstMap}, new Date());
        }
        if (mstCentralManagerIndoorOnlyListener != null) {
            mstCentralManagerIndoorOnlyListener.onRelativeLocationUpdated(relativeLocation, new MSTMap[]{mstMap}, new Date());
        }
        // The advance listener is told once the local engine has given its first estimates.
        if (mistLocationAdvanceListener != null && drDotEstimate != null && leDotEstimate != null) {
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

    /**
     * Reads X, Y and Heading as strings and parses them. A missing key yields an empty string,
     * whose parse throws, so the point is built only from the values parsed before it, without
     * type or heading. A missing Heading therefore keeps X and Y, and a null object gives (0, 0).
     */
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
    /**
     * Scales, rounds half up and scales back: round(3.14159, 2) gives 314.159, then 314, then
     * 3.14. Negative places throw IllegalArgumentException.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    /**
     * Connects only when the latest connectivity check found internet and no connection is open or
     * pending. If an attempt is already pending, it only sends an optional alert. Without
     * internet, the pending mark is cleared so the next online tick can try again.
     */
    private synchronized void reconnectConnection() {
        if (isInternetConnection && !isConnectionToWebSocketInitated && !isConnected) {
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
            // With isAppStarted false, a later FOREGROUND setAppMode can restart updates once a
            // background move has been seen.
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

    /**
     * Stops sending, health polling and keep-alive, and disconnects the socket. It keeps the
     * threads and handlers, so ressurectLocationUpdates can repost the send task later. The
     * prepare task keeps running.
     */
    private synchronized void terminateLocationUpdates() {
        try {
            lock.lock();
            if (VERBOSE) MistLog.v(sdkName, "Mist Manager Stop");
            mapIdFromLEResult = null;
            if (sendMethodHandler != null) {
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

    /**
     * Stops the WiFi, location, beacon and sensor managers that exist and nulls them, so the next
     * start makes new ones. The location manager is stopped only while location collection is
     * marked on. The REST, virtual beacon and common managers are kept.
     */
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

    /**
     * Used on entering background rest and on leaving background: the managers stop first, then
     * the socket.
     */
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

    /**
     * Full stop: managers, socket, keep-alive and the prepare task, with the send and health
     * threads quit and nulled. The websocket and REST managers survive, so a later start reuses
     * them. The lock is reentrant, so nested methods that take it again do not block.
     */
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

    /**
     * Waits 30 one-second ticks on its own thread and then starts the lab test. A second call
     * replaces the waiting timer.
     */
    public void startTestsForDurationInMins(long mins) {
        if (testLabTimer2 != null) {
            if (testLabRunnable2 != null) {
                testLabTimer2.removeCallbacks(testLabRunnable2);
                testLabRunnable2 = null;
            }
            testLabTimer2.getLooper().quitSafely();
            testLabTimer2 = null;
        }
        HandlerThread testLabHandlerThread2 = new HandlerThread("TestLab2");
        testLabHandlerThread2.start();
        testLabTimer2 = new Handler(testLabHandlerThread2.getLooper());
        final int[] counter = {0};
        final long duration = mins;
        // Wait 30 seconds before starting the tests
        testLabRunnable2 = new Runnable() {
            @Override
            public void run() {
                if (counter[0] == 30) {
                    testLabTimer2.removeCallbacks(testLabRunnable2);
                    testLabRunnable2 = null;
                    testLabTimer2.getLooper().quitSafely();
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

    /**
     * Starts the test only when none is running and the filter manager knows some virtual beacons.
     */
    private void startTestsNowForDurationInMins(final long mins) {
        if (!isInTestingLab) {
            if (MistFilterManager.listOfVBLEs != null && MistFilterManager.listOfVBLEs.keySet().size() > 0) {
                startTests(mins);
            } else {
                isInTestingLab = false;
            }
        }
    }

    /**
     * Copies the list into an Integer array in iteration order; [3, 1, 2] gives {3, 1, 2}.
     */
    public static Integer[] convertIntegers(ArrayList<Integer> integers) {
        Integer[] ret = new Integer[integers.size()];
        Iterator<Integer> iterator = integers.iterator();
        for (int i = 0; i < ret.length; i++) {
            ret[i] = iterator.next();
        }
        return ret;
    }

    /**
     * Hands the virtual beacons to the beacon manager, counts seconds until mins * 60 have passed,
     * and then marks the test finished; 2 minutes means 120 ticks.
     */
    private void startTests(final long mins) {
        isInTestingLab = true;
        if (MistFilterManager.listOfVBLEs != null && MistFilterManager.listOfVBLEs.size() > 0 && mistBeaconManager != null) {
            mistBeaconManager.setTestLabParametersArray(MistFilterManager.listOfVBLEs);
            if (testLabTimer != null) {
                if (testLabRunnable != null) {
                    testLabTimer.removeCallbacks(testLabRunnable);
                    testLabRunnable = null;
                }
                testLabTimer.getLooper().quitSafely();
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
                    if (counter[0] == (duration * 60)) {
                        isInTestingLab = false;
                        testLabTimer.removeCallbacks(testLabRunnable);
                        testLabRunnable = null;
                        testLabTimer.getLooper().quitSafely();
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
    /**
     * Used to check if internet is reachable.
     * @return Returns True if the internet is reachable.
     */


    public boolean checkInternetConnection() {
        // check internet connection
        ConnectivityManager cm = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Refreshes isInternetConnection from the active network, reports traffic counters to the
        // debug listener and sends reachability alerts. While offline it sets the outage start.
        // After INTERNET_DOWN_TOLERANCE it disconnects a connected socket, so the send tick
        // reconnects once the network is back.
        NetworkInfo activeNetwork = null;
        if (cm != null) {
            activeNetwork = cm.getActiveNetworkInfo();
        }
        // A connecting network counts as online too.
        isInternetConnection = activeNetwork != null
                && activeNetwork.isConnectedOrConnecting();
        //Functionality to send the network stats.
        if (activeNetwork != null && mstCentralManagerDebugListener != null) {
            double rxBytes = 0;
            double txBytes = 0;
            // Cellular reports mobile-only counters and any other network reports device-wide
            // totals. Both are in KiB, so 2048 bytes is reported as 2.0.
            if (activeNetwork.getType() != ConnectivityManager.TYPE_MOBILE) {
                rxBytes = (TrafficStats.getTotalRxBytes() / 1024.0);
                txBytes = (TrafficStats.getTotalTxBytes() / 1024.0);
                mstCentralManagerDebugListener.onOSProvidedPacketStatsUpdated(rxBytes, txBytes, new Date());
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                rxBytes = (TrafficStats.getMobileRxBytes() / 1024.0);
                txBytes = (TrafficStats.getMobileTxBytes() / 1024.0);
                mstCentralManagerDebugListener.onOSProvidedPacketStatsUpdated(rxBytes, txBytes, new Date());
            }
        }

        if (isInternetConnection) {
            // On a non-WiFi network, the reachable alert goes out at most once a minute and only
            // once until connectivity is lost. On WiFi it goes out right away, also only once
            // until a loss.
            if (activeNetwork == null || activeNetwork.getType() != ConnectivityManager.TYPE_WIFI) {
                if (lastInternetReachableAlert != null && ((new Date().getTime() - lastInternetReachableAlert.getTime()) > 60000)) {
                    lastInternetReachableAlert = new Date();
                    if (!isSentAlertInternetReachable && getIfShouldSendAlerts()) {
                        sendAlerts("Internet reachable", "Msg");
                        isSentAlertInternetReachable = true;
                    }
                }
            } else {
                if ((activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) && !isSentAlertInternetReachable && getIfShouldSendAlerts()) {
                    sendAlerts("Internet reachable", "Msg");
                    isSentAlertInternetReachable = true;
                }
            }


            MistLogParameters.getLoggingLevel();

        } else {

            // Send Alerts on Loss of Internet Connection
            if (getIfShouldSendAlerts()) {
                /**
                 * Setting "isSentAlertInternetReachable" as false because we have lost internet
                 */
                isSentAlertInternetReachable = false;
                sendAlerts("Internet not reachable", "Alert");
            }

            if (lastInternetDown == null) {
                lastInternetDown = new Date();
            }
            // Internet tolerance of 3 seconds before the socket is disconnected.
            if (System.currentTimeMillis() - lastInternetDown.getTime() >= INTERNET_DOWN_TOLERANCE) {
                if (isConnected) {
                    System.out.println("Internet blip -- Disconnect");

                    // Disconnect the socket
                    webSocketManagerProducer.disconnect();
                    isConnected = false;
                    if (getEnabledPacketLogging()) {
                        Utils.saveLogInFile("packet_timestamp.txt", Utils.getDateString() + "\tcheckInternetConnection reached internet tolerance","WebSocket Client Timestamp\t Message|MessageObject Timestamp\t Seq Number");
                    }
                }
            }

        }
        Log.v(TAG, "isInternetConnection:" + isInternetConnection);
        return isInternetConnection;
    }


    /**
     * Used to check if internet is reachable,
     * Checks if can ping www.google.com.
     * @return Returns True if the internet is reachable.
     */


    public boolean isInternetAvailable() {
        // Spawns a one-packet ping process and blocks the caller until it exits. Only exit status
        // 0 counts as reachable, and a failure to run the process returns false.
        Runtime runtime = Runtime.getRuntime();
        Process pingProcess;
        try {
            pingProcess = runtime.exec("ping -c 1 www.google.com");
            int returnVal = pingProcess.waitFor();
            return returnVal == 0;
        } catch (Exception e) {
            e.getMessage();
        }
        return false;

    }


    /**
     * Transforms a BLE UUID string into the dashed UUID format (8-4-4-4-rest)
     * @param string, the BLE UUID format string
     * @return Returns the string in the dashed UUID format
     */

    private String transformStringToUUIDFormat(String string) {
        // A string already dashed at positions 8, 13, 18 and 23 is returned as it is. Otherwise a
        // dash is added after each 8-4-4-4 group that lacks one, so
        // 0123456789abcdef0123456789abcdef becomes 01234567-89ab-cdef-0123-456789abcdef. Input
        // shorter than 24 characters throws.
        if ((string.charAt(8) == '-') && (string.charAt(13) == '-') && (string.charAt(18) == '-') && (string.charAt(23) == '-')) {
            return string;
        }

        String uuid = "";

        String substring1 = string.substring(0,8);
        String substring2 = string.substring(8,12);
        String substring3 = string.substring(12,16);
        String substring4 = string.substring(16,20);
        String substring5 = string.substring(20);

        if (string.charAt(8) != '-'){
            substring1 += "-";
        }
        if (string.charAt(13) != '-'){
            substring2 += "-";
        }
        if (string.charAt(18) != '-'){
            substring3 += "-";
        }
        if (string.charAt(23) != '-'){
            substring4 += "-";
        }

        uuid = substring1 + substring2 + substring3 + substring4 + substring5;
        return uuid;
    }

    /**
     * Representing action to perform onConnected Websocket, works as a callback in {@link #onConnected(WebSocket)}
     * @param websocket
     */

    @Override
    public void onConnected(WebSocket websocket) {
        // Runs when the socket opens. It replays the offline cache, then resets per-connection
        // state so maps, counters and sequence numbers start over for this connection.
        if (getEnabledPacketLogging()) {
            Utils.saveLogInFile("packet_timestamp.txt", Utils.getDateString() + "\tWebsocket onConnected","WebSocket Client Timestamp\t Message|MessageObject Timestamp\t Seq Number");
        }
        isConnectionUnderway = false;
        if (DEBUG) {
            MistLog.d(tag, "Connected to Mist Systems");
        }
        System.out.println("SDK To Mist Cloud Connection Check: Connected");
        MistLog.i(tag, "Connected to Mist Systems");
        if (mstCentralManagerListener != null) {
            mstCentralManagerListener
                    .receivedLogMessageForCode(
                            "Connected",
                            MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeConnected);
        }
        if (mstCentralManagerIndoorOnlyListener != null) {
            mstCentralManagerIndoorOnlyListener
                    .receivedLogMessageForCode(
                            "Connected",
                            MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeConnected);
        }

        // Set before the replay, so the send tick sees the socket as up while queueOnly holds back
        // live packets.
        isConnected = true;

        // Replays every cached packet in order with isRetry, always compressed, each with its own
        // TimeMs and date, and advances seqNum for each. queueOnly keeps the send tick off the
        // socket meanwhile.
        if (messageObjectBlockingQueue != null && messageObjectBlockingQueue.size() > 0) {
            queueOnly = true;
            int size = messageObjectBlockingQueue.size();
            for (int i = 0; i < size; i++) {
                JSONObject tempObject = addFlagToRequestsInCache(popFromNoInternetCache());
                long milliseconds = 0;
                try {
                    milliseconds = tempObject.getLong("TimeMs");
                } catch (JSONException e) {
                    if (ERROR) {
                        MistLog.e(tag, "JSON Exception " + e.getMessage());
                    }
                }
                webSocketManagerProducer.sendCompressedData(MistCompression.getCompressedStream(tempObject), seqNum, webSocketCounter,true,milliseconds,tempObject.optString("Date"));
                seqNum++;
            }
            queueOnly = false;
            if (messageObjectBlockingQueue == null) {
                messageObjectBlockingQueue = new ArrayBlockingQueue<MessageObject>(NO_INTERNET_CACHE_MAX_SIZE);
            }
        }else{
            queueOnly = false;
        }
        // Each connection starts over: maps and map id are forgotten, counters cleared, and seqNum
        // set to 1 after the replay has used the old numbers.
        mapCache = null;
        mapIDCache = null;

        // A connection made in background opens a new send window.
        if (appMode == AppMode.BACKGROUND) {
            backgroundState = BackgroundState.Sending;
            backgroundSendCounter = 0;
            sendStart = 0;
        }
        mapIdFromLEResult = null;

        if (VERBOSE) {
            MistLog.v(tag, String.format(Locale.US, "Map cache is null"));
        }
        numMessageSentWithNoResponseCounter = 0;
        seqNum = 1;
        noBeaconsHeard = 0;

        mapChangeCounter = 0;

        webSocketCounter++;
        // After a failed-ping disconnect (codes 998 or 999) the first-time downloads are skipped;
        // any other disconnect repeats them.
        if (!isReconnect) {
            isFirstTime = true;
        } else {
            isFirstTime = false;
        }

        isConnectionToWebSocketInitated = false;
    }


    /**
     * Representing action to perform onDisconnected Websocket, works as a callback in {@link #onDisconnected(WebSocket, int, String)}
     *
     * @param websocket
     * @param code
     * @param reason
     */

    @Override
    public void onDisconnected(WebSocket websocket, int code, String reason) {
        if (getEnabledPacketLogging()) {
            Utils.saveLogInFile("packet_timestamp.txt", Utils.getDateString() + "\tWebsocket onDisconnected " + reason,"WebSocket Client Timestamp\t Message|MessageObject Timestamp\t Seq Number");
        }
        isConnectionUnderway = false;
        // Live packets stay in the offline cache until the next connection.
        queueOnly = true;
        System.out.println("health: Disconnected from Mist Systems " + reason + " Code" + code);
        if (DEBUG) {
            MistLog.d(tag, "Disconnected from Mist Systems " + reason + " Code" + code);
        }
        // Codes 998 and 999 are logged as failed pings and mark the next connection as a
        // reconnect.
        if(code == 998){
            if (ERROR) {
                MistLog.e("Mist Health Check", "Ping to the websocket failed");
            }
            isReconnect = true;
        }else if(code == 999){
            if (ERROR) {
                MistLog.e(tag, "Ping to the websocket failed");
            }
            isReconnect = true;
        }

        else {
            if (WARN) {
                MistLog.w(tag, "Disconnected from Mist Systems " + reason + " Code" + code);
            }
        }
        isConnected = false;
        isConnectionToWebSocketInitated = false;
        MistLog.i(tag, "Disconnected from Mist cloud");
        if (mstCentralManagerListener != null) {
            mstCentralManagerListener
                    .receivedLogMessageForCode(
                            "Disconnected",
                            MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDisconnected);
        }
        if (mstCentralManagerIndoorOnlyListener != null) {
            mstCentralManagerIndoorOnlyListener
                    .receivedLogMessageForCode(
                            "Disconnected",
                            MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDisconnected);
        }
    }

    /**
     * Representing Health Check passed on the Websocket, works as a callback in {@link #onHealthCheck(WebSocket, String)}
     *
     * @param websocket
     */

    @Override
    public void onHealthCheck(WebSocket websocket, String message) {
        // Ends a running health check: the poll step sees the flag on its next run, stops and
        // records the pass.
        didReceiveHealthCheckPingResponse = true;
        lastHealthCheckPass = System.currentTimeMillis();
        System.out.println("Socket: HEALTH CHECK CLEARED: Received health check response");
        if (mstCentralManagerListener != null) {
            mstCentralManagerListener
                    .receivedLogMessageForCode(
                            "Health check passed",
                            MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeHealthCheck);
        }
        if (mstCentralManagerIndoorOnlyListener != null) {
            mstCentralManagerIndoorOnlyListener
                    .receivedLogMessageForCode(
                            "Health check passed",
                            MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeHealthCheck);
        }

        isSendingHealthCheck = false;
        if (scheduledFutureHealthCheck != null) {
            scheduledFutureHealthCheck.cancel(true);
        }
        scheduledFutureHealthCheck = null;
        scheduledExecutorServiceHealthCheck = null;
    }


    /**
     * Representing received time on the Websocket, works as a callback in {@link #onReceivedTime(WebSocket, String)}
     *
     * @param websocket
     * @param message
     */

    @Override
    public void onReceivedTime(WebSocket websocket, String message) {
        // A time reply counts as a sign of life for the health check.
        didReceiveHealthCheckPingResponse = true;
        lastHealthCheckPass = System.currentTimeMillis();
    }


    /**
     * Representing action on an Error , works as a callback in {@link #onError(Exception)}
     *
     * @param e
     */

    @Override
    public void onError(Exception e) {
        if (getEnabledPacketLogging()) {
            Utils.saveLogInFile("packet_timestamp.txt", Utils.getDateString() + "\tWebsocket onError " + e.getMessage(),"WebSocket Client Timestamp\t Message|MessageObject Timestamp\t Seq Number");
        }
        // Leaves the same state as a disconnect, without notifying listeners; the next online send
        // tick reconnects.
        queueOnly = true;
        isConnectionUnderway = false;
        isConnectionToWebSocketInitated = false;
        String trace = MistExceptionUtils
                .exceptionStackTraceToString(e);
        MistLog.d(tag, "onError: stacktrace = '" + trace + "'");
        e.printStackTrace();

        isConnected = false;
    }

    /**
     * Representing a message received on the Websocket, works as a callback in {@link #onMessage(WebSocket, String)}
     *
     * @param websocket
     * @param message   received message
     */

    @Override
    public void onMessage(WebSocket websocket, String message) {
        didReceiveHealthCheckPingResponse = true;
        lastHealthCheckPass = System.currentTimeMillis();
        if (VERBOSE) {
            MistLog.v(tag, "Received: " + message);
        }
    }


    /**
     * Representing action with the location response received , works as a callback in {@link #onLocationResponse(WebSocket, String, int)}
     *
     * @param websocket
     * @param message   JSON message details
     * @param handle    Identifying the packet
     */

    @Override
    public void onLocationResponse(WebSocket websocket, String message,
                                   int handle) {
        // Records the reply with the common manager for latency tracking but does not parse it.
        // Parsing happens through didUpdateLatency or onOtherResponse.
        didReceiveHealthCheckPingResponse = true;
        lastHealthCheckPass = System.currentTimeMillis();
        if (message.contains("ReplyPath")) {
            didReceiveLocationResponse = true;
            receivedMessage = message;
            receivedHandle = handle;
            if(receivedHandle > -1 && mistCommonManager !=null){
                mistCommonManager.setReceivedResponse(receivedHandle, System.currentTimeMillis(), message);
            }
            if (DEBUG) {
                MistLog.d(tag, "receivedReplyPath from onMessage: " + message);
            }
        }
    }


    /**
     * Representing action on receiving notification message , works as a callback in {@link #onNotificationMessage(WebSocket, String)}
     *
     * @param websocket
     * @param message   JSON message containing details about the received Notification
     */

    @Override
    public void onNotificationMessage(WebSocket websocket, String message) {
        didReceiveHealthCheckPingResponse = true;
        lastHealthCheckPass = System.currentTimeMillis();
        // getNotification is evaluated again for each use. A non-null result also goes to the
        // virtual beacon manager.
        if (NotificationCommon.getNotification(message) != null) {

            if (DEBUG) {
                MistLog.d(tag, "Notification " + NotificationCommon.getNotification(message));
            }
            if (mstCentralManagerListener != null) {
                mstCentralManagerListener.onNotificationReceived(new Date(), NotificationCommon.getNotification(message).toString());
            }
            if (mstCentralManagerIndoorOnlyListener != null) {
                mstCentralManagerIndoorOnlyListener.onNotificationReceived(new Date(), NotificationCommon.getNotification(message).toString());
            }
            if (mistVirtualBeaconManager != null) {
                mistVirtualBeaconManager.didReceiveClientMsg(message);
            }
        } else {
            if (DEBUG) {
                MistLog.d(tag, "Not Notification " + message);
            }
        }
    }


    /**
     * Representing the status message on the Websocket, works as a callback in {@link #onConnectionStatus(WebSocket, String)}
     *
     * @param websocket
     * @param message   status message in string
     */
    @Override
    public void onConnectionStatus(WebSocket websocket, String message) {
        if (INFO) {
            MistLog.i("Mist Info", "Status: " + message);
        }
        if (DEBUG) {
            MistLog.d(tag, "Status: " + message);
        }
    }


    /**
     * Representing JSONArray received from Mist queried sites, works as a callback in {@link #onSitesQuery(JSONArray)}
     *
     * @param jSONArray JSONArray of sites received from Mist Cloud
     */

    @Override
    public void onSitesQuery(JSONArray jSONArray) {

        String siteMsg = "Received sites from API: " + jSONArray.toString();
        didReceiveHealthCheckPingResponse = true;
        lastHealthCheckPass = System.currentTimeMillis();
        if (INFO) {
            MistLog.i(tag, siteMsg);
        }
        if (mstCentralManagerListener != null) {
            mstCentralManagerListener.receivedLogMessageForCode("Received sites from API", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
            mstCentralManagerListener.receivedVerboseLogMessage(siteMsg);
        }
        if (mstCentralManagerIndoorOnlyListener != null) {
            mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode("Received sites from API", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
            mstCentralManagerIndoorOnlyListener.receivedVerboseLogMessage(siteMsg);
        }

        // A site entry without an id leaves null at its index.
        siteIdArray = new String[jSONArray.length()];
        for (int i = 0; i < jSONArray.length(); i++) {
            try {
                siteIdArray[i] = jSONArray.getJSONObject(i).get("id").toString();
            } catch (JSONException e) {
                if (ERROR) {
                    MistLog.e(tag, "JSON Extraction error in Sites REST Query. " + e.getMessage());
                }
            }
        }

        // Site ids start the beacons and zone stats queries. Maps are queried here only when a map
        // refresh is due.
        mistRestApiManager.sendBeaconsQuery(siteIdArray);
        mistRestApiManager.sendZoneStats(siteIdArray);
        String downloadSitesMsg = "Downloading beacons for sites: " + Arrays.toString(siteIdArray);
        if (INFO) {
            MistLog.i(tag, downloadSitesMsg);
        }
        if (mstCentralManagerListener != null) {
            mstCentralManagerListener.receivedLogMessageForCode(downloadSitesMsg, MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
            mstCentralManagerListener.receivedVerboseLogMessage(downloadSitesMsg);
        }
        if (mstCentralManagerIndoorOnlyListener != null) {
            mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode(downloadSitesMsg, MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
            mstCentralManagerIndoorOnlyListener.receivedVerboseLogMessage(downloadSitesMsg);
        }

        if (isUpdateTime) {
            mapIdFromLEResult = null;
            mistRestApiManager.sendMapsQuery(siteIdArray);
            isUpdateTime = false;
        }
    }
    /**
     * Merges the org beacon lists into vBLEList by UUID and major, removing duplicate minors. If
     * UUID U with major 1 holds minors [2, 3], a new entry for U, major 1 with [3, 4] yields [2,
     * 3, 4]. beaconArray and majorMinorMap are then rebuilt, and listeners and the beacon manager
     * get the new list.
     */
    @Override
    public void onBeaconsQuery(ArrayList<JSONArray> payloads) {
        if (DEBUG) MistLog.d(tag, "onBeaconsQuery: "+ payloads);

        String beaconsMsg = "Received org beacons info";
        didReceiveHealthCheckPingResponse = true;
        lastHealthCheckPass = System.currentTimeMillis();
        if (INFO) MistLog.i(tag, beaconsMsg);

        if (mstCentralManagerListener != null) {
            mstCentralManagerListener.receivedLogMessageForCode(beaconsMsg, MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
            mstCentralManagerListener.receivedVerboseLogMessage(beaconsMsg);
        }
        if (mstCentralManagerIndoorOnlyListener != null) {
            mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode(beaconsMsg, MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
            mstCentralManagerIndoorOnlyListener.receivedVerboseLogMessage(beaconsMsg);
        }

        if (vBLEList == null) {
            vBLEList = new HashMap<String, HashMap<Integer, Integer[]>>();
        }

        MistFilterManager.procuredBeacon(payloads, orgId);
        didGetBeacons = true;

        for (JSONArray beaconsArray : payloads) {
            // Each payload goes to LocalCloud before parsing, so it is stored even when some of
            // its entries are skipped.
            LocalCloud.getInstance().storeSiteDevices(beaconsArray);
            for (int j = 0; j < beaconsArray.length(); j++) {
                try {
                    JSONObject jsonObject = beaconsArray.getJSONObject(j);
                    String vbleType = (String) jsonObject.get("type");
                    String vbleUUID = jsonObject.get("uuid").toString();
                    // org.json get throws JSONException for a missing key, and a major that is JSON
                    // null or not a number throws NumberFormatException. The catch below then
                    // skips only this beacon.
                    Integer vbleMajor = jsonObject.get("major") != null ? Integer.parseInt(jsonObject.get("major").toString()) : null;

                    // A beacon without a minors field is kept with no minors.
                    JSONArray minorsArray = new JSONArray();
                    if (jsonObject.has("minors")) {
                        minorsArray = (JSONArray) jsonObject.get("minors");
                    }
                    if (beaconsNotOnMap == null) {
                        beaconsNotOnMap = "";
                    }
                    // Merge this beacon's minors into the local vbleList under its UUID and major
                    if (vBLEList.keySet().contains(vbleUUID)) {
                        HashMap<Integer, Integer[]> tempMajorMinorList = vBLEList.get(vbleUUID);
                        if (tempMajorMinorList.keySet().contains(vbleMajor)) {
                            ArrayList<Integer> minorsNewArray = new ArrayList<Integer>(Arrays.asList(tempMajorMinorList.get(vbleMajor)));
                            for (int k = 0; k < minorsArray.length(); k++) {
                                Integer minor = minorsArray.getInt(k);
                                if (!minorsNewArray.contains(minor)) {
                                    minorsNewArray.add(minor);
                                }

                            }
                            Integer[] minorsArrayFinal = new Integer[minorsNewArray.size()];
                            minorsArrayFinal = minorsNewArray.toArray(minorsArrayFinal);
                            tempMajorMinorList.put(vbleMajor, minorsArrayFinal);
                        } else {
                            Integer[] minorsArrayFinal = new Integer[minorsArray.length()];
                            for (int k = 0; k < minorsArray.length(); k++) {
                                minorsArrayFinal[k] = minorsArray.getInt(k);
                            }
                            tempMajorMinorList.put(vbleMajor, minorsArrayFinal);
                        }
                        vBLEList.put(vbleUUID, tempMajorMinorList);
                    } else {
                        Integer[] minorsArrayFinal = new Integer[minorsArray.length()];
                        for (int k = 0; k < minorsArray.length(); k++) {
                            minorsArrayFinal[k] = minorsArray.getInt(k);
                        }
                        HashMap<Integer, Integer[]> tempMajorMinorList = new HashMap<Integer, Integer[]>();
                        tempMajorMinorList.put(vbleMajor, minorsArrayFinal);
                        vBLEList.put(vbleUUID, tempMajorMinorList);
                    }
                } catch (JSONException | NumberFormatException e) {
                    if (MSTCentralManager.ERROR) MistLog.e(tag, "JSON Extraction error in Beacons REST Query. " + e.getMessage());
                }
            }
        }

        // create beacon array
        beaconArray = new String[this.vBLEList.keySet().size()];
        beaconArray = vBLEList.keySet().toArray(beaconArray);
        // create majorMinorArray
        for (HashMap<Integer, Integer[]> majorMinorList : vBLEList.values()) {
            if (majorMinorMap == null) {
                majorMinorMap = new HashMap<Integer, Integer[]>();
            }
            majorMinorMap.putAll(majorMinorList);
        }
        // notify
        if (INFO) MistLog.i(tag, "onBeaconListUpdated: vbles = "+vBLEList.toString());
        if (this.mstCentralManagerListener != null) {
            this.mstCentralManagerListener.onBeaconListUpdated(this.vBLEList, new Date());
        }
        if (this.mstCentralManagerIndoorOnlyListener != null) {
            this.mstCentralManagerIndoorOnlyListener.onBeaconListUpdated(this.vBLEList, new Date());
        }

        if (mistBeaconManager != null) {
            mistBeaconManager.setVBLEList(this.vBLEList);
        }

        // Report the beacons that are not on the map
        if (beaconsNotOnMap != null && beaconsNotOnMap.length() > 0) {
            mistLoggingMetricsHub.reportLogMessage(beaconsNotOnMap, MistOriginator.CENTRAL_MANAGER, MistLogType.BEACON_NOT_ON_MAP);
            mistLoggingMetricsHub.increaseMetrics(MistOriginator.CENTRAL_MANAGER, MistLogType.BEACON_NOT_ON_MAP);
        }

    }

    /**
     * Merges the maps into the cache, lists their ids and then tries to load the current map id
     * from the cache.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onMapQuery(JSONArray payload) {
        didReceiveHealthCheckPingResponse = true;
        lastHealthCheckPass = System.currentTimeMillis();

        if (DEBUG) MistLog.d(tag, "onMapQuery: "+ payload);

        //updateMapCache and then extract ID list from it and finally get specific map's details from it.
        updateMapCache(payload);
        extractMapIDList();
        getMapDetailsFromCache();
    }

    /**
     * Appends the id of every cached map, accepting either ID or id.
     */
    private void extractMapIDList() {
        if (mapIDCache == null) {
            mapIDCache = new ArrayList<String>();
        }

        for (int j = 0; j < mapCache.length(); j++) {
            try {
                JSONObject rootJson = mapCache.getJSONObject(j);
                String ID = "";
                if (rootJson.has("ID")) {
                    ID = rootJson.getString("ID");
                    mapIDCache.add(ID);
                    if (rootJson.has("url")) {
                    }

                } else if (rootJson.has("id")) {
                    ID = rootJson.getString("id");
                    mapIDCache.add(ID);
                    if (rootJson.has("url")) {
                    }
                }
                if (VERBOSE)
                    MistLog.v(tag, String.format(Locale.US, "Adding map ID %s to Map ID list", ID));
            } catch (JSONException e) {
                if (ERROR) MistLog.e(tag, "JSONException in onMapQuery");
            }
        }
    }

    /**
     * The first payload becomes the cache itself. Later payloads replace entries with the same id,
     * ignoring case, and append new ones.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void updateMapCache(JSONArray payload) {

        if (mapCache == null) {
            if (DEBUG) MistLog.v(tag, String.format(Locale.US, "Map cache is null"));
            mapCache = payload;
            if (DEBUG)
                MistLog.v(tag, String.format(Locale.US, "Map cache is %s", mapCache.toString()));
        } else {
            if (DEBUG)
                MistLog.v(tag, String.format(Locale.US, "Map cache is %s", mapCache.toString()));
            JSONObject mapObject, cachedMapObject;
            try {
                for (int j = 0; j < payload.length(); j++) {
                    boolean found = false;
                    mapObject = (JSONObject) payload.get(j);
                    for (int k = 0; k < mapCache.length(); k++) {
                        cachedMapObject = (JSONObject) mapCache.get(k);
                        if (cachedMapObject.has("id") && mapObject.has("id") && cachedMapObject.getString("id").equalsIgnoreCase(mapObject.getString("id"))) {
                            // JSONArray.remove needs API 19, which is why this method and
                            // onMapQuery carry @TargetApi(KITKAT). The old entry is dropped and the
                            // new one appended, so updated maps move to the end of the cache.
                            mapCache.remove(k);
                            mapCache.put(mapObject);
                            found = true;
                            if (VERBOSE)
                                MistLog.v(tag, String.format(Locale.US, "Map Cache: Updating map for ID %s", mapObject.getString("id")));

                        }
                    }
                    if (!found) {
                        mapCache.put(mapObject);
                        if (VERBOSE) {
                            MistLog.v(tag, String.format(Locale.US, "Map Cache: Adding map for ID %s", mapObject.getString("id")));
                        }
                    }
                }
            } catch (JSONException e) {
                if (ERROR) MistLog.e(tag, "JSONException in map caching");
            }
        }
    }

    /**
     * Returns the cached map JSON whose id equals the current map id, or null.
     */
    private JSONObject getMapDetailsInJsonFromCache() {
        if (mapCache != null) {
            for (int j = 0; j < mapCache.length(); j++) {
                JSONObject rootJson = null;
                try {
                    rootJson = mapCache.getJSONObject(j);
                } catch (JSONException e) {
                    if (MSTCentralManager.ERROR)
                        MistLog.e(tag, "JSON Extraction error in Maps cache Query. " + e.getMessage());
                }

                /** Get the Map ID from the Location Engine result**/
                try {
                    if (rootJson.getString("id").equals(this.mapIdFromLEResult)) {

                        return rootJson;

                    }
                } catch (Exception e) {
                    if (MSTCentralManager.ERROR) MistLog.e(tag, "Caught exception. " + e.toString());
                    if (MSTCentralManager.ERROR)
                        MistLog.e(tag, "JSON Extraction error in getting Map ID from cache Query");
                }

            }
        }
        return null;
    }


    /**
     * Finds the cached entry for the current map id and builds mstMap from it. Maps of type google
     * get only an origin from latlng_tl. Image maps get URL, bitmap, size, scale, origin,
     * wayfinding and survey paths, site id and dot source. Then the site's maps go to LocalCloud,
     * listeners are told, and virtual beacons for the map are queried.
     */
    private void getMapDetailsFromCache() {
        JSONObject rootJson;
        if (mapCache != null) {
            for (int j = 0; j < mapCache.length(); j++) {
                rootJson = null;

                try {
                    rootJson = mapCache.getJSONObject(j);
                    if (VERBOSE)
                        MistLog.v(tag, String.format(Locale.US, "Found id %s and map object %s", rootJson.getString("id"), rootJson));
                } catch (JSONException e) {
                    if (MSTCentralManager.ERROR)
                        MistLog.e(tag, "JSON Extraction error in Maps REST Query. " + e.getMessage());
                }

                if (VERBOSE)
                    MistLog.v(tag, "Looking for Map id " + this.mapIdFromLEResult);
                /** Get the Map ID from the Location Engine result**/
                try {
                    if (rootJson.getString("id").equals(this.mapIdFromLEResult)) {
                        this.isMapRequested = false;

                        // A new MSTMap replaces the old one before parsing, so a failure below
                        // leaves a partly filled map in place.
                        this.mstMap = new MSTMap();

                        try {
                            if (VERBOSE)
                                MistLog.v(tag, String.format(Locale.US, "Found the map %s in the cache", this.mapIdFromLEResult));
                            this.mstMap.mapId = rootJson.getString("id");
                            this.mstMap.mapName = rootJson.getString("name");
                            if (rootJson.getString("type").equals("google")) {
                                this.mstMap.mapType = MapType.GOOGLE;
                                JSONObject latLng = null;
                                try {
                                    latLng = rootJson.getJSONObject("latlng_tl");
                                } catch (JSONException e) {
                                    if (ERROR)
                                        MistLog.e(tag, "No geolocation based origin was found. " + e.getMessage());
                                }

                                if (latLng != null) {
                                    this.mstMap.mapOrigin = new LatLng(latLng.getDouble("lat"), latLng.getDouble("lng"));
                                } else {
                                    this.mstMap.mapOrigin = null;
                                }

                                if (DEBUG)
                                    MistLog.v(tag, String.format(Locale.US, "Map is %s type, origin %s", "GOOGLE", String.valueOf(this.mstMap.getMapOrigin())));
                            } else {
                                this.mstMap.mapType = MapType.IMAGE;
                                this.mstMap.mapImageURL = rootJson.getString("url");

                                this.mstMap.map = MapImageDownloader.loadBitmap(application, this.mstMap.mapId);
                                if (rootJson.has("height_m")) {
                                    this.mstMap.mapHeight = rootJson.getDouble("height_m");
                                }

                                if (rootJson.has("width_m")) {
                                    this.mstMap.mapWidth = rootJson.getDouble("width_m");
                                }
                                if (rootJson.has("ppm")) {
                                    this.mstMap.mapScale = rootJson.getDouble("ppm");
                                    // A ppm below 1 is raised to 1.0, so getMapDataToSend never
                                    // divides by less than 1. A ppm of 0.5 becomes 1.0 while
                                    // mapScale keeps 0.5.
                                    this.mstMap.ppm = Math.max(rootJson.getDouble("ppm"), 1.0);
                                }
                                if (rootJson.has("origin_x")) {
                                    this.mstMap.originX = rootJson.getDouble("origin_x");
                                }
                                if (rootJson.has("origin_y")) {
                                    this.mstMap.originY = rootJson.getDouble("origin_y");
                                }
                                if (rootJson.has("wayfinding_path")) {
                                    this.mstMap.wayfindingPath = rootJson.getJSONObject("wayfinding_path").toString();
                                }
                                // A single survey path object is wrapped in a one-element array of
                                // its string form. siteSurveyPath is therefore a JSON array string
                                // in both cases, which is the form getValidSiteSurveyPath parses.
                                if (rootJson.has("sitesurvey_path")) {

                                    if (rootJson.optJSONObject("sitesurvey_path") != null) {

                                        JSONArray array = new JSONArray();
                                        array.put(rootJson.optJSONObject("sitesurvey_path").toString());

                                        this.mstMap.siteSurveyPath = array.toString();

                                    } else if (rootJson.optJSONArray("sitesurvey_path") != null) {
                                        this.mstMap.siteSurveyPath = rootJson.optJSONArray("sitesurvey_path").toString();
                                    }

                                }
                                if (rootJson.has("site_id")) {
                                    this.mstMap.siteId = rootJson.getString("site_id");
                                }

                                if (rootJson.has("wayfinding")) {
                                    JSONObject wayfindingJson = rootJson.getJSONObject("wayfinding");

                                    if (wayfindingJson != null && wayfindingJson.has("micello")) {
                                        this.mstMap.micelloValue = wayfindingJson.getJSONObject("micello").toString();
                                    }
                                    if (wayfindingJson != null && wayfindingJson.has("jibestream")){
                                        this.mstMap.jibestreamValue = wayfindingJson.getJSONObject("jibestream").toString();
                                    }
                                    if (wayfindingJson != null && wayfindingJson.has("default")) {
                                        this.mstMap.defaultMap = wayfindingJson.getString("default");
                                    }

                                }



                                try {
                                    // The value must equal an enum name exactly; anything else
                                    // keeps the new map's default dot source.
                                    if (rootJson.has("locationDotSource")) {
                                        String locDotSrc = rootJson.getString("locationDotSource");
                                        if (locDotSrc != null){
                                            this.mstMap.locationDotSource = MSTMap.LocationDotSource.valueOf(locDotSrc);
                                        }
                                    }
                                } catch (Exception e) {
                                    if(ERROR)MistLog.e(TAG,"Excpetion while parsing locationDotSource with msg: " + e.getMessage());
                                }

                                if (VERBOSE)
                                    MistLog.v(tag, String.format(Locale.US, "Map Name: %s\n Map Type: %s\nImage URL: %s\nHeight: %f\nWidth: %f\nScale: %f",
                                            this.mstMap.mapName, this.mstMap.mapType, this.mstMap.mapImageURL,
                                            Double.valueOf(this.mstMap.mapHeight), Double.valueOf(this.mstMap.mapWidth), Double.valueOf(this.mstMap.mapScale)));

                            }

                            String mapsMsg = "Received maps info from API";

                            // store site map details in cloud
                            storeSiteMapListToLocalCloud();

                            if (INFO) MistLog.i(tag, mapsMsg);
                            if (this.mstCentralManagerListener != null) {
                                this.mstCentralManagerListener.receivedLogMessageForCode(mapsMsg, MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
                                this.mstCentralManagerListener.receivedVerboseLogMessage(mapsMsg);

                                if (INFO) MistLog.i(tag, "onMapUpdated called");
                                mstCentralManagerListener.onMapUpdated(this.mstMap, new Date());
                                mstCentralManagerListener.onRelativeLocationUpdated(this.relativeLocation, new MSTMap[]{this.mstMap}, new Date());

                            }
                            if (mstCentralManagerIndoorOnlyListener != null) {
                                mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode(mapsMsg, MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
                                mstCentralManagerIndoorOnlyListener.receivedVerboseLogMessage(mapsMsg);
                                if (INFO) MistLog.i(tag, "onMapUpdated called");
                                mstCentralManagerIndoorOnlyListener.onMapUpdated(this.mstMap, new Date());
                                mstCentralManagerIndoorOnlyListener.onRelativeLocationUpdated( this.relativeLocation, new MSTMap[]{this.mstMap}, new Date() );

                            }

                            if (DEBUG)
                                MistLog.d(tag, "Found map with Map Name: " + this.mstMap.mapName + "\nType: " + this.mstMap.mapType + "\nImage URL: " + this.mstMap.mapImageURL + "\nHeight:" + this.mstMap.mapHeight + "\nWidth:" + this.mstMap.mapWidth + "\nScale: " + this.mstMap.mapScale);
                        } catch (Exception e) {
                            if (MSTCentralManager.ERROR)
                                MistLog.e(tag, "Caught exception. " + e.toString());
                            if (MSTCentralManager.ERROR)
                                MistLog.e(tag, "JSON Extraction error in decoding Maps REST Query. " + e.getMessage());
                        }
                        // Virtual beacons are queried even when parsing above failed.
                        this.mistRestApiManager.sendVirtualBeaconsQuery(this.mapIdFromLEResult);

                    } else {
                        if (DEBUG)
                            MistLog.d(tag, String.format(Locale.US, "Found %s in the map cache instead of %s", rootJson.getString("id"), this.mapIdFromLEResult));
                    }

                } catch (Exception e) {
                    if (MSTCentralManager.ERROR) MistLog.e(tag,"Caught exception. " + e.toString());
                    if (MSTCentralManager.ERROR)
                        MistLog.e(tag,"JSON Extraction error in getting Map ID from REST Query");
                }
            }
        }
    }
    //----------------------------------------------------


    @Override
    public void onVirtualBeaconQuery(JSONArray jsonArray) {
        // Turns the virtual beacon list into MSTVirtualBeacon objects for the current map only,
        // skipping entries with a missing field or an invalid UUID. The array goes to both
        // listeners and the virtual beacon manager. mstMap must be set when this arrives.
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

                if (jsonObject.has("map_id") && jsonObject.getString("map_id").equalsIgnoreCase(mstMap.mapId)) {
                    MSTVirtualBeacon vbeacon = new MSTVirtualBeacon();
                    vbeacon.vbid = jsonObject.optString("id");
                    vbeacon.name = jsonObject.optString("name");
                    vbeacon.major = jsonObject.getInt("major");
                    vbeacon.map = mstMap;
                    vbeacon.minor = jsonObject.getInt("minor");
                    vbeacon.power = jsonObject.getString("power");
                    // Lower-cased before UUID.fromString, which rejects strings not in 8-4-4-4-12
                    // form.
                    vbeacon.uuid = UUID.fromString(jsonObject.getString("uuid").toLowerCase());
                    vbeacon.x = jsonObject.getInt("x");
                    vbeacon.y = jsonObject.getInt("y");
                    vbeacon.message = jsonObject.getString("message");
                    vbeacon.url = jsonObject.getString("url");

                    mstVBeaconList.add(vbeacon);
                }
            } catch (JSONException | IllegalArgumentException e) {
                if (ERROR) {
                    MistLog.e(tag, "JSON Extraction error in virtual beacon REST Query. " + e.getMessage());
                }
            }

        }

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

        // Reports a recording start as successful only for the current map and a non-empty id. The
        // local engine is reinitialised inside the debug listener check, so that happens only when
        // a debug listener is set.
        String rfDiagResponse = String.format("Received RFDiag Start response: %1s", (jsonObject != null ? jsonObject.toString() : null));
        if (VERBOSE) {
            MistLog.v(tag, rfDiagResponse);
        }
        try {
            if(jsonObject != null && jsonObject.has("map_id") && jsonObject.getString("map_id").equalsIgnoreCase(mstMap.mapId)) {
                String recordingId = jsonObject.optString("id");
                if(recordingId != null && recordingId.length()>0) {
                    if(mstCentralManagerDebugListener!=null) {
                        mstCentralManagerDebugListener.onStartRFRecordingResponse(recordingId, true, "");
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

        // Reports a stop as successful, with its duration, only for the current map and a
        // non-empty id. A missing duration ends in the catch.
        String rfDiagResponse = "Received RFDiag Stop response:" + jsonObject;
        if (VERBOSE) {
            MistLog.v(tag, rfDiagResponse);
        }
        try {
            if(jsonObject != null && jsonObject.has("map_id") && jsonObject.getString("map_id").equalsIgnoreCase(mstMap.mapId)) {

                String recordingId = jsonObject.optString("id");
                if(recordingId != null && recordingId.length()>0)
                {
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
        // Only information that has a name is kept, and the name becomes Device.Name in later
        // packets.
        if (clientInformation != null) {
            try {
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
        // After a successful save, the information is fetched again so the name is refreshed.
        if (status) {
            getClientInformation();
        }
    }

//----------------------------------------------------

    @Override
    public void onZoneStatsUpdated(JSONObject zoneStats) {
        // Listeners are called with null; the received stats appear only in the verbose log.
        String zoneMsg = "onZoneStatsUpdated: Zone Stats Updated: " + zoneStats;
        if (VERBOSE) {
            MistLog.v(tag, zoneMsg);
        }
        if (mstCentralManagerListener != null) {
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
        // Checked in order, so a reply containing ReplyPath is parsed as a location even if it
        // also mentions ZoneID or message.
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
        // logging for this client's id. A revert goes back to the level the app set and disables
        // remote logging.
        if (!revert) {
            MSTCentralManager.logLevel = logLevel;
            MistLog.v(tag, String.format(Locale.US, "Setting the log level to be %d",logLevel));

            updateDebug();
            enableRemoteLogging(mistUUID);

        } else {
            // After setLogLevel(2) and a remote level of 5, a revert brings the level back to 2.
            if(userLogLevel != logLevel) {
              MSTCentralManager.logLevel = userLogLevel;
            }
            updateDebug();
            disableRemoteLogging();
        }
    }
    /**
     * Each switch enables one more level: logLevel 3 turns on ERROR, WARN and INFO and leaves
     * DEBUG and VERBOSE off.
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
        // Needs the location manager, which exists between initiateManagers and stopAllManagers.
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
        // Durations of 0 or less fall back to the defaults, so (true, 0, 5) gives 1.0 send minute
        // and 5.0 rest minutes. With runOnBackground false the durations are left unchanged.
        shouldWorkInBackground = runOnBackground;
        if (shouldWorkInBackground) {
            sendDurationInBackgroundInMins = sendDuration > 0 ? sendDuration : BACKGROUND_SEND_DURATION;
            restDurationInBackgroundInMins = restDuration > 0 ? restDuration : BACKGROUND_REST_DURATION;
        }
    }
    /**
     * Set sensor scanning rate
     * @param sensorScanRate Sensor scanning rate
     */
    public void setSensorScanningRate(int sensorScanRate) {
        // Stored for sensor managers created later, and applied at once to a running one, which is
        // then restarted.
        sensorScanningRate = sensorScanRate;
        if(this.mistSensorManager !=null) {
            this.mistSensorManager.setScanDuration(sensorScanRate);
            this.mistSensorManager.restart();
        }
    }

    /**
     * Applies battery mode, background durations and mode, then reacts to the change. Unlike
     * setBackgroundParams, non-positive durations become 0; a send duration of 0 allows no
     * background sends, so the first packet switches to Resting. Foreground restarts updates only
     * after a background move, and only when updates are not already running.
     */
    public void setAppMode(AppModeParams appModeParams) {

        setBatteryUsage(appModeParams.getBatteryUsage());
        shouldWorkInBackground = appModeParams.isShouldWorkInBackground();
        sendDurationInBackgroundInMins = appModeParams.getSendDuration() > 0 ? appModeParams.getSendDuration() : 0;
        restDurationInBackgroundInMins = appModeParams.getRestDuration() > 0 ? appModeParams.getRestDuration() : 0;
        appMode = appModeParams.getAppMode();

        switch (appModeParams.getAppMode()) {

            case FOREGROUND:
                if (!isAppStarted) {
                    if(didJustMoveBackToForeground) {

                        // Stops the background timer, then tears down and rebuilds the managers
                        // and socket.
                        stopBackground();
                        Log.d(TAG,"Terminate Location Updates -- Moving to foreground");
                        stopForBackground();
                        ressurectLocationUpdates();
                        didJustMoveBackToForeground = false;
                    }
                }
            break;

            case BACKGROUND:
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

    /**
     * Starts a background session. When connected and online, sending starts at once; otherwise
     * updates are restarted in Transition and onConnected later switches to Sending. The task then
     * runs every minute, starting now.
     */
    private void startBackground() {

        if (isConnected && checkInternetConnection()) {

            backgroundState = BackgroundState.Sending;
            backgroundSendCounter = 0;
            sendStart = 0;
        } else {

            backgroundState = BackgroundState.Transition;
            ressurectLocationUpdates();
        }

        backgroundScheduledExecutorService = Executors.newScheduledThreadPool(4);
        backgroundScheduledFuture = backgroundScheduledExecutorService.scheduleAtFixedRate(backgroundRunnableTask, 0, 1, TimeUnit.MINUTES);
    }

    /**
     * Returns to the Unknown state and cancels the minute task.
     */
    private void stopBackground() {

        shouldStopAndDisconnect = false;
        backgroundSendCounter = 0;
        sendStart = 0;
        backgroundState = BackgroundState.Unknown;

        if(backgroundScheduledFuture != null) {
            backgroundScheduledFuture.cancel(true);
        }
        if (backgroundScheduledExecutorService != null) {
            backgroundScheduledExecutorService.shutdown();
        }
        backgroundScheduledFuture = null;
        backgroundScheduledExecutorService = null;
    }
    /**
     * Runs each minute in background and acts only while Resting. The first run after a send
     * window ends tears down the managers and socket. Later runs restart them once the rest
     * duration has passed. With 10 minutes of rest, the restart comes at the first check more than
     * 10 minutes after rest began, so a rest can last up to a minute longer.
     */
    private Runnable backgroundRunnableTask = new Runnable() {
        @Override
        public void run() {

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

        // Stores the latency and response numbers before parsing, so the reply gets the right
        // source type and the next packet reports them. It then adds the latency to the histogram.
        this.responseLatency = latencyMS;

        this.responseSeqNum = handle;

        responseWebsocketCounter = totalResponseMessages;

        this.receiveLocationData(serverResponse);

        provideRequestInTimeInt(latencyMS);
    }

//---------------------------------------------------

    @Override
    public void didUpdateOverallUnansweredRequestsCount(long countTotal) {
        // Reported in the next packet as OutstReqs.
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
        // Reported in the next packet as TimeOutReqs.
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

        // Tags every cached packet whose Date equals messageDate, ignoring case, with the request
        // handle.
        for (MessageObject messageObject : messageObjectBlockingQueue) {

            if (messageDate.equalsIgnoreCase(messageObject.getDateString())) {
                messageObject.setHandle(currentHandle);
            }
        }
    }

    /**
     * When a cached packet's handle is answered, all cached packets with an earlier TimeMs are
     * dropped, while the answered one and later ones stay. Queue TimeMs 1000, 2000 and 3000 with
     * 2000 answered leaves 2000 and 3000. ArrayBlockingQueue iterators are weakly consistent, so
     * removing while the outer loop iterates does not throw.
     */
    @Override
    public synchronized void onHandleForResponse(int currentHandle) {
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

        // The accuracy flag is updated before the sample is buffered.
        shouldIntimateAppAboutHeadingAccuracy(hdop);
        updateHeadingArray(heading, hdop, magneticVector);
        if (mstCentralManagerDebugListener != null) {
            mstCentralManagerDebugListener.didUpdateHeading(heading, hdop, magneticVector);
        }
    }

    /**
     * Adds the display rotation name; an unexpected value leaves an empty string.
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
    /**
     * Wrapper method to update the gyroscope data. The acquisition of gyroscope data is
     * done by MistSensorManager
     *
     * @param values    values returned by the gyroscope
     */
    @Override
    public void didUpdateGyroscope(float[] values, double timeUpdated) {
        // Appends one gyroscope sample; a call with other than three values still appends an empty
        // object. Sensor time in milliseconds becomes seconds, so 1500 becomes 1.5.
        if(updatedGyroscope == null) {
            updatedGyroscope = new JSONArray();
        }

        JSONObject gyro = new JSONObject();

        if(values != null && values.length == 3) {
            try {
                gyro.put("X", values[0]);
                gyro.put("Y", values[1]);
                gyro.put("Z", values[2]);
                double timeInSeconds = timeUpdated/1000.0;
                gyro.put("Time", timeInSeconds);
            } catch (JSONException e) {
                if(ERROR) MistLog.e(tag, "JSONException in didUpdateGyroscope");
            }
        }

        try {
            lock.lock();
            updatedGyroscope.put(gyro);
        } finally {
            lock.unlock();
        }

    }


    /**
     * Wrapper method to update the raw acceleration data. The acquisition of accelerometer data is
     * done by MistSensorManager
     *
     * @param values    values returned by the accelerometer
     */
    @Override
    public void didUpdateRawAcceleration(float[] values, double timeUpdated) {
        // Same as the gyroscope callback, for raw acceleration.
        if(updatedRawAcceleration == null) {
            updatedRawAcceleration = new JSONArray();
        }

        JSONObject rawAcceleration = new JSONObject();

        if(values != null && values.length == 3) {
            try {
                rawAcceleration.put("X", values[0]);
                rawAcceleration.put("Y", values[1]);
                rawAcceleration.put("Z", values[2]);
                double timeInSeconds = timeUpdated/1000.0;
                rawAcceleration.put("Time", timeInSeconds);
            } catch (JSONException e) {
                if(ERROR) MistLog.e(tag, "JSONException in didUpdateRawAcceleration");
            }
        }

        try {
            lock.lock();
            updatedRawAcceleration.put(rawAcceleration);
        } finally {
            lock.unlock();
        }
    }


    /**
     * Wrapper method to update the magnetic field data. The acquisition of magnetic
     * field data is done by MistSensorManager
     *
     * @param values    values returned by the magnetic field sensor
     */
    @Override
    public void didUpdateMagneticField(float[] values, double timeUpdated) {
        // Same as the gyroscope callback, for the magnetic field.
        if(updatedMagneticField == null) {
            updatedMagneticField = new JSONArray();
        }

        JSONObject magField = new JSONObject();

        if(values != null && values.length == 3) {
            try {
                magField.put("X", values[0]);
                magField.put("Y", values[1]);
                magField.put("Z", values[2]);
                double timeInSeconds = timeUpdated/1000.0;
                magField.put("Time", timeInSeconds);
            } catch (JSONException e) {
                if(ERROR) MistLog.e(tag, "JSONException in didUpdateMagneticField");
            }
        }

        try {
            lock.lock();
            updatedMagneticField.put(magField);
        } finally {
            lock.unlock();
        }

    }


    /**
     * Wrapper method to update the gravity data. The acquisition of gravity
     * data is done by MistSensorManager
     *
     * @param values    values returned by the gravity sensor
     */
    @Override
    public void didUpdateGravity(float[] values, double timeUpdated) {
        // Same as the gyroscope callback, for gravity.
        if(updatedGravity == null) {
            updatedGravity = new JSONArray();
        }

        JSONObject gravity = new JSONObject();

        if(values != null && values.length == 3) {
            try {
                gravity.put("X", values[0]);
                gravity.put("Y", values[1]);
                gravity.put("Z", values[2]);
                double timeInSeconds = timeUpdated/1000.0;
                gravity.put("Time", timeInSeconds);
            } catch (JSONException e) {
                if(ERROR) MistLog.e(tag, "JSONException in didUpdateGravity");
            }
        }

        try {
            lock.lock();
            updatedGravity.put(gravity);
        } finally {
            lock.unlock();
        }
    }


    /**
     * Wrapper method to update the game rotation vector data. The acquisition of game
     * rotation vector data is done by MistSensorManager
     *
     * @param values    values returned by the game rotation vector sensor
     */
    @Override
    public void didUpdateGameRotationVector(float[] values, double timeUpdated) {
        // Needs exactly four values, stored as X, Y, Z and W.
        if(updatedGameRotationVector == null) {
            updatedGameRotationVector = new JSONArray();
        }

        JSONObject gameRotationVector = new JSONObject();

        if(values != null && values.length == 4) {
            try {
                double timeInSeconds = timeUpdated/1000.0;
                gameRotationVector.put("Time", timeInSeconds);
                gameRotationVector.put("X", values[0]);
                gameRotationVector.put("Y", values[1]);
                gameRotationVector.put("Z", values[2]);
                gameRotationVector.put("W", values[3]);
            } catch (JSONException e) {
                if(ERROR) MistLog.e(tag, "JSONException in didUpdateGameRotationVector");
            }
        }

        try {
            lock.lock();
            updatedGameRotationVector.put(gameRotationVector);
        } finally {
            lock.unlock();
        }
    }


    /**
     * Wrapper method to update the uncalibrated gyroscope data. The acquisition of uncalibrated gyroscope data is
     * done by MistSensorManager
     *
     * @param values    values returned by the uncalibrated gyroscope
     */
    @Override
    public void didUpdateUncalibratedGyroscope(float[] values, double timeUpdated) {
        // Accepts three or more values and keeps the first three. getGyroscope empties the buffer
        // without sending it.
        if(updatedUncalibratedGyroscope == null) {
            updatedUncalibratedGyroscope = new JSONArray();
        }

        JSONObject gyro = new JSONObject();

        if(values != null && values.length >= 3) {
            try {
                gyro.put("X", values[0]);
                gyro.put("Y", values[1]);
                gyro.put("Z", values[2]);
                double timeInSeconds = timeUpdated/1000.0;
                gyro.put("Time", timeInSeconds);
            } catch (JSONException e) {
                if(ERROR) MistLog.e(tag, "JSONException in didUpdateGyroscope");
            }
        }

        try {
            lock.lock();
            updatedUncalibratedGyroscope.put(gyro);
        } finally {
            lock.unlock();
        }

    }


    /**
     * Buffers one heading sample stamped with wall-clock seconds rather than sensor time. Missing
     * magnetic components are written as 0.0.
     */
    private void updateHeadingArray(double azimuth, int accuracy, float[] geoMagnetic) {
        if(updatedHeading == null) {
            updatedHeading = new JSONArray();
        }

        JSONObject compass = new JSONObject();

        try {
            compass.put("magnetic", azimuth);
            compass.put("accuracy", accuracy);
            compass.put("GeoX", (geoMagnetic != null && geoMagnetic.length >= 1) ? geoMagnetic[0] : 0.0);
            compass.put("GeoY", (geoMagnetic != null && geoMagnetic.length >= 2) ? geoMagnetic[1] : 0.0);
            compass.put("GeoZ", (geoMagnetic != null && geoMagnetic.length >= 3) ? geoMagnetic[2] : 0.0);
            double timeInSeconds = System.currentTimeMillis()/1000.0;
            compass.put("Time", timeInSeconds);
            try {
                lock.lock();
                updatedHeading.put(compass);
            } finally {
                lock.unlock();
            }
        } catch (Exception e) {
            if(ERROR) MistLog.e(tag, "Exception in adding heading information");
        }
    }



    /**
     * Only pressure is buffered; the altitude value is dropped.
     */
    @Override
    public void didUpdateAltitude(float pressure, float altitude) {
        updateAltitude(pressure, altitude);
    }

    private void updateAltitude(double pressure, double altitude) {
        try {
            lock.lock();
            if(this.updatedAltitude == null) {
                this.updatedAltitude = new JSONArray();
            }

            try {
                updatedAltitude.put(pressure);
            } catch (JSONException e) {
                if(ERROR) MistLog.e(tag, "JSONException in adding altitude information");
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Flags accuracy below 2 and clears the flag at 2 or more. After getCompassInformation
     * consumes the flag, the next low reading sets it again, so the hint repeats every packet
     * while accuracy stays low.
     */
    private void shouldIntimateAppAboutHeadingAccuracy(int accuracy) {
        if(shouldUpdateAppAboutHeadingAccuracy == false) {
            if(accuracy < 2) {
                shouldUpdateAppAboutHeadingAccuracy = true;
            }
        } else {
            if(accuracy >= 2) {
                shouldUpdateAppAboutHeadingAccuracy = false;
            }
        }
    }


    /**
     * Wrapper method to update the geomagnetic rotation vector data. The acquisition of geomagnetic
     * rotation vector data is done by MistSensorManager
     *
     * @param values    values returned by the geomagnetic rotation vector sensor
     */
    @Override
    public void didUpdateGeomagneticRotationVector(float[] values, double timeUpdated) {
        // Needs five or more values, stored as X, Y, Z, W and U; the buffer is emptied without
        // being sent.
        if(updatedGeomagneticRotationVector == null) {
            updatedGeomagneticRotationVector = new JSONArray();
        }

        JSONObject geomagneticRotationVector = new JSONObject();

        if(values != null && values.length >= 5) {
            try {
                geomagneticRotationVector.put("X", values[0]);
                geomagneticRotationVector.put("Y", values[1]);
                geomagneticRotationVector.put("Z", values[2]);
                geomagneticRotationVector.put("W", values[3]);
                geomagneticRotationVector.put("U", values[4]);
                double timeInSeconds = timeUpdated/1000.0;
                geomagneticRotationVector.put("Time", timeInSeconds);
            } catch (JSONException e) {
                if(ERROR) MistLog.e(tag, "JSONException in didUpdateGeomagneticRotationVector");
            }
        }

        try {
            lock.lock();
            updatedGeomagneticRotationVector.put(geomagneticRotationVector);
        } finally {
            lock.unlock();
        }

    }


    /**
     * Wrapper method to update the rotation vector data. The acquisition of rotation
     * vector data is done by MistSensorManager
     *
     * @param values    values returned by the rotation vector sensor
     */
    @Override
    public void didUpdateRotationVector(float[] values, double timeUpdated) {
        // Needs five or more values, stored as X, Y, Z, W and U; getRotationVector empties the
        // buffer without sending it.
        if(updatedRotationVector == null) {
            updatedRotationVector = new JSONArray();
        }

        JSONObject rotationVector = new JSONObject();

        if(values != null && values.length >= 5) {
            try {
                rotationVector.put("X", values[0]);
                rotationVector.put("Y", values[1]);
                rotationVector.put("Z", values[2]);
                rotationVector.put("W", values[3]);
                rotationVector.put("U", values[4]);
                double timeInSeconds = timeUpdated/1000.0;
                rotationVector.put("Time", timeInSeconds);
            } catch (JSONException e) {
                if(ERROR) MistLog.e(tag, "JSONException in didUpdateRotationVector");
            }
        }

        try {
            lock.lock();
            updatedRotationVector.put(rotationVector);
        } finally {
            lock.unlock();
        }

    }



    /**
     * Diagnostic probes: connectivity, sites, beacons and the last location each report whether
     * that stage has produced data.
     */
    protected boolean connectivity() {
        if(DEBUG) MistLog.d(tag, "Connection Status: " + isConnected);
        return this.isConnected;
    }

    protected boolean apiSites() {

        if(this.siteIdArray != null) {
            if(DEBUG) MistLog.d(tag, "Site Array Size: " + this.siteIdArray.length);
            return (this.siteIdArray != null &&  this.siteIdArray.length > 0) ? true : false;
        } else {
            return false;
        }
    }


    protected boolean apiBeacons() {
        if(this.beaconArray != null) {
            if(DEBUG) MistLog.d(tag, "Beacon Array Size: " + this.beaconArray.length);
            return (this.beaconArray != null && this.beaconArray.length > 0) ? true : false;
        } else {
            return false;
        }
    }


    protected boolean locationResponse() {
        if(this.location != null && DEBUG) MistLog.d(tag, "Latitude: " + this.location.latitude
                + " Longitude: " + this.location.longitude);
        return this.location != null ? true : false;
    }


    /**
     * Check the current information about the beacon
     *
     * @return true if the beacon information is present, false Otherwise
     * @throws Exception
     */
    protected boolean beaconInformation() throws Exception {
        // Needs the beacon manager, so it only works between start and stop; a null manager
        // throws.
        JSONArray jsonArray = this.mistBeaconManager.getBeaconInformation();
        if(jsonArray != null) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Check the current location information.
     *
     * @return TRUE if location information is present, FALSE otherwise.
     * @throws Exception
     */
    protected boolean locationInformation() throws Exception {
        // Needs the location manager; a null manager throws.
        Date date = new Date();
        JSONArray jsonArray = this.mistLocationManager.getLocationInformation(date);
        if(jsonArray != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Check the current sensor information from the sensor manager.
     *
     * @return TRUE if sensor information is present, FALSE otherwise.
     * @throws Exception
     */
    protected boolean sensorInformation() throws Exception {
        // Needs the sensor manager; a null manager throws.
        Date date = new Date();
        JSONArray jsonArray = this.mistSensorManager.getSensorInformation(date);
        if(jsonArray != null) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Returns the result of the latest connectivity check without checking again.
     */
    public boolean checkInternetConnectionStatus() {
        return isInternetConnection;
    }

    protected boolean checkBeaconInformation() {
        if(this.mistBeaconManager.getBeaconInformation() != null) {
            return true;
        }
        return false;
    }

    /**
     * The topic takes effect on the next packet. initWebSocket overwrites both values when it
     * creates the socket, and an existing socket keeps its URI.
     */
    protected void setHostUriAndTopic(String host, String topic) {
        if(DEBUG) MistLog.d(tag, "Host: " + host + " Topic: " + topic);
        this.hostUri = host;
        this.topic = topic;

    }

    private void sendStaticData(JSONObject requestObject) {
    }

    /**
     * UTC timestamp with four fraction digits. SimpleDateFormat pads the milliseconds, so 123 ms
     * prints as 0123.
     */
    private String getDateString() {
        Date date = new Date();
        SimpleDateFormat df = null;
        TimeZone tz = TimeZone.getTimeZone("UTC");
        df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSS'Z'", Locale.US);
        df.setTimeZone(tz);
        return df.format(date);
    }

    /**
     * UTC timestamp usable in a recording name, with an underscore and dashes instead of spaces
     * and colons.
     */
    private String getDateStringForRFRecording() {
        Date date = new Date();
        SimpleDateFormat df = null;
        TimeZone tz = TimeZone.getTimeZone("UTC");
        df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
        df.setTimeZone(tz);
        return df.format(date);
    }

    /**
     * Assembles the marker, vbeacon and comment information into the message object
     * and builds the walk data for an ongoing collection.
     */
    private void sendDataCollectionData(JSONObject requestObject) {
        // Puts a walk marker into the pending packet field for start or accuracy collections that
        // have a destination, together with a pending virtual beacon sighting and notes. Notes
        // need commentTime and commentedLocation; a null one lands in the NPE catch.
        JSONObject walkData = new JSONObject();
        try {
            JSONObject marker = null;
            if(endX != -1 && endY != -1) {
                marker = new JSONObject();
                marker.put("Date", dateMarkerVisited);
                JSONObject tempObject = new JSONObject();
                tempObject.put("X", startX);
                tempObject.put("Y", startY);
                marker.put("Actual", tempObject);
                tempObject = new JSONObject();
                tempObject.put("X", endX);
                tempObject.put("Y", endY);
                marker.put("Dest", tempObject);
            }

            if(marker != null && collectionStatus.equals("start")) {
                marker.put("Collection", "collection is in progress");
                if(endX != -1 && endY != -1) {
                    marker.put("Motion", 1);
                    walkSecondsCounter = 0;
                } else {
                    marker.put("Motion", 0);
                }
            }

            if(marker != null && collectionStatus.equals("accuracy")) {
                marker.put("Collection", "collection is in progress");
                if(endX != -1 && endY != -1) {
                    marker.put("Motion", 1);
                    walkSecondsCounter = 0;
                } else {
                    marker.put("Motion", 0);
                }
            }

            if(isDataCollectionOn && this.walkComment != null && marker != null) {
                marker.put("Comment", this.walkComment.replace("\n", ""));
            }

            JSONObject msgObject = this.messageObject;
            if(marker != null && msgObject != null) {
                msgObject.put("Marker", marker);
            }

            if(didSpotVbeacon) {
                msgObject.put("Vbeacon", "Spotted a vbeacon at " + vbeaconSpotDate.toString());
                didSpotVbeacon = false;
                vbeaconSpotDate = null;
            }

            if(isCommentingModeOn) {
                if(commentCounter < 5) {
                    JSONObject commentObject = new JSONObject();
                    commentObject.put("Date", commentTime.toString());
                    commentObject.put("Location", commentedLocation.latitude + ", " + commentedLocation.longitude);
                    commentObject.put("Comment", comment);
                    this.messageObject.put("Notes", commentObject);
                    commentCounter++;
                } else {
                    commentCounter = 0;
                    isCommentingModeOn = false;
                }
            }

            if(endX != -1 && endY != -1 && (collectionStatus.equals("start") || collectionStatus.equals("accuracy"))) {
                walkData.put("topic", this.walkToolTopic);
                walkData.put("Request", requestObject);
                walkData.put("hashkey", "");
                String dateString = getDateString();
                walkData.put("Date", dateString);
                walkData.put("MistID", getMistUUID());
                walkData.put("TestID", sdkName);
                if(getAppName() != null && getAppVersion() != null) {
                    walkData.put("AppID", getAppName() + " " + getAppVersion());
                } else {
                    walkData.put("AppID", "Unknown");
                }

                JSONObject deviceObject = new JSONObject();
                deviceObject.put("UniqueID", getMistUUID());
                deviceObject.put("Model", DeviceInfo.INSTANCE.getModelInfo());
                walkData.put("Device", deviceObject);
            }
        } catch (JSONException e) {
            if(ERROR) MistLog.e(tag, "JSON exception in sending data collection data");
        } catch (NullPointerException e) {
            if (VERBOSE) MistLog.e(tag, "Null pointer exception in sendStaticData");
        }
    }

    private void sendWalkDataResponse() {
    }

    /**
     * Walk marker with start, destination and comment. The static position starts at the start
     * point, and the recording id and waypoint are cleared.
     */
    protected void setMarkerInformation(String timeMarkerVisited, int startX, int startY, int endX,
                                        int endY, String walkComment) {
        this.dateMarkerVisited = timeMarkerVisited;

        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;

        this.walkComment = walkComment;

        this.staticX = startX;
        this.staticY = startY;

        this.rfRecordingId = "";
        this.waypointName = "";
    }

    /**
     * Static marker: a destination of -1,-1 gives Motion 0.
     */
    public void setMarkerInformation(String timeMarkerVisited, int startX, int startY) {
        this.dateMarkerVisited = timeMarkerVisited;

        this.startX = startX;
        this.startY = startY;
        this.endX = -1;
        this.endY = -1;

        this.staticX = startX;
        this.staticY = startY;

        this.rfRecordingId = "";
        this.waypointName = "";
    }

    /**
     * Static marker that belongs to a recording, so its marker carries RecordingId and
     * RecordingStatus.
     */
    public void setMarkerInformation(String timeMarkerVisited, int startX, int startY, String rfRecordingId) {
        this.setMarkerInformation(timeMarkerVisited, startX, startY);

        this.rfRecordingId = rfRecordingId;
    }

    public void setMarkerInformation(String timeMarkerVisited, int startX, int startY, String rfRecordingId, String waypointName) {
        this.setMarkerInformation(timeMarkerVisited, startX, startY, rfRecordingId);

        this.waypointName = waypointName;
    }

    /**
     * Marks a recording as started, which makes packets include DRInternals, and asks the REST
     * manager to start one named by the current UTC time.
     */
    public void startRFDiagRecording(String floorname, String siteId, String surveyId, String surveyName) {
        isStartRfRecordingInitiated = true;

        String recordingnName = String.format("%1s", getDateStringForRFRecording());
        mistRestApiManager.startRFDiagRecording(recordingnName, siteId, surveyId);
    }

    /**
     * Ends the DRInternals inclusion before sending the stop request.
     */
    public void stopRFDiagRecording(String recodingId, String siteId) {
        isStartRfRecordingInitiated = false;

        mistRestApiManager.stopRFDiagRecording(recodingId, siteId);
    }

    /**
     * Starting or restarting a start or accuracy collection resets the tick count.
     */
    public void setCollectionStatus(String status) {
        this.collectionStatus = status;
        if(this.collectionStatus.equals("start") || this.collectionStatus.equals("accuracy")) {
            collectionCounter = 0;
        }

    }

    /**
     * Straight-line marker distance: (0,0) to (3,4) gives 5.
     */
    private double calculateDistance() {
        return Math.sqrt(Math.abs((endX - startX) * (endX - startX) +
                (endY - startY) * (endY - startY)));
    }

    /**
     * Distance divided by walk time; a walk time of zero divides by 0.0 and gives infinity or NaN.
     */
    private void calculateVelocity() {
        if(DEBUG) {
            MistLog.d("Mist Debug", "Velocity Start Time: " + startTime);
            MistLog.d("Mist Debug", "Velocity End Time: " + endTime);
        }
        velocity = calculateDistance()/calculateTotalTimeInSecs();
    }

    /**
     * Whole seconds from long division, so 2500 ms gives 2.0. Returns 0 when either time is
     * missing.
     */
    private double calculateTotalTimeInSecs() {
        return (endTime != null && startTime != null) ? (endTime.getTime() - startTime.getTime())/1000 : 0;
    }

    /**
     * (0,0) to (3,4) gives 4/3. Equal X values mark a vertical line, stored as positive infinity.
     */
    private void calculateSlope() {
        if(endX != startX)
            slope = (double) (endY - startY)/(endX - startX);
        else {
            slope = Double.POSITIVE_INFINITY;
        }
    }

    /**
     * This steps velocity * afterNSeconds along the line toward the destination, so the X offset is
     * that distance divided by sqrt(1 + slope²). With velocity 1, 5 seconds and slope 4/3, the
     * divisor is 5/3 and X moves by 3.
     */
    private double calculateNextX(int afterNSeconds) {
        if(slope != Double.POSITIVE_INFINITY) {
            return startX + Math.signum(endX - startX) * (velocity * afterNSeconds)/(Math.sqrt(1 + slope * slope));
        } else {
            return startX;
        }
    }

    /**
     * Y follows the line through the start point at the computed X offset. With the numbers above,
     * Y moves by 4/3 * 3 = 4. A vertical line moves the full distance along Y toward the
     * destination.
     */
    private double calculateNextY(int afterNSeconds) {
        if(slope != Double.POSITIVE_INFINITY) {
            return startY + (slope * (calculateNextX(afterNSeconds) - startX));
        } else {
            return startY + Math.signum(endY - startY) * (velocity * afterNSeconds);
        }
    }


    /**
     * Reading the count after stop resets it to 0.
     */
    protected int getCollectionCounter() {
        if(this.collectionStatus.equals("stop")) {
            collectionCounter = 0;
        }
        return collectionCounter;
    }


    /**
     *
     * COMMENTING FEATURE
     */

    protected void startCommenting() {
        // Call setCommentingLocation and setCommentTime first, because the packet builder reads
        // both.
        isCommentingModeOn = true;
    }

    protected void stopCommenting() {
        isCommentingModeOn = false;
    }

    protected void setCommentingLocation(LatLng location) {
        commentedLocation = location;
    }

    protected void setComment(String comment) {
        this.comment = comment;
    }

    protected void setCommentTime(Date time) {
        commentTime = time;
    }

    public void setAppInformation(String appName, String appVersion) {
        this.appName = appName;
        this.appVersion = appVersion;
    }

    /**
     * An empty or null name falls back to the installed app's name.
     */
    public String getAppName() {
        String appName = this.appName;
        if(TextUtils.isEmpty(this.appName)) {
            appName = DeviceInfo.INSTANCE.getAppName(this.application);
        }

        return appName;
    }
    public String getAppVersion() {
        return TextUtils.isEmpty(appVersion) ? DeviceInfo.INSTANCE.getAppVersion(application) : appVersion;
    }

    /**
     * Copies with FileChannel.transferTo; closing the channels also closes their streams.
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
     * Remembered as the app's level, so a reverted remote change returns to it.
     */
    public void setLogLevel(int level) {
        logLevel = level;
        userLogLevel = logLevel;
        updateDebug();
    }

    /**
     * A later packet reports the sighting with this time.
     */
    public void spottedVbeacon() {
        didSpotVbeacon = true;
        vbeaconSpotDate = new Date();
    }
    /**
     * Nudges the static position by one unit. It appears as Current and StaticX/StaticY in
     * markers.
     */
    public void incrementStaticX() {
        staticX++;
    }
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
     * For example (3 ,4).
     */
    public String currentStaticLocation() {
        return new StringBuilder().append("(").append(staticX).append(" ,").append(staticY).append(")").toString();
    }


    public String getDeviceInformation() {
        return clientInformation == null ? "Mist ID: " + getMistUUID() : "Name: " + clientInformation + "\nMist ID: " + getMistUUID();
    }
    public int getRequestCounter() {
        return requestCounter;
    }
    public int getResponseCounter() {
        return responseCounter;
    }

    public void resetRequestResponseCounter() {
        requestCounter = 0;
        responseCounter = 0;
    }
    /**
     * Sends the debug listener a copy of the beacons with RSSICount added; an entry whose RSSIs
     * hold three readings gets RSSICount 3. An entry without RSSIs makes the whole report fail,
     * and the failure is only logged.
     */
    private void provideBeaconInfoForDebug(JSONArray beaconsInfo) {
        JSONArray beaconInfo = null;
        try {
            // making the copy before we put additional info in it
            beaconInfo = new JSONArray(beaconsInfo.toString());
            for (int i = 0; i < beaconsInfo.length(); i++) {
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

    /**
     * Both Ple and Intercept must be present as ints; otherwise nothing is reported.
     */
    private void providePleAndInterceptForDebug(JSONObject messageObject) {
        try {
            if (messageObject != null && mstCentralManagerDebugListener != null) {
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

    /**
     * Alerts only on a change of state and only with alerts on. With alerts off, the stored state
     * is not updated either.
     */
    @Override
    public void didBluetoothStateChange(boolean isBluetoothOn) {
        if(!isBluetoothAvailable && isBluetoothOn && getIfShouldSendAlerts()) {
            sendAlerts("Bluetooth is back on", "Alert");
            isBluetoothAvailable = true;
        }
        else if(isBluetoothAvailable && !isBluetoothOn && getIfShouldSendAlerts()) {
            sendAlerts("Bluetooth is switched off", "Alert");
            isBluetoothAvailable = false;
        }
    }
    /**
     * Reports the latency and counts it in the histogram. 1234 ms becomes the key 1.2. 2600 ms
     * becomes 2.6, which is above 2.0, so it is counted under 2.0, the same key a 2000 ms latency
     * gets.
     */
    private void provideRequestInTimeInt(long requestInTimeIntMS) {
        try {
            if (mstCentralManagerDebugListener != null) {
                mstCentralManagerDebugListener.onRequestInTimeInt(requestInTimeIntMS);
                if (DEBUG) {
                    MistLog.d(tag, "Latency of current packet for host application, in milliseconds :" + requestInTimeIntMS);
                }
            }

            // latency in seconds rounded to one decimal, everything above 2 seconds grouped together
            String requestInTimeIntKey = String.format(Locale.US, "%.1f", requestInTimeIntMS / 1000.0f);
            if (Float.valueOf(requestInTimeIntKey) > 2.0) {
                requestInTimeIntKey = Float.toString(2.0f);
            }

            Integer requestInTimeIntValue = requestInTimeIntsHistoric.get(requestInTimeIntKey);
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
     * Starts or stops the heartbeat thread, then stores the flag that the heartbeat checks before
     * each send.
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
     * Sends a heartbeat with the client id every second while the flag is on. It keeps
     * rescheduling while the flag is off and stops only when its callbacks are removed.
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
     * Replaces any earlier heartbeat thread with a new one and posts the first beat right away.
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
     * Removes pending beats and quits the thread. The handler reference stays, which startImAlive
     * handles.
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
    /**
     * Posts the task only when a new handler is made, so calling it twice does not double the
     * prepare chain.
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
     * Each alert goes out on its own new thread, so the caller does not wait for the network.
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
        Set<MistRangeNotifier> rangingNotifiers = mistVirtualBeaconManager != null ? mistVirtualBeaconManager.getRangingNotifiers() : null;
        if (mistVirtualBeaconManager != null && rangingNotifiers != null) {
            for (MistRangeNotifier notifier : rangingNotifiers) {
                notifier.didRangeBeaconsInRegion(beacons, region);
            }
        }
    }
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

    /**
     * Applies at once to a running beacon manager, and to managers created later through
     * initiateManagers.
     */
    public void enableSendingAllBeaconsData(boolean status) {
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

    /**
     * Deletes the previous packet log, then turns logging on here and in the websocket manager.
     */
    public void startPacketLogging() {
        Utils.deleteFile("packet_timestamp.txt");
        setEnabledPacketLogging(true);
    }

    public void stopPacketLogging() {
        setEnabledPacketLogging(false);
    }

    private void setEnabledPacketLogging(boolean enable) {
        MSTCentralManager.enabledPacketLogging = enable;
        if (webSocketManagerProducer != null) {
            webSocketManagerProducer.setEnabledPacketLogging(enable);
        }
    }

    private boolean getEnabledPacketLogging() {
        return enabledPacketLogging;
    }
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
