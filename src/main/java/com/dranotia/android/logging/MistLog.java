package com.dranotia.android.logging;

import android.content.Context;
import android.util.Log;

/**
 * Logging helper that writes messages to the Android log and, when remote
 * logging is enabled, also builds a MistLogEvent for each message.
 *
 */
public class MistLog {

    /**
     * The v, d, i, w and e methods check this before building a MistLogEvent.
     */
    private static boolean _remoteLoggingEnabled = false;

    /**
     * These names become the level field of each MistLogEvent and survive the JSON round trip as
     * plain strings.
     */
    public final static String VERBOSE = "VERBOSE";
    public final static String DEBUG = "DEBUG";
    public final static String INFO = "INFO";
    public final static String WARN = "WARN";
    public final static String ERROR = "ERROR";
    public final static String ALARM = "ALARM";



    public static boolean isRemoteLoggingEnabled() {
        return _remoteLoggingEnabled;
    }

    /**
     * Only sets the flag; once it is set, every level call builds an event in addition to the
     * Android log write.
     */
    public static void enableRemoteLogging(Context context, String sessionName) {
        _remoteLoggingEnabled = true;
    }

    /**
     * After this, v, d, i, w and e only write to the Android log.
     */
    public static void disableRemoteLogging() {
        _remoteLoggingEnabled = false;
    }



    public static int a(String tag, String msg) {
        new MistLogEvent(ALARM, tag, msg);
        return Log.e(tag, msg); // ALARM are also errors in Android
    }


    /**
     * Log verbose-level messages
     *
     * @param tag     Log tag
     * @param message Message to log
     * @return Value returned by Log.v
     * @see android.util.Log#v(String, String)
     */
    public static int v(String tag, String message) {

        // The event is built before the Android write, so its timestamp is taken first.
        if (_remoteLoggingEnabled) {
            new MistLogEvent(VERBOSE, tag, message);
        }
        return Log.v(tag, message);
    }
    /**
     * Log debug-level messages
     *
     * @param tag     Log tag
     * @param message Message to log
     * @return Value returned by Log.d
     * @see android.util.Log#d(String, String)
     */
    public static int d(String tag, String message) {

        if (_remoteLoggingEnabled) {
            new MistLogEvent(DEBUG, tag, message);
        }
        return Log.d(tag, message);

    }


    /**
     * Log info-level messages
     *
     * @param tag     Log tag
     * @param message Message to log
     * @return Value returned by Log.i
     * @see android.util.Log#i(String, String)
     */
    public static int i(String tag, String message) {


        if (_remoteLoggingEnabled) {
            new MistLogEvent(INFO, tag, message);
        }
        return Log.i(tag, message);
    }


    /**
     * Log warn-level messages
     *
     * @param tag     Log tag
     * @param message Message to log
     * @return Value returned by Log.w
     * @see android.util.Log#w(String, String)
     */
    public static int w(String tag, String message) {

        if (_remoteLoggingEnabled) {
            new MistLogEvent(WARN, tag, message);
        }
        return Log.w(tag, message);
    }

    /**
     * Log error-level messages
     *
     * @param tag     Log tag
     * @param message Message to log
     * @return Value returned by Log.e
     * @see android.util.Log#e(String, String)
     */
    public static int e(String tag, String message) {

        if (_remoteLoggingEnabled) {
            new MistLogEvent(ERROR, tag, message);
        }
        return Log.e(tag, message);
    }



}
