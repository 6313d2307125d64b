/*
 * Wraps a single MSTCentralManager behind one process-wide instance: getInstance stores the token
 * and context, start enrolls the device with that token, and connect builds, wires and starts the
 * manager only when enrollment returns both a secret and an org id. The manager then calls back
 * into this object as its indoor and debug listener, and each event is converted and passed to
 * whichever app callback is registered at that moment. Virtual beacons from list updates are
 * cached by id so later notifications can enrich them. The latest compass azimuth is kept to
 * replace the heading of location fixes when Utils says so. Until start has succeeded, the
 * manager-backed methods do nothing, return a default or null, or report SDK_NOT_STARTED.
 */
package com.dranotia.android;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

class IndoorManager implements MSTCentralManagerIndoorOnlyListener,
        MSTCentralManagerDebugListener {

    /**
     * The shared instance is created lazily by getInstance and never reset, so stop() tears down
     * only the manager, not this object.
     */
    private static IndoorManager indoorManager;
    private static String TAG = IndoorManager.class.getSimpleName();
    /**
     * Held weakly and replaced on every getInstance call, so start, connect and the heading check
     * use whichever context was passed last, which is null once it has been collected.
     */
    private static WeakReference<Context> contextWeakReference;
    private IndoorLocationCallback indoorLocationCallback;
    private VirtualBeaconCallback virtualBeaconCallback;
    private ZoneCallback zoneCallback;
    private MapsListCallback mapsListCallback;
    private String sdkToken;
    private String sdkSecret;
    private String orgId;
    private String envType;
    private MSTCentralManager mstCentralManager;
    /**
     * Beacons keyed by vbID from list updates; a later list with the same id overwrites the entry
     * and nothing here removes entries, so onNotificationReceived can still find beacons missing
     * from the newest list.
     */
    private HashMap<String, MistVirtualBeacon> virtualBeaconHashMap = new HashMap<>();
    /**
     * Both are kept after a request so the asynchronous onClientInformationUpdated can answer
     * them; neither is cleared after it has been answered.
     */
    private ClientInformationCallback saveClientInformationCallback,getClientInformationCallback;
    /**
     * Last azimuth from didUpdateHeading; it stays 0 until the first heading update arrives.
     */
    private double deviceHeading;

    /**
     * Every call overwrites the token of the shared instance, so start enrolls with the token
     * passed last.
     */
    public static IndoorManager getInstance(Context context, String sdkToken) {
        contextWeakReference = new WeakReference<>(context);
        if (indoorManager == null) {
            indoorManager = new IndoorManager();
        }
        indoorManager.sdkToken = sdkToken;
        return indoorManager;
    }

    void start(final IndoorLocationCallback indoorLocationCallback) {
        if (sdkToken == null || sdkToken.isEmpty()) {
            if (indoorLocationCallback!= null) {
                // An empty token is reported with an empty message, and the stored callback and
                // all other state are left as they were.
                indoorLocationCallback.onError(ErrorType.EMPTY_SDK_TOKEN, "");
            }
            return;
        }

        // the first character of the token identifies the environment
        envType = String.valueOf(sdkToken.charAt(0));
        this.indoorLocationCallback = indoorLocationCallback;
        // The lambda's envType parameter shadows the field, so connect() keeps the environment
        // taken from the token's first character, not the one enrollment reports.
        MSTOrgCredentialsManager.enrollDeviceWithToken(contextWeakReference.get(), sdkToken, (tokenName, orgID, secret, error, envType) -> {
            if (!TextUtils.isEmpty(secret) && !TextUtils.isEmpty(orgID)) {
                sdkSecret = secret;
                orgId = orgID;
                // Credentials must be stored before connect, which reads orgId and sdkSecret when
                // it builds a new manager; the app hears about the org only after the manager has
                // been started.
                connect();
                if (indoorLocationCallback != null) {
                    indoorLocationCallback.onReceivedOrgInfo(tokenName, orgID);
                }
            } else {
                if (indoorLocationCallback != null) {
                    indoorLocationCallback.onError(ErrorType.FAILED_TO_ENROLLED, error);
                }
            }
        });
    }

    private void connect() {
        // stop() nulls the manager, so a start after stop builds a new manager with the newly
        // enrolled credentials; if only stopMstCentralManager ran, the existing manager is
        // restarted with its original credentials.
        if (mstCentralManager == null) {
            mstCentralManager = new MSTCentralManager(contextWeakReference.get(), orgId, sdkSecret);
            mstCentralManager.setMSTCentralManagerIndoorOnlyListener(this);
            mstCentralManager.setMSTCentralManagerDebugListener(this);
            mstCentralManager.setEnvironment(envType);
            mstCentralManager.start();
        } else {
            reconnect();
        }
    }

    private void reconnect() {
        if (mstCentralManager != null) {
            stopMstCentralManager();
            mstCentralManager.setMSTCentralManagerIndoorOnlyListener(this);
            mstCentralManager.setMSTCentralManagerDebugListener(this);
            Log.d(TAG, "DebugLog: MistManager.reconnect()");
            mstCentralManager.start();
        }
    }


    void stopMstCentralManager() {
        if (mstCentralManager != null) {
            mstCentralManager.stop();
        }
    }

    void stop() {
        stopMstCentralManager();
        // Clearing the field puts the manager-backed methods back into their not-started behaviour
        // and makes the next connect construct a new manager.
        mstCentralManager = null;
    }

    void setVirtualBeaconCallback(VirtualBeaconCallback virtualBeaconCallback) {
        this.virtualBeaconCallback = virtualBeaconCallback;
    }

    void setZoneCallback(ZoneCallback zoneCallback) {
        this.zoneCallback = zoneCallback;
    }

    void setMapsListCallback(MapsListCallback mapsListCallback) {
        this.mapsListCallback = mapsListCallback;
    }

    BatteryUsage getBatteryUsage() {
        if (mstCentralManager!=null){
            return mstCentralManager.getBatteryUsage();
        }
        // This default is only reported; it is not stored and is not applied to a manager created
        // later.
        return BatteryUsage.HIGH_BATTERY_USAGE_HIGH_ACCURACY;
    }

    void setBatteryUsage(BatteryUsage batteryUsage) {
        // Before start the setting is dropped, not queued, and the same holds for the Marvis
        // config and the location toggles below.
        if (mstCentralManager!=null){
            mstCentralManager.setBatteryUsage(batteryUsage);
        }
    }

    void setMarvisConfig(MarvisConfigData marvisConfigData) {
        if (mstCentralManager!=null){
            mstCentralManager.setMarvisConfig(marvisConfigData);
        }
    }

    void disableLocation() {
        if (mstCentralManager!=null){
            mstCentralManager.disableLocation();
        }
    }

    void enableLocation(){
        if (mstCentralManager!=null){
            mstCentralManager.enableLocation();
        }
    }

    void saveClientInformation(String clientName, ClientInformationCallback clientInformationCallback){
        // The callback is stored even when the request fails at once, so a later
        // onClientInformationUpdated can still reach it.
        saveClientInformationCallback = clientInformationCallback;
        if (mstCentralManager!=null){
            mstCentralManager.saveClientInformation(clientName);
        } else {
            if (clientInformationCallback!=null) {
                clientInformationCallback.onError(ErrorType.SDK_NOT_STARTED, "Please start the sdk before calling saveClientInformation");
            }
        }
    }

    void getClientInformation(ClientInformationCallback clientInformationCallback){
        getClientInformationCallback = clientInformationCallback;
        if (mstCentralManager!=null){
            mstCentralManager.getClientInformation();
        }else {
            if (clientInformationCallback!=null) {
                clientInformationCallback.onError(ErrorType.SDK_NOT_STARTED, "Please start the sdk before calling getClientInformation");
            }
        }
    }

    List<Node> getWayFindingPathTo(Position toPos) {

        // Returns null rather than an empty list when the SDK has not started, so callers must
        // check for null.
        if (mstCentralManager == null) {
            Log.e(TAG, "SDK is yet not started, please call start()");
            return null;
        }
        return mstCentralManager.getWayFindingPathTo(toPos);
    }

    @Override
    public void onRelativeLocationUpdated(MSTPoint relativeLocation, MSTMap[] maps, Date dateUpdated) {
        if (indoorLocationCallback != null && relativeLocation != null) {
            // The fix is tied to the first map the manager sends with it.
            relativeLocation.map = maps[0];
            MistPoint mistPoint = new MistPoint(relativeLocation);
            // When Utils selects the device heading, the azimuth last stored by didUpdateHeading
            // replaces the heading computed with the fix.
            if (Utils.shouldUseDeviceHeading(contextWeakReference.get())) {
                mistPoint.heading = deviceHeading;
            } else {
                mistPoint.heading = relativeLocation.heading;
            }
            indoorLocationCallback.onRelativeLocationUpdated(mistPoint);
        }
    }

    @Override
    public void onPressureUpdated(double pressure, Date dateUpdated) {
    }

    @Override
    public void onMapUpdated(MSTMap map, Date dateUpdated) {
        if (indoorLocationCallback != null) {
            indoorLocationCallback.onMapUpdated(map.getMistMap());
        }
    }

    @Override
    public void onVirtualBeaconListUpdated(MSTVirtualBeacon[] virtualBeacons, Date dateUpdated) {
        ArrayList<MistVirtualBeacon> mistVirtualBeacons = new ArrayList<>();
        for (MSTVirtualBeacon virtualBeacon : virtualBeacons) {
            // Within one list, the cache keeps the last beacon for each id.
            virtualBeaconHashMap.put(virtualBeacon.getMistVirtualBeacon().vbID, virtualBeacon.getMistVirtualBeacon());
            mistVirtualBeacons.add(virtualBeacon.getMistVirtualBeacon());
        }
        if (virtualBeaconCallback != null) {
            // The callback receives every beacon of this update in list order, duplicates of an id
            // included, while the cache holds only the last of them.
            MistVirtualBeacon[] mistVirtualBeaconArray = new MistVirtualBeacon[mistVirtualBeacons.size()];
            mistVirtualBeaconArray = mistVirtualBeacons.toArray(mistVirtualBeaconArray);
            virtualBeaconCallback.onVirtualBeaconListUpdated(mistVirtualBeaconArray);
        }
    }

    @Override
    public void onNotificationReceived(Date dateReceived, String message) {
        // Messages are routed by substring, so a message containing both markers goes through both
        // blocks, each parsed by fastjson into its own class.
        if (virtualBeaconCallback != null && message.contains("zone-event-vb")) {
            MistVirtualBeaconInternal mistVirtualBeaconInternal = JSON.parseObject(message, MistVirtualBeaconInternal.class);
            // A cached beacon is updated in place, so its additional info and position persist in
            // virtualBeaconHashMap for later events; a beacon built from the event alone is not
            // added to the cache.
            MistVirtualBeacon mistVirtualBeacon = virtualBeaconHashMap.get(mistVirtualBeaconInternal.getVBeaconData().getVbID());
            // beacon not known from the list update, build it from the event
            if (mistVirtualBeacon == null) {
                mistVirtualBeacon = new MistVirtualBeacon();
                mistVirtualBeacon.setMainData(mistVirtualBeaconInternal);
            }
            mistVirtualBeacon.setAdditionalInfo(mistVirtualBeaconInternal);
            mistVirtualBeacon.setPosition(mistVirtualBeaconInternal.getVBeaconData().getPosition());
            virtualBeaconCallback.didRangeVirtualBeacon(mistVirtualBeacon);
        }
        if (zoneCallback != null && message.contains("zones-events")) {
            MistZoneInternal mistZoneInternal = JSON.parseObject(message, MistZoneInternal.class);
            // Only the triggers "in" and "out", in any letter case, are forwarded; any other
            // trigger is dropped.
            if (mistZoneInternal.getZoneData().getTrigger().equalsIgnoreCase("in")) {
                zoneCallback.didEnterZone(MistZone.getMistZoneFromMistZoneInternal(mistZoneInternal));
            } else if (mistZoneInternal.getZoneData().getTrigger().equalsIgnoreCase("out")) {
                zoneCallback.didExitZone(MistZone.getMistZoneFromMistZoneInternal(mistZoneInternal));
            }
        }
    }

    @Override
    public void didReceivedAllMaps(ArrayList<MistMap> mistMaps, Date dateUpdated) {
        if (mapsListCallback != null) {
            mapsListCallback.didReceivedAllMaps(mistMaps);
        }
    }

    @Override
    public void onClientInformationUpdated(String clientName) {
        // One response answers both stored callbacks: a non-empty name is success for each, and an
        // empty or null name gives EMPTY_RESPONSE for each.
        if (saveClientInformationCallback != null) {
            if (!TextUtils.isEmpty(clientName)) {
                saveClientInformationCallback.onSuccess(clientName);
            } else {
                saveClientInformationCallback.onError(ErrorType.EMPTY_RESPONSE, "Failed to set client name");
            }
        }
        if (getClientInformationCallback != null) {
            if (!TextUtils.isEmpty(clientName)) {
                getClientInformationCallback.onSuccess(clientName);
            } else {
                getClientInformationCallback.onError(ErrorType.EMPTY_RESPONSE, "Failed to set client name");
            }
        }
    }

    /**
     * Like the other empty overrides in this class, these discard their events.
     */
    @Override
    public void receivedLogMessageForCode(String message, MSTCentralManagerStatusCode code) {
    }

    @Override
    public void receivedVerboseLogMessage(String message) {
    }

    @Override
    public void onMistErrorReceived(String message, Date date) {
    }

    @Override
    public void onMistRecommendedAction(String message) {
    }

    @Override
    public void didErrorOccurWithType(ErrorType errorType, String details) {
        // on an authentication failure enroll again and restart
        if (errorType == ErrorType.AUTH_FAILURE) {
            // Because stop nulls the manager, the re-enrollment in start builds a new one with the
            // returned credentials; the auth failure itself never reaches the app, while a failed
            // re-enrollment is reported as FAILED_TO_ENROLLED.
            stop();
            start(indoorLocationCallback);
        } else if (indoorLocationCallback != null) {
            indoorLocationCallback.onError(errorType, details);
        }
    }

    @Override
    public void onBeaconDetected(JSONArray beaconArray, Date dateUpdated) {
    }

    @Override
    public void onUnansweredCountUpdated(long unansweredCount, Date date) {
    }

    @Override
    public void onBeaconsSent(JSONArray beacons) {
    }

    @Override
    public void onPleAndInterceptUpdate(int ple, int intercept) {
    }

    @Override
    public void onSendRateUpdate(long timeMS) {
    }

    @Override
    public void onRestartScanRateUpdate(long timeMS) {
    }

    @Override
    public void onRequestInTimeInt(long timeMS) {
    }

    @Override
    public void onRequestInTimeIntHistoric(HashMap<String, Integer> requestIntTimeHistoric) {
    }

    @Override
    public void onTimedOutRequestCountUpdated(long timedRequest, Date date) {
    }

    @Override
    public void onLocationPacketStatsUpdated(long totalRequests, long totalResponses, String date) {
    }

    @Override
    public void onMessageSentWithNoResponseCountUpdated(int numMessageSentWithNoResponseCount) {
    }

    @Override
    public void onNoInternetCountUpdated(double noInternetCount) {
    }

    @Override
    public void onStartRFRecordingResponse(String recordingId, boolean isSuccess, String message) {
    }

    @Override
    public void onStopRFRecordingResponse(boolean isSuccess, String message, int duration) {
    }

    @Override
    public void didUpdateHeading(double azimuth, int accuracy, float[] magnetic) {
        // The value is only stored and takes effect at the next onRelativeLocationUpdated;
        // accuracy and the magnetic readings are ignored.
        deviceHeading = azimuth;
    }

    @Override
    public void wifiLocationResponse(boolean emptyKey) {
    }
}
