package com.dranotia.android;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.dranotia.android.adapter.go.LocalCloud;
import com.dranotia.android.logging.MistLog;
import com.dranotia.android.logging.MistLoggingLevelListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Mist central manager that controls the location of the SDK client.
 * 
 */
public class MSTCentralManager implements MistWebSocketListener, MistRestApiQueryResponseListener, MistBeaconManagerListener, MistCommonManagerListener, MistSensorManagerListener, MistLoggingLevelListener, MistVirtualBeaconListener {

    /**
     * Each flag is computed once when the class initialises. Level 1 enables ERROR only and level
     * 5 enables all five; later changes to logLevel do not update them.
     */
    public static boolean ERROR = MSTCentralManager.logLevel > 0;
    public static boolean WARN = MSTCentralManager.logLevel > 1;
    public static boolean INFO = MSTCentralManager.logLevel > 2;
    public static boolean DEBUG = MSTCentralManager.logLevel > 3;
    public static boolean VERBOSE = MSTCentralManager.logLevel > 4;

    protected static String tag = "MSTCentralManager";

    private boolean shouldSendAllSensorInformation = true;

    private MistLocationManager mistLocationManager;

    private MistSensorManager mistSensorManager;

    private MSTCentralManagerListener mstCentralManagerListener;

    private MSTCentralManagerIndoorOnlyListener mstCentralManagerIndoorOnlyListener;

    MistLoggingMetricsHub mistLoggingMetricsHub;

    private JSONArray updatedAltitude = null;

    private JSONArray updatedGyroscope = null;

    private JSONArray updatedRawAcceleration = null;

    private JSONArray updatedGravity = null;

    private JSONArray updatedMagneticField = null;

    private JSONArray updatedUncalibratedGyroscope = null;

    private JSONArray updatedGeomagneticRotationVector = null;

    private JSONArray updatedRotationVector = null;

    private JSONArray updatedGameRotationVector = null;

    private boolean shouldUpdateAppAboutHeadingAccuracy = false;

    private JSONArray updatedLinearAcceleration = null;

    private JSONArray updatedMagneticHeading = null;

    private boolean didReceiveLocationResponse = false;

    private LatLng location;

    private MSTPoint relativeLocation;

    /**
     * Guards the sensor buffers shared between the thread that fills them and the thread that
     * builds payloads.
     */
    private final Lock lock = new ReentrantLock();

    private double lastX;

    private double lastY;

    private ArrayList<Double> xPrevious;

    private ArrayList<Double> yPrevious;

    private boolean isSmoothingOn;

    private boolean canShowMarker;

    private int noResponseIdleTimeCounter;

    private MSTMap mstMap;

    private int numMessageSentWithNoResponseCounter;

    private boolean isLastKnownLocationResponsePossible = false;

    private long responseLatency = -1;

    private double backendLatency = -1;

    public boolean shouldSendPressure = true;

    private boolean isDRUnitTestModeEnabled = false;

    /**
     * Decides whether there is "movement" from the linear acceleration readings. The assumption is that most
     * readings are close to 0.0, so a single reading above the threshold sets the 'motion' flag to true.
     * 
     * @param linearAccelerationInformation
     *            - a JSONArray of linear acceleration information from the device
     * @return true if at least one reading is above the threshold
     */
    private boolean calculateMotion(JSONArray linearAccelerationInformation) {
        // A reading counts as active when its squared magnitude exceeds 0.007. An entry that fails
        // to parse stays false.
        JSONArray tempSensorInfo = null;
        try {
            lock.lock();
            tempSensorInfo = linearAccelerationInformation;
        } finally {
            lock.unlock();
        }

        int numActivity = 0;
        if (tempSensorInfo != null && tempSensorInfo.length() > 0) {
            boolean[] V = new boolean[tempSensorInfo.length()];
            for (int i = 0; i < tempSensorInfo.length(); i++) {
                try {
                    JSONObject accJsonObject = tempSensorInfo.getJSONObject(i);
                    double norm = Math.pow(accJsonObject.getDouble("X"), 2) + Math.pow(accJsonObject.getDouble("X"), 2) + Math.pow(accJsonObject.getDouble("X"), 2);
                    if (norm > 0.007) {
                        V[i] = true;
                    } else {
                        V[i] = false;
                    }
                } catch (JSONException je) {
                }
            }

            for (int i = 0; i < V.length; i++) {
                numActivity += (V[i] ? 1 : 0);
            }
        }

        // Motion is reported when at least one reading is active. A null or empty array gives
        // false.
        return (numActivity > 0);
    }

