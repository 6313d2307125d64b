/*
 * Builds REST-style requests for sites, beacons, maps, virtual beacons, zone stats, the client's
 * own record and RF diagnostic recordings, and hands them to the websocket manager with a type
 * tag. Query methods either pass a path plus tag to sendRest or build a method/url/payload JSON
 * object for sendFullRest. Replies come back through onRestResponse, which picks a branch from the
 * response text or its type tag and parses it into JSON before calling the matching response
 * listener method. setRestListener must be called before the websocket manager delivers replies
 * here. Beacon replies are counted and merged across sites before they are delivered.
 */
package com.dranotia.android;

import static com.dranotia.android.MSTCentralManager.DEBUG;
import static com.dranotia.android.MSTCentralManager.ERROR;
import static com.dranotia.android.MSTCentralManager.tag;

import android.text.TextUtils;

import com.dranotia.android.logging.MistLog;

import java.util.ArrayList;
import java.util.Arrays;

import org.java_websocket.WebSocket;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MistRestApiManager implements MistRestApiManagerListener {

    /**
     * Carries every outgoing request, and is also the source of onRestResponse callbacks once
     * setRestListener has registered this object.
     */
    private MistWebSocketManager webSocketManagerProducer;

    /**
     * Receives the parsed result of each reply branch in onRestResponse.
     */
    private MistRestApiQueryResponseListener restApiQueryResponseListener;
    private boolean isConnected;

    // when querying for beacons, for each site a query is sent. Cumulate all the beacons to deliver onBeaconsQuery
    private int beaconListCounter;
    /**
     * Created by sendBeaconsQuery, so that call must come before any beacon reply reaches
     * onRestResponse.
     */
    private ArrayList<JSONArray> beaconList;
    /**
     * Tag of the most recently sent query; each send method overwrites it before sending, and the
     * per-site loops leave it holding the value from the last iteration.
     */
    protected String queryString;

    /**
     * Registering with the websocket manager is not done here; setRestListener does that as a
     * separate step.
     */
    protected MistRestApiManager(MistWebSocketManager webSocketManager, MistRestApiQueryResponseListener restApiQueryResponseListener) {
        this.webSocketManagerProducer = webSocketManager;
        this.restApiQueryResponseListener = restApiQueryResponseListener;
    }


    /******** QUERIES ********/

    public void setRestListener() { webSocketManagerProducer.setRestApiQueryListener(this);}

    protected void sendSitesQuery() {
        if (DEBUG) MistLog.d(tag, "Sending Sites Query");
        queryString = "sites";
        webSocketManagerProducer.sendRest("/sites", queryString);
    }

    /**
     * Sends one devices request per site and primes the counter so onRestResponse can tell when
     * the last reply has arrived; for sites {"a","b","c"} the counter starts at 3 and the merged
     * list is delivered after the third beacon reply. An empty array sends nothing and leaves the
     * counter at zero, so no beacon delivery follows.
     */
    protected void sendBeaconsQuery(String[] siteList) {
        beaconListCounter = siteList.length;
        // A new list discards the results of any earlier beacon round.
        beaconList  = new ArrayList<JSONArray>();

        for (String site : siteList) {
            if (DEBUG) MistLog.d(tag, "Sending Beacons Query for site " + site);
            queryString = "beacons";
            webSocketManagerProducer.sendRest("/sites/"+site+"/devices", queryString);
        }
    }

    /**
     * Unlike beacons, each site's maps reply is delivered to the listener on its own as it
     * arrives.
     */
    protected void sendMapsQuery(String[] siteList) {
        for (String site : siteList) {
            if (DEBUG) MistLog.d(tag, "Sending Maps Query for site " + site);
            queryString = "maps";
            webSocketManagerProducer.sendRest("/sites/"+site+"/maps", queryString);
        }
    }

    protected void sendVirtualBeaconsQuery(String mapId) {
        if(DEBUG) MistLog.d(tag, "Sending Virtual Beacons Query for map "+ mapId);
        queryString = "vbeacons";
        webSocketManagerProducer.sendRest("/maps/"+ mapId+"/vbeacons", "vbeacons");
    }

    /**
     * Sends one zones request per site; each reply reaches onZoneStatsUpdated separately.
     */
    protected void sendZoneStats(String[] sites) {
        for(String s: sites) {
            if(DEBUG) MistLog.d(tag, "Sending Zone Stats Query "+ "/sites/"+s+"/stats/zones");
            queryString = "zones";
            webSocketManagerProducer.sendRest("/sites/"+s+"/stats/zones", queryString);
        }
    }

    /**
     * Wraps the new name in a PUT to /self; the reply comes back tagged update_self and is
     * delivered through onClientInformation, the same callback used for a plain read.
     */
    protected void saveClientInformation(String name) {
        JSONObject clientInformation = new JSONObject();
        JSONObject payload = new JSONObject();

        try {
            payload.put("name", name);
            clientInformation.put("method", "PUT");
            clientInformation.put("url", "/self");
            clientInformation.put("payload", payload);
        } catch (JSONException ex) {
            if(ERROR) MistLog.e(tag, "JSON Exception saving client information query");
        }

        // Sent even if building the JSON failed, carrying only the fields set before the error.
        webSocketManagerProducer.sendFullRest(clientInformation, "update_self");
    }

    protected void sendClientInformationQuery() {
        JSONObject clientInformation = new JSONObject();

        try {
            clientInformation.put("method", "GET");
            clientInformation.put("url", "/self");
        } catch (JSONException ex) {
            if(ERROR) MistLog.e(tag, "JSON Exception sending client information query");
        }

        queryString = "self";
        webSocketManagerProducer.sendFullRest(clientInformation, queryString);
    }

    /**
     * Builds a POST to the site's rfdiags path with a payload fixed to type sdkclient and a
     * duration of 180; surveyId is added only when non-empty, so a null or "" value leaves out
     * sitesurvey_path_id.
     */
    protected void startRFDiagRecording(String name, String siteId, String surveyId) {
        JSONObject rfDiagStart = new JSONObject();
        JSONObject rfDiagInfo = new JSONObject();
        try {
            rfDiagInfo.put("name", name);
            rfDiagInfo.put("type", "sdkclient");
            rfDiagInfo.put("duration", 180);
            if (!TextUtils.isEmpty(surveyId))
                rfDiagInfo.put("sitesurvey_path_id", surveyId);

            rfDiagStart.put("method", "POST");
            rfDiagStart.put("url", "/sites/"+siteId+"/rfdiags");
            rfDiagStart.put("payload", rfDiagInfo);

        } catch (JSONException ex) {
            if (ERROR) MistLog.e(tag, "JSON Exception sending RFDiag Start query");
        }

        queryString = "rfdiags";
        // The reply is tagged rfdiags_start, and onRestResponse needs that tag to choose the start
        // branch.
        webSocketManagerProducer.sendFullRest(rfDiagStart, "rfdiags_start");
    }

    /**
     * The stop request carries no payload; the recording is identified only by the ids in the URL.
     */
    protected void stopRFDiagRecording(String rfdiagId, String siteId) {
        JSONObject rfDiagStop = new JSONObject();
        try {
            rfDiagStop.put("method", "POST");
            rfDiagStop.put("url", "/sites/"+siteId+"/rfdiags/"+rfdiagId+"/stop");

        } catch (JSONException ex) {
            if (ERROR) MistLog.e(tag, "JSON Exception sending RFDiag Stop query");
        }

        queryString = "rfdiags";
        webSocketManagerProducer.sendFullRest(rfDiagStop, "rfdiags_stop");
    }

    @Override
    public void onRestResponse(WebSocket conn, String response, String type) {
        if (DEBUG) {
            MistLog.d(tag, "Rest Response: " + response
                    + "type: " + type);
        }

        // Testing type for null before equalsIgnoreCase lets untagged replies still match by
        // content.
        if (RESTCommon.isSites(response) || (type != null) && (type.equalsIgnoreCase("sites"))){
            try {
                JSONArray jSites = new JSONArray(response);
                restApiQueryResponseListener.onSitesQuery(jSites);
            } catch (JSONException ex) {
                if (ERROR) MistLog
                        .e(tag, "JSONException in REST isSite");
            }
        } else if (RESTCommon.isBeacons(response) || type!= null && type.equalsIgnoreCase("beacons")) {
            // Decremented before parsing, so an empty or unparsable reply still counts toward the
            // site total without adding an entry.
            beaconListCounter--;
            if(response.length() > 0) {
                try {
                    JSONArray jBeacon = new JSONArray(response);
                    beaconList.add(jBeacon);
                } catch (JSONException ex) {
                    if (ERROR) MistLog
                            .e(tag, "JSONException in REST isBeacon");
                }
            }
            // Only the reply that brings the counter to zero delivers the whole merged list;
            // earlier replies return without a callback.
            if (beaconListCounter == 0) {
                if (DEBUG) MistLog.d(tag, "Beacon List: " + TextUtils.join(", ", beaconList));
                restApiQueryResponseListener.onBeaconsQuery(beaconList);
            }
        } else if (RESTCommon.isMaps(response) || (type != null) && (type.equalsIgnoreCase("maps"))) {
            JSONArray jMap = null;
            if (DEBUG) MistLog.d(tag, "Map message received "+ response);
            try {
                jMap = new JSONArray(response);
            } catch (JSONException ex) {
                if (ERROR) MistLog.e(tag, "JSONException in REST isMap");
            }
            // A failed array parse leaves jMap null, which sends control to the single-object
            // fallback.
            if (jMap != null) {
                if (DEBUG) MistLog.d(tag, "Map Info: " + Arrays.asList(jMap).toString());
                restApiQueryResponseListener.onMapQuery(jMap);
            }
            // if the result isn't an array it might be a single map object
            else {
                try {
                    JSONObject jMapObject = new JSONObject(response);
                    if (jMapObject != null) {
                        // A response holding one map object becomes an array of length one, so the
                        // listener always receives an array.
                        jMap = new JSONArray();
                        jMap.put(jMapObject);
                        if (DEBUG) MistLog.d(tag, "Map Info: " + Arrays.asList(jMap).toString());
                        restApiQueryResponseListener.onMapQuery(jMap);
                    }
                } catch (JSONException ex) {
                    if (ERROR) MistLog.e(tag, "JSONException in REST isMap");
                }
            }
        } else if (RESTCommon.isVirtualBeacons(response) || type!= null && type.equalsIgnoreCase("vbeacons")) {
            if (DEBUG) MistLog.d(tag, "VirtualBeacon Received");
            JSONArray jVBeacons = null;
            try {
                jVBeacons = new JSONArray(response);
            } catch (JSONException ex) {
                if (ERROR) MistLog.e(tag, "JSONException in REST isVirtualBeacon");
            }
            if(jVBeacons != null) {
                if(DEBUG) MistLog.d(tag, "Virtual Beacons Info: " + Arrays.asList(jVBeacons).toString());
                restApiQueryResponseListener.onVirtualBeaconQuery(jVBeacons);
            }
        } else if (type != null && type.equalsIgnoreCase("self")) {
            // Received client information
            if(DEBUG) MistLog.d(tag, "Client Information: Received: " + response + " Type: " + type);

            try {
                // An unparsable reply is only logged, and the listener is not called.
                restApiQueryResponseListener.onClientInformation(new JSONObject(response));
            } catch (JSONException ex) {
                if (ERROR) MistLog.e(tag, "JSON Exception in getClientInformation");
            }
        } else if(type!=null && type.equalsIgnoreCase("update_self")) {

            if(DEBUG) MistLog.d(tag,"Client Information: Set SELF. Received :"+ response+ " Type: "+ type);
            try {
                restApiQueryResponseListener.onClientInformation(new JSONObject(response));
            } catch (JSONException ex) {
                if(ERROR) MistLog.e(tag, "JSON Exception in updateClientInformation");
            }

        } else if (type != null && type.equalsIgnoreCase("zones")) {
            if (DEBUG) MistLog.d(tag, "Zone Stats received " + response);
            try {
                restApiQueryResponseListener.onZoneStatsUpdated(new JSONObject(response));
            } catch (JSONException ex) {
            if (ERROR) MistLog.e(tag, "JSON Exception in zoneStatsInformation");
            }
        } else if (RESTCommon.isRFDiagResponse(response) && (type !=null) && type.equalsIgnoreCase("rfdiags_start")) {
            if (DEBUG) MistLog.d(tag, "RFDiagStart received");
            JSONObject rfDiagResponse = null;
            try {
                rfDiagResponse = new JSONObject(response);
            } catch (JSONException ex) {
                MistLog.e(tag, "JSON Exception in RFDiagResponse check");
                // On a parse failure the listener is still called, with null.
                restApiQueryResponseListener.onRFDiagStartResponse(null);
            }
            if (rfDiagResponse != null) {
                if (DEBUG) MistLog.d(tag, "RFDiagStart Info: " + rfDiagResponse.toString());
                restApiQueryResponseListener.onRFDiagStartResponse(rfDiagResponse);
            }
        } else if (RESTCommon.isRFDiagResponse(response) || (type !=null) && type.equalsIgnoreCase("rfdiags_stop")) {
            if (DEBUG) MistLog.d(tag, "RFDiagStop received");
            JSONObject rfDiagResponse = null;
            try {
                rfDiagResponse = new JSONObject(response);
            } catch (JSONException ex) {
                MistLog.e(tag, "JSON Exception in RFDiagResponse check");
                restApiQueryResponseListener.onRFDiagStopResponse(null);
            }
            if (rfDiagResponse != null) {
                if (DEBUG) MistLog.d(tag, "RFDiagStop Info: " + rfDiagResponse.toString());
                restApiQueryResponseListener.onRFDiagStopResponse(rfDiagResponse);
            }
        }
    }
}
