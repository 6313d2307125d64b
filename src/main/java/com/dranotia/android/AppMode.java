package com.dranotia.android;

/**
 * Enum describing the mode which the app is running in.
 */
public enum AppMode {

    /**
     * Foreground mode, which is where the app is currently being viewed by the user.
     */
    FOREGROUND,

    /**
     * Background mode, which is where the app is running in the background.
     */
    BACKGROUND

}