    /**
     * This function will prepare the sensor related information payload.
     * 
     * @param messageObject
     *            - The location request/response payload
     * @throws JSONException
     */
    private void getSensorDataToSend(JSONObject messageObject) throws JSONException {
        try {
            if (mistSensorManager != null && mistSensorManager.isSensorCollectionOn()) {
                // Everything below runs only while sensor collection is on. Otherwise
                // messageObject gets no sensor keys at all.
                if (currentDateTime != null) {
                    // atomic block begins, so that no other threads can access the updatedLinearAcceleration variable
                    JSONArray tempSensorInfo = null;
                    try {
                        lock.lock();
                        // The linear acceleration buffer is read but not reset here, so it keeps
                        // growing until replaced.
                        tempSensorInfo = updatedLinearAcceleration;
                    } finally {
                        lock.unlock();
                    }

                    sensorAverage(tempSensorInfo);
                    // Downsampling only happens when full sending is off, and it is on by default.
                    // Buffers of 10 or fewer readings are always sent whole.
                    if (!shouldSendAllSensorInformation && tempSensorInfo.length() > 10) {
                        // with 60 or more readings keep every sixth one, otherwise keep the last 10 readings
                        JSONArray newTempSensor = new JSONArray();
                        // Example: 60 readings keep indices 5, 11, …, 59, which is 10 readings;
                        // 120 keep 20. Example for the other branch: 25 readings keep indices 15
                        // to 24.
                        if (tempSensorInfo.length() >= 60) {
                            for (int i = 0; i < tempSensorInfo.length(); i++) {
                                if (i % 6 == 5) {
                                    newTempSensor.put(tempSensorInfo.get(i));
                                }
                            }
                        } else {
                            for (int i = tempSensorInfo.length() - 10; i < tempSensorInfo.length(); i++) {
                                newTempSensor.put(tempSensorInfo.get(i));
                            }
                        }
                        tempSensorInfo = newTempSensor;
                        if (tempSensorInfo != null) {
                            messageObject.put("LinearAcc", tempSensorInfo);
                        } else {
                            tempSensorInfo = new JSONArray();
                            messageObject.put("LinearAcc", tempSensorInfo);
                        }
                        newTempSensor = null;
                    } else {

                        if (tempSensorInfo != null) {
                            messageObject.put("LinearAcc", tempSensorInfo);
                        } else {
                            tempSensorInfo = new JSONArray();
                            messageObject.put("LinearAcc", tempSensorInfo);
                        }
                    }
                    tempSensorInfo = null;

                    // atomic block ends

                } else {
                    // Without currentDateTime an empty LinearAcc array is sent, so the key is
                    // always present while collection is on.
                    JSONArray tempSensorInfo = new JSONArray();
                    messageObject.put("LinearAcc", tempSensorInfo);
                    tempSensorInfo = null;
                }

                getCompassInformation(messageObject);
                getAltitudeInformation(messageObject);
                getGyroscope(messageObject);
                getGameRotationVector(messageObject);
                getDisplayOrientation(messageObject);
                // Called for its reset only: these two buffers are emptied once per payload and
                // nothing is added to the message.
                getRotationVector();
                getGeomagneticRotationVector();
                getGravity(messageObject);
                getRawAcceleration(messageObject);
                getMagneticField(messageObject);
            }
        } catch (NullPointerException e) {
            if (ERROR) {
                MistLog.e(tag, "NPE error while getting sensor data to send " + e.getMessage());
            }
        }
    }

