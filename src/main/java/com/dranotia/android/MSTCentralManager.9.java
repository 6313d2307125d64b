package com.dranotia.android;

import android.annotation.TargetApi;
import android.app.Application;

import com.google.android.gms.maps.model.LatLng;
import com.dranotia.android.adapter.go.LocalCloud;
import com.dranotia.android.logging.MistLog;
import com.dranotia.android.logging.MistLoggingLevelListener;
import com.dranotia.android.util.MapImageDownloader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Top level class exposing listener interfaces
 * to access location services.
 */
public class MSTCentralManager implements MistWebSocketListener, MistRestApiQueryResponseListener,
        MistBeaconManagerListener, MistCommonManagerListener, MistSensorManagerListener, MistLoggingLevelListener, MistVirtualBeaconListener {

    private static final String TAG = MSTCentralManager.class.getSimpleName();

    /**
     * These flags are computed once at class initialization from logLevel and do not follow later
     * changes to it unless reassigned. Level 1 or 2 enables only ERROR.
     */
    public static boolean ERROR = MSTCentralManager.logLevel > 0;
    public static boolean INFO = MSTCentralManager.logLevel > 2;
    public static boolean DEBUG = MSTCentralManager.logLevel > 3;
    public static boolean VERBOSE = MSTCentralManager.logLevel > 4;

    private String beaconsNotOnMap = null;
    protected static String tag = "MSTCentralManager";
    private MistRestApiManager mistRestApiManager;
    private MistBeaconManager mistBeaconManager;

    //constant defining the major, minor, UUID arrays for the BeaconScanner
    private String[] beaconArray;
    private HashMap<Integer, Integer[]> majorMinorMap;
    private HashMap<String, HashMap<Integer, Integer[]>> vBLEList;
    private MSTCentralManagerListener mstCentralManagerListener;
    private MSTCentralManagerIndoorOnlyListener mstCentralManagerIndoorOnlyListener;
    MistLoggingMetricsHub mistLoggingMetricsHub;

    private String orgId;

    private MSTPoint relativeLocation;
    private JSONArray mapCache;
    private ArrayList<String> mapIDCache;
    private String mapIdFromLEResult;

    private Application application;

    private MSTMap mstMap;

    private boolean isMapRequested = false;
    private boolean didGetBeacons = false;

    private boolean didReceiveHealthCheckPingResponse = false;
    private double lastHealthCheckPass;

    @Override
    public void onBeaconsQuery(ArrayList<JSONArray> payloads) {
        if (DEBUG) MistLog.d(tag, "onBeaconsQuery: "+ payloads);

        String beaconsMsg = "Received org beacons info";
        // Any beacon response counts as a passed health check. The time is stored in epoch
        // milliseconds.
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

        // This runs with the raw payloads before they are merged locally.
        MistFilterManager.procuredBeacon(payloads, orgId);
        didGetBeacons = true;

        for (JSONArray beaconsArray : payloads) {
            // Each payload array is stored whole before its entries are parsed, so entries that
            // fail parsing below are still stored.
            LocalCloud.getInstance().storeSiteDevices(beaconsArray);
            for (int j = 0; j < beaconsArray.length(); j++) {
                try {
                    JSONObject jsonObject = beaconsArray.getJSONObject(j);
                    String vbleType = (String) jsonObject.get("type");
                    String vbleUUID = jsonObject.get("uuid").toString();
                    // org.json get throws JSONException for a missing key. The catch below then
                    // skips only this beacon.
                    Integer vbleMajor = jsonObject.get("major") != null ? Integer.parseInt(jsonObject.get("major").toString()) : null;

                    JSONArray minorsArray = null;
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
                } catch (JSONException e) {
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
            // This flattens majors across all UUIDs. If two UUIDs share a major, the one visited
            // last in HashMap order wins. The map is never cleared, so majors from earlier queries
            // stay.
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
            // The same vBLEList instance given to the listeners is passed on here.
            mistBeaconManager.setVBLEList(this.vBLEList);
        }

        // Report the beacons that are not on the map
        if (beaconsNotOnMap != null && beaconsNotOnMap.length() > 0) {
            mistLoggingMetricsHub.reportLogMessage(beaconsNotOnMap, MistOriginator.CENTRAL_MANAGER, MistLogType.BEACON_NOT_ON_MAP);
            mistLoggingMetricsHub.increaseMetrics(MistOriginator.CENTRAL_MANAGER, MistLogType.BEACON_NOT_ON_MAP);
        }

    }

    @TargetApi(19)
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

    private void extractMapIDList() {
        if (mapIDCache == null) {
            mapIDCache = new ArrayList<String>();
        }

        // IDs are appended on every call and mapIDCache is never cleared, so repeated queries add
        // duplicate IDs. "ID" is preferred over "id" when both are present.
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

    @TargetApi(19)
    private void updateMapCache(JSONArray payload) {

        if (mapCache == null) {
            if (DEBUG) MistLog.v(tag, String.format(Locale.US, "Map cache is null"));
            // The first payload becomes the cache itself, not a copy, so later merges change that
            // same JSONArray.
            mapCache = payload;
            if (DEBUG)
                MistLog.v(tag, String.format(Locale.US, "Map cache is %s", mapCache.toString()));
        } else {
            if (DEBUG)
                MistLog.v(tag, String.format(Locale.US, "Map cache is %s", mapCache.toString()));
            JSONObject mapObject, mapObject2;
            try {
                for (int j = 0; j < payload.length(); j++) {
                    boolean found = false;
                    mapObject = (JSONObject) payload.get(j);
                    for (int k = 0; k < mapCache.length(); k++) {
                        mapObject2 = (JSONObject) mapCache.get(k);
                        // Ids match here ignoring case, but map lookup by mapIdFromLEResult
                        // compares them exactly. A payload entry without "id" never matches and is
                        // appended as a new map.
                        if (mapObject2.has("id") && mapObject.has("id") && mapObject2.getString("id").equalsIgnoreCase(mapObject.getString("id"))) {
                            // JSONArray.remove needs API 19, which is why this method and
                            // onMapQuery carry @TargetApi(19). The old entry is dropped and the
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
     * Returns the first entry whose id equals mapIdFromLEResult exactly. Returns null when the
     * cache is null, empty or has no match.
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


    private void getMapDetailsFromCache() {
        JSONObject rootJson;
        if (mapCache != null) {
            for (int j = 0; j < mapCache.length(); j++) {
                // If the entry is not an object, rootJson stays null. The getString below then
                // throws, and the outer catch logs it so the loop moves on to the next entry.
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
                    // A null mapIdFromLEResult never matches, so nothing is built and no query is
                    // sent. isMapRequested is cleared only on a match.
                    if (rootJson.getString("id").equals(this.mapIdFromLEResult)) {
                        this.isMapRequested = false;

                        // A fresh MSTMap is built for every match, so fields absent from the JSON
                        // keep MSTMap defaults rather than values from an earlier map.
                        this.mstMap = new MSTMap();

                        try {
                            if (VERBOSE)
                                MistLog.v(tag, String.format(Locale.US, "Found the map %s in the cache", this.mapIdFromLEResult));
                            this.mstMap.mapId = rootJson.getString("id");
                            this.mstMap.mapName = rootJson.getString("name");
                            // Any type other than "google", including a missing one, is treated as
                            // an image map. A missing "type" throws and aborts this entry.
                            if (rootJson.getString("type").equals("google")) {
                                this.mstMap.mapType = MapType.GOOGLE;
                                JSONObject latLng = null;
                                try {
                                    // latlng_tl gives the top-left geographic origin. Without it,
                                    // mapOrigin is set to null rather than left unchanged.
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

                                // The bitmap is looked up by map id, not by mapImageURL.
                                this.mstMap.map = MapImageDownloader.loadBitmap(application, this.mstMap.mapId);
                                if (rootJson.has("height_m")) {
                                    this.mstMap.mapHeight = rootJson.getDouble("height_m");
                                }

                                if (rootJson.has("width_m")) {
                                    this.mstMap.mapWidth = rootJson.getDouble("width_m");
                                }
                                if (rootJson.has("ppm")) {
                                    this.mstMap.mapScale = rootJson.getDouble("ppm");
                                    // mapScale keeps the raw value, while ppm is clamped to at
                                    // least 1.0. For example, ppm 0.5 gives mapScale 0.5 and ppm
                                    // 1.0.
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
                                if (rootJson.has("sitesurvey_path")) {

                                    // An object is stored as a one-element array holding its
                                    // serialized string, for example ["{...}"]. An array is stored
                                    // as-is, with its elements unquoted.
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



                                // valueOf throws for any name that is not a LocationDotSource
                                // constant. It is caught here so the log below and the listener
                                // notifications still run, and locationDotSource keeps its prior
                                // value.
                                try {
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
                                // relativeLocation is whatever was last stored. It may predate
                                // this map.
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
                        // This query runs for every cache entry whose id matches, even when
                        // building the map above threw, because it sits outside the inner try.
                        // Duplicate ids in the cache therefore send it more than once.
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
}
