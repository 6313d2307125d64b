/*
 * Eight issue categories covering beacons, packets, location, connectivity, JSON parsing, map
 * placement and battery.
 */
package com.dranotia.android;

/**
 * Kinds of issues counted and reported by MistLoggingMetricsHub.
 */
public enum MistLogType {
    UNRECOGNIZED_BEACON_HEARD,
    UNKNOWN_PACKETS,
    NO_BEACONS_FROM_ORG_HEARD,
    NO_MIST_LOCATION,
    CONNECTION_DOWN,
    ISSUE_PARSING_JSON,
    BEACON_NOT_ON_MAP,
    BATTERY
}
