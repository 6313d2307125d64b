/*
 * Declares every callback the central manager makes; an implementer must write all fifteen, since
 * none has a default. All carry the Date of their data except the client-name, the two log-message
 * and the recommended-action calls.
 */
package com.dranotia.android;

import com.google.android.gms.maps.model.LatLng;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Listener interface for updates from the central manager, including geographic location.
 * Apps that only need map-relative positions use MSTCentralManagerIndoorOnlyListener instead.
 */
@SuppressWarnings("unused")
public interface MSTCentralManagerListener {

    /**
     * Called when there's an update to the geographic location.
     * @param location Latitude and longitude; null when the map has no geographic origin.
     * @param maps Map layers that contain the location; null for OS fixes.
     * @param sourceType Which source produced the location.
     * @param date Date of data specified in epoch time.
     */
    void onLocationUpdated(LatLng location, MSTMap[] maps, SourceType sourceType, Date date);

    /**
     * Overloaded by parameter types: this form carries parsed MSTBeacon objects with a
     * classification string, and the next one carries a raw JSONArray.
     */
    void onBeaconDetected(MSTBeacon[] beaconsDetected, String locationClassification, Date date);

    void onBeaconDetected(JSONArray dailyLegacyBeacons, Date date);

    void onBeaconListUpdated(HashMap<String, HashMap<Integer, Integer[]>> beaconMap, Date date);

    void onRelativeLocationUpdated(MSTPoint userPosition, MSTMap[] maps, Date date);

    void onPressureUpdated(double pressure, Date date);

    void onZoneStatsUpdated(MSTZone[] zoneStatsArray, Date date);

    void onMapUpdated(MSTMap map, Date date);

    void onVirtualBeaconListUpdated(MSTVirtualBeacon[] virtualBeacons, Date date);

    /**
     * Unlike the other dated callbacks, this one takes the Date first.
     */
    void onNotificationReceived(Date date, String notificationMessage);

    void onClientInformationUpdated(String clientName);

    void receivedLogMessageForCode(String message, MSTCentralManagerStatusCode code);

    void receivedVerboseLogMessage(String message);

    void onMistErrorReceived(String code, Date date);

    void onMistRecommendedAction(String action);
}
