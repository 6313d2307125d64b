package com.dranotia.android;

/**
 * Zone information, including client and asset information.
 **/
@SuppressWarnings("unused")
public class MSTZone {

    /**
     * No setters; fields stay null unless assigned. MSTClient also lists zones, so the two can
     * reference each other.
     */
    protected String zoneId;
    protected MSTClient[] clientList;
    protected MSTAsset[] assetList;

    /**
     * Gets the ID of the zone.
     * @return ID of the zone.
     */
    public String getZoneId() {
        return zoneId;
    }

    /**
     * Gets list of clients found in the zone.
     * @return List of client objects.
     */
    public MSTClient[] getClientList() {
        return clientList;
    }

    /**
     * Gets list of assets  found in the zone.
     * @return List of mobile asset objects.
     */
    public MSTAsset[] getAssetList() {
        return assetList;
    }

}
