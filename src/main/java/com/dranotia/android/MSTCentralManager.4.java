package com.dranotia.android;
import android.location.Location;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.dranotia.android.adapter.go.LocalCloud;
import com.dranotia.android.logging.MistLog;
import com.dranotia.android.logging.MistLoggingLevelListener;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSTCentralManager implements MistWebSocketListener, MistRestApiQueryResponseListener, MistBeaconManagerListener, MistCommonManagerListener, MistSensorManagerListener, MistLoggingLevelListener, MistVirtualBeaconListener {
    /**
     * When true, packets are built and counted but never given to the websocket.
     */
    public volatile boolean queueOnly = true;
    private static final String TAG = MSTCentralManager.class
            .getSimpleName();
    /**
     * Computed once when the class initializes. A later change to logLevel does not update these
     * unless they are reassigned.
     */
    public static boolean ERROR = logLevel > 0;
    public static boolean WARN = logLevel > 1;
    public static boolean INFO = logLevel > 2;
    public static boolean DEBUG = logLevel > 3;

    private int requestCounter;
    private String mistUUID;
    private String sdkName;

    protected static String tag = "MSTCentralManager";

    private boolean isSending;

    public boolean shouldCompressData = true;

    private MistBeaconManager mistBeaconManager;
    private MistLocationManager mistLocationManager;
    private MistRestApiManager mistRestApiManager;
    private MSTCentralManagerListener mstCentralManagerListener;
    private MSTCentralManagerIndoorOnlyListener mstCentralManagerIndoorOnlyListener;
    private MSTCentralManagerDebugListener mstCentralManagerDebugListener;
    private MistWebSocketManager webSocketManagerProducer;

    private boolean isMapRequested = false;
    private boolean isStoreSiteMapListToLocalCloudCalled = false;

    /**
     * In minutes. The background send budget is this times 60 packets.
     */
    private double sendDurationInBackgroundInMins = 1, restDurationInBackgroundInMins = 10;
    private AppMode appMode = AppMode.FOREGROUND;

    private BackgroundState backgroundState = BackgroundState.Unknown;
    private int backgroundSendCounter = 0;
    private long restStart, sendStart;

    private boolean shouldStopAndDisconnect = false;
    private JSONObject messageObject = new JSONObject();

    private int sentCount = 0;

    private boolean didGetBeacons = false;

    private volatile long seqNum;
    private long webSocketCounter;

    public boolean shouldEnableDebugInfo = true;

    private long noBeaconsHeard, mapChangeCounter;
    private long totalRequests, totalResponses;

    private double lastX, lastY;

    private boolean isFirstTime;

    private String[] siteIdArray;

    private JSONArray mapCache;

    private String topic;

    private String mapIdFromLEResult;

    private MSTMap mstMap;

    private int numMessageSentWithNoResponseCounter;
    public boolean shouldSwitchToOSLocation;

    public boolean shouldSendLocationResponseAlways = true;

    private boolean didReceiveHealthCheckPingResponse = false;
    private double lastHealthCheckPass;

    private String sdkVersion;

    private SimpleDateFormat df;
    private Date currentDateTime;
    private long currentTimeInMilliseconds;

    /**
     * -1 marks "no value received since the last packet". See getLatencyDataToSend.
     */
    private long responseLatency = -1;
    private double backendLatency = -1;
    private long responseSeqNum = -1, unansweredRequests = -1, timedOutRequests = -1;
    private long responseWebsocketCounter = -1;

    private int compassOffset;
    private boolean useOffset;
    private boolean dDead;

    // store current date ->> used to identify start point of motion.
    private String dateMarkerVisited;
    private boolean isCommentingModeOn;
    private String comment = "";
    private LatLng commentedLocation;
    private Date commentTime;
    private int commentCounter;

    private int startX, startY; // to store actual location
    /**
     * -1 means no destination is set, which getMarkerJSONObject reports as Motion 0.
     */
    private int endX = -1, endY = -1; // to store destination (x,y)
    private int staticX = 0,
            staticY = 0; // To get current position in case of motion true;

    private String rfRecordingId, waypointName;

    private boolean didSpotVbeacon = false;
    private Date vbeaconSpotDate;

    private int walkSecondsCounter = 0;
    private String collectionStatus = "none";
    private boolean isDataCollectionOn;
    private String walkComment = "";

    // noInternet - reset to 0 whenever a packet is handed to the websocket.
    long noInternet;
    /**
     * With isRequest true this returns an empty object. Otherwise it mirrors the other
     * basicInformation except for the TestID suffix, so field changes belong in both.
     */
    private JSONObject basicInformation(JSONObject deviceInformation, boolean isRequest) throws JSONException {
        JSONObject messageObject = new JSONObject();
        if(!isRequest) {
            messageObject.put("Topic", topic);
            messageObject.put("Hashkey", mistUUID);
            // df and currentDateTime must be set before any packet is built.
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
            // The ∆ is requests without a response so far. For example, 120 sent and 117 answered
            // prints 3.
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
     * Fills the given object in place. The overload above returns a new one.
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

    private void backgroundInformation(JSONObject messageObject) throws JSONException {
        if (appMode == AppMode.BACKGROUND) {
            {
                JSONObject backgroundInfo = new JSONObject();
                // Packets left in this background window, as a double: a 1 minute window after 15
                // sends gives 45.0.
                backgroundInfo.put("RemSendCount", sendDurationInBackgroundInMins * 60 - backgroundSendCounter);
                backgroundInfo.put("RestInfo", "");
                backgroundInfo.put("SendIntMins", sendDurationInBackgroundInMins);
                backgroundInfo.put("RestIntMins", restDurationInBackgroundInMins);

                messageObject.put("Background", backgroundInfo);
            }
        } else {
            // Leaving background clears the counter so the next background window starts with a
            // full budget.
            if (backgroundSendCounter > 0) backgroundSendCounter = 0;
        }
    }
    private void sendInformation(boolean shouldMessageBeSent, JSONObject deviceInformation) {
        JSONObject tempObject = new JSONObject();
        boolean shouldSend = shouldMessageBeSent;
        try {
            // Swap in a fresh object under the lock so fields added from here on go into the next
            // packet, never into the one being sent.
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
        // Cleared before sending, so a new packet can start accumulating while this one is
        // processed.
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

                // Foreground always sends. Background sends only while in the Sending state and
                // under a budget of sendDurationInBackgroundInMins * 60 packets; with the default
                // 1 minute that is 60 packets.
                if (appMode == AppMode.FOREGROUND || (backgroundState == BackgroundState.Sending && backgroundSendCounter < sendDurationInBackgroundInMins * 60)) {
                    if (appMode == AppMode.BACKGROUND) {
                        backgroundSendCounter++;

                        // The first packet of a background send window records when the window
                        // started.
                        if (backgroundSendCounter == 1)
                            sendStart = System.currentTimeMillis();
                    }

                    if (shouldCompressData) {
                        totalRequests++;
                        String date = "";
                        if (tempObject != null) {
                            date = tempObject.optString("Date");
                        }
                        // With queueOnly set (the default), nothing is handed to the websocket.
                        // totalRequests, the no-response counter, requestCounter and noInternet
                        // are still updated exactly as if it had been sent.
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
                        byte[] message = null;
                        try {
                            message = tempObject.toString().getBytes("UTF-8");
                        } catch (UnsupportedEncodingException ignored) {
                            if (ERROR) MistLog.e(tag, "UnsupportedEncodingExcepion in getting uncompressed data lenght " + ignored.getMessage());
                        }
                        // Records the uncompressed byte length on this path only. The compressed
                        // path leaves uncompressedLength to MistCompression.
                        MistCompression.uncompressedLength = message.length;
                    }
                } else {
                    // Once the background budget is used up, switch to Resting, note when resting
                    // began and flag the connection to be stopped.
                    if (backgroundState == BackgroundState.Sending && backgroundSendCounter >= sendDurationInBackgroundInMins * 60) {
                        backgroundState = BackgroundState.Resting;
                        restStart = System.currentTimeMillis();
                        shouldStopAndDisconnect = true;
                    }
                }
                // Runs for every attempted packet, whether or not it was handed to the websocket.
                checkIfCorrectiveActionNeedsToBeTaken();
                if(collectionStatus.equals("start") || collectionStatus.equals("accuracy")) {
                    sendStaticData(tempObject);
                    sendDataCollectionData(tempObject);
                }
                // The packet carried the old seqNum, so the debug line below logs the next number.
                // It also advances for packets not sent while resting.
                seqNum++;
                if (DEBUG) MistLog.d(tag, String.format(Locale.US, "Sending packet %s with seq number %d and websocket counter %d", tempObject.toString(), seqNum, webSocketCounter));
                sentCount++;

                String dateString = new Date().toString();
                sendMetrics(deviceInformation, dateString);
                sendLogs(deviceInformation, dateString);

            }
            catch (ConcurrentModificationException e) {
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
            if (WARN) MistLog.w(tag, String.format(Locale.US, "Dropping packet with seq num %d and websocket num %d", seqNum, webSocketCounter));
            sentCount = 0;
        }
    }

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
                        // Switch only when the heard beacons point to a map other than the current
                        // one, or no map is loaded yet.
                        if (mapIdFromLEResult == null || mstMap == null || !mapId.equals(mapIdFromLEResult) || !mstMap.mapId.equals(mapId)) {
                            // With no map list cached yet, ask the REST API for the site maps
                            // once. isMapRequested keeps repeated calls from re-sending the query.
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
            // Any failure, including an empty LocalCloud lookup, is logged and otherwise ignored
            // so sending continues.
            MistLog.e(tag, e.getMessage());
        }
    }

    private void storeSiteMapListToLocalCloud() {
        try {
            JSONArray mapList = getListOfAllMapsBelongsToSameSite(mstMap.getSiteId());
            // Stores the site's map list into LocalCloud at most once. The flag is set only after
            // a non-null list is found, so a call made before the site is known can still succeed
            // later.
            if (mapList != null && !isStoreSiteMapListToLocalCloudCalled) {
                isStoreSiteMapListToLocalCloudCalled = true;
                LocalCloud.getInstance().storeMapInfo(mapList);
            }
        } catch(Exception e) {
            MistLog.e(TAG, e.getMessage());
        }
    }

    /**
     * Returns null for a null or empty siteId, and an empty array when no cached map matches.
     * mapCache must already be loaded.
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

    private void getTestDataToSendIfApplicable(JSONObject messageObject) {
        try {
            JSONObject markerObj = null;

            if(collectionStatus.equals("start")) {
                markerObj = getMarkerJSONObject();
            }

            if(collectionStatus.equals("accuracy")) {
                markerObj = getMarkerJSONObject();
            }

            // The "stop" marker is built before the status drops to "none", so one final marker
            // reading "collection is completed" goes out, and only one.
            if(collectionStatus.equals("stop")) {
                markerObj = getMarkerJSONObject();
                collectionStatus = "none";
            }

            if(isDataCollectionOn && walkComment!=null && markerObj!=null) {
                // Newlines are stripped so the comment stays on one line in the packet.
                markerObj.put("Comment", walkComment.replace("\n", ""));
            }

            if (markerObj != null && messageObject != null) {
                messageObject.put("Marker", markerObj);
            }

            if(didSpotVbeacon && messageObject!=null) {
                // The vbeacon notice is attached to a single packet, then cleared.
                messageObject.put("Vbeacon", "Spotted a vbeacon at "+vbeaconSpotDate.toString());
                didSpotVbeacon = false;
                vbeaconSpotDate = null;
            }

            if(isCommentingModeOn && messageObject!=null) {
                // A note rides on five consecutive packets (counter 0 to 4). The sixth call adds
                // nothing, resets the counter and turns commenting mode off.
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

        // -1 in endX/endY means no destination, so Motion is 0. Any set destination marks motion
        // and restarts the walk timer.
        if(endX!=-1 && endY !=-1) {
            markerObj.put("Motion", 1);
            walkSecondsCounter = 0;
        }
        else markerObj.put("Motion", 0);
        if (!TextUtils.isEmpty(rfRecordingId)) {
            markerObj.put("RecordingId", rfRecordingId);
            markerObj.put("WaypointName", waypointName);
            // Only "start" and "stop" get a RecordingStatus; "accuracy" markers carry the id
            // without one.
            if (collectionStatus.equalsIgnoreCase("start")) {
                markerObj.put("RecordingStatus", "IN_PROGRESS");
            } else if (collectionStatus.equalsIgnoreCase("stop")) {
                markerObj.put("RecordingStatus", "COMPLETED");
            }
        }
        return markerObj;
    }

    private void getMapDataToSend(JSONObject messageObject) throws JSONException {
        // ppm must be positive, or the division below would be by zero or flip the sign.
        if (mstMap != null &&  mstMap.ppm > 0
                && messageObject != null
                ) {
            // Origin divided by ppm, rounded to 3 decimals: originX 100 with ppm 3 gives
            // round(33333.3) / 1000 = 33.333.
            messageObject.put("originX",Math.round( mstMap.originX / mstMap.ppm * Math.pow(10, 3)) / Math.pow(10, 3));
            messageObject.put("originY",Math.round( mstMap.originY / mstMap.ppm * Math.pow(10, 3)) / Math.pow(10, 3));
        }
    }

    /**
     * Each value uses -1 as "nothing pending". It is sent in one packet, then reset to -1. Only
     * the latency and response-number fields count as a passed health check.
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
}