    /**
     * This method will add the compass information to the request payload
     * 
     * @param messageObject
     *            - the payload to which we will add the compass information (as Compass key)
     * @throws JSONException
     */
    private void getCompassInformation(JSONObject messageObject) throws JSONException {
        JSONArray tempCompassInfo = null;
        try {
            lock.lock();
            // This buffer is not reset here, unlike most sensor buffers. The same heading array is
            // sent again until the field is replaced.
            tempCompassInfo = updatedMagneticHeading;
        } finally {
            lock.unlock();
        }

        if (tempCompassInfo != null) {
            messageObject.put("Compass", tempCompassInfo);
        } else {
            tempCompassInfo = new JSONArray();
            messageObject.put("Compass", tempCompassInfo);
        }

        if (shouldUpdateAppAboutHeadingAccuracy) {
            if (mstCentralManagerListener != null) {
                mstCentralManagerListener.onMistRecommendedAction(
                    "The Compass isn't calibrated. This will affect accuracy. Please" + " move the device in a figure 8 movement till this message disappears.");
            }
            if (mstCentralManagerIndoorOnlyListener != null) {
                mstCentralManagerIndoorOnlyListener.onMistRecommendedAction(
                    "The Compass isn't calibrated. This will affect accuracy. Please" + " move the device in a figure 8 movement till this message disappears.");
            }
            // One-shot flag: listeners get the calibration prompt once, on the next payload after
            // the flag is set.
            shouldUpdateAppAboutHeadingAccuracy = false;
        }

    }

    /**
     * This function will add the raw acceleration to the location request payload
     * 
     * @param messageObject
     *            - the payload to add the raw acceleration information (as key RawAcc)
     * @throws JSONException
     */

