/*
 * Runs a single shared collector that samples passive test results on a background HandlerThread,
 * buffers them in memory and hands them out as JSON reports; it also appends, reads and deletes
 * reports in a one-entry-per-line file. start records the intervals and size limit and begins a
 * loop in which a Runnable reposts itself on the thread's Handler every passiveTestInterval and
 * adds each sample to a synchronized list. getMarvisData combines client information,
 * device-locked events and the buffered samples, and empties the buffer so each sample is reported
 * once. stop ends the loop, discards unreported samples and destroys the passive sampler.
 */
package com.dranotia.android;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MarvisManager {

    public static final String TAG = MarvisManager.class.getSimpleName();
    private static MarvisManager instance = null;
    private static final String savedToFileName = "MarvisTestResultsData.json";

    private Context context;
    /**
     * Read on every run of runPassiveTests, so a new value from the setter or start applies from
     * the next rescheduling without a restart.
     */
    private int passiveTestInterval = 1000;

    public void setPassiveTestInterval(int passiveTestInterval) {
        this.passiveTestInterval = passiveTestInterval;
    }

    private int activeTestInterval = 10000;

    public void setActiveTestInterval(int activeTestInterval) {
        this.activeTestInterval = activeTestInterval;
    }

    /**
     * The maximum size of the saved file of test results. Once this size is exceeded, no more
     * results will be saved. maxSavedResultsSizeInKB = 1024 is 1MB, the default.
     */
    private long maxSavedResultsSizeInKB = 1024;
    private volatile HandlerThread runPassiveTestHandlerThread;
    private volatile Handler runPassiveTestHandler;

    public void setMaxSavedResultsSizeInKB(long maxSavedResultsSizeInKB) {
        this.maxSavedResultsSizeInKB = maxSavedResultsSizeInKB;
    }

    private final Lock lock = new ReentrantLock();

    MarvisPassive marvisPassive;

    MarvisClientInformation marvisClientInformation;

    private final List<JSONObject> passiveTestsResults;

    private MarvisManager(Context context) {
        this.context = context;
        passiveTestsResults = Collections.synchronizedList(new ArrayList<>());
        marvisClientInformation = MarvisClientInformation.getInstance(context);
        marvisPassive = MarvisPassive.getInstance(context);
    }


    /**
     * The context from the first call is kept by the single instance; later calls return that
     * instance and ignore their argument.
     */
    public static synchronized MarvisManager getInstance(Context context) {
        if (instance == null) {
            instance = new MarvisManager(context);
        }
        return instance;
    }

    /**
     * Calling start while sampling is already running only updates the stored values, because
     * startPassiveTests creates a thread or posts the Runnable only when the matching field is
     * null.
     */
    public void start(int passiveTestInterval, int activeTestInterval, long maxSavedResultsSizeInKB) {
        this.passiveTestInterval = passiveTestInterval;
        this.activeTestInterval = activeTestInterval;
        this.maxSavedResultsSizeInKB = maxSavedResultsSizeInKB;
        Log.d(TAG, "MarvisSDK: Start");
        startPassiveTests();
    }


    /**
     * Afterwards the thread and handler fields are null, so a later start builds a new thread and
     * loop. Exceptions are logged, not thrown.
     */
    public synchronized void stop() {
        try {
            lock.lock();
            stopPassiveTests();
            passiveTestsResults.clear();
            Log.d(TAG, "MarvisSDK: Stop");
            MarvisPassive.getInstance(context).destroy();
        } catch (Exception e) {
            Log.e(TAG, "Exception in stop Marvis Tests" + e.getMessage());
        } finally {
            lock.unlock();
        }
    }

    /**
     * On a JSONException the partly filled object is still returned. The buffer is emptied while
     * the report is built, so a second call soon after holds only samples taken since.
     */
    public JSONObject getMarvisData() {

        JSONObject marvisData = new JSONObject();
        try {
            marvisData.put("ClientInformation", marvisClientInformation.getClientInformatoion());
            JSONObject stats = new JSONObject();
            marvisData.put("DeviceLockedEventsData", MarvisPassive.getDeviceLockedEventsData());
            stats.put("Passive", getPassiveTestsResults());
            marvisData.put("Stats", stats);
            marvisData.put("StatsTimestamp", Utils.getDateString());
            Log.d(TAG, "MarvisSDK: getMarvisData()");
        } catch (JSONException e) {
            Log.e(TAG, "JSONException getting Marvis data");
        }
        return marvisData;
    }

    private JSONObject getPassiveTestsResults() {
        JSONObject passiveTestsResults = new JSONObject();
        try {
            // The copy and the clear hold the list's lock, so a result the sampling thread adds
            // is either in this copy or kept for the next call.
            synchronized (this.passiveTestsResults) {
                Log.d(TAG, "MarvisSDK: getPassiveTestsResults() - Array List of size ( " + this.passiveTestsResults.size() + " )");
                JSONArray passiveTestResultsArray = new JSONArray(this.passiveTestsResults);
                passiveTestsResults.put("Tests", passiveTestResultsArray);
                passiveTestsResults.put("PassiveTimestamp", Utils.getDateString());
                // clear saved results
                this.passiveTestsResults.clear();
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSONException getting basic device information");
        }
        return passiveTestsResults;
    }

    /**
     * The next run is posted before sampling, so runs are spaced from their start: with 1000 ms
     * they begin about once a second while each sample takes less than that.
     */
    private final Runnable runPassiveTests = new Runnable() {
        @Override
        public void run() {
            // The handler is read once, so a stop on another thread between the check and the post
            // cannot null it here.
            Handler handler = runPassiveTestHandler;
            if (handler != null) {
                handler.postDelayed(this, passiveTestInterval);
                JSONObject passiveTestResult = marvisPassive.getPassiveTestsResult();
                passiveTestsResults.add(passiveTestResult);
            }
        }
    };

    private void startPassiveTests() {
        if (runPassiveTestHandlerThread == null) {
            runPassiveTestHandlerThread = new HandlerThread("prepareMarvisPassiveDataHandlerThread");
            runPassiveTestHandlerThread.start();
        }
        if (runPassiveTestHandler == null) {
            runPassiveTestHandler = new Handler(runPassiveTestHandlerThread.getLooper());
            runPassiveTestHandler.post(runPassiveTests);
        }
    }

    /**
     * removeCallbacks drops the queued next run, and nulling the handler makes a run already in
     * progress skip its repost; quitSafely then lets the looper finish messages already due.
     */
    void stopPassiveTests() {
        if (runPassiveTestHandler != null) {
            runPassiveTestHandler.removeCallbacks(runPassiveTests);
            runPassiveTestHandler = null;
        }
        if (runPassiveTestHandlerThread != null) {
            runPassiveTestHandlerThread.quitSafely();
            runPassiveTestHandlerThread = null;
        }
    }

    /**
     * The size is checked before appending, so with a limit of 1024 a file of exactly 1024 KB
     * still takes one more line and can end above the limit; at 1025 KB writing stops. Returns
     * true only when the append succeeds.
     */
    public boolean saveResults(String jsonString) {
        long fileSize = Utils.getFileSizeInKB(savedToFileName, context);
        if (fileSize <= maxSavedResultsSizeInKB) {
            boolean isSaveResultsSuccess = Utils.appendStringAsNewLineToFile(jsonString, savedToFileName, context);
            if (isSaveResultsSuccess) {
                Log.d(TAG, "Saved Marvis Data Successfully");
                return true;
            } else {
                Log.d(TAG, "Marvis result not saved to file. There was a problem.");
            }
        } else {
            Log.d(TAG, "Marvis result not saved to file. Max file size exceeded. Current file size: " + fileSize + " Max file size: " + maxSavedResultsSizeInKB);
        }
        return false;
    }

    /**
     * Returns null rather than an empty object when the file yields no lines or any exception
     * occurs, so callers must check for null.
     */
    public JSONObject getSavedResults() {
        JSONObject savedResultsJson = new JSONObject();
        try {
            JSONArray savedResultsArray = Utils.readJsonLinesFromFile(savedToFileName,
                Utils.LineItemJsonType.OBJECT, context);
            if (savedResultsArray != null && savedResultsArray.length() >= 1) {
                savedResultsJson.put("Results", savedResultsArray);
                savedResultsJson.put("PastResultsTimestamp", Utils.getDateString());
                return savedResultsJson;
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception in Getting Saved Results stacktrace is " + Arrays.toString(e.getStackTrace()));
        }
        return null;
    }

    public boolean deleteSavedResults() {
        return Utils.deleteFileWithName(savedToFileName, context);
    }

    protected synchronized void destroy() {
    }
}
