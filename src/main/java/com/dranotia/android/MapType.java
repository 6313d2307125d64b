package com.dranotia.android;

/**
 * Defines the map image type for rendering.
 */
public enum MapType {

    /**
     * Google maps.
     */
    GOOGLE,

    /**
     * Image-based map.
     */
    IMAGE,

}
