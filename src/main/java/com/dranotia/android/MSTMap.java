/*
 * Holds one map's metadata for the legacy API. Code in the same package assigns the
 * package-private fields directly, and apps can only read them, through getters, since there are
 * no setters. Only some fields have getters; ppm, the origin offsets, the path strings and the
 * linked-map values stay inside the package.
 */
package com.dranotia.android;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;

/**
 * A map the device is located on, as built by MSTCentralManager from the cloud's map JSON.
 * Fields are package-private; the central manager fills them directly.
 */
@SuppressWarnings("unused")
public class MSTMap {

    /**
     * Which dead-reckoning estimate drives the blue dot of this map.
     */
    public enum LocationDotSource { DRRaw, DRSnapped, LERaw, LESnapped }

    String mapId;
    String mapName;
    MapType mapType;
    /** Top-left geographic origin; null when the map has none. */
    LatLng mapOrigin;
    String mapImageURL;
    Bitmap map;
    /** Size in metres. */
    double mapHeight;
    double mapWidth;
    /** Pixels per metre as given; ppm is the same value clamped to at least 1.0. */
    double mapScale;
    double ppm;
    double originX;
    double originY;
    String wayfindingPath;
    String siteSurveyPath;
    String siteId;
    String micelloValue;
    String jibestreamValue;
    String defaultMap;
    /** The maps JSON sets it for image maps; others use the snapped DR estimate. */
    LocationDotSource locationDotSource = LocationDotSource.DRSnapped;

    public MSTMap() {
    }

    public String getMapId() {
        return mapId;
    }

    public String getMapName() {
        return mapName;
    }

    public MapType getMapType() {
        return mapType;
    }

    public LatLng getMapOrigin() {
        return mapOrigin;
    }

    public String getMapImageURL() {
        return mapImageURL;
    }

    public Bitmap getMap() {
        return map;
    }

    /**
     * In metres, like getMapWidth. The example prints both with an m suffix.
     */
    public double getMapHeight() {
        return mapHeight;
    }

    public double getMapWidth() {
        return mapWidth;
    }

    public double getMapScale() {
        return mapScale;
    }

    public String getSiteId() {
        return siteId;
    }
}
