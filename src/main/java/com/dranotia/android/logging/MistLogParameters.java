package com.dranotia.android.logging;

/**
 * This class handles the different log levels of the MistLog.
 */

public class MistLogParameters {

    /**
     * Get the different levels of log to be displayed
     */
    public static void getLoggingLevel(){
        MistLoggingLevel.getLoggingLevel();
    }

    /**
     * Sets the device UUID used by MistLoggingLevel
     *
     * @param machineUUID Device UUID
     */
    public static void setUUID(String machineUUID){
        // Writes the static field directly, so the last call wins for every user of
        // MistLoggingLevel.
        MistLoggingLevel.uuid=machineUUID;
    }

    /**
     * Sets the callback listener to MistLoggingLevel
     *
     * @param listener MistLoggingLevelListener
     */
    public static void setLogListener(MistLoggingLevelListener listener){
        // Replaces any earlier listener; only one listener is held at a time.
        MistLoggingLevel.mistLoggingLevelListener=listener;
    }
}
