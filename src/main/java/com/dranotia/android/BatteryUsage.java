/*
 * Three settings, ordered from least battery use and accuracy to most, each choosing a BLE scan
 * mode.
 */
package com.dranotia.android;

/**
 * Trade-off between battery use and location accuracy; picks the BLE scan mode.
 */
public enum BatteryUsage {
    LOW_BATTERY_USAGE_LOW_ACCURACY,
    MEDIUM_BATTERY_USAGE_MEDIUM_ACCURACY,
    HIGH_BATTERY_USAGE_HIGH_ACCURACY
}
