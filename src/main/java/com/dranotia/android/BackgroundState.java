package com.dranotia.android;

/**
 * Possible states for background thread
 */
enum BackgroundState {
    /**
     * Declaration order fixes each constant's ordinal; reordering changes those values.
     */
    Sending,
    Resting,
    Unknown,
    Transition
}
