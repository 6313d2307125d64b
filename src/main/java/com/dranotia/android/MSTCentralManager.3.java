package com.dranotia.android;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.dranotia.android.adapter.go.LocalCloud;
import com.dranotia.android.logging.MistLog;
import com.dranotia.android.logging.MistLoggingLevelListener;
import com.dranotia.android.model.MessageObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSTCentralManager implements MistWebSocketListener, MistRestApiQueryResponseListener, MistBeaconManagerListener, MistCommonManagerListener, MistSensorManagerListener, MistLoggingLevelListener, MistVirtualBeaconListener {
    private static final String TAG = MSTCentralManager.class.getSimpleName();
    public static boolean ERROR = logLevel > 0;
    public static boolean DEBUG = logLevel > 3;
    private String mistUUID;
    private Application application;
    protected static String tag = "MSTCentralManager";
    private boolean isSending;
    public boolean shouldCompressData = true;
    private MistBeaconManager mistBeaconManager;
    private MSTCentralManagerDebugListener mstCentralManagerDebugListener;
    private JSONArray updatedLinearAcceleration = null;
    private String clientName;
    private double sendDurationInBackgroundInMins = 1;
    private AppMode appMode = AppMode.FOREGROUND;
    private BackgroundState backgroundState = BackgroundState.Unknown;
    private long restStart, sendStart;
    private boolean shouldStopAndDisconnect = false;
    private MSTPoint relativeLocation;
    private final Lock lock = new ReentrantLock();
    private JSONObject messageObject = new JSONObject();
    /**
     * volatile covers reassignment of the reference. The queue operations below are serialized by
     * the synchronized methods.
     */
    private volatile ArrayBlockingQueue<MessageObject> messageObjectBlockingQueue = new ArrayBlockingQueue<MessageObject>(60);
    public boolean shouldEnableDebugInfo = true;
    private long noBeaconsHeard, mapChangeCounter;
    private double lastX, lastY;
    private String mapIdFromLEResult;
    private MSTMap mstMap;
    private TimeZone tz;
    private SimpleDateFormat df;
    private Date currentDateTime;
    private long currentTimeInMilliseconds;
    private static volatile boolean shouldSend = false;
    private volatile boolean shouldSendDRInternalsAlways;
    private volatile boolean isStartRfRecordingInitiated;
    long noInternet;
    private static volatile boolean isSentAlertBeaconHeard;
    private LatLng appModifiedLocationLatLong;
    private double appModifiedLocationX = -1;
    private double appModifiedLocationY = -1;
    private boolean didAppModifiedLocationXY;
    private boolean isWriteDRResultEnabled = false;
    JSONObject drDotEstimate;
    JSONObject leDotEstimate;
    double drOffsetHeading;
    double drClientHeading;

    /**
     * Always returns a non-null object. If anything throws midway, the fields added so far are
     * returned and the rest are missing.
     */
    private JSONObject preparePacketToSend(JSONArray beaconArray) {
        JSONObject messageObject = new JSONObject();
        try {
            JSONObject deviceInformation = basicDeviceInfo();

            if (DEBUG) {
                MistLog.d(tag, "Sending data to Mist Cloud: UUID = " + getMistUUID());
            }

            try {

                // Built once and reused. Locale.US keeps the digits ASCII, and UTC matches the
                // literal Z. SSSS pads milliseconds to four digits, so 123 ms prints as 0123.
                if(df == null) {
                    df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSS'Z'"
                            , Locale.US);
                    tz = TimeZone.getTimeZone("UTC");
                    df.setTimeZone(tz);
                }
                Date now = new Date();

                // The first packet reports a gap of 0 ms. Later packets report the milliseconds
                // since the previous one, e.g. 1000 for a one-second send rate.
                long timeDiffMS = 0;
                if (currentDateTime != null) {
                    timeDiffMS = now.getTime() - currentDateTime.getTime();
                }
                currentDateTime = now;
                currentTimeInMilliseconds = System.currentTimeMillis();
                provideSendRateForDebug(timeDiffMS);

                basicInformation(messageObject, deviceInformation);

                backgroundInformation(messageObject);

                checkIfDebugInfoToSend(messageObject);

                getLinearAcceleration();

                getMagneticHeading();

                getSensorDataToSend(messageObject);

                getMapDataToSend(messageObject);

                getLatencyDataToSend(messageObject);

                getAppModifiedLocationToSend(messageObject);

                getTestDataToSendIfApplicable(messageObject);

                JSONObject packetStats = null;
                // A failure here is caught locally so the packet is still built without Stats.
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

                if(mistBeaconManager != null && mistBeaconManager.isBeaconCollectionOn()) {
                    JSONArray tempBeaconInfo = beaconArray;
                    // In background mode, switch to resting once the sending window has elapsed
                    if (appMode == AppMode.BACKGROUND && backgroundState == BackgroundState.Sending && sendStart > 0 && System.currentTimeMillis() - sendStart > ((sendDurationInBackgroundInMins * 60) + 60) * 1000) {
                        backgroundState = BackgroundState.Resting;
                        restStart = System.currentTimeMillis();
                        shouldStopAndDisconnect = true;
                    }

                    // noBeaconsHeard counts consecutive packets with a null or empty beacon list
                    // and is reset by any non-empty list. Up to 20 empty packets in a row are
                    // still marked for sending. From the 21st on, the flag is cleared and an alert
                    // goes out on every packet.
                    if (tempBeaconInfo != null) {
                        if (tempBeaconInfo.length() > 0) {
                            noBeaconsHeard = 0;
                        } else {
                            noBeaconsHeard++;
                        }
                        if (noBeaconsHeard <= 20) {
                            onlyTopBeams(tempBeaconInfo);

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

                            // isSentAlertBeaconHeard is static, so the "heard again" alert is sent
                            // once per transition across all instances. The branch is also reached
                            // with an empty list while the count is still 20 or less.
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
                        provideBeaconInfoForDebug(tempBeaconInfo);
                    } else {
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
                    // The counter keeps growing past 20 while nothing is heard, so the restart
                    // repeats at 20, 40, 60 and so on. It does not fire after every packet beyond
                    // the 20th.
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

    private synchronized void addToNoInternetCache(MessageObject messageObject) {
        // The queue holds at most 60 packets, the same bound it was built with. When it is full
        // the oldest packet is dropped first, because add on a full ArrayBlockingQueue throws
        // instead of waiting. Synchronized so the size check and the add are not interleaved with
        // a pop.
        if(messageObjectBlockingQueue.size() >= 60) {
            popFromNoInternetCache();
            messageObjectBlockingQueue.add(messageObject);
        } else {
            messageObjectBlockingQueue.add(messageObject);
        }
    }

    /**
     * Returns null both when the queue is empty and when the head packet carries no object. The
     * head is removed either way.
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
     * Mutates and returns the same object. Returns null only if the flag cannot be added.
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
     * The toString round trip makes a deep copy, so later edits do not reach the shared
     * messageObject field. The copy always carries a Debug key, with an empty object when the
     * original has none.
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
     * Once LocationEstimates is present, it must hold Client, Backend, Offset.Raw and
     * Client.Snapped. A missing key throws JSONException, which skips the rest, including
     * DrParams, DRInternals and DRVersion. mstMap must be non-null when estimates arrive.
     */
    private void calculateDeadReckoningEstimatesAndAppendResults(JSONObject messageObject) {
        try {
            JSONObject respMsgObj = LocalCloud.getInstance().getDrEstimates(messageObject);
            if (respMsgObj == null) {
                String respMsgObjString = "empty";
            }
            // respMsgObj can be null here; saveFile then catches the resulting exception itself.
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

                // Motion is reported only when a linear acceleration sample exists. Otherwise the
                // point is marked as not moving.
                boolean hasMotion = this.updatedLinearAcceleration != null && LocalCloud.getInstance().detectMotion(this.updatedLinearAcceleration);
                JSONObject jsonObject;

                // DR sources read the Client estimate and pass true; LE sources read the Backend
                // estimate and pass false. Any other source falls back to the snapped DR estimate.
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
            // DRInternals are appended only when forced on or while RF recording has been started,
            // even if the response carries them.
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
     * Appends one JSON object per line to the Mist folder on external storage. A null object
     * throws inside the try and is only logged.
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
     * One-shot handoff of an app-supplied position. LatLong wins over XY, and each is cleared
     * after being sent once. With neither set, X and Y go out as -1, -1. This runs under lock so
     * the read and the reset happen as one step for other holders of lock.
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
        // The entry check is >= 100 but the trim is > 100, so exactly 100 entries only take the
        // lock and change nothing. Trimming keeps the first 100 entries, so the incoming order
        // decides which beams survive.
        if (tempBeaconInfo.length() >= 100) {
            try {
                lock.lock();

                while (tempBeaconInfo.length() > 100) {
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

            debugInfo.put("Connection", MistInfoCollector.getConnectionType(application));
            debugInfo.put("Battery", MistInfoCollector.getBatteryLevel(application));
            if (messageObject != null) {
                messageObject.put("Debug", debugInfo);
            }
        }
    }


    private JSONObject packetStats() throws JSONException {
        // Lengths are divided by 1024, so 2048 bytes gives 2.0. The listener receives the
        // compressed figure when compression is on and the uncompressed one otherwise.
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
     * A missing client name is stored back as "Anonymous", so it sticks for later packets. MAC is
     * added only when non-empty. application must be set before this is called. On JSONException
     * the partly filled object is returned.
     */
    private JSONObject basicDeviceInfo() {
        JSONObject deviceInformation = null;
        try {
            deviceInformation = new JSONObject();
            deviceInformation.put("UniqueID", mistUUID);
            if (clientName == null)
                clientName = "Anonymous";
            deviceInformation.put("Name", clientName);
            deviceInformation.put("Model", MistInfoCollector.getModelInfo());
            deviceInformation.put("OS", MistInfoCollector.getOSInfo());
            deviceInformation.put("Version", MistInfoCollector.getVersion());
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
}
