/*
 * Holds an AppMode with a BatteryUsage and background settings; values are set only by a
 * constructor and read through getters. The two-argument constructor turns background work off and
 * sets both durations to zero, while the five-argument one takes every value as given, with no
 * range checks.
 */
package com.dranotia.android.model;

import com.dranotia.android.AppMode;
import com.dranotia.android.BatteryUsage;

/**
 * Utility class that encapsulates the model-specific parameters
 * of the AppMode setting
 *
 */
public class AppModeParams  {
    private AppMode mAppMode;

    private boolean mShouldWorkInBackground = false;
    private double mSendDuration = 0;
    private double mRestDuration = 0;

    /**
     * Both constructors overwrite this default, so it never survives construction; a null argument
     * stays null.
     */
    private BatteryUsage mBatteryUsage = BatteryUsage.MEDIUM_BATTERY_USAGE_MEDIUM_ACCURACY;

    public AppModeParams(AppMode appMode, BatteryUsage batteryUsage) {
        mAppMode = appMode;
        mBatteryUsage = batteryUsage;
        mShouldWorkInBackground = false;
        mSendDuration = 0;
        mRestDuration = 0;
    }

    public AppModeParams(AppMode appMode, BatteryUsage batteryUsage, boolean shouldWorkInBackground, double sendDuration, double restDuration) {
        mAppMode = appMode;
        mShouldWorkInBackground = shouldWorkInBackground;
        mSendDuration = sendDuration;
        mRestDuration = restDuration;
        mBatteryUsage = batteryUsage;
    }


    public AppMode getAppMode() {
        return mAppMode;
    }

    public boolean isShouldWorkInBackground() {
        return mShouldWorkInBackground;
    }

    public double getSendDuration() {
        return mSendDuration;
    }

    public double getRestDuration() {
        return mRestDuration;
    }

    public BatteryUsage getBatteryUsage() {
        return mBatteryUsage;
    }
}
