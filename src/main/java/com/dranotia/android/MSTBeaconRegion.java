/*
 * Describes a beacon region by proximity UUID and identifier, optionally narrowed by a major
 * number and then a minor number; constructors that leave either number out store -1 for it, and
 * toString prints all four fields.
 */
package com.dranotia.android;

import java.util.UUID;

/**
 * Fields are package-private, so any class in com.dranotia.android can change them after construction.
 */
public class MSTBeaconRegion {
    UUID proximityUUID;
    int major;
    int minor;
    String identifier;
    
    /**
     * Sets both major and minor to -1, so a caller reading getMajor or getMinor sees -1 rather
     * than 0 for an unset number.
     */
    public MSTBeaconRegion(UUID proximityUUID, String identifier) {
        this.proximityUUID = proximityUUID;
        this.identifier = identifier;
        this.major = -1;
        this.minor = -1;
    }
    
    /**
     * Only minor is left at -1 here; for example, major 5 gives major=5, minor=-1.
     */
    public MSTBeaconRegion(UUID proximityUUID, String identifier, int major) {
        this.proximityUUID = proximityUUID;
        this.identifier = identifier;
        this.major = major;
        this.minor = -1;
    }
    
    public MSTBeaconRegion(UUID proximityUUID, String identifier, int major, int minor) {
        this.proximityUUID = proximityUUID;
        this.identifier = identifier;
        this.major = major;
        this.minor = minor;
    }

    @Override
    public String toString() {
        return "MSTBeaconRegion{" +
                "proximityUUID=" + proximityUUID +
                ", major=" + major +
                ", minor=" + minor +
                ", identifier='" + identifier + '\'' +
                '}';
    }

    public UUID getProximityUUID() {
        return proximityUUID;
    }
    
    public int getMajor() {
        return major;
    }
    
    public int getMinor() {
        return minor;
    }
    
    public String getIdentifier() {
        return identifier;
    }

}
