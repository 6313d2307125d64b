package com.dranotia.android;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.dranotia.android.logging.MistLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles google maps location services und responsible for getting
 * the current location of the user
 */
class MistLocationManager
        implements LocationListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    GoogleApiClient googleAPIClient;
    LocationRequest locationRequest;
    private Application application;
    private static final long UPDATE_INTERVAL = 500L;
    private static final long FASTEST_INTERVAL = 100L;

    private static final int MILLISECONDS_PER_SECOND = 100;
    private static final int UPDATE_INTERVAL_IN_SECONDS = 5;
    private static final int FASTEST_INTERVAL_IN_SECONDS = 1;
    // Seconds of location history kept before the given time
    private static final int HISTORY_FOR_SECS = 1;

    /**
     * ReentrantLock is required: getLocationInformation(Date) holds it while removeOldData and
     * removeRedundantFields take it again through getLocationInformation() and
     * setLocationInformation. A non-reentrant lock would block the thread on itself.
     */
    private final Lock lock = new ReentrantLock();


    private Location currentLocation;

    /**
     * Each entry is an object with Date, Latitude, Longitude and Altitude keys, as written by
     * displayCurrentLocation.
     */
    private JSONArray locationInformation;
    private String tag;

    /**
     * Default constructor
     */
    protected MistLocationManager(MSTCentralManager mstMistCentralManager, Application application, String tag) {
        this.application = application;
        // The log tag is the class name, not the tag argument.
        this.tag = this.getClass().getName();
    }

    /**
     * Store the current location information into local array of JSON objects
     *
     * @param jsArray
     */
    protected void setLocationInformation(JSONArray jsArray) {
        try {
            lock.lock();
            // A null argument becomes an empty array, so later put and length calls always have an
            // array to work on.
            if (jsArray != null) {
                locationInformation = jsArray;
            } else
                locationInformation = new JSONArray();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Append the current location information and push it into local array of JSON objects
     *
     * @param jsObject
     */
    protected void putLocationInformation(JSONObject jsObject) {
        try {
            lock.lock();
            locationInformation.put(jsObject);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Removes the redundant fields from the JSON array
     *
     * @return
     */
    private JSONArray removeRedundantFields() {
        // Builds copies of each entry without its "Date" key (matched ignoring case) and leaves
        // the stored array unchanged. Copies left with no keys are not included in the result.
        JSONArray removedRedundantFieldsArray = new JSONArray();

        Iterator<String> jsonKeys = null;
        JSONObject tempObject = null;

        JSONArray tempArray = getLocationInformation();
        for (int i = 0; i < tempArray.length(); i++) {
            tempObject = null;
            JSONObject removedRedundantFieldObject = new JSONObject();
            try {
                tempObject = tempArray.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonKeys = tempObject.keys();

            while (jsonKeys.hasNext()) {
                String key = jsonKeys.next();
                if (!key.equalsIgnoreCase("Date")) {
                    try {
                        removedRedundantFieldObject.put(key, tempObject.get(key));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (removedRedundantFieldObject.length() > 0)
                removedRedundantFieldsArray.put(removedRedundantFieldObject);
        }
        return removedRedundantFieldsArray;
    }

    /**
     * Under the lock, drops the data older than the previousMetricSentTime and
     * returns the rest without the date fields
     *
     * @param previousMetricSentTime
     * @return
     */
    protected JSONArray getLocationInformation(final Date previousMetricSentTime) {
        try {
            lock.lock();
            // Pruning must run before the Date keys are stripped, because removeOldData parses
            // them.
            removeOldData(previousMetricSentTime);
            return removeRedundantFields();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns the location information
     *
     * @return
     */
    protected JSONArray getLocationInformation() {
        try {
            lock.lock();
            return locationInformation;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Removes the data which was sent in before the previousMetricSentTime
     *
     * @param previousMetricSentTime
     */
    protected void removeOldData(final Date previousMetricSentTime) {
        JSONArray tempLocation = getLocationInformation();
        // The extra slot keeps at least one -1 at the end. removeElements uses it as the stop
        // marker, even when every entry is old.
        int[] positions = new int[tempLocation.length() + 1];
        Arrays.fill(positions, -1);
        TimeZone tz = TimeZone.getTimeZone("UTC");
        // This must match the pattern in displayCurrentLocation so stored stamps parse back. SSSS
        // is milliseconds padded to four digits, for example 0123.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSS'Z'", Locale.US);
        df.setTimeZone(tz);
        int index = 0;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(previousMetricSentTime);
        // The cutoff is HISTORY_FOR_SECS before previousMetricSentTime. A send time of 10,000 ms
        // gives a cutoff of 9,000 ms, and only entries stamped strictly earlier are removed.
        Date cutoffDate = new Date(calendar.getTimeInMillis() - (HISTORY_FOR_SECS * 1000));
        for (int i = 0; i < tempLocation.length(); i++) {
            try {
                Date dateStamp = null;
                JSONObject jsonObj = tempLocation.getJSONObject(i);
                // Empty objects are kept. Entries whose Date is missing or fails to parse are
                // logged and kept.
                if (jsonObj.length() > 0) {
                    dateStamp = df.parse(jsonObj.getString("Date"));

                    if (dateStamp.before(cutoffDate)) {
                        // Positions are recorded in ascending index order.
                        positions[index] = i;
                        index++;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        removeElements(positions);
        positions = null;
        tempLocation = null;
    }

    /**
     * Helper method which removes the array elements from location information JSON array of jobjects
     *
     * @param positions - array of integers contains the old records to be deleted
     */
    private void removeElements(int positions[]) {
        JSONArray tempArray = new JSONArray();
        JSONArray tempLocation = getLocationInformation();
        int index = 0;
        // index ends as the number of positions before the first -1. Those positions are the
        // entries to drop.
        for (int i = 0; i < positions.length; i++) {
            if (positions[i] < 0) {
                index = i;
                break;
            }
        }

        for (int i = 0; i < tempLocation.length(); i++) {
            boolean notRemove = true;
            for (int j = 0; j < index; j++) {
                if (i == positions[j]) {
                    notRemove = false;
                    break;
                }
            }
            if (notRemove) {
                try {
                    tempArray.put(tempLocation.get(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // An empty result goes through the null path, which also stores a new empty array.
        if (tempArray.length() > 0) {
            setLocationInformation(tempArray);
        } else {
            setLocationInformation(null);
        }
        tempArray = null;
        tempLocation = null;

    }

    /**
     * Creates the Google API client and starts the location updates
     */
    protected void start() {

        if (locationInformation == null)
            locationInformation = new JSONArray();
        if (MSTCentralManager.INFO && MSTCentralManager.WARN)
            MistLog.w(tag, "Starting Location");
        locationRequest = LocationRequest.create();
        // Balanced power is the default. It is raised to high accuracy only when fine location is
        // granted.
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        int permissionCheck = ContextCompat.checkSelfPermission(application.getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }

        // The intervals are in milliseconds: updates every 500 ms, and no faster than every 100
        // ms.
        locationRequest.setInterval(UPDATE_INTERVAL);
        locationRequest.setFastestInterval(FASTEST_INTERVAL);

        googleAPIClient = new GoogleApiClient.Builder(application.getApplicationContext())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        googleAPIClient.connect();
        // connect() returns before the connection is made. onConnected runs later and requests
        // updates only while this flag is true.
        updatesRequested = true;

    }

    boolean updatesRequested;

    /**
     * Stops the location updates and disconnects the Google API client
     */
    protected void stop() {
        if (MSTCentralManager.WARN)
            MistLog.w(tag, "Stopping Location");
        try {
            // Any exception here is logged, so stop still disconnects and clears state.
            LocationServices.FusedLocationApi.removeLocationUpdates(googleAPIClient, this);
        } catch (Exception e) {
            if (MSTCentralManager.ERROR)
                MistLog.e(tag, "Listener Already unregistered");
        }
        updatesRequested = false;
        if (googleAPIClient != null)
            googleAPIClient.disconnect();
        locationRequest = null;
        // Stopping discards every buffered entry.
        locationInformation = new JSONArray();
    }

    /**
     * Appends the given location, with a UTC time stamp, to the location information
     *
     * @param currentlocation
     */
    private void displayCurrentLocation(Location currentlocation) {
        JSONObject jsObj = new JSONObject();
        try {
            TimeZone tz = TimeZone.getTimeZone("UTC");
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSS'Z'", Locale.US);
            df.setTimeZone(tz);
            // The stamp is the time this callback runs, not the fix time carried by the Location.
            String dateString = df.format(new Date());
            jsObj.put("Date", dateString);
            jsObj.put("Latitude", currentlocation.getLatitude());
            jsObj.put("Longitude", currentlocation.getLongitude());
            // Altitude is rounded to whole metres; 12.5 becomes 13.
            jsObj.put("Altitude", (int) Math.round(currentlocation.getAltitude()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If a put throws, the partly filled object is still appended.
        putLocationInformation(jsObj);

    }

    /**
     * Returns the current location
     *
     * @return
     */
    protected Location getCurrentLocation() {
        return this.currentLocation;
    }

    /**
     * Calls the displayCurrentLocation method if the location changes
     *
     * @param location
     */
    public void onLocationChanged(Location location) {
        this.currentLocation = location;
        displayCurrentLocation(location);
    }

    /**
     * If the connection to the API client fails, then an error is logged here
     *
     * @param connectionResult
     */
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (MSTCentralManager.ERROR)
            MistLog.e(tag, "Connection failed " + connectionResult);
    }

    /**
     * While connecting to the API client, if the connection is established the
     * requestLocationUpdates is called from the FusedLocationProviderApi
     * provider
     *
     * @param bundle
     */
    @SuppressWarnings({"ResourceType"})
    public void onConnected(Bundle bundle) {
        if (MSTCentralManager.INFO)
            MistLog.i(tag, "Connected For Location");
        if (this.googleAPIClient != null && this.googleAPIClient.isConnected()) {
            if (this.updatesRequested) {
                if (this.application != null) {
                    // Updates are registered only when fine or coarse location is granted.
                    // Otherwise this returns without registering.
                    if (ActivityCompat.checkSelfPermission(this.application, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(this.application, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    LocationServices.FusedLocationApi.requestLocationUpdates(this.googleAPIClient, locationRequest, this);
                }
            }

        }
    }

    /**
     * If the connection to the API is suspended then a call to onConnectionSuspended is made
     *
     * @param cause
     */
    public void onConnectionSuspended(int cause) {

    }

    /**
     * If the connection to the API is disconnected a call to onDisconnected is made
     */
    public void onDisconnected() {
        if (MSTCentralManager.WARN)
            MistLog.w(tag, "Disconnected");
    }

}