    private void getRawAcceleration(JSONObject messageObject) throws JSONException {
        JSONArray tempRawAcceleration = null;
        try {
            lock.lock();
            tempRawAcceleration = updatedRawAcceleration;
            // Take and reset happen under one lock, so a reading that arrives later lands in the
            // fresh array for the next payload. Each reading is therefore sent exactly once. The
            // same pattern is used for every buffered sensor below.
            updatedRawAcceleration = new JSONArray();

            if (tempRawAcceleration != null) {
                messageObject.put("RawAcc", tempRawAcceleration);
            } else {
                tempRawAcceleration = new JSONArray();
                messageObject.put("RawAcc", tempRawAcceleration);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * This function will add the magnetic field to the location request payload
     * 
     * @param messageObject
     *            - the payload to add the magnetic field information (as key MagneticField)
     * @throws JSONException
     */

    private void getMagneticField(JSONObject messageObject) throws JSONException {
        JSONArray tempMagneticField = null;
        try {
            lock.lock();
            tempMagneticField = updatedMagneticField;
            updatedMagneticField = new JSONArray();

            if (tempMagneticField != null) {
                messageObject.put("MagneticField", tempMagneticField);
            } else {
                tempMagneticField = new JSONArray();
                messageObject.put("MagneticField", tempMagneticField);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * This function will add the gravity to the location request payload
     * 
     * @param messageObject
     *            - the payload to add the gravity information (as key Gravity)
     * @throws JSONException
     */

    private void getGravity(JSONObject messageObject) throws JSONException {
        JSONArray tempGravity = null;
        try {
            lock.lock();
            tempGravity = updatedGravity;
            updatedGravity = new JSONArray();

            if (tempGravity != null) {
                messageObject.put("Gravity", tempGravity);
            } else {
                tempGravity = new JSONArray();
                messageObject.put("Gravity", tempGravity);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * This function will add the quaternion (game rotation vector) to the location request payload
     * 
     * @param messageObject
     *            - the payload to add the game rotation vector information (as key Quaternion)
     * @throws JSONException
     */

    private void getGameRotationVector(JSONObject messageObject) throws JSONException {
        JSONArray tempGameRotationVector = null;
        try {
            lock.lock();
            tempGameRotationVector = updatedGameRotationVector;
            updatedGameRotationVector = new JSONArray();

            if (tempGameRotationVector != null) {
                messageObject.put("Quaternion", tempGameRotationVector);
            } else {
                tempGameRotationVector = new JSONArray();
                messageObject.put("Quaternion", tempGameRotationVector);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * This function will add the Gyroscope information to the location request payload
     * 
     * @param messageObject
     *            - the payload to add the Gyroscope information (as key Gyroscope)
     * @throws JSONException
     */

    private void getGyroscope(JSONObject messageObject) throws JSONException {
        JSONArray tempGyroscopeInfo = null;
        JSONArray tempUncalibratedGyroscopeInfo = null;
        try {
            lock.lock();
            tempGyroscopeInfo = updatedGyroscope;
            updatedGyroscope = new JSONArray();

            if (tempGyroscopeInfo != null) {
                messageObject.put("Gyroscope", tempGyroscopeInfo);
            } else {
                tempGyroscopeInfo = new JSONArray();
                messageObject.put("Gyroscope", tempGyroscopeInfo);
            }

            // The uncalibrated buffer is emptied together with the calibrated one, but it is not
            // added to the payload.
            tempUncalibratedGyroscopeInfo = updatedUncalibratedGyroscope;
            updatedUncalibratedGyroscope = new JSONArray();
        } finally {
            lock.unlock();
        }
    }

    private double pressure = 0.0;

    /**
     * This function will add the mean pressure information to the location request payload
     * 
     * @param messageObject
     *            - the payload to add the altitude information (as key MilliBars)
     * @throws JSONException
     */
    @SuppressWarnings("deprecation")
    private void getAltitudeInformation(JSONObject messageObject) throws JSONException {

        JSONArray tempAltitudeInfo = null;
        try {
            lock.lock();
            tempAltitudeInfo = updatedAltitude;
            updatedAltitude = new JSONArray();
        } finally {
            lock.unlock();
        }

        // The average is recomputed for every payload. Example: [1000.0, 1002.0] gives 1001.0. An
        // empty buffer leaves 0.0, and listeners are still told 0.0.
        pressure = 0.0;
        if (tempAltitudeInfo != null) {
            double sum = 0.0;
            for (int i = 0; i < tempAltitudeInfo.length(); i++) {
                sum += tempAltitudeInfo.getDouble(i);
            }
            if (tempAltitudeInfo.length() > 0) {
                pressure = sum / tempAltitudeInfo.length();
            }
            if (mstCentralManagerListener != null) {
                mstCentralManagerListener.onPressureUpdated(pressure, new Date());
            }
            if (mstCentralManagerIndoorOnlyListener != null) {
                mstCentralManagerIndoorOnlyListener.onPressureUpdated(pressure, new Date());
            }
        }
        // Listeners have already received the real average at this point. Only the payload value
        // is zeroed when pressure sending is off.
        if (!shouldSendPressure) {
            pressure = 0.0;
        }
        messageObject.put("MilliBars", pressure);
    }

    /**
     * This function takes and resets the buffered geomagnetic rotation vector information
     * 
     * @throws JSONException
     */

    private void getGeomagneticRotationVector() throws JSONException {
        JSONArray tempGeomagneticRotationVectorInfo = null;
        try {
            lock.lock();
            tempGeomagneticRotationVectorInfo = updatedGeomagneticRotationVector;
            updatedGeomagneticRotationVector = new JSONArray();
        } finally {
            lock.unlock();
        }
    }

    /**
     * This function takes and resets the buffered rotation vector information
     * 
     * @throws JSONException
     */
    private void getRotationVector() throws JSONException {
        JSONArray tempRotationVectorInfo = null;
        try {
            lock.lock();
            tempRotationVectorInfo = updatedRotationVector;
            updatedRotationVector = new JSONArray();
        } finally {
            lock.unlock();
        }
    }

    /**
     * This function computes latitude from the Y coordinate which has to be shown in the form of latitude and longitude.
     * 
     * @param y
     *            - the Y coordinate in mist coordinate system
     * 
     * @return the latitude corresponding to the Y coordinate
     */
    private double convertedLatitude(double y) {
        if (getMapOrigin() != null) {
            // degrees per radian * (distance / earth radius in metres)
            double dLat = getMapOrigin().latitude - (57.29577951308232 * (y / 6.378137E06));
            // Rounds to five decimal places, about 1.1 m of latitude. Example: 36.99910168 becomes
            // 3699910 and then 36.9991.
            dLat = dLat * 100000;
            dLat = Math.round(dLat);
            dLat = dLat / 100000;
            return dLat;
        } else {
            // fall back code
            return 0.0;
        }
    }

    /**
     * This function computes longitude from the X coordinate which has to be shown in the form of latitude and
     * longitude.
     * 
     * @param x
     *            - the X coordinate in mist coordinate system
     * 
     * @return the longitude corresponding to the X coordinate
     */
    private double convertedLongitude(double x) {
        if (getMapOrigin() != null) {

            // Same metres-to-degrees step, divided by cos(origin latitude) because a degree of
            // longitude shrinks away from the equator. Example: x = 100 at origin latitude 60 (cos
            // = 0.5) adds 0.0017966 degrees, twice the latitude change for the same distance.
            double dLong = getMapOrigin().longitude
                + 57.29577951308232 * (x / 6.378137E06) / Math.cos(Math.toRadians(getMapOrigin().latitude));
            dLong = dLong * 100000;
            dLong = Math.round(dLong);
            dLong = dLong / 100000;
            return dLong;
        } else {
            // fall back code
            return 0.0;
        }
    }

    protected String responseString;

    private Date currentDateTime;

    private String receivedMessage;

    private void receiveLocationData(String leResponse) {

        receivedMessage = leResponse;
        if (receivedMessage != null) {
            if (VERBOSE) {
                MistLog.v(tag, String.format(Locale.US, "Received location response: %s", receivedMessage));
            }

            // Any non-null response resets both no-response counters, even one that fails to
            // parse.
            numMessageSentWithNoResponseCounter = 0;
            isLastKnownLocationResponsePossible = true;
            String id = null;
            String timestamp = null;
            double x = 0.0, y = 0.0;
            boolean hasMotion = false;
            double rad = 0.0;
            double prob = 0.0;
            boolean mot = false;
            boolean angleSet = false, speedSet = false;
            double angle = 0.0, speed = 0.0;
            String mapIDReceived = null;
            if (VERBOSE) {
                MistLog.v(tag, String.format(Locale.US, "Received %s as location response", receivedMessage));
            }

            canShowMarker = true;
            noResponseIdleTimeCounter = 0;
            try {
                JSONObject obj = new JSONObject(receivedMessage);

                // Every response that parses as JSON is stored, even one without location keys. DR
                // unit test mode skips this.
                if (!isDRUnitTestModeEnabled) {
                    LocalCloud.getInstance().storeEpResponse(obj, responseLatency);
                }

                // Only a response with all four keys updates the position. Otherwise x and y stay
                // 0.0 and the code still goes on to notify listeners, which then receive the map
                // origin (or null if there is no origin).
                if (obj.has("ReplyPath") && obj.has("XFloat") && obj.has("YFloat") && obj.has("MapName")) {

                    providePleAndInterceptForDebug(obj);

                    if (DEBUG) {
                        MistLog.d(tag, String.format(Locale.US, "Converted location response to JSON as %s", obj.toString()));
                    }

                    @SuppressWarnings("unused")
                    String replyPath = obj.getString("ReplyPath");

                    if (obj.has("UniqueID")) {
                        id = obj.getString("UniqueID");
                    }

                    if (obj.has("Timestamp")) {
                        timestamp = obj.getString("Timestamp");
                    }

                    x = obj.getDouble("XFloat");
                    y = obj.getDouble("YFloat");
                    mapIDReceived = obj.getString("MapName");
                    if (obj.has("AngleSet") && obj.has("Angle")) {
                        angleSet = obj.getBoolean("AngleSet");
                        angle = obj.getDouble("Angle");
                    }

                    // Only responses that carry a location refresh the last-response time.
                    timeLastResponseReceived();

                    if (obj.has("SpeedSet") && obj.has("Speed")) {
                        speedSet = obj.getBoolean("SpeedSet");
                        speed = obj.getDouble("Speed");
                    }

                    // Maps a single negative turn into 0–360. Example: −90 becomes 270.
                    if (angle < 0) {
                        angle += 360;
                    }

                    if (VERBOSE) {
                        MistLog.v(tag, String.format(Locale.US, "Location response: id %s, timestamp %s, x %f, y %f map %s", id, timestamp, x, y, mapIDReceived));
                    }

                    // Set before Motion, Radius and Probability are read. Those three keys have no
                    // has() check, so a missing one throws into the catch with lastX and lastY
                    // already updated.
                    lastX = x;
                    lastY = y;

                    hasMotion = obj.getBoolean("Motion");

                    // getInt truncates a fractional value. Example: a radius of 2.7 is stored as
                    // 2.0.
                    rad = obj.getInt("Radius");
                    prob = obj.getInt("Probability");
                    mot = obj.getBoolean("Motion");

                    // backend latency reported in the response
                    if (obj.has("InfoFromTerminator")) {
                        JSONObject infoFromTerminator = obj.getJSONObject("InfoFromTerminator");
                        if (infoFromTerminator.has("Latency_ms"))
                            backendLatency = infoFromTerminator.getDouble("Latency_ms");
                    }

                    if (DEBUG) {
                        MistLog.d(tag, "receiveLocationData: " + obj);
                    }

                }
            } catch (JSONException e) {
                if (ERROR) {
                    MistLog.e(tag, "JSON Extraction error while parsing location response. " + e.getMessage());
                }
                mistLoggingMetricsHub.reportLogMessage("Issue parsing the location response: " + receivedMessage, MistOriginator.CENTRAL_MANAGER, MistLogType.ISSUE_PARSING_JSON);
                mistLoggingMetricsHub.increaseMetrics(MistOriginator.CENTRAL_MANAGER, MistLogType.ISSUE_PARSING_JSON);
            }

            didReceiveLocationResponse = false;

            // With smoothing off, the history lists are dropped.
            if (!isSmoothingOn) {

                if (xPrevious != null) {
                    xPrevious = null;
                }
                if (yPrevious != null) {
                    yPrevious = null;
                }
                if (DEBUG) {
                    MistLog.d(tag, "Smoothing Off");
                }

                responseString = "X " + x + " Y " + y;
            } else {

                if (DEBUG) {
                    MistLog.d(tag, "Smoothing On");
                }

                x = averageX(x);
                y = averageY(y);
                // Rounds to two decimals for the response string only. Example: 3.14159 becomes
                // 3.14. The unrounded averages are used for the latitude and longitude.
                double tempX = Math.round(x * 100);
                tempX = tempX / 100;
                double tempY = Math.round(y * 100);
                tempY = tempY / 100;

                responseString = "X " + tempX + " Y " + tempY;

                if (DEBUG) {
                    MistLog.d(tag, "Response " + responseString);
                }
            }

            // update the map if needed
            MSTMap[] mapArray = null;
            if (mstMap != null) {
                mapArray = new MSTMap[1];
                mapArray[0] = mstMap;
            }
            Date now = new Date();
            totalResponses++;

            // first get Lat and Long
            double dLat = convertedLatitude(y);
            double dLong = convertedLongitude(x);
            if (VERBOSE) {
                MistLog.d(tag, String.format(Locale.US, "Converted latitude=%f, longitude=%f", dLat, dLong));
            }

            // A missing map origin makes both conversions return 0.0, which clears the location
            // here. A point that rounds to exactly 0 on either axis is handled the same way.
            if ((dLat == 0) || (dLong == 0)) {
                if (WARN) {
                    MistLog.w(tag, "MSTCentralManager: setting the lat long to null");
                }
                location = null;
            } else {
                MistLog.i(tag, "MSTCentralManager: setting the lat long");
                location = new LatLng(dLat, dLong);
            }

            if (INFO) {
                MistLog.i(tag, "Receiving location with map");
            }

            String locMsg = location == null ? "onLocationUpdated: location = NULL" : "onLocationUpdated: lat = " + location.latitude + ", lng = " + location.longitude;

            if (INFO) {
                MistLog.i(tag, locMsg);
            }

            SourceType sourceType = SourceType.MIST;

            // The initial value of −1 matches neither branch, so it is reported as MIST. Exactly 0
            // is the only value treated as unknown lag.
            if (responseLatency > 1000) { // Mist latency is too high
                sourceType = SourceType.MISTLAGGY;
            } else if (responseLatency == 0) {
                sourceType = SourceType.MISTUNKNOWNLAG;
            }

            if (mstCentralManagerListener != null) { // Now notify the user with the location
                mstCentralManagerListener.receivedLogMessageForCode("Receiving location with map", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeReceivedLE);

                mstCentralManagerListener.receivedVerboseLogMessage("Receiving location with map");
                mstCentralManagerListener.onLocationUpdated(location, mapArray, sourceType, now);
            }

            if (mstCentralManagerIndoorOnlyListener != null) { // Now notify the user with the location
                mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode("Receiving location with map", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeReceivedLE);

                mstCentralManagerIndoorOnlyListener.receivedVerboseLogMessage("Receiving location with map");
            }

            String sHasMotion = hasMotion ? "1" : "0";
            String blueDotMsg = "BLUEDOT: Using LE (x=" + x + ", y=" + y + ", hasMotion=" + sHasMotion + ", latency=" + responseLatency + ", Type=" + 0 + ")";
            System.out.println(blueDotMsg);

            if (VERBOSE) {
                MistLog.v(tag, blueDotMsg);
            }

            if (mstCentralManagerListener != null && !isDRUnitTestModeEnabled) {
            }

            if (mstCentralManagerIndoorOnlyListener != null && !isDRUnitTestModeEnabled) {
            }

            if (location != null) {
                if (VERBOSE) {
                    MistLog.v(tag, "Location: " + timestamp + " Lat = " + location.latitude + "; Long = " + location.longitude);
                } else {
                    if (VERBOSE) {
                        MistLog.v(tag, "Relative Location:" + timestamp + " X = " + relativeLocation.x + " Y = " + relativeLocation.y);
                    }
                }
            }

        } else {
            // No response from Mist cloud, fall back to using the OS location and log this information so that it can be reported
            canShowMarker = false;
            noResponseIdleTimeCounter++;

            mistLoggingMetricsHub.reportLogMessage("No location response received from cloud. Switching to OS location", MistOriginator.CENTRAL_MANAGER, MistLogType.NO_MIST_LOCATION);

            // mistLocationManager must be set before a null response arrives. The listener is
            // skipped when the OS has no fix.
            Location currentOSLocation = mistLocationManager.getCurrentLocation();
            Date date = new Date();

            if (currentOSLocation != null && INFO) {
                MistLog.i(tag, "onLocationUpdated: lat = " + currentOSLocation.getLatitude() + ", lng = " + currentOSLocation.getLongitude());
            }

            if (mstCentralManagerListener != null && currentOSLocation != null) {
                mstCentralManagerListener.onLocationUpdated(new LatLng(currentOSLocation.getLatitude(), currentOSLocation.getLongitude()), null, SourceType.OS, date);
            }

            // after 8 calls without a response, send health check pings
            if (noResponseIdleTimeCounter == 8) {
                sendHealthCheckPings();
                noResponseIdleTimeCounter = 0;
            }

        }

    }

    private JSONArray getDummyDeviceInfo() throws JSONException {

        JSONArray dummyJSONArray = new JSONArray(
                "[{\"UUID\":\"b425e4f2-ad72-11e6-8a23-0242ac110004\",\"Major\":1,\"Minor\":[2528,2529,2530,2531,2532,2533,2534,2535],\"Orientation\":90,\"X\":14.3784,\"Y\":13.9477, \"Mac\" : \"5c5b350e12ed\", \"MapId\" : \"85fbba9e-4e12-11e6-9188-0242ac110007\"}]");
        return dummyJSONArray;
    }

    private long timeOfLastEpResponse = 0;
    private long totalResponses;

    private void timeLastResponseReceived() {
        timeOfLastEpResponse = System.currentTimeMillis();
    }

}
