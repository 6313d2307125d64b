package com.dranotia.android;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Listener interface for updates from the central manager.
 */
@SuppressWarnings("unused")
public interface MSTCentralManagerIndoorOnlyListener {

    /**
     * Called when there's an update to beacons.
     * @param beaconsDetected Array of detected beacons.
     * @param locationClassification String with classifier for location.
     * @param date Date of data specified in epoch time.
     */
    void onBeaconDetected(MSTBeacon[] beaconsDetected, String locationClassification, Date date);

    /**
     * Called when there's an update to beacons, with a JSON array containing legacy beacons.
     * @param dailyLegacyBeacons JSON of packet.
     * @param date Date of data specified in epoch time.
     */
    void onBeaconDetected(JSONArray dailyLegacyBeacons, Date date);

    /**
     *
     * @param beaconMap Dictionary indexed by Source UUID. The source UUID will map to minor beacon UUID's, and each minor UUID will map to an integer array
     *                  containing [major,minor, RSSI]
     * @param date Date of data specified in epoch time.
     */
    void onBeaconListUpdated(HashMap<String, HashMap<Integer, Integer[]>> beaconMap, Date date);

    /**
     * Called when there's an update to generic location based on the application's coordinate system.
     * @param userPosition Point object representing x and y coordinates based on application configuration.
     * @param maps Arrays of map layers that contain the point identified in parameter "point" argument.
     * @param date Date of data specified in epoch time.
     */
    void onRelativeLocationUpdated(MSTPoint userPosition, MSTMap[] maps, Date date);

    /**
     * Called when there's an update to device pressure.
     * @param pressure Pressure value in kPa.
     * @param date Date of data specified in epoch time.
     */
    void onPressureUpdated(double pressure, Date date);

    /**
     * Called when there's an update to the device in Cloud source.
     * @param zoneStatsArray Array of MSTZone objects containing device data.
     * @param date Date of data specified in epoch time.
     */
    void onZoneStatsUpdated(MSTZone[] zoneStatsArray, Date date);

    /**
     * Called when there's an update to clients.
     * @param clientArray Array of MSTClient objects containing client data.
     * @param zonesWithClients Array of zones with clients in them.
     * @param date Date of data specified in epoch time.
     */
    void onClientUpdated(MSTClient[] clientArray, MSTZone[] zonesWithClients, Date date);

    /**
     * Called when there's an update to assets.
     * @param assetArray Array of MSTAsset objects containing asset data.
     * @param zonesWithAssets Array of zones with assets in them.
     * @param date Date of data specified in epoch time.
     */
    void onAssetUpdated(MSTAsset[] assetArray, MSTZone[] zonesWithAssets, Date date);

    /**
     * Called when there's an update to map configuration.
     * @param map Map object with updated configuration.
     * @param date Date of data specified in epoch time.
     */
    void onMapUpdated(MSTMap map, Date date);

    /**
     * Called when there's an update to virtual beacons
     * @param virtualBeacons Array of Beacon regions that are considered as virtual beacons.
     * @param date Date of data specified in epoch time.
     */
    void onVirtualBeaconListUpdated(MSTVirtualBeacon[] virtualBeacons, Date date);

    /**
     * Called when region event notification has been received.
     * @param date Date of data specified in epoch time.
     * @param notificationMessage Message to be sent to the user's interface of a region event.
     */
    void onNotificationReceived(Date date, String notificationMessage);

    /**
     * Called when a momento is updated
     * @param momento string for the momento
     */
    void onClientInformationUpdated(String momento);

    /**
     * Called when receiving the secret from the cloud.
     * In cases of errors, secret will be null. One can see type of error looking into message(details).
     */
    void onReceivedSecret(String name, String orgId, String secret, String details);

    /**
     * Called when receiving logging messages for issues.
     * @param message Description of the issue.
     * @param code The reason for the issue.
     */
    void receivedLogMessageForCode(String message, MSTCentralManagerStatusCode code);

    /**
     * Called when receiving verbose logging messages for issues.
     * @param message Description of the issue.
     */
    void receivedVerboseLogMessage(String message);

    /**
     * Called on receiving an error from the MIST cloud
     * @param Code Error code describing the reason for connection failure
     * @param date The date of the error
     */
    void onMistErrorReceived(String Code, Date date);

    /**
     * String describing a recommended action
     * @param action String describing the recommended action
     */
    void onMistRecommendedAction(String action);

}
