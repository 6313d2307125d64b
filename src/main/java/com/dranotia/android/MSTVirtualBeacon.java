/*
 * Carries one virtual beacon for the legacy API. Code in the same package fills the
 * package-private fields, and apps read them through getters. x and y have no getters and show
 * only in toString; map appears in neither.
 */
package com.dranotia.android;

import java.util.UUID;

/**
 * A virtual beacon placed on a map in the cloud, as built by MSTCentralManager from the
 * map's vbeacons list.
 */
@SuppressWarnings("unused")
public class MSTVirtualBeacon {
    String vbid;
    String name;
    String power;
    String message;
    String url;
    int major;
    int minor;
    int x;
    int y;
    UUID uuid;
    MSTMap map;

    public MSTVirtualBeacon() {
    }

    public String getVbid() {
        return vbid;
    }

    public String getName() {
        return name;
    }

    public UUID getUUID() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public String getPower() {
        return power;
    }

    public String getMessage() {
        return message;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        // Leaves out power, message, url and map, so two beacons that differ only in those print
        // the same.
        return "MSTVirtualBeacon{vbid=" + vbid + ", name=" + name + ", uuid=" + uuid + ", major=" + major
                + ", minor=" + minor + ", x=" + x + ", y=" + y + "}";
    }
}
