/*
 * Collects readings from the device's motion and environment sensors on a dedicated handler thread
 * and forwards them to a MistSensorManagerListener. Accelerometer samples go through a
 * MistMotionFilter, are rounded to two decimals and are appended to a shared JSON buffer as
 * objects holding Time, X, Y and Z. Gravity and magnetic samples are combined into a compass
 * heading, pressure is turned into an altitude, and gyroscope and game rotation readings are
 * passed on unchanged. The buffer is shared between the sensor thread and callers, and it is
 * guarded by a ReentrantLock as well as by the object monitor on several methods. start()
 * unregisters the listeners, clears the sensor references and registers again; stop() unregisters
 * and empties the buffer; destroy() also quits the handler thread and drops the instance's
 * references.
 */
package com.dranotia.android;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;
import android.view.WindowManager;

import com.dranotia.android.filters.MistMotionFilter;
import com.dranotia.android.logging.MistLog;

import java.math.BigDecimal;
import java.math.MathContext;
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
 * Internal Use.
 * Class/object for getting different device Sensor (Motion) state when a scan 
 * is performed.
 */
class MistSensorManager implements SensorEventListener {
    /**
     * Age window in seconds used by removeOldData. An entry whose Date is earlier than the given
     * date minus this many seconds is dropped.
     */
    private static final int HISTORY_FOR_SECS = 1;
    /**
     * Number of decimal places kept for each filtered accelerometer axis in onSensorChanged. With
     * 2 the scale factor is 10^2 = 100, so 0.4567 becomes round(45.67) / 100 = 0.46.
     */
    private static final int NUM_OF_SIGNIFICANT_DIGITS = 2;
    /**
     * Length of the window after which updateSampleRateCounters recomputes sampleRateHz from the
     * number of samples counted.
     */
    private static final int SAMPLE_RATE_UPDATE_INTERVAL_MS = 3000;
    /**
     * The same window in whole seconds, used as the divisor for the rate. With integer division,
     * 150 samples in a 3 s window give 150 / 3 = 50 Hz.
     */
    private static final int SAMPLE_RATE_UPDATE_INTERVAL_SEC =
            SAMPLE_RATE_UPDATE_INTERVAL_MS / 1000;
    // SensorManager
    private SensorManager sensorManager; // Android Sensor Manager
    
    //Sensors
    private Sensor accelerometer;
    /**
     * Default sensors found by verifyCapability. Each one stays null when the device lacks that
     * sensor type. unregisterListeners passes each of them back to the SensorManager.
     */
    private Sensor magneticField;
    private Sensor gravity;
    private Sensor pressure;
    private Sensor gyroscope;
    private Sensor gyroscopeUncalibrated;
    private Sensor rotationVector;
    private Sensor geomagneticRotationVector;
    private Sensor gameRotationVector;

    // TriggerListener.
    @SuppressWarnings("unused")
    private final TriggerListener triggerListener = new TriggerListener();

    /**
     * Used to reach SENSOR_SERVICE in verifyCapability and WINDOW_SERVICE in extractHeading. It is
     * set to null by destroy().
     */
    private Application application; /** Android Application object.*/
    
    /**JSON Object for Data Aggregation */
    private JSONObject aggregateData;
    
    /** Maximum sensor information.*/
    private static final int SEND_DURATION = 100; 
    
    /** Default sensor delay passed when registering listeners. */
    private static final int SCAN_DURATION = 2; 

    // TAG.
    private String tag;
    
    // Synchronized Lock.
    private final Lock lock = new ReentrantLock();
    
	private double[] gravityValues = { 0.0, 0.0, 0.0 };

	// rotation
    private float[] mGravity = { 0, 0, 0 };
    /**
     * Latest gravity and magnetic-field vectors, read together by extractHeading. Both start at
     * zero and are replaced by clones of the event arrays, because the framework may reuse a
     * SensorEvent's values array for later events.
     */
    private float[] mGeomagnetic = { 0, 0, 0 };
    
    /**
     * Last pressure reading. extractPressure treats 0, the starting value, as "no reading yet".
     */
    private float mPressure = 0;

	// magnetometer accuracy: 
	// 0=unreliable, 1=low, 2=medium, 3=high
    private int magneticAccuracy = 0;

    
    /**
     * Created in both constructors, used on the sensor thread and set to null by destroy(). If a
     * late accelerometer event reaches the filter after that, the failure lands in the catch in
     * onSensorChanged.
     */
    private volatile MistMotionFilter motionFilter;
    /**
     * Start time of the current sample-rate window. When it is null, as after destroy(),
     * updateSampleRateCounters returns at once.
     */
    private volatile Date sampleRateLastSecond;
	/**
	 * Accelerometer samples counted since sampleRateLastSecond. It is reset to 0 each time a
	 * window closes.
	 */
	private int sampleRateCount;
	/**
	 * Rate in Hz from the last completed window. It stays 0 until the first window closes.
	 */
	private int sampleRateHz;
    /**
     * Buffer of accelerometer entries. getSensorInformation() replaces it with a new array instead
     * of clearing it in place, so an array already handed to a caller is not emptied afterwards.
     */
    private JSONArray sensorInformation;
    /**
     * Passed as the sampling argument to registerListener. Values 0 to 3 are read as the
     * SENSOR_DELAY_* constants, so the default 2 means SENSOR_DELAY_UI, and larger values are read
     * as microseconds.
     */
    private int scanDuration = SCAN_DURATION;
    private MistSensorManagerListener mistSensorManagerListener;
    
