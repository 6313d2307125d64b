/*
 * The two possible reporters: the beacon manager and the central manager.
 */
package com.dranotia.android;

/**
 * Component that reports a log message or metric to MistLoggingMetricsHub.
 */
public enum MistOriginator {
    BEACON_MANAGER,
    CENTRAL_MANAGER
}
