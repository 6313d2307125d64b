package com.dranotia.android.logging;

/**
 * Listener notified when the logging level changes
 */
public interface MistLoggingLevelListener {
    /**
     * Called with the level that changed and its new boolean value.
     */
    void onLoggingLevelChanged(int level, boolean value);
}