    /**
     * Thread and handler that receive the sensor callbacks. Both are created lazily on the first
     * start() and kept across stop() and start(). Only destroy() quits the thread.
     */
    private HandlerThread sensorHandlerThread;
    private Handler sensorHandler;
    
    //true while sensor listeners are registered
    private boolean isSensorCollectionOn;
    
    /**
     * Builds the manager with the default sensor delay. No listener is registered and no sample
     * arrives until start() is called.
     */
    protected MistSensorManager(MSTCentralManager mistManager, Application application, String tag, MistSensorManagerListener mistSensorManagerListener) {
        this.application = application;
        aggregateData = new JSONObject();
        this.tag = tag;        
        motionFilter = new MistMotionFilter();
        this.mistSensorManagerListener = mistSensorManagerListener;
        sampleRateLastSecond = new Date();
        sampleRateCount = 0;
        sampleRateHz = 0;
        scanDuration = SCAN_DURATION;

    }

    /**
     * Same as the other constructor, but the caller supplies the sensor delay given to
     * registerListener on each start().
     */
    protected MistSensorManager(MSTCentralManager mistManager, Application application, String tag, MistSensorManagerListener mistSensorManagerListener, int scanDuration) {
        this.application = application;
        aggregateData = new JSONObject();
        this.tag = tag;        
        motionFilter = new MistMotionFilter();
        this.mistSensorManagerListener = mistSensorManagerListener;
        sampleRateLastSecond = new Date();
        sampleRateCount = 0;
        sampleRateHz = 0;
        this.scanDuration = scanDuration;
    }

    
    /**
     * Return true if we are in the process of collecting Sensor data
     * @return isSensorCollectionOn
     */
    public boolean isSensorCollectionOn() {
    	// Set to true by verifyCapability as soon as a SensorManager is obtained, even when no
    	// sensor is present, and set to false by stop().
    	return isSensorCollectionOn;
    }

    
    /**
     * Sets the given sensor information.
     * @param jsArray sensor information.
     */
    protected void setSensorInformation(JSONArray jsArray){
    	// A null argument is stored as an empty array, so the buffer is non-null after this call.
    	// The lock is reentrant, so methods that already hold it, such as removeElements under
    	// getSensorInformation(Date), can call this without blocking.
    	try {
    		lock.lock();
	        if (jsArray != null)
	            sensorInformation = jsArray;
	        else
	            sensorInformation = new JSONArray();
    	}
    	finally {
    		lock.unlock();
    	}
    	
    }
    
    /**
     * Appends the given sensor information.
     * @param jsObject sensor information.
     */
    protected synchronized void putSensorInformation(JSONObject jsObject){
    	// Creates the buffer when it is null, as before the first start() or after destroy(). The
    	// entry is then appended, not copied.
    	try {
    		lock.lock();
	        if (sensorInformation != null)
	        	sensorInformation.put(jsObject);
	        else {
	            sensorInformation = new JSONArray();
	            sensorInformation.put(jsObject);
	        }
    	}
    	finally {
    		lock.unlock();
    	}
    	
    }
    /**
     * Returns rounded sensor sample rate updated every SAMPLE_RATE_UPDATE_INTERVAL_MS.
     * @return sampleRateHz
     */
    public int getSensorSampleRate() {
    	// Returns the rate computed at the end of the last 3-second window. Between windows it
    	// does not change, and it is 0 before the first window closes.
    	return sampleRateHz;
    }
    
