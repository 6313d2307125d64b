/*
 * Callbacks through which parsed REST replies, as JSON arrays, JSON objects or a per-site list of
 * beacon arrays, are handed from the REST manager to the rest of the program.
 */
package com.dranotia.android;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

interface MistRestApiQueryResponseListener {
    void onSitesQuery(JSONArray site);
    void onBeaconsQuery(ArrayList<JSONArray> beaconList);
    void onMapQuery(JSONArray map);
    void onVirtualBeaconQuery(JSONArray vBeacon);
    void onClientInformation(JSONObject clientInformation);
    void onClientInformationUpdated(JSONObject clientInformation, boolean success);
    void onZoneStatsUpdated(JSONObject zoneStats);
    void onOtherResponse(String message);
    void onRFDiagStartResponse(JSONObject rfdiagResponse);
    void onRFDiagStopResponse(JSONObject rfdiagResponse);
}
