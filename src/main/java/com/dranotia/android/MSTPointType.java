package com.dranotia.android;

/**
 * This enum represents whether location is of/from or on cloud, device or last known.
 */
@SuppressWarnings("unused")
public enum MSTPointType {
    /**
     * MSTPoint serializes this by constant name, so renaming breaks stored points.
     */
    Cloud,
    Device,
    LastKnown,
}
