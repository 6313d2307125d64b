package com.dranotia.android;
import android.app.Application;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.dranotia.android.logging.MistLog;
import com.dranotia.android.logging.MistLoggingLevelListener;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSTCentralManager implements MistWebSocketListener, MistRestApiQueryResponseListener,
        MistBeaconManagerListener, MistCommonManagerListener,
        MistSensorManagerListener, MistLoggingLevelListener,
        MistVirtualBeaconListener
{

    /**
     * These flags are computed once, when the class initializes. They do not follow later changes
     * to logLevel unless they are reassigned.
     */
    public static boolean ERROR = MSTCentralManager.logLevel > 0;
    public static boolean DEBUG = MSTCentralManager.logLevel > 3;
    public static boolean VERBOSE = MSTCentralManager.logLevel > 4;

    private Application application;
    private String sdkName;

    protected static String tag = "MSTCentralManager";
    private MistBeaconManager mistBeaconManager;
    private MistLocationManager mistLocationManager;
    private MistSensorManager mistSensorManager;
    private MistRestApiManager mistRestApiManager;

    // Sensor specific variables
    private JSONArray updatedHeading = null;                // Magnetic Heading
    private JSONArray updatedAltitude = null;               // Altitude data

    private JSONArray updatedGyroscope = null;
    private JSONArray updatedRawAcceleration = null;
    private JSONArray updatedGravity = null;
    private JSONArray updatedMagneticField = null;
    private JSONArray updatedUncalibratedGyroscope = null;
    private JSONArray updatedGeomagneticRotationVector = null;
    private JSONArray updatedRotationVector = null;
    private JSONArray updatedGameRotationVector = null;

    private boolean shouldUpdateAppAboutHeadingAccuracy = false;

    /**
     * Volatile so the connection state written on one thread is seen by readers on other threads.
     */
    private volatile boolean isConnected;
    private LatLng location;

    /**
     * This lock guards appends to the sensor JSON arrays, which are written from the sensor
     * callbacks.
     */
    private final Lock lock = new ReentrantLock();

    /**
     * This object is the shared accumulator for marker, vbeacon and note entries between sends.
     */
    private JSONObject messageObject = new JSONObject();

    private String[] siteIdArray;
    private String[] beaconArray;
    private String topic;
    private String hostUri;
    private String appName;
    private String appVersion;
    private String dateMarkerVisited;
    private boolean isCommentingModeOn;
    private String comment = "";
    private LatLng commentedLocation;
    private Date commentTime;
    private int commentCounter;
    private int startX;
    private int startY;
    /**
     * -1 is the "no destination" value. A marker and walk data are built only when both endX and
     * endY differ from -1.
     */
    private int endX = -1;
    private int endY = -1;
    private int staticX = 0;
    private int staticY = 0;
    private String rfRecordingId;
    private String waypointName;

    private Date startTime;
    private Date endTime;
    private boolean didSpotVbeacon = false;
    private Date vbeaconSpotDate;
    private double slope;
    private double velocity;

    private int walkSecondsCounter = 0;

    private String collectionStatus = "none";
    private boolean isDataCollectionOn;

    private int collectionCounter = 0;

    private String walkComment = "";

    private String walkToolTopic;
    private volatile boolean isStartRfRecordingInitiated;

    /**
     * Wrapper method to update the gyroscope data. The acquisition of gyroscope data is
     * done by MistSensorManager
     *
     * @param values    values returned by the gyroscope
     */
    @Override
    public void didUpdateGyroscope(float[] values, double timeUpdated) {
        // Every call appends exactly one object. If values is null or not exactly three long, that
        // object is empty. The timestamp is treated as milliseconds and stored in seconds, so 1500
        // becomes 1.5.
        if(updatedGyroscope == null) {
            updatedGyroscope = new JSONArray();
        }

        JSONObject gyro = new JSONObject();

        if(values != null && values.length == 3) {
            try {
                gyro.put("X", values[0]);
                gyro.put("Y", values[1]);
                gyro.put("Z", values[2]);
                double timeInSeconds = timeUpdated/1000.0;
                gyro.put("Time", timeInSeconds);
            } catch (JSONException e) {
                if(ERROR) MistLog.e(tag, "JSONException in didUpdateGyroscope");
            }
        }

        // Only the append runs under the lock; the array itself is created before the lock is
        // taken.
        try {
            lock.lock();
            updatedGyroscope.put(gyro);
        } finally {
            lock.unlock();
        }

    }


    /**
     * Wrapper method to update the raw acceleration data. The acquisition of accelerometer data is
     * done by MistSensorManager
     *
     * @param values    values returned by the accelerometer
     */
    @Override
    public void didUpdateRawAcceleration(float[] values, double timeUpdated) {
        if(updatedRawAcceleration == null) {
            updatedRawAcceleration = new JSONArray();
        }

        JSONObject rawAcceleration = new JSONObject();

        if(values != null && values.length == 3) {
            try {
                rawAcceleration.put("X", values[0]);
                rawAcceleration.put("Y", values[1]);
                rawAcceleration.put("Z", values[2]);
                double timeInSeconds = timeUpdated/1000.0;
                rawAcceleration.put("Time", timeInSeconds);
            } catch (JSONException e) {
                if(ERROR) MistLog.e(tag, "JSONException in didUpdateRawAcceleration");
            }
        }

        try {
            lock.lock();
            updatedRawAcceleration.put(rawAcceleration);
        } finally {
            lock.unlock();
        }
    }


    /**
     * Wrapper method to update the magnetic field data. The acquisition of magnetic
     * field data is done by MistSensorManager
     *
     * @param values    values returned by the magnetic field sensor
     */
    @Override
    public void didUpdateMagneticField(float[] values, double timeUpdated) {
        if(updatedMagneticField == null) {
            updatedMagneticField = new JSONArray();
        }

        JSONObject magField = new JSONObject();

        if(values != null && values.length == 3) {
            try {
                magField.put("X", values[0]);
                magField.put("Y", values[1]);
                magField.put("Z", values[2]);
                double timeInSeconds = timeUpdated/1000.0;
                magField.put("Time", timeInSeconds);
            } catch (JSONException e) {
                if(ERROR) MistLog.e(tag, "JSONException in didUpdateMagneticField");
            }
        }

        try {
            lock.lock();
            updatedMagneticField.put(magField);
        } finally {
            lock.unlock();
        }

    }


    /**
     * Wrapper method to update the gravity data. The acquisition of gravity
     * data is done by MistSensorManager
     *
     * @param values    values returned by the gravity sensor
     */
    @Override
    public void didUpdateGravity(float[] values, double timeUpdated) {
        if(updatedGravity == null) {
            updatedGravity = new JSONArray();
        }

        JSONObject gravity = new JSONObject();

        if(values != null && values.length == 3) {
            try {
                gravity.put("X", values[0]);
                gravity.put("Y", values[1]);
                gravity.put("Z", values[2]);
                double timeInSeconds = timeUpdated/1000.0;
                gravity.put("Time", timeInSeconds);
            } catch (JSONException e) {
                if(ERROR) MistLog.e(tag, "JSONException in didUpdateGravity");
            }
        }

        try {
            lock.lock();
            updatedGravity.put(gravity);
        } finally {
            lock.unlock();
        }
    }


    /**
     * Wrapper method to update the game rotation vector data. The acquisition of game
     * rotation vector data is done by MistSensorManager
     *
     * @param values    values returned by the game rotation vector sensor
     */
    @Override
    public void didUpdateGameRotationVector(float[] values, double timeUpdated) {
        if(updatedGameRotationVector == null) {
            updatedGameRotationVector = new JSONArray();
        }

        JSONObject gameRotationVector = new JSONObject();

        // The game rotation vector requires exactly four values. Any other length appends an empty
        // object.
        if(values != null && values.length == 4) {
            try {
                double timeInSeconds = timeUpdated/1000.0;
                gameRotationVector.put("Time", timeInSeconds);
                gameRotationVector.put("X", values[0]);
                gameRotationVector.put("Y", values[1]);
                gameRotationVector.put("Z", values[2]);
                gameRotationVector.put("W", values[3]);
            } catch (JSONException e) {
                if(ERROR) MistLog.e(tag, "JSONException in didUpdateGameRotationVector");
            }
        }

        try {
            lock.lock();
            updatedGameRotationVector.put(gameRotationVector);
        } finally {
            lock.unlock();
        }
    }


    /**
     * Wrapper method to update the uncalibrated gyroscope data. The acquisition of uncalibrated gyroscope data is
     * done by MistSensorManager
     *
     * @param values    values returned by the uncalibrated gyroscope
     */
    @Override
    public void didUpdateUncalibratedGyroscope(float[] values, double timeUpdated) {
        if(updatedUncalibratedGyroscope == null) {
            updatedUncalibratedGyroscope = new JSONArray();
        }

        JSONObject gyro = new JSONObject();

        // Three or more values are accepted, but only the first three are stored.
        if(values != null && values.length >= 3) {
            try {
                gyro.put("X", values[0]);
                gyro.put("Y", values[1]);
                gyro.put("Z", values[2]);
                double timeInSeconds = timeUpdated/1000.0;
                gyro.put("Time", timeInSeconds);
            } catch (JSONException e) {
                if(ERROR) MistLog.e(tag, "JSONException in didUpdateGyroscope");
            }
        }

        try {
            lock.lock();
            updatedUncalibratedGyroscope.put(gyro);
        } finally {
            lock.unlock();
        }

    }


    /**
     * Missing geomagnetic components are stored as 0.0. The time comes from the wall clock, not
     * from a sensor timestamp.
     */
    private void updateHeadingArray(double azimuth, int accuracy, float[] geoMagnetic) {
        if(updatedHeading == null) {
            updatedHeading = new JSONArray();
        }

        JSONObject compass = new JSONObject();

        try {
            compass.put("magnetic", azimuth);
            compass.put("accuracy", accuracy);
            compass.put("GeoX", (geoMagnetic != null && geoMagnetic.length >= 1) ? geoMagnetic[0] : 0.0);
            compass.put("GeoY", (geoMagnetic != null && geoMagnetic.length >= 2) ? geoMagnetic[1] : 0.0);
            compass.put("GeoZ", (geoMagnetic != null && geoMagnetic.length >= 3) ? geoMagnetic[2] : 0.0);
            double timeInSeconds = System.currentTimeMillis()/1000.0;
            compass.put("Time", timeInSeconds);
            try {
                lock.lock();
                updatedHeading.put(compass);
            } finally {
                lock.unlock();
            }
        } catch (Exception e) {
            if(ERROR) MistLog.e(tag, "Exception in adding heading information");
        }
    }



    @Override
    public void didUpdateAltitude(float pressure, float altitude) {
        updateAltitude(pressure, altitude);
    }

    /**
     * Unlike the other sensor arrays, this one is created under the lock.
     */
    private void updateAltitude(double pressure, double altitude) {
        try {
            lock.lock();
            if(this.updatedAltitude == null) {
                this.updatedAltitude = new JSONArray();
            }

            new JSONObject();

            try {
                // Only the pressure value is appended, as a bare number. org.json throws
                // JSONException for NaN or infinite doubles.
                updatedAltitude.put(pressure);
            } catch (JSONException e) {
                if(ERROR) MistLog.e(tag, "JSONException in adding altitude information");
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * After each call the flag equals accuracy < 2, whatever its previous value.
     */
    private void shouldIntimateAppAboutHeadingAccuracy(int accuracy) {
        if(shouldUpdateAppAboutHeadingAccuracy == false) {
            if(accuracy < 2) {
                shouldUpdateAppAboutHeadingAccuracy = true;
            }
        } else {
            if(accuracy >= 2) {
                shouldUpdateAppAboutHeadingAccuracy = false;
            }
        }
    }


    /**
     * Wrapper method to update the geomagnetic rotation vector data. The acquisition of geomagnetic
     * rotation vector data is done by MistSensorManager
     *
     * @param values    values returned by the geomagnetic rotation vector sensor
     */
    @Override
    public void didUpdateGeomagneticRotationVector(float[] values, double timeUpdated) {
        if(updatedGeomagneticRotationVector == null) {
            updatedGeomagneticRotationVector = new JSONArray();
        }

        JSONObject geomagneticRotationVector = new JSONObject();

        // Five or more values are required. Shorter arrays, including a four-value vector, append
        // an empty object.
        if(values != null && values.length >= 5) {
            try {
                geomagneticRotationVector.put("X", values[0]);
                geomagneticRotationVector.put("Y", values[1]);
                geomagneticRotationVector.put("Z", values[2]);
                geomagneticRotationVector.put("W", values[3]);
                geomagneticRotationVector.put("U", values[4]);
                double timeInSeconds = timeUpdated/1000.0;
                geomagneticRotationVector.put("Time", timeInSeconds);
            } catch (JSONException e) {
                if(ERROR) MistLog.e(tag, "JSONException in didUpdateGeomagneticRotationVector");
            }
        }

        try {
            lock.lock();
            updatedGeomagneticRotationVector.put(geomagneticRotationVector);
        } finally {
            lock.unlock();
        }

    }


    /**
     * Wrapper method to update the rotation vector data. The acquisition of rotation
     * vector data is done by MistSensorManager
     *
     * @param values    values returned by the rotation vector sensor
     */
    @Override
    public void didUpdateRotationVector(float[] values, double timeUpdated) {
        if(updatedRotationVector == null) {
            updatedRotationVector = new JSONArray();
        }

        JSONObject rotationVector = new JSONObject();

        if(values != null && values.length >= 5) {
            try {
                rotationVector.put("X", values[0]);
                rotationVector.put("Y", values[1]);
                rotationVector.put("Z", values[2]);
                rotationVector.put("W", values[3]);
                rotationVector.put("U", values[4]);
                double timeInSeconds = timeUpdated/1000.0;
                rotationVector.put("Time", timeInSeconds);
            } catch (JSONException e) {
                if(ERROR) MistLog.e(tag, "JSONException in didUpdateRotationVector");
            }
        }

        try {
            lock.lock();
            updatedRotationVector.put(rotationVector);
        } finally {
            lock.unlock();
        }

    }



    protected boolean connectivity() {
        if(DEBUG) MistLog.d(tag, "Connection Status: " + isConnected);
        return this.isConnected;
    }

    /**
     * Returns true only for a non-null, non-empty site array.
     */
    protected boolean apiSites() {

        if(this.siteIdArray != null) {
            if(DEBUG) MistLog.d(tag, "Site Array Size: " + this.siteIdArray.length);
            return (this.siteIdArray != null &&  this.siteIdArray.length > 0) ? true : false;
        } else {
            return false;
        }
    }


    /**
     * Returns true only for a non-null, non-empty beacon array.
     */
    protected boolean apiBeacons() {
        if(this.beaconArray != null) {
            if(DEBUG) MistLog.d(tag, "Beacon Array Size: " + this.beaconArray.length);
            return (this.beaconArray != null && this.beaconArray.length > 0) ? true : false;
        } else {
            return false;
        }
    }


    protected boolean locationResponse() {
        if(this.location != null && DEBUG) MistLog.d(tag, "Latitude: " + this.location.latitude
                + " Longitude: " + this.location.longitude);
        return this.location != null ? true : false;
    }


    /**
     * Check the current information about the beacon
     *
     * @return true if the beacon information is present, false Otherwise
     * @throws Exception
     */
    protected boolean beaconInformation() throws Exception {
        Date date = new Date();
        JSONArray jsonArray = this.mistBeaconManager.getBeaconInformation();
        if(jsonArray != null) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Check the current location information.
     *
     * @return TRUE if location information is present, FALSE otherwise.
     * @throws Exception
     */
    protected boolean locationInformation() throws Exception {
        Date date = new Date();
        JSONArray jsonArray = this.mistLocationManager.getLocationInformation(date);
        if(jsonArray != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Check the current sensor information from the sensor manager.
     *
     * @return TRUE if sensor information is present, FALSE otherwise.
     * @throws Exception
     */
    protected boolean sensorInformation() throws Exception {
        Date date = new Date();
        JSONArray jsonArray = this.mistSensorManager.getSensorInformation(date);
        if(jsonArray != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Volatile so status checks from other threads see the latest value.
     */
    private volatile boolean isInternetConnection = false;
    public boolean checkInternetConnectionStatus() {
        return isInternetConnection;
    }

    protected boolean checkBeaconInformation() {
        Date date = new Date();
        if(this.mistBeaconManager.getBeaconInformation() != null) {
            return true;
        }
        return false;
    }

    protected void setHostUriAndTopic(String host, String topic) {
        if(DEBUG) MistLog.d(tag, "Host: " + host + " Topic: " + topic);
        this.hostUri = host;
        this.topic = topic;

    }

    private void sendStaticData(JSONObject requestObject) {
    }

    private String getDateString() {
        Date date = new Date();
        SimpleDateFormat df = null;
        TimeZone tz = TimeZone.getTimeZone("UTC");
        // SimpleDateFormat zero-pads "SSSS" to four digits, so 123 ms prints as "0123". A new
        // formatter is built on each call because SimpleDateFormat is not thread-safe.
        df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSS'Z'", Locale.US);
        df.setTimeZone(tz);
        return df.format(date);
    }

    private String getDateStringForRFRecording() {
        Date date = new Date();
        SimpleDateFormat df = null;
        TimeZone tz = TimeZone.getTimeZone("UTC");
        // The result has only digits, hyphens and an underscore, with no colons or spaces, and is
        // formatted in UTC.
        df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
        df.setTimeZone(tz);
        return df.format(date);
    }

    /**
     * Assembles the marker, vbeacon and comment information into the message object
     * and builds the walk data for an ongoing collection.
     */
    private void sendDataCollectionData(JSONObject requestObject) {
        JSONObject walkData = new JSONObject();
        try {
            JSONObject marker = null;
            if(endX != -1 && endY != -1) {
                marker = new JSONObject();
                marker.put("Date", dateMarkerVisited);
                JSONObject tempObject = new JSONObject();
                tempObject.put("X", startX);
                tempObject.put("Y", startY);
                marker.put("Actual", tempObject);
                tempObject = new JSONObject();
                tempObject.put("X", endX);
                tempObject.put("Y", endY);
                marker.put("Dest", tempObject);
            }

            if(collectionStatus.equals("start")) {
                marker.put("Collection", "collection is in progress");
                if(endX != -1 && endY != -1) {
                    marker.put("Motion", 1);
                    // The walk-time counter restarts whenever a marker with a destination is
                    // reported during collection.
                    walkSecondsCounter = 0;
                } else {
                    marker.put("Motion", 0);
                }
            }

            if(collectionStatus.equals("accuracy")) {
                marker.put("Collection", "collection is in progress");
                if(endX != -1 && endY != -1) {
                    marker.put("Motion", 1);
                    walkSecondsCounter = 0;
                } else {
                    marker.put("Motion", 0);
                }
            }

            if(isDataCollectionOn && this.walkComment != null && marker != null) {
                marker.put("Comment", this.walkComment.replace("\n", ""));
            }

            // messageObject is reused across calls. JSONObject.put replaces any earlier "Marker",
            // "Vbeacon" or "Notes" value rather than adding to it.
            JSONObject msgObject = this.messageObject;
            if(marker != null && msgObject != null) {
                msgObject.put("Marker", marker);
            }

            // A spotted vbeacon is reported once; clearing the flag and date keeps the next call
            // from repeating it.
            if(didSpotVbeacon) {
                msgObject.put("Vbeacon", "Spotted a vbeacon at " + vbeaconSpotDate.toString());
                didSpotVbeacon = false;
                vbeaconSpotDate = null;
            }

            if(isCommentingModeOn) {
                // A note is attached on five calls in a row while commenting mode is on, with the
                // counter running 0 through 4. The sixth call resets the counter and turns
                // commenting mode off without attaching a note.
                if(commentCounter < 5) {
                    JSONObject commentObject = new JSONObject();
                    // commentTime and commentedLocation must be set before commenting starts. A
                    // null here ends the method through the NullPointerException handler.
                    commentObject.put("Date", commentTime.toString());
                    commentObject.put("Location", commentedLocation.latitude + ", " + commentedLocation.longitude);
                    commentObject.put("Comment", comment);
                    this.messageObject.put("Notes", commentObject);
                    commentCounter++;
                } else {
                    commentCounter = 0;
                    isCommentingModeOn = false;
                }
            }

            // Walk data is built only when a destination exists and collection status is "start"
            // or "accuracy". The AppID falls back to "Unknown" unless both name and version are
            // available.
            if(endX != -1 && endY != -1 && (collectionStatus.equals("start") || collectionStatus.equals("accuracy"))) {
                walkData.put("topic", this.walkToolTopic);
                walkData.put("Request", requestObject);
                walkData.put("hashkey", "");
                String dateString = getDateString();
                walkData.put("Date", dateString);
                walkData.put("MistID", getMistUUID());
                walkData.put("TestID", sdkName);
                if(getAppName() != null && getAppVersion() != null) {
                    walkData.put("AppID", getAppName() + " " + getAppVersion());
                } else {
                    walkData.put("AppID", "Unknown");
                }

                JSONObject jsObj = new JSONObject();
                jsObj.put("UniqueID", getMistUUID());
                jsObj.put("Model", MistInfoCollector.getModelInfo());
                walkData.put("Device", jsObj);
            }
        } catch (JSONException e) {
            if(ERROR) MistLog.e(tag, "JSON exception in sending data collection data");
        } catch (NullPointerException e) {
            if (VERBOSE) MistLog.e(tag, "Null pointer exception in sendStaticData");
        }
    }

    private void sendWalkDataResponse() {
    }

    protected void setMarkerInformation(String timeMarkerVisited, int startX, int startY, int endX,
                                        int endY, String walkComment) {
        this.dateMarkerVisited = timeMarkerVisited;

        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;

        this.walkComment = walkComment;

        this.staticX = startX;
        this.staticY = startY;

        this.rfRecordingId = "";
        this.waypointName = "";
    }

    /**
     * An end point of -1 marks that there is no destination. sendDataCollectionData then builds no
     * marker and no walk data.
     */
    public void setMarkerInformation(String timeMarkerVisited, int startX, int startY) {
        this.dateMarkerVisited = timeMarkerVisited;

        this.startX = startX;
        this.startY = startY;
        this.endX = -1;
        this.endY = -1;

        this.staticX = startX;
        this.staticY = startY;

        this.rfRecordingId = "";
        this.waypointName = "";
    }

    /**
     * This delegates first, which clears rfRecordingId and the end point. The ID is assigned only
     * after that, so the two steps must stay in this order.
     */
    public void setMarkerInformation(String timeMarkerVisited, int startX, int startY, String rfRecordingId) {
        this.setMarkerInformation(timeMarkerVisited, startX, startY);

        this.rfRecordingId = rfRecordingId;
    }

    /**
     * As above, the shorter overload runs first and resets waypointName to "". Only then is the
     * new name stored.
     */
    public void setMarkerInformation(String timeMarkerVisited, int startX, int startY, String rfRecordingId, String waypointName) {
        this.setMarkerInformation(timeMarkerVisited, startX, startY, rfRecordingId);

        this.waypointName = waypointName;
    }

    public void startRFDiagRecording(String floorname, String siteId, String surveyId, String surveyName) {
        // The flag is set before the REST call is issued.
        isStartRfRecordingInitiated = true;

        // The "%1s" format only sets a minimum width of 1, so the date string passes through
        // unchanged.
        String recordingnName = String.format("%1s", getDateStringForRFRecording());
        mistRestApiManager.startRFDiagRecording(recordingnName, siteId, surveyId);
    }

    public void stopRFDiagRecording(String recodingId, String siteId) {
        isStartRfRecordingInitiated = false;

        mistRestApiManager.stopRFDiagRecording(recodingId, siteId);
    }

    /**
     * A null status throws NullPointerException at the equals check. Entering "start" or
     * "accuracy" restarts the collection counter.
     */
    public void setCollectionStatus(String status) {
        this.collectionStatus = status;
        if(this.collectionStatus.equals("start") || this.collectionStatus.equals("accuracy")) {
            collectionCounter = 0;
        }

    }

    /**
     * This is the Euclidean distance between start and end in integer map units. The squares are
     * computed in int arithmetic. For (0,0) to (3,4) it returns 5.
     */
    private double calculateDistance() {
        return Math.sqrt(Math.abs((endX - startX) * (endX - startX) +
                (endY - startY) * (endY - startY)));
    }

    private void calculateVelocity() {
        if(DEBUG) {
            MistLog.d("Mist Debug", "Velocity Start Time: " + startTime);
            MistLog.d("Mist Debug", "Velocity End Time: " + endTime);
        }
        // If the total time is 0, the double division gives Infinity, or NaN when the distance is
        // also 0. No exception is thrown.
        velocity = calculateDistance()/calculateTotalTimeInSecs();
    }

    /**
     * Whole seconds come from long division of the millisecond difference, so 2999 ms counts as 2.
     * If either time is null, the result is 0.
     */
    private double calculateTotalTimeInSecs() {
        return (endTime != null && startTime != null) ? (endTime.getTime() - startTime.getTime())/1000 : 0;
    }

    /**
     * A vertical segment (equal X values) would divide by zero, so its slope is stored as
     * POSITIVE_INFINITY. calculateNextX and calculateNextY test for that value to switch to
     * straight vertical motion. For (0,0) to (3,4), the slope is 4/3.
     */
    private void calculateSlope() {
        if(endX != startX)
            slope = (double) (endY - startY)/(endX - startX);
        else {
            slope = Double.POSITIVE_INFINITY;
        }
    }

    /**
     * This steps velocity * afterNSeconds along the line, so the X offset is that distance divided
     * by sqrt(1 + slope²). With velocity 1, 5 seconds and slope 4/3, the divisor is 5/3 and X
     * moves by 3.
     */
    private double calculateNextX(int afterNSeconds) {
        if(slope != Double.POSITIVE_INFINITY) {
            return startX + (velocity * afterNSeconds)/(Math.sqrt(1 + slope * slope));
        } else {
            return startX;
        }
    }

    /**
     * Y follows the line through the start point at the computed X offset. With the numbers above,
     * Y moves by 4/3 * 3 = 4. A vertical line adds the full distance to Y.
     */
    private double calculateNextY(int afterNSeconds) {
        if(slope != Double.POSITIVE_INFINITY) {
            return startY + (slope * (calculateNextX(afterNSeconds) - startX));
        } else {
            return startY + (velocity * afterNSeconds);
        }
    }


    /**
     * Reading the counter while the status is "stop" also resets it to 0.
     */
    protected int getCollectionCounter() {
        if(this.collectionStatus.equals("stop")) {
            collectionCounter = 0;
        }
        return collectionCounter;
    }


    /**
     *
     * COMMENTING FEATURE
     */

    protected void startCommenting() {
        isCommentingModeOn = true;
    }

    protected void stopCommenting() {
        isCommentingModeOn = false;
    }

    protected void setCommentingLocation(LatLng location) {
        commentedLocation = location;
    }

    protected void setComment(String comment) {
        this.comment = comment;
    }

    protected void setCommentTime(Date time) {
        commentTime = time;
    }

    public void setAppInformation(String appName, String appVersion) {
        this.appName = appName;
        this.appVersion = appVersion;
    }

    /**
     * The collector's name is used when the stored name is null or empty.
     */
    public String getAppName() {
        String appName = this.appName;
        if(TextUtils.isEmpty(this.appName)) {
            appName = MistInfoCollector.getAppName(this.application);
        }

        return appName;
    }

}