    /**
     * Helper: Cycle through getSensorInformation and remove data of interested fields 
     * @return JSONArray 
     */
    private JSONArray removeRedundantFields() {
    	
    	// The buffer is drained once; both branches work on what this read returned.
    	JSONArray sensorArray = getSensorInformation();
    	// The array read above holds at most the 60 newest entries, and the buffer is now empty,
    	// so the flattened result is the only copy of this data.
    	String sensorInfo = sensorArray.toString();
    	
    	// The test is on the serialized text, so "Date" found anywhere, in a key or in a value,
    	// selects the flattening branch. Otherwise the drained entries are returned as they are.
    	if (sensorInfo.contains("Date"))
    	{
	    	JSONArray removedRedundantFieldsArray = new JSONArray();

	    	// iterate through sensor array to get entries that needed to be moved to send array
	    	for (int i = 0; i < sensorArray.length(); i++) {
	    		JSONObject tempObject = null;
	    		JSONObject removedRedundantFieldObject = new JSONObject();
	    		
	    		try {
					tempObject = sensorArray.getJSONObject(i);
				} catch (JSONException e) {
					if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "JSONException in removeRedundantFields");
				}
	    		
	    		// keep nested objects of every field except the date
	    		Iterator<String> jsonKeys = tempObject.keys();
	    		// For each entry, every non-Date key whose value is a nested JSONObject replaces
	    		// the result. When several keys hold objects, the one seen last wins, and
	    		// JSONObject does not define its key order.
	    		while (jsonKeys.hasNext()) {
	    			String key = jsonKeys.next();
					if (!key.equalsIgnoreCase("Date"))
					{
						try {
							// Plain values are skipped. For example, {"Date":"…","Acc":{"X":1}}
							// flattens to {"X":1}, and {"X":1,"Y":2} yields nothing.
							if (tempObject.get(key) instanceof JSONObject)
								removedRedundantFieldObject = (JSONObject) tempObject.get(key);
						} catch (JSONException e) {
							if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "JSONException in removeRedundantFields");
						}
					} // if (!key.equalsIgnoreCase("Date"))
	    		}
	    		// An entry with no nested object leaves an empty object, which is left out. The
	    		// output can therefore be shorter than the input.
	    		if (removedRedundantFieldObject.length() > 0) removedRedundantFieldsArray.put(removedRedundantFieldObject);
	    	}
	    	
