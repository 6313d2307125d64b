package com.dranotia.android;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.util.Log;
import com.dranotia.android.logging.MistLog;
import com.dranotia.android.logging.MistLogParameters;
import com.dranotia.android.logging.MistLoggingLevelListener;
import com.dranotia.android.model.MessageObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import org.java_websocket.WebSocket;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The central manager for Mist
 */

public class MSTCentralManager implements MistWebSocketListener,
        MistRestApiQueryResponseListener, MistBeaconManagerListener,
        MistCommonManagerListener, MistSensorManagerListener, MistLoggingLevelListener, MistVirtualBeaconListener {

    /**
     * True while sends must be queued rather than written to the socket. It is cleared by
     * onConnected and set again on disconnect and on error.
     */
    public volatile boolean queueOnly = true ;

    // Mist Log Debug Strings
    private static final String TAG = MSTCentralManager.class.getSimpleName();
    /**
     * These flags are computed once, when the class initializes. A later change to logLevel does
     * not change them unless they are assigned again.
     */
    public static boolean ERROR = MSTCentralManager.logLevel > 0;
    public static boolean WARN = MSTCentralManager.logLevel > 1;
    public static boolean INFO = MSTCentralManager.logLevel > 2;
    public static boolean DEBUG = MSTCentralManager.logLevel > 3;
    public static boolean VERBOSE = MSTCentralManager.logLevel > 4;
    // Application Context
    private Application application;
    protected static String tag = "MSTCentralManager";
    private MistRestApiManager mistRestApiManager;
    private MistWebSocketManager webSocketManagerProducer;
    private volatile boolean isConnected;
    private volatile boolean isInternetConnection = false;
    private volatile boolean isConnectionToWebSocketInitated = false;
    private AppMode appMode = AppMode.FOREGROUND;
    private BackgroundState backgroundState = BackgroundState.Unknown;
    private int backgroundSendCounter = 0;
    private long sendStart;
    private boolean isConnectionUnderway;
    private boolean didReceiveLocationResponse = false;
    private boolean isUpdateTime = false;

    /**
     * Bounded to 60 pending messages while offline.
     */
    private volatile ArrayBlockingQueue<MessageObject> messageObjectBlockingQueue = new ArrayBlockingQueue<MessageObject>(60);

    private volatile long seqNum;
    private long webSocketCounter, noBeaconsHeard,
            mapChangeCounter;
    private boolean isFirstTime;
    private boolean isReconnect = false;
    private String[] siteIdArray;
    private JSONArray mapCache;
    private ArrayList<String> mapIDCache;
    private String mapIdFromLEResult;

    private int numMessageSentWithNoResponseCounter;

    // Listeners
    private MSTCentralManagerListener mstCentralManagerListener;
    private MSTCentralManagerIndoorOnlyListener mstCentralManagerIndoorOnlyListener;
    private MSTCentralManagerDebugListener mstCentralManagerDebugListener;
    private MistCommonManager mistCommonManager;
    private MistVirtualBeaconManager mistVirtualBeaconManager;
    private boolean isSendingHealthCheck = false;
    private boolean didReceiveHealthCheckPingResponse = false;
    private double lastHealthCheckPass;
    private ScheduledExecutorService scheduledExecutorServiceHealthCheck;
    private ScheduledFuture scheduledFutureHealthCheck;
    private String receivedMessage;
    private int receivedHandle;
    Date lastInternetReachableAlert = new Date();
    Date lastInternetDown;
    private static volatile boolean isSentAlertInternetReachable;

    /**
     * Used to check if internet is reachable.
     * @return Returns True if the internet is reachable.
     */


    public boolean checkInternetConnection() {
        // check internet connection
        ConnectivityManager cm = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;
        if (cm != null) {
            activeNetwork = cm.getActiveNetworkInfo();
        }
        // A network that is still connecting already counts as reachable.
        isInternetConnection = activeNetwork != null
                && activeNetwork.isConnectedOrConnecting();
        //Functionality to send the network stats.
        if (activeNetwork != null && mstCentralManagerDebugListener != null) {
            double rxBytes = 0;
            double txBytes = 0;
            // Type 0 is ConnectivityManager.TYPE_MOBILE. Cellular reports mobile-only counters and
            // any other network reports device-wide totals. Both are in KiB, so 2048 bytes is
            // reported as 2.0.
            if (activeNetwork.getType() != 0) {
                rxBytes = (TrafficStats.getTotalRxBytes() / 1024.0);
                txBytes = (TrafficStats.getTotalTxBytes() / 1024.0);
                mstCentralManagerDebugListener.onOSProvidedPacketStatsUpdated(rxBytes, txBytes, new Date());
            } else if (activeNetwork.getType() == 0) {
                rxBytes = (TrafficStats.getMobileRxBytes() / 1024.0);
                txBytes = (TrafficStats.getMobileTxBytes() / 1024.0);
                mstCentralManagerDebugListener.onOSProvidedPacketStatsUpdated(rxBytes, txBytes, new Date());
            }
        }

        if (isInternetConnection) {
            // Off WiFi, a reachable alert goes out at most once per 60 s window. The sent flag
            // also limits it to once until the connection is lost again.
            if (activeNetwork == null || activeNetwork.getType() != ConnectivityManager.TYPE_WIFI) {
                if (lastInternetReachableAlert != null && ((new Date().getTime() - lastInternetReachableAlert.getTime()) > 60000)) {
                    lastInternetReachableAlert = new Date();
                    if (!isSentAlertInternetReachable && getIfShouldSendAlerts()) {
                        sendAlerts("Internet reachable", "Msg");
                        isSentAlertInternetReachable = true;
                    }
                }
            } else {
                // On WiFi the reachable alert is sent at once, with no 60 s window.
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

            // Marks the first time the loss was seen. The 3000 ms tolerance below is measured from
            // this moment.
            if (lastInternetDown == null) {
                lastInternetDown = new Date();
            }
            // Internet tolerance of 3 seconds before the socket is disconnected.
            if (System.currentTimeMillis() - lastInternetDown.getTime() >= 3000) {
                // Disconnects only while connected. Clearing isConnected keeps later checks from
                // disconnecting again.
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
        Runtime runtime = Runtime.getRuntime();
        Process p1;
        try {
            // Blocks until the ping process exits. Exit code 0 means a reply arrived. Any
            // exception, including interruption, gives false.
            p1 = runtime.exec("ping -c 1 www.google.com");
            int returnVal = p1.waitFor();
            boolean reachable = (returnVal == 0);
            return reachable;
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
        // Expects at least 24 characters; a shorter string throws StringIndexOutOfBoundsException.
        // Input already dashed at 8, 13, 18 and 23 is returned unchanged.
        if ((string.charAt(8) == '-') && (string.charAt(13) == '-') && (string.charAt(18) == '-') && (string.charAt(23) == '-')) {
            return string;
        }

        String uuid = "";

        // For 32 undashed hex characters the pieces are 0-8, 8-12, 12-16, 16-20 and 20-32, giving
        // 8-4-4-4-12, a 36-character result.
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
        if (getEnabledPacketLogging()) {
            Utils.saveLogInFile("packet_timestamp.txt", Utils.getDateString() + "\tWebsocket onConnected","WebSocket Client Timestamp\t Message|MessageObject Timestamp\t Seq Number");
        }
        // The attempt is finished, so a new connection attempt may start.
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

        isConnected = true;

        // Replays messages queued while offline. The size is read once, so entries added during
        // the replay wait for the next connect. queueOnly stays true until the replay ends.
        if (messageObjectBlockingQueue != null && messageObjectBlockingQueue.size() > 0) {
            queueOnly = true;
            int size = messageObjectBlockingQueue.size();
            for (int i = 0; i < size; i++) {
                JSONObject tempObject = addFlagToRequestsInCache(popFromNoInternetCache());
                long milliseconds = 0;
                try {
                    // A cached message without TimeMs is still sent, with a timestamp of 0.
                    milliseconds = tempObject.getLong("TimeMs");
                } catch (JSONException e) {
                    if (ERROR) {
                        MistLog.e(tag, "JSON Exception " + e.getMessage());
                    }
                }
                webSocketManagerProducer.sendCompressedData(MistCompression.getCompressedStream(tempObject), seqNum, webSocketCounter,true,milliseconds,tempObject.optString("Date"));
                // Replayed messages continue the sequence numbers from before. The counter goes
                // back to 1 only after the replay, further down.
                seqNum++;
            }
            queueOnly = false;
            if (messageObjectBlockingQueue == null) {
                messageObjectBlockingQueue = new ArrayBlockingQueue<MessageObject>(60);
            }
        }else{
            queueOnly = false;
        }
        // Map caches are dropped on every connect.
        mapCache = null;
        mapIDCache = null;

        // In background mode, each connect restarts the background send state and counters.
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
        // Each connection starts numbering from 1, after the replay above has used the old
        // counter.
        seqNum = 1;
        noBeaconsHeard = 0;

        mapChangeCounter = 0;

        // Counts connections. The count is passed with every send, so packets can be told apart
        // per connection.
        webSocketCounter++;
        // isReconnect is set only by a ping-failure disconnect (code 998 or 999). A connection
        // after one of those is not treated as the first.
        if (!isReconnect) {
            isFirstTime = true;
        } else {
            isFirstTime = false;
        }

        // Cleared last, once the connection state above is fully reset.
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
        // From here on, sends are queued until the next onConnected replays them.
        queueOnly = true;
        System.out.println("health: Disconnected from Mist Systems " + reason + " Code" + code);
        if (DEBUG) {
            MistLog.d(tag, "Disconnected from Mist Systems " + reason + " Code" + code);
        }
        // Codes 998 and 999 both mean a failed ping. Either one marks the next connect as a
        // reconnect. Any other code is only logged as a warning.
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
        // The connection state is cleared for every disconnect code.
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
        // Any passing response also stamps lastHealthCheckPass, the time of the most recent sign
        // that the link is alive.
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

        // Clearing these lets a new health check be scheduled.
        isSendingHealthCheck = false;
        if (scheduledFutureHealthCheck != null) {
            // Cancels the pending health-check task, interrupting it if running, so it cannot act
            // after the check has passed.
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
        // Any inbound traffic counts as proof the link is alive, not only an explicit health-check
        // reply.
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
        // An error leaves the socket unusable. Sends are queued and a new connection attempt is
        // allowed.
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
        didReceiveHealthCheckPingResponse = true;
        lastHealthCheckPass = System.currentTimeMillis();
        // Only messages containing ReplyPath are treated as location responses. Anything else only
        // refreshes the liveness time.
        if (message.contains("ReplyPath")) {
            didReceiveLocationResponse = true;
            receivedMessage = message;
            receivedHandle = handle;
            // A negative handle is stored but not forwarded to the common manager.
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
        // Notification parsing is repeated for each use below. A null result means the message is
        // only logged.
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
            // The virtual beacon manager gets the raw message, not the parsed notification.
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

        // The array is sized to the response. An entry whose id cannot be read stays null and is
        // still passed to the beacons query. An empty response gives an empty query.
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

        // The beacons query runs for every sites response, while the maps query below runs only
        // when requested.
        mistRestApiManager.sendBeaconsQuery(siteIdArray);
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

        // One-shot. The flag is cleared after a single maps query, and the stored map id is
        // dropped first.
        if (isUpdateTime) {
            mapIdFromLEResult = null;
            mistRestApiManager.sendMapsQuery(siteIdArray);
            isUpdateTime = false;
        }
    }

}
