/*
 * Holds the settings for Marvis sampling, sending and result saving as plain mutable values with
 * defaults, which callers read and change through accessors. The enabled flag changes only through
 * enableMarvis and disableMarvis, because its setter is private. No constructor or setter checks
 * its input, so zero or negative intervals and sizes are kept as given.
 */
package com.dranotia.android;

/**
 * Wrapper class for Marvis configuration data.
 */
class MarvisConfigData {

    private int marvisSendInterval = 30000;
    private int marvisPassiveTestInterval = 1000;
    private int marvisActiveTestInterval = 30000;
    private long maxSavedResultsSizeInKB = 1024;
    private boolean marvisEnabled = true;

    /**
     * Keeps every field initializer: send and active intervals of 30000, a passive interval of
     * 1000, a 1024 KB saved-results limit, and Marvis enabled.
     */
    public MarvisConfigData() {
    }

    /**
     * There is no active test interval parameter here, so that field keeps its initializer value
     * of 30000.
     */
    public MarvisConfigData(int marvisSendInterval, int marvisPassiveTestInterval, long maxSavedResultsSizeInKB, boolean marvisEnabled) {
        this.marvisSendInterval = marvisSendInterval;
        this.marvisPassiveTestInterval = marvisPassiveTestInterval;
        this.maxSavedResultsSizeInKB = maxSavedResultsSizeInKB;
        this.marvisEnabled = marvisEnabled;
    }

    public MarvisConfigData(int marvisSendInterval, int marvisPassiveTestInterval, int marvisActiveTestInterval, long maxSavedResultsSizeInKB, boolean marvisEnabled) {
        this.marvisSendInterval = marvisSendInterval;
        this.marvisPassiveTestInterval = marvisPassiveTestInterval;
        this.marvisActiveTestInterval = marvisActiveTestInterval;
        this.maxSavedResultsSizeInKB = maxSavedResultsSizeInKB;
        this.marvisEnabled = marvisEnabled;
    }

    public int getMarvisSendInterval() {
        return marvisSendInterval;
    }

    public void setMarvisSendInterval(int marvisSendInterval) {
        this.marvisSendInterval = marvisSendInterval;
    }

    public int getMarvisPassiveTestInterval() {
        return marvisPassiveTestInterval;
    }

    public void setMarvisPassiveTestInterval(int marvisPassiveTestInterval) {
        this.marvisPassiveTestInterval = marvisPassiveTestInterval;
    }

    public int getMarvisActiveTestInterval() {
        return marvisActiveTestInterval;
    }

    public void setMarvisActiveTestInterval(int marvisActiveTestInterval) {
        this.marvisActiveTestInterval = marvisActiveTestInterval;
    }

    public long getMaxSavedResultsSizeInKB() {
        return maxSavedResultsSizeInKB;
    }

    public void setMaxSavedResultsSizeInKB(long maxSavedResultsSizeInKB) {
        this.maxSavedResultsSizeInKB = maxSavedResultsSizeInKB;
    }

    public boolean isMarvisEnabled() {
        return marvisEnabled;
    }

    public void enableMarvis() {
        setMarvisEnabled(true);
    }

    public void disableMarvis() {
        setMarvisEnabled(false);
    }

    private void setMarvisEnabled(boolean marvisEnabled) {
        this.marvisEnabled = marvisEnabled;
    }
}