			return removedRedundantFieldsArray;
    	}
    	else
    		return sensorArray;
    }
    
    
    /**
     * Helper: Cycle through sensor information and condense it to 60 elements, if it is greater then that    
     * @return JSONArray 
     */

    private JSONArray condenseSensorInformation() {
    	
    	// Keeps only the 60 newest entries. For a buffer of 75, i runs from 15 to 74. It reads the
    	// field without locking, and its callers in this class hold the lock. When there are 60 or
    	// fewer entries, the buffer object itself is returned, not a copy.
    	JSONArray newArray = new JSONArray();
    	if (sensorInformation.length() > 60) {
    		for (int i = sensorInformation.length() - 60; i < sensorInformation.length(); i++) {
    			try {
					newArray.put(sensorInformation.get(i));
				} catch (JSONException e) {
					if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "JSONException in condenseSensorInformation");
				}
    		}
    		return newArray;
    	} else
    		return sensorInformation;
    }
    
    /**
     * Returns whether the recorded samples indicate that the device is in motion
     * @return boolean 
     */    
    private boolean calculateMotion() {
    	
    	// Only the reference is taken under the lock. The loop below works on that array after the
    	// lock is released.
    	JSONArray sensorInformation = null;
    	
        try {
            lock.lock();
            sensorInformation = this.sensorInformation;
        }
        finally {
            lock.unlock();
        }

    
    	boolean[] motion = null;  
    	int count = 0;
    	
	    if (sensorInformation != null && sensorInformation.length() > 0) {
	    	motion = new boolean[sensorInformation.length()];

	    	// for all elements in the array:
	    	for (int i = 0; i < sensorInformation.length(); i++) {
	    		// piece out the elements xyz
	    		try {
					JSONObject sensor = sensorInformation.getJSONObject(i);
	    			// Euclidean length of the filtered vector. For X=0.06, Y=0.08, Z=0 the length
	    			// is exactly 0.1, which does not pass the strict > 0.1 test. An entry missing
	    			// X, Y or Z throws and stays false.
	    			double magnitude = Math.sqrt(Math.pow(sensor.getDouble("X"),2) + Math.pow(sensor.getDouble("Y"),2) + Math.pow(sensor.getDouble("Z"),2));
					
					// > some positive threshold, in motion = true
					if (magnitude > 0.1) {
						motion[i] = true;
					} else {
						motion[i] = false;
					}
				} catch (JSONException e) {
					// samples without X/Y/Z values count as not moving
				}
	    	}
	    	
	    	// Counts the entries marked as moving. Their order in the buffer does not matter.
	    	for (int i=0; i < motion.length; i++)
	    		count = count + ((motion[i]) ? 1:0);
	    	
	    }
    	
    	// Motion means more than 8 moving entries, whatever the buffer length: 9 of 60 gives true,
    	// and 8 of 10 gives false. A null or empty buffer gives false.
    	return (count > 8) ? true:false;
    }

    /**
     * Gets the given date sensor information.
     * @return JSONArray Sensor information.
     */

    protected synchronized JSONArray getSensorInformation(Date date) {
    	// Both the monitor and the lock are reentrant, so removeOldData and removeRedundantFields
    	// can take them again on this thread. The result is the flattened output of the entries
    	// left after pruning by age.
    	try {
    		lock.lock();
	        // Condense so we do not send too much data
	        condenseSensorInformation();
	    	// Remove old data
	        removeOldData(date);
	        // Remove redundant fields
	        return removeRedundantFields();
    	}
    	finally {
    		lock.unlock();
    	}
    }
    
    /**
     * Gets the sensor information.
     * @return JSONArray Sensor information.
     */
    protected synchronized JSONArray getSensorInformation() {
    	// Each entry is handed out by at most one call, because the buffer is replaced by an empty
    	// array before returning. Entries past the newest 60 are lost at this point.
    	try {
    		lock.lock();
	        // Condense so we do not send too much data
	        JSONArray sensorInfo = condenseSensorInformation();
	        // Clear out so we do not get duplicate
	        sensorInformation = new JSONArray();
	        return sensorInfo;
    	}
    	finally {
    		lock.unlock();
    	}
    }
    
    /**
     * Drops entries whose "Date" is earlier than the given date minus HISTORY_FOR_SECS seconds.
     * Entries without a "Date" key are never marked, nor are entries whose date fails to parse;
     * accelerometer entries are written with "Time" and so fall in the first group. The buffer is
     * read through getSensorInformation(), which empties it, and put back for removeElements.
     */
    protected void removeOldData(Date date){
    	
          // Histories that are older than 1000 ms from current date will be marked for deletion
    	JSONArray tempSensor = getSensorInformation();
    	// Puts the drained, condensed array back, so removeElements can drain it again and keep
    	// only the unmarked entries.
    	setSensorInformation(tempSensor);
    	// we need 1 more slot for no-deletion record at the end of deletion list
    	int[] positions = new int[tempSensor.length()+1];
    	// -1 marks the end of the list of indices. The extra slot ensures at least one -1 remains
    	// even when every entry is marked, so removeElements can find the end.
    	Arrays.fill(positions, -1);
    	
        // Create time formatter with UTC TimeZone
        SimpleDateFormat df = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSSS'Z'", Locale.US);
        // Date strings are read as UTC, so the comparison with the cutoff does not depend on the
        // device time zone.
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
    	
    	// Get the times to be compared
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
		// Cutoff is the given time minus HISTORY_FOR_SECS * 1000 ms. For a given time of 5000 ms
		// the cutoff is 4000: an entry at 3900 is marked, and one at exactly 4000 is kept because
		// before() is strict.
		Date cutoffDate = new Date(calendar.getTimeInMillis() - HISTORY_FOR_SECS * 1000);

		// Number of indices marked so far. Marks are written in increasing i order, so positions
		// stays sorted.
		int index = 0;
		
        // An entry that throws while being read or parsed is logged and left unmarked, so it
        // survives the pruning.
        for (int i = 0; i < tempSensor.length(); i++) {
            JSONObject jsonObj;
			try {
				jsonObj = tempSensor.getJSONObject(i);
                if (jsonObj.length() > 0) {
                	if (jsonObj.has("Date")) {
                		Date dateStamp = df.parse(jsonObj.getString("Date"));
                		if (dateStamp.before(cutoffDate)) {
                            positions[index] = i;
                            index++;
                		}
                	}
                }				
			} catch (JSONException e) {
				if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "JSONException in Sensor removeOldData: "+ tempSensor.toString());
			}catch (ParseException e) {
        		if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "ParseException in removeOldData");
        	}
        }
        if (positions != null)
        	removeElements(positions);
        positions = null;
        tempSensor = null;
    }
    
    
    /**
     * Helper - remove elements that are in the positions array i.e. histories older than HISTORY_FOR_SECS
     * @param positions indices to remove, terminated by a negative value
     */
    private void removeElements(int[] positions) {
    	// Rebuilds the buffer from the entries whose index is not listed in positions. It drains
    	// the buffer through getSensorInformation() and stores the result back.
    	JSONArray tempArray = new JSONArray();
    	JSONArray tempSensor = getSensorInformation();
    	boolean toInsert;
    	int index = 0;
		// find the first unused (negative) slot in the positions array
    	for (int i = 0; i < positions.length; i++) {
    		if (positions[i] < 0) {
    			index = i;
    			break;
    		}
    	}
    	for (int i = 0; i < tempSensor.length(); i++) {
    		toInsert = true;
    		// A linear search over the marked indices. With at most 60 entries after condensing,
    		// this costs at most 60 × 60 comparisons.
    		for (int j = 0; j < index; j++) {
    			if (i == positions[j]) {
    				toInsert = false;
    				break;
    			}
    		}
    		if (toInsert) {
    			try {
					tempArray.put(tempSensor.get(i));
				} catch (JSONException e) {
					if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "JSONException in removeElements");
				}
    		}
    	}
    	// An empty result is passed as null, which setSensorInformation turns into a new empty
    	// array.
    	if (tempArray.length() > 0)
    		setSensorInformation(tempArray);
    	else
    		setSensorInformation(null);
    	tempArray = null;
    	tempSensor = null;
    }

    /**
     * Helper: Registers listeners for the sensors available on the device.
     */
    private void verifyCapability() {


        // The SensorManager is fetched again on each start(), because unregisterListeners sets it
        // to null.
        sensorManager = (SensorManager) application
                .getSystemService(Context.SENSOR_SERVICE);

        if (sensorManager != null) {
        	isSensorCollectionOn = true;
        	
            // The thread is started only once and survives stop(). The handler is bound to its
            // looper, so every onSensorChanged call runs on that thread, not on the caller's.
            if (sensorHandlerThread == null) {
                sensorHandlerThread = new HandlerThread("sensorThread");
                sensorHandlerThread.start();
            }        	
            if (sensorHandler == null)
                sensorHandler = new Handler(sensorHandlerThread.getLooper());

            // Each sensor type is looked up and registered only if the device reports a default
            // sensor for it. All use scanDuration except pressure.
            if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
                if (MSTCentralManager.DEBUG)
                    MistLog.d(tag, "Accelerometer Sensor:Present");
                accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                sensorManager.registerListener(this, accelerometer,
                        scanDuration, sensorHandler);
            } else if (MSTCentralManager.DEBUG)
                MistLog.d(tag, "Accelerometer Sensor:Absent");

            if (sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) {
                if (MSTCentralManager.DEBUG)
                    MistLog.d(tag, "Magnetic Field Sensor: Present");
                magneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                sensorManager.registerListener(this, magneticField,
                        scanDuration, sensorHandler);
            } else if (MSTCentralManager.DEBUG)
                MistLog.d(tag, "Magnetic Field Sensor:Absent");
            
            if (sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY) != null) {
                if (MSTCentralManager.DEBUG)
                    MistLog.d(tag, "Gravity Sensor: Present");
                gravity = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
                sensorManager.registerListener(this, gravity,
                        scanDuration, sensorHandler);
            } else if (MSTCentralManager.DEBUG)
                MistLog.d(tag, "Gravity Sensor: Absent");
            
            // Pressure ignores scanDuration and is always registered at SENSOR_DELAY_UI.
            if (sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) != null) {
                if (MSTCentralManager.DEBUG)
                    MistLog.d(tag, "Pressure Sensor: Present");
                pressure = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
                sensorManager.registerListener(this, pressure,
                        SensorManager.SENSOR_DELAY_UI, sensorHandler);
            } else if (MSTCentralManager.DEBUG)
                MistLog.d(tag, "Pressure Sensor: Absent");
            
            if (sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null) {
                if (MSTCentralManager.DEBUG)
                    MistLog.d(tag, "Gyroscope Sensor: Present");
                gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
                sensorManager.registerListener(this, gyroscope,
                        scanDuration, sensorHandler);
            } else if (MSTCentralManager.DEBUG)
                MistLog.d(tag, "Gyroscope Sensor: Absent");
            
            
            if (sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE_UNCALIBRATED) != null) {
                if (MSTCentralManager.DEBUG)
                    MistLog.d(tag, "Gyroscope Uncalibrated Sensor: Present");
                gyroscopeUncalibrated = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE_UNCALIBRATED);
                sensorManager.registerListener(this, gyroscopeUncalibrated,
                        scanDuration, sensorHandler);
            } else if (MSTCentralManager.DEBUG)
                MistLog.d(tag, "Gyroscope Uncalibrated Sensor: Absent");
            
            
            
            if (sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null) {
                if (MSTCentralManager.DEBUG)
                    MistLog.d(tag, "Rotation Vector Sensor: Present");
                rotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
                sensorManager.registerListener(this, rotationVector,
                        scanDuration, sensorHandler);
            } else if (MSTCentralManager.DEBUG)
                MistLog.d(tag, "Rotation Vector Sensor: Absent");
            
            
            
            
            if (sensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR) != null) {
                if (MSTCentralManager.DEBUG)
                    MistLog.d(tag, "Geomagnetic Rotation Vector Sensor: Present");
                geomagneticRotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
                sensorManager.registerListener(this, geomagneticRotationVector,
                        scanDuration, sensorHandler);
            } else if (MSTCentralManager.DEBUG)
                MistLog.d(tag, "Geomagnetic Rotation Vector Sensor: Absent");
            
            
            
            if (sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR) != null) {
                if (MSTCentralManager.DEBUG)
                    MistLog.d(tag, "Game Rotation Vector Sensor: Present");
                gameRotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
                sensorManager.registerListener(this, gameRotationVector,
                        scanDuration, sensorHandler);
            } else if (MSTCentralManager.ERROR)
                MistLog.e(tag, "Game Rotation Vector Sensor: Absent");
            
        } else if (MSTCentralManager.ERROR)
            MistLog.e(tag, "SensorManager is Null");
    }

    /**
     * Round accelerometer data to (NUM_OF_SIGNIFICANT_DIGITS) significant digits
     * @param x value to round
     * @return rounded value
     */
    private double round(float x, int significantDigits)
    {
      BigDecimal bx = new BigDecimal(x);
      bx = bx.round(new MathContext(significantDigits));

      return bx.doubleValue();
    }
    
    /**
     * Only the magnetic field and pressure sensors are handled here. Accuracy changes for other
     * sensors are ignored.
     */
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    	if ( sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD )
    	{
	    	// The four framework statuses map to 0–3, and any other value counts as unreliable
	    	// (0). The stored value is later passed to didUpdateHeading.
	    	switch (accuracy) {
	        case SensorManager.SENSOR_STATUS_UNRELIABLE: 
	        	magneticAccuracy = 0;
	            break;
	        case SensorManager.SENSOR_STATUS_ACCURACY_LOW: 
	        	magneticAccuracy = 1;
	            break;
	        case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM: 
	        	magneticAccuracy = 2;
	            break;
	        case SensorManager.SENSOR_STATUS_ACCURACY_HIGH: 
	        	magneticAccuracy = 3;
	            break;
	        default:
	        	magneticAccuracy = 0;
	            break;
	        }
    	}
    	else if ( sensor.getType() == Sensor.TYPE_PRESSURE )
    	{
    		if (MSTCentralManager.DEBUG) MistLog.d(tag, "Accuracy of the pressure sensor is " + accuracy);
    	}
    }

    /**
     * Sensor.getStringType(), used in the verbose log below, needs API level 20, which is what
     * this annotation declares.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    public void onSensorChanged(SensorEvent event) {
        if (event == null) {
            return;
        }

        // timing
		double timeUpdated = System.currentTimeMillis();
		
        if (MSTCentralManager.VERBOSE) 
            MistLog.v(tag, "Sensor Information Changed. Type = "+
                        event.sensor.getStringType()+" values = "+Arrays.toString(event.values));
        
    	// Accelerometer data is filtered and buffered only while a listener is set. Without one,
    	// the samples are dropped before reaching the buffer.
    	if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER && event.values != null && mistSensorManagerListener != null) {
	    	
	    	// The raw values are cloned because the framework may reuse the event's array.
	    	// timeUpdated is the wall-clock time in milliseconds from System.currentTimeMillis(),
	    	// not the event's own timestamp.
	    	mistSensorManagerListener.didUpdateRawAcceleration(event.values.clone(), timeUpdated);
	    	
	    	// The counter is advanced before filtering, so the filter receives the rate from the
	    	// last completed window, which is 0 during the first window.
	    	updateSampleRateCounters();
	    	
	    	float[] values = event.values;
	        double[] filterInput;
	        filterInput = new double[values.length];
	    	// Widens each float axis to double for the filter. The input keeps the event's length,
	    	// and later only indices 0 to 2 are read.
	    	for(int i = 0; i < values.length; i++) filterInput[i] = values[i];

	        try {
		        double[] filteredAcc = motionFilter.filter(filterInput, sampleRateHz);
		        
		        // Each axis is rounded to NUM_OF_SIGNIFICANT_DIGITS decimals. For example, -1.236
		        // becomes Math.round(-123.6) / 100 = -1.24.
		        double x, y, z;
		        
		        // 2dp accuracy
		        x = Math.round(filteredAcc[0] * Math.pow(10, NUM_OF_SIGNIFICANT_DIGITS)) / Math.pow(10, NUM_OF_SIGNIFICANT_DIGITS);
		        y = Math.round(filteredAcc[1] * Math.pow(10, NUM_OF_SIGNIFICANT_DIGITS)) / Math.pow(10, NUM_OF_SIGNIFICANT_DIGITS);
		        z = Math.round(filteredAcc[2] * Math.pow(10, NUM_OF_SIGNIFICANT_DIGITS)) / Math.pow(10, NUM_OF_SIGNIFICANT_DIGITS);

                JSONObject linearAccelerationJSON = new JSONObject();
                // Time is epoch seconds with a millisecond fraction: 1,700,000,000,500 ms becomes
                // 1,700,000,000.5.
                double timeInSeconds = System.currentTimeMillis() / 1000.0;
                linearAccelerationJSON.put("Time", timeInSeconds);
		        linearAccelerationJSON.put("X", x);
		        linearAccelerationJSON.put("Y", y);
		        linearAccelerationJSON.put("Z", z);
                // Appends under the lock. The buffer keeps growing until a getSensorInformation
                // call drains it.
                putSensorInformation(linearAccelerationJSON);
	        } catch (Exception e)
	        {
	        	// Catches a failing filter and the JSONException that put throws for NaN or
	        	// infinite values. Either way the sample is skipped and not buffered.
	        	if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "Exception in onSensorChanged-Accelerometer" + e.getMessage());
	        }
	        
    	}
    	else if (event.sensor.getType() == Sensor.TYPE_GRAVITY && event.values != null && mistSensorManagerListener != null) {
    		// Stores the gravity vector for the next heading calculation before notifying the
    		// listener. A gravity event by itself does not produce a heading.
    		mGravity = event.values.clone();
    		mistSensorManagerListener.didUpdateGravity(event.values.clone(), timeUpdated);
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
    	    if (event.values != null && mistSensorManagerListener != null)
	        {
        	    try {
	                // A heading is computed on each magnetic event, using whatever gravity vector
	                // was stored last.
	                mGeomagnetic = event.values.clone();
	                extractHeading();
	                if(mistSensorManagerListener!=null) mistSensorManagerListener.didUpdateMagneticField(event.values.clone(), timeUpdated);	            
		        }	
	            catch (Exception e) {
	            	if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "Exception in onSensorChanged-Magnetic field" + e.getMessage());
	            }
	        }
	    	
    	} else if (event.sensor.getType() == Sensor.TYPE_PRESSURE) {
    			if (event.values != null) {
    				// values[0] is the pressure in hPa. A reading of exactly 0 is stored but
    				// produces no altitude.
    				mPressure  = event.values[0];
    				extractPressure();
    			}
    	}
    	else if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
    		// Gyroscope values are forwarded unchanged, as a copy, with the wall-clock time.
    		if (event.values != null && mistSensorManagerListener !=null) {
    			mistSensorManagerListener.didUpdateGyroscope(event.values.clone(), timeUpdated);	
    		}    		
    	}
    	else if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE_UNCALIBRATED) {
    		// Uncalibrated gyroscope values are also forwarded unchanged as a copy.
    		if (event.values != null && mistSensorManagerListener !=null) {
    			mistSensorManagerListener.didUpdateUncalibratedGyroscope(event.values.clone(), timeUpdated);
    		}    		
    	}
    	else if (event.sensor.getType() == Sensor.TYPE_GAME_ROTATION_VECTOR) {
    		// Game rotation vector values are forwarded unchanged as a copy.
    		if (event.values != null && mistSensorManagerListener !=null) {
    			mistSensorManagerListener.didUpdateGameRotationVector(event.values.clone(), timeUpdated);
    		}
    	}

    }
    
    /**
     * Calculate heading and send it to the mistSensorManagerListener.
     */
	private void extractHeading() {
		
		// Both vectors are null only after destroy(). In that case no heading is computed.
		if (mGravity != null && mGeomagnetic != null) {
			float[] rotationMatrix = new float[9];
			// getRotationMatrix returns false when no matrix can be formed from the two vectors.
			// In that case no heading is sent for this event.
			if (SensorManager.getRotationMatrix(rotationMatrix,
					null, mGravity, mGeomagnetic)) {
				
				float[] remappedRotationMatrix = new float[9];
				
				// what display rotation are we using?
				WindowManager windowManager = (WindowManager) application.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

			    // The axes are remapped to match the current screen rotation, so the heading
			    // follows the direction the display faces rather than the device's fixed axes.
			    int displayRotation = windowManager.getDefaultDisplay().getRotation();

			    switch(displayRotation) {
			    	case Surface.ROTATION_0:
						SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Y, remappedRotationMatrix);
			    		break;
			    	case Surface.ROTATION_90:
						SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, remappedRotationMatrix);
			    		break;
			    	case Surface.ROTATION_180:
						SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, remappedRotationMatrix);
			    		break;
			    	case Surface.ROTATION_270:
						SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, remappedRotationMatrix);
			    		break;
			    }
				
				float[] results = new float[3];
				SensorManager.getOrientation(remappedRotationMatrix, results);
				
				// getOrientation returns the azimuth in radians in the range -π to π. Negative
				// values are shifted into 0–360: -π/2 gives -90, then 270.
				float current_measured_bearing = (float)(results[0]*180/Math.PI);
				// fix heading to 0-360
				if (results[0] < 0) current_measured_bearing += 360;
			    
			    if (mistSensorManagerListener!=null) {
			    	mistSensorManagerListener.didUpdateHeading(current_measured_bearing, magneticAccuracy, mGeomagnetic);
			    }
			}
		}
	}

	
	
	/**
	 * Calculate the approximate altitude and send it to the mistSensorManagerListener.
	 */
	private void extractPressure() {
		
		// Altitude in metres against standard sea-level pressure. A reading of 1013.25 hPa gives 0
		// m, and lower pressure gives a positive altitude.
		if (mPressure != 0 && mistSensorManagerListener != null) {
			float altitude = SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, mPressure);
			mistSensorManagerListener.didUpdateAltitude(mPressure, altitude);
		}
	}
	    
    /**
     * Verifies sensor capability and starts a scan cycle for
     * applying a scan rate duration.
     */
    protected synchronized void start() {
        // Unregistering first means a repeated start() does not register this listener twice with
        // the framework.
        unregisterListeners();
        cleanUpSensors();
        
        // Buffered entries are kept across start() unless the buffer is null.
        if (sensorInformation == null)
            sensorInformation = new JSONArray();
        if (MSTCentralManager.INFO)
            MistLog.i(tag, "Starting Sensor Scan");
        verifyCapability();

    }
    
    /**
     * Sets the sensor delay used when the listeners are registered.
     *  @param scanDuration sensor delay passed to the SensorManager.
     */
    public void setScanDuration(int scanDuration) {
    	// The new value is used only at the next start() or restart(). Listeners that are already
    	// registered keep their old rate.
    	this.scanDuration = scanDuration;
    }

    /**
     * Stops the sensor scan.
     */
    protected synchronized void stop() {

        // The handler thread is left running so the next start() can reuse it.
        unregisterListeners();
        cleanUpSensors();
        if (MSTCentralManager.INFO)
            MistLog.i(tag, "Stopping Sensor Scan");
        // Entries not yet drained by getSensorInformation are discarded here.
        sensorInformation = new JSONArray();
        isSensorCollectionOn = false;
    }
    
    /**
     * Reset the Sensor Manager In case, if you need to get a fresh or reset sensor 
     * information, the same can be achieved by restarting.
     */
    protected synchronized void restart() {
        // The monitor and the lock are held across both stop() and start(). Methods that lock the
        // buffer therefore wait until the listeners are registered again.
        try {
            lock.lock();
        	stop();
        	start();
        }
        finally {
            lock.unlock();
        }
    }
    /**
     * Destroy the Sensor Manager.
     */
    protected synchronized void destroy() {
        // Listeners are removed before the thread is quit, so the framework stops posting events
        // to a handler whose looper is ending.
        unregisterListeners();
        cleanUpHandlerThreads();
        cleanUpSensors();
        sensorInformation = null;
        application = null;
        aggregateData = null;
        motionFilter = null;
        mistSensorManagerListener = null;
        sampleRateLastSecond = null;
        aggregateData = null;
        gravityValues = null;
        mGravity = null;
        mGeomagnetic = null;
    }

    /**
     * Counts every accelerometer sample and closes the window once 3000 ms have passed since
     * sampleRateLastSecond.
     */
    private synchronized void updateSampleRateCounters() {
		if (sampleRateLastSecond == null) {
			return;
		}
		sampleRateCount++;
		Date now = new Date();
		// The window starts at construction, not at start(). If the first sample comes long after
		// construction, it closes the window with a count of 1, giving 1 / 3 = 0 Hz until the next
		// window.
		if (now.getTime() - sampleRateLastSecond.getTime() >= SAMPLE_RATE_UPDATE_INTERVAL_MS) {
			sampleRateHz = sampleRateCount / SAMPLE_RATE_UPDATE_INTERVAL_SEC;
			sampleRateLastSecond = now;
			sampleRateCount = 0;
			if (MSTCentralManager.DEBUG) MistLog.d(tag, "Sensor sample rate = " + sampleRateHz + " Hz");
		}
	}
    
    private synchronized void unregisterListeners() {
        // The SensorManager reference is set to null afterwards, so later calls do nothing until
        // verifyCapability fetches it again.
        if (sensorManager != null ) {
            sensorManager.unregisterListener(this, accelerometer);
            sensorManager.unregisterListener(this, gameRotationVector);
            sensorManager.unregisterListener(this, magneticField);
            sensorManager.unregisterListener(this, gravity);
            sensorManager.unregisterListener(this, pressure);
            sensorManager.unregisterListener(this, gyroscope);
            sensorManager.unregisterListener(this, gyroscopeUncalibrated);
            sensorManager.unregisterListener(this, rotationVector);
            sensorManager.unregisterListener(this, geomagneticRotationVector);
            sensorManager = null;
        }
    }

    /**
     * Drops the sensor references so the next verifyCapability looks each sensor up again.
     */
    private void cleanUpSensors() {
        accelerometer = null;
        magneticField = null;
        gravity = null;
        pressure = null;
        gyroscope = null;
        gyroscopeUncalibrated = null;
        rotationVector = null;
        geomagneticRotationVector = null;
    }
    
    private void cleanUpHandlerThreads() {
    	if(sensorHandler!=null) sensorHandler = null;
    	if(sensorHandlerThread!=null) {
            // quitSafely lets messages that are already due finish, then stops the looper. The
            // thread cannot be restarted, so the reference is cleared.
            sensorHandlerThread.quitSafely();
    		sensorHandlerThread = null;
    	}
    }

    /**
     * Returns when called by the TriggerListener,
     * @param jsonSensorObject
     * JSONObject containing the accelerometer information
     * from the current scan data.
     */
    private void sendInfo(final JSONObject jsonSensorObject) {

        if (MSTCentralManager.DEBUG)
            MistLog.d(tag, "Sending Sensor Info");
         synchronized (this) {
	        final JSONObject jsObj = new JSONObject();
	        try {
		        // Add the data that will be sent.
		        putSensorInformation(jsonSensorObject);
		        jsObj.put("Sensor", getSensorInformation());
	        } catch (JSONException e) {
	        	if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "JSONException in sendInfo Sensor");
	        }
         }
    }

}
