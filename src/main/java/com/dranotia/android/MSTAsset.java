package com.dranotia.android;

/**
 * Asset information, including location of an asset.
 */
@SuppressWarnings("unused")
public class MSTAsset {

    /**
     * Nothing here sets these fields, so they stay null unless same-package code or a subclass
     * assigns them.
     */
    protected String assetName;
    protected MSTZone[] zoneList;


    /**
     * Gets the name of the asset.
     * @return Name of the asset.
     */
    public String getAssetName() {
        return assetName;
    }

    /**
     * Gets list of zones in which the asset is located.
     * @return List of zones.
     */
    public MSTZone[] getZoneList() {
        return zoneList;
    }

}
