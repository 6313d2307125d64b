/*
 * Polls the cloud for a per-device log level and reports changes to a static listener.
 * getLoggingLevel throttles the polling and starts a background thread. queryLoggingLevel turns
 * the HTTP reply into a level, where -1 means none, and compares it with the last one. uuid and
 * the listener are set from outside; the throttle time, last level and last listener are static,
 * shared across the process.
 */
package com.dranotia.android.logging;

import com.dranotia.android.http.Request;
import com.dranotia.android.http.Response;
import com.dranotia.android.http.UrlConnectionHttpHandler;

import java.net.URL;

import org.json.JSONObject;

/**
 * Remote log level of this device. The cloud may ask a device (by its uuid) to log at a given
 * level; getLoggingLevel asks at most once a minute (and at once for a new listener), off the
 * caller's thread, and tells the listener when a level is set (revert false) or withdrawn
 * (revert true).
 */
public class MistLoggingLevel {
    private static final String TAG = "MistLoggingLevel";
    private static final String LOG_LEVEL_URL = "https://api.production.example/api/v1/mobile/loglevel/";
    private static final long QUERY_INTERVAL_MS = 60 * 1000;

    public static String uuid;
    public static MistLoggingLevelListener mistLoggingLevelListener;

    private static long lastQueryTime;
    /** Level last set by the cloud, or -1 when none is set. */
    private static int remoteLevel = -1;
    /** The listener the last query was made for; a new one is asked for at once. */
    private static MistLoggingLevelListener queriedFor;

    public static synchronized void getLoggingLevel() {
        long now = System.currentTimeMillis();
        // Nothing is queried without a uuid, or for the same listener within a minute of the last
        // query.
        if (uuid == null || (mistLoggingLevelListener == queriedFor && now - lastQueryTime < QUERY_INTERVAL_MS)) {
            return;
        }
        if (mistLoggingLevelListener != queriedFor) {
            queriedFor = mistLoggingLevelListener;
            // Forgetting the level makes the next reply count as a change, so a level already set
            // is reported to the new listener.
            remoteLevel = -1;
        }
        lastQueryTime = now;
        new Thread(MistLoggingLevel::queryLoggingLevel, TAG).start();
    }

    private static void queryLoggingLevel() {
        int level;
        try {
            Response response = new UrlConnectionHttpHandler().execute(new Request(new URL(LOG_LEVEL_URL + uuid), "GET"));
            // 404 means no level is set for this device.
            if (response.statusCode == 404) {
                level = -1;
            } else if (response.isSuccess()) {
                level = new JSONObject(response.body).optInt("level", -1);
            } else {
                // Other statuses and failures keep the last level, and no call is made.
                return;
            }
        } catch (Exception e) {
            MistLog.w(TAG, "Log level query failed: " + e.getMessage());
            return;
        }
        MistLoggingLevelListener listener = mistLoggingLevelListener;
        int previous = remoteLevel;
        remoteLevel = level;
        if (listener == null || level == previous) {
            return;
        }
        if (level >= 0) {
            listener.onLoggingLevelChanged(level, false);
        } else {
            // Previous level 3 followed by a 404 gives (3, true).
            listener.onLoggingLevelChanged(previous, true);
        }
    }
}
