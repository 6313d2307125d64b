/*
 * Buffers Bluetooth beacon readings and, on each poll, turns them into a filtered, per-beacon
 * summary. The scanner calls onBleAdvertisement, which stamps each reading with the current time
 * and appends it to allBeaconInformation. getBeaconInformation then runs the pipeline: drop
 * readings older than the sliding window, keep strong readings that are on the filter list, tell
 * the listener, collate readings per UUID/major/minor, then sort by average RSSI. A ReentrantLock
 * and synchronized methods guard the shared JSON buffers, the type string and the frame set.
 * start, stop, restart and destroy manage the scanner and clear state.
 */
package com.dranotia.android;

import android.annotation.TargetApi;
import android.app.Application;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.SparseArray;

import com.dranotia.android.logging.MistLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class MistBeaconManager {

	/**
	 * Logging tag is the runtime class name, so subclasses log under their own name.
	 */
	private final String tag = getClass().getName();
	protected static final int MIST_MANUFACTURER_ID = 0x118;
	protected static final int EST_MANUFACTURER_ID = 0x004C;
	public static final ParcelUuid   EDDYSTONE_SERVICE_UUID = ParcelUuid.fromString("0000FEAA-0000-1000-8000-00805F9B34FB");
	/**
	 * Caps how many RSSI values one UUID/major/minor entry keeps during collation; the oldest
	 * value is dropped first.
	 */
	public static final int MAX_NUM_RSSI_VALUES_PER_BEAM = 5;
	/**
	 * Readings must be strictly above this to pass, so a reading of exactly -105 is rejected.
	 */
	public static final int RSSI_THRESHOLD = -105;

	/**
	 * When true, segregation passes every strong-enough reading even if a filter list is set.
	 */
	protected boolean isDataCollectionOn;
	private boolean writingData;
	protected String defaultAPHUUID;
	/**
	 * Beacon types seen since the last getBeaconTypesInformation call, each followed by a
	 * semicolon, e.g. "iBeacon;Altbeacon;".
	 */
	private String beaconTypes = "", regionName;
	/**
	 * getBeaconJsonObject fills this set and getBeaconFrameInformation drains it.
	 */
	private HashSet<String> beaconFrames = new HashSet<>();//So we can have a unique set of frames


	private static final String AVE_RSSI_KEY = "AveRSSI";
	/**
	 * Filter list mapping UUID to major to allowed minors; null means no filtering.
	 */
	private HashMap<String, HashMap<Integer, Integer[]>> vBLEList;
	private HashMap<String, SparseArray<int[]>> testLabParametersArray;
	protected ArrayList<String> unrecognizedBeaconList;
	private BatteryUsage batteryUsage;
	private MistBeaconScanner mistBeaconScanner;
	/**
	 * Readings that passed filtering in the current cycle, swapped out and collated by
	 * getBeaconInformation.
	 */
	private JSONArray beaconInformation;
	/**
	 * Raw reading buffer appended by putBeaconInformation and replaced by its pruned copy on each
	 * poll.
	 */
	private JSONArray allBeaconInformation;
	/**
	 * Age limit in whole seconds for readings kept by pruneBeaconsOutsideSlidingWindow.
	 */
	private int slidingWindow;
	private boolean shouldSendRawRSSIs;
	private MistBeaconManagerListener mistBeaconManagerListener;
	private MSTCentralManager mstCentralManager;
	private MistBeaconMetrics beaconMetrics;
	private MistLoggingMetricsHub mistLoggingMetricsHub;
	/**
	 * isTimeToSendLog is set when a new unrecognized beacon is dropped and decides whether the
	 * unrecognized list is reported after the loop.
	 */
	private boolean isTimeToSendLog, isBeaconCollectionOn;
	/**
	 * One MSTBeacon per accepted raw reading, handed to the listener and then replaced on each
	 * poll.
	 */
	private ArrayList<MSTBeacon> mstBeaconArrayList = new ArrayList<MSTBeacon>();

	private Application application;
	
	/**
	 * Guards the JSON buffers. It is reentrant, so getBeaconInformation can hold it while
	 * segregation calls putBeaconInformation and getBeaconJsonObject, which take it again.
	 */
	private final Lock lock = new ReentrantLock();

	protected MistBeaconManager(MSTCentralManager centralManager, Application application, String regionName, String tag, MistBeaconManagerListener mistBeaconManagerListener, BatteryUsage batteryUsage)  {
		this.mstCentralManager = centralManager;
		this.application = application;
		this.regionName = regionName;
		this.mistBeaconManagerListener = mistBeaconManagerListener;
		this.batteryUsage = batteryUsage;
		this.beaconMetrics = new MistBeaconMetrics();
		this.slidingWindow = 1;// default value for the sliding window
		this.shouldSendRawRSSIs = true; // default value for capturing raw RSSI values i.e. irrespective of samplingRate , we send all the rssi values we observe
	}

	/**
	 * Same as the other constructor, but the caller sets the sliding window and the raw-RSSI
	 * choice instead of the defaults 1 and true.
	 */
	protected MistBeaconManager(MSTCentralManager centralManager, Application application, String regionName, String tag, MistBeaconManagerListener mistBeaconManagerListener, BatteryUsage batteryUsage, int slidingWindow, boolean shouldSendRawRSSIs)  {
		this.mstCentralManager= centralManager;
		this.application = application;
		this.regionName = regionName;
		this.mistBeaconManagerListener = mistBeaconManagerListener;
		this.batteryUsage = batteryUsage;
		this.beaconMetrics = new MistBeaconMetrics();
		this.slidingWindow = slidingWindow;
		this.shouldSendRawRSSIs = shouldSendRawRSSIs;
	}

	public boolean isBeaconCollectionOn() {
		return isBeaconCollectionOn;
	}

	protected BatteryUsage getBatteryUsage() {
		return this.batteryUsage;
	}

	protected void setBatteryUsage(BatteryUsage newBatteryUsage)
	{
		this.batteryUsage = newBatteryUsage;
	}

	protected void setVBLEList(HashMap<String, HashMap<Integer, Integer[]>> newList) {
		this.vBLEList = newList;
	}

	protected void setBeaconInformation(JSONArray beaconInformation) {
		try {
			lock.lock();
			// A null argument becomes an empty array, so later put and length calls do not need a
			// null check.
			if(beaconInformation != null)
				this.beaconInformation = beaconInformation;
			else
				this.beaconInformation = new JSONArray();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Appends one reading to the raw buffer and creates the buffer on first use, so it works even
	 * before start has run.
	 */
	protected synchronized void putBeaconInformation(JSONObject jsObject) {

		try {
			lock.lock();
			if(allBeaconInformation != null)
			{
				allBeaconInformation.put(jsObject);
			}
			else
			{
				this.allBeaconInformation = new JSONArray();
				allBeaconInformation.put(jsObject);
			}
		} finally {
			lock.unlock();
		}
	}

	protected void updateSlidingWindowSize(int newSize) {
		this.slidingWindow = newSize;
	}

	protected void updateSendRawRssisStatus(boolean newStatus) {
		this.shouldSendRawRSSIs = newStatus;
	}

	public MistBeaconMetrics getBeaconMetrics() {
		return this.beaconMetrics;
	}

	/**
	 * Finds an entry by UUID, major and minor, all compared as strings ignoring case, and returns
	 * its index or -1. Entries missing a key are skipped through the caught exception.
	 */
	private int getIndexIfBeaconPresentInArray(JSONArray array, String uuid, String major, String minor)
	{
		for (int i = 0; i < array.length(); i++) {
			try {
				if(uuid.equalsIgnoreCase( array.getJSONObject(i).getString("UUID")) &&
						major.equalsIgnoreCase(array.getJSONObject(i).getString("Major")) &&
						minor.equalsIgnoreCase(array.getJSONObject(i).getString("Minor")) ) {

					return i;

				}
			} catch (JSONException ignored) {}
		}
		return -1;
	}

	/**
	 * Merges raw readings into one entry per UUID/major/minor with an "RSSIs" array and the latest
	 * Frame. JSONArray.remove needs API 19, hence the KitKat target. A reading missing any key is
	 * skipped whole.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private JSONArray getCollatedBeaconInformation(JSONArray beaconInformation)
	{
		JSONArray newBeaconInformation = new JSONArray();

		for (int i = 0; i < beaconInformation.length(); i++) {
			JSONObject beacon = null;
			String uuid = null;
			String major = null;
			String minor = null;
			String type = null;
			String frame = null;

			try {
				beacon = beaconInformation.getJSONObject(i);
				uuid = beacon.getString("UUID");
				major = beacon.getString("Major");
				minor = beacon.getString("Minor");
				frame = beacon.getString("Frame");
				int indexOfBeacon = -1;
				if((indexOfBeacon = getIndexIfBeaconPresentInArray(newBeaconInformation, uuid, major, minor)) > -1)
				{
					JSONArray rssiArray = newBeaconInformation.getJSONObject(indexOfBeacon).getJSONArray("RSSIs");
					// Example: with [-60,-62,-61,-65,-70] already held, a new -58 removes -60,
					// giving [-62,-61,-65,-70,-58].
					if(rssiArray.length() >= MistBeaconManager.MAX_NUM_RSSI_VALUES_PER_BEAM)
					{
						rssiArray.remove(0);
					}
					rssiArray.put(beacon.getInt("RSSI"));

					// The entry is removed and appended again, so the output order follows each
					// beacon's most recent reading.
					newBeaconInformation.remove(indexOfBeacon);
					JSONObject newBeacon = new JSONObject();
					newBeacon.put("UUID", uuid);
					newBeacon.put("Major", major);
					newBeacon.put("Minor", minor);
					newBeacon.put("RSSIs", rssiArray);
					newBeacon.put("Frame", frame);

					newBeaconInformation.put(newBeacon);
				}
				else
				{
					JSONObject newBeacon = new JSONObject();
					newBeacon.put("UUID", uuid);
					newBeacon.put("Major", major);
					newBeacon.put("Minor", minor);

					JSONArray rssis = new JSONArray();
					rssis.put(beacon.getInt("RSSI"));

					newBeacon.put("RSSIs", rssis);

					newBeaconInformation.put(newBeacon);

					// This is added after the put, but it is the same object, so the stored entry
					// still gets its Frame.
					newBeacon.put("Frame", frame);
				}
			} catch (JSONException e) {
				if(MSTCentralManager.ERROR) {
					MistLog.e(tag, "JSONException in getting collated beacon information");
				}
			}
		}

		if(MSTCentralManager.DEBUG) {
			MistLog.d(getClass().getName(), "getCollatedBeaconInformation");
			MistLog.d(getClass().getName(), "newBeaconInformation: " + newBeaconInformation);
		}

		return newBeaconInformation;
	}
	
	public void setTestLabParametersArray(HashMap<String, SparseArray<int[]>> testLabFilterArray) {
		this.testLabParametersArray = testLabFilterArray;
	}
	
	/**
	 * Adds made-up readings with random RSSIs for each UUID, major and minor in
	 * MistFilterManager.listOfVBLEs, but only when test lab parameters are set. They go through
	 * the same buffer as real readings.
	 */
	private void testLabMethod() {
		ArrayList<String> filterList = new ArrayList<String>();
		
		if (testLabParametersArray != null && testLabParametersArray.size() > 0) {
			int major = -1;
			for (String uuid : MistFilterManager.listOfVBLEs.keySet()) {
				SparseArray<int[]> beacons = MistFilterManager.listOfVBLEs.get(uuid);
				for (int i = 0; i < beacons.size(); i++) {
				        major = beacons.keyAt(i);
				        int[] minorArray = beacons.get(major);
					Random r = new Random();
					// Random base RSSI between -79 and -40
					int baseRSSI= -1*r.nextInt(40) - 40;

					for(int minor : minorArray) {
						JSONObject jsObj;
						// Generate a random number of beams
						for (int j = 0; j < r.nextInt(7) + 1; j++) {
							int rssi = -1 * r.nextInt(9) + baseRSSI; //Spread of 9
							jsObj = getBeaconJsonObject(uuid, major, minor, rssi, "TestLabBeacon", "TestBeacon");
							putBeaconInformation(jsObj);
						}
					}
				}
			}
		}
	}

	/**
	 * Copies the readings at most slidingWindow seconds old out of the raw buffer, under the lock.
	 * Readings with no Date are left out.
	 */
	private JSONArray pruneBeaconsOutsideSlidingWindow() {

		JSONArray tempBeaconInformation = new JSONArray();
		long nowDate = System.currentTimeMillis();

		try {
			lock.lock();

			if(allBeaconInformation != null) {
				for (int i = 0; i < allBeaconInformation.length(); i++) {
					try {
						JSONObject beacon = allBeaconInformation.getJSONObject(i);
						if (beacon.has("Date")) {
							long beaconDate = beacon.getLong("Date");
							// Example: with a window of 1, a reading 1999 ms old gives 1 after
							// integer division and is kept; one 2000 ms old gives 2 and is
							// dropped.
							long difference = nowDate - beaconDate;
							//convert to seconds
							difference /= 1000;
							//Keep only beams inside the sliding window
							if (difference <= slidingWindow) {
								tempBeaconInformation.put(beacon);
							}
						}
					} catch (JSONException e) {
						if (MSTCentralManager.ERROR) {
							MistLog.e(tag, "JSONException in pruneBeaconsOutsideSlidingWindow" + e.getMessage());
						}
					}
				}
			}

		} finally {
			lock.unlock();
		}

		return tempBeaconInformation;
	}

	/**
	 * Filters the pruned buffer into beaconInformation and mstBeaconArrayList. It also records the
	 * types seen and counts unrecognized beacons. getBeaconInformation calls it with the lock
	 * held.
	 */
	private void segregateBeaconInformation() {
		if(MSTCentralManager.DEBUG) {
			MistLog.d(getClass().getName(), "segregateBeaconInformation " + allBeaconInformation);
		}

		// Test readings are added first so they are pruned and filtered like real ones.
		testLabMethod();

		beaconInformation = new JSONArray();

		// The buffer is replaced by its pruned copy, so expired readings are gone for good, not
		// just skipped this cycle.
		allBeaconInformation = pruneBeaconsOutsideSlidingWindow();
		int numValidBeacons = 0;

		for (int i = 0; i < allBeaconInformation.length(); i++) {
			try {
				JSONObject beacon = allBeaconInformation.getJSONObject(i);
				String uuid = beacon.getString("UUID");
				int major = Integer.parseInt(beacon.getString("Major"));
				int minor = Integer.parseInt(beacon.getString("Minor"));
				int rssi = beacon.getInt("RSSI");
				String type = beacon.getString("Type");


				if(rssi > MistBeaconManager.RSSI_THRESHOLD) {
					//Beacon is strong enough to be potentially in list
					if(vBLEList == null || isDataCollectionOn) {		//Filter list is empty or we want all data anyway
						if (MSTCentralManager.VERBOSE) {
							MistLog.v(getClass().getName(), vBLEList == null ? "Filter list is empty" : (isDataCollectionOn) ? "Data collection is on" : "SENDING ALL BEACONS FOR NO REASON");
						}


						// The JSON reading is kept even if its UUID fails to parse below; only the
						// MSTBeacon is dropped.
						beaconInformation.put(beacon);
						
						//Record each beacon type once, separated by semicolons
						if (type != null) {
							if (!beaconTypes.contains(type))
								beaconTypes = beaconTypes.concat(type).concat(";");
						}

						// One MSTBeacon per raw reading, so a beacon heard three times in the
						// window appears three times for the listener.
						MSTBeacon mistBeacon = new MSTBeacon();
						try {
							mistBeacon.proximityUUID = UUID.fromString(uuid.toLowerCase());
							mistBeacon.major = major;
							mistBeacon.minor = minor;
							mistBeacon.rssi = rssi;

							mstBeaconArrayList.add(mistBeacon);
							numValidBeacons++;
						}
						catch (IllegalArgumentException e) {
							//The UUID string was not a valid UUID
							if(MSTCentralManager.DEBUG) {
								MistLog.d(tag, "Illegal UUID " + uuid + ". Dropping");
							}
						}
					}
					// Do we have this beacon in our list
					else if (checkUUIDMajorMinorTriplet(uuid, major, minor)) {

						beaconInformation.put(beacon);
						//Record each beacon type once, separated by semicolons
						if (type != null) {
							if (!beaconTypes.contains(type))
								beaconTypes = beaconTypes.concat(type).concat(";");
						}
						MSTBeacon mistBeacon = new MSTBeacon();
						try {
							mistBeacon.proximityUUID = UUID.fromString(uuid.toLowerCase());
							mistBeacon.major = major;
							mistBeacon.minor = minor;
							mistBeacon.rssi = rssi;

							mstBeaconArrayList.add(mistBeacon);
							numValidBeacons++;
						}
						catch (IllegalArgumentException e) {
							//The UUID string was not a valid UUID
							if(MSTCentralManager.DEBUG) {
								MistLog.d(tag, "Illegal UUID " + uuid + ". Dropping");
							}
						}
					}
					else
					{
						if(MSTCentralManager.DEBUG) {
							MistLog.d(tag, "Beacon UUID: " + uuid +","+major+","+minor + " was not found in the list. Dropping");
						}

						// This list is only cleared by destroy, so each unrecognized
						// UUID/major/minor is counted once for the manager's lifetime.
						if(unrecognizedBeaconList == null) {
							unrecognizedBeaconList = new ArrayList<String>();
						}

						// The metrics hub is taken from the central manager on first use.
						if(mistLoggingMetricsHub == null) {
							mistLoggingMetricsHub = this.mstCentralManager.mistLoggingMetricsHub;
						}

						String beaconString = "UUID"+uuid+
								","+
								"Major"+major+
								","+
								"Minor"+minor;

						// Each dropped beacon overwrites the flag, so the report after the loop is
						// sent only when the last dropped beacon in this pass was new.
						if(unrecognizedBeaconList.size() == 0) {
							unrecognizedBeaconList.add(beaconString);
							isTimeToSendLog = true;

						}
						else if(unrecognizedBeaconList.contains(beaconString)) {
							isTimeToSendLog = false;
						}
						else
						{
							unrecognizedBeaconList.add(beaconString);
							isTimeToSendLog = true;
						}

						if(isTimeToSendLog) {
							mistLoggingMetricsHub.increaseMetrics(MistOriginator.BEACON_MANAGER, MistLogType.UNRECOGNIZED_BEACON_HEARD);
						}

					}
				}
				else
				{
					if (MSTCentralManager.DEBUG) {

						MistLog.d(tag, String.format(Locale.US, "Rejecting UUID %s, Major %d, Minor %d, RSSI %d on account of low RSSI value", uuid, major, minor, rssi));

					}
				}
			} catch (JSONException e) {
				if(MSTCentralManager.ERROR) {
					MistLog.e(tag, "JSONException in segregating beacon information" + e.getMessage());
				}
			}
		}

		if(isTimeToSendLog) {
			if(unrecognizedBeaconList != null) {
				if(unrecognizedBeaconList.size() > 0) {
					String logMessage = "";
					for (String aBeacon : unrecognizedBeaconList) {
						// Entries are joined with no separator between them.
						logMessage = logMessage.concat(aBeacon).concat("");
					}

					mistLoggingMetricsHub.reportLogMessage(logMessage, MistOriginator.BEACON_MANAGER, MistLogType.UNRECOGNIZED_BEACON_HEARD);

					isTimeToSendLog = false;
				}
			}
		}


	}

	/**
	 * Returns the accumulated type string and resets it under the lock, so each type is reported
	 * once per call cycle.
	 */
	protected String getBeaconTypesInformation()
	{
		String tempString = null;
		try {
			lock.lock();
			tempString = this.beaconTypes;
			this.beaconTypes = "";
		} finally {
			lock.unlock();
		}

		return tempString;
	}

	/**
	 * Drains the set of frames seen into a JSON array. A fresh set is put in place so frames added
	 * later start a new batch. If destroy has nulled the set, the result is an empty array.
	 */
	protected synchronized JSONArray getBeaconFrameInformation() {
		JSONArray tempArray = new JSONArray();
		try {
			lock.lock();
			if(beaconFrames != null) {
				HashSet<String> temp = (HashSet<String>) beaconFrames.clone();
				for (String aFrame : temp) {
					tempArray.put(aFrame);
				}
				beaconFrames = new HashSet<>();
			}
		} finally {
			lock.unlock();
		}
		return tempArray;
	}
	
	/**
	 * Main poll: segregate under the lock, notify the listener, then collate, update metrics, add
	 * averages, sort and strip averages. The result has one entry per beacon with strongest
	 * average first, and the elapsed time is logged in debug builds.
	 */
	protected synchronized JSONArray getBeaconInformation() {
		long beforeMs = new Date().getTime();

		if(MSTCentralManager.DEBUG) {
			MistLog.d(getClass().getName(), "getBeaconInformation");
		}
		try {
			lock.lock();
			segregateBeaconInformation();
		} finally {
			lock.unlock();
		}

		if(mistBeaconManagerListener != null) {
			MSTBeacon[] mstBeaconArray = new MSTBeacon[mstBeaconArrayList != null ? mstBeaconArrayList.size() : 0];
			// The listener is called outside the lock with this cycle's MSTBeacons under the
			// region name "allRegions".
			mistBeaconManagerListener.onBeaconDetected(mstBeaconArrayList != null ? mstBeaconArrayList.toArray(mstBeaconArray) : new MSTBeacon[0], "allRegions", new Date());
		}

		// A fresh list, so the next poll reports only its own readings.
		mstBeaconArrayList = new ArrayList<MSTBeacon>();
		
		try {
			lock.lock();
			// The filtered array is swapped for an empty one, so each reading is returned by one
			// poll only.
			JSONArray tempArray = beaconInformation;
			beaconInformation = new JSONArray();
			tempArray = getCollatedBeaconInformation(tempArray);
			beaconMetrics.update(tempArray);
			return (tempArray == null) ? null : removeAverageRssi(sortedListOfBeams(tempArray));

		} finally {
			lock.unlock();
			long afterMs = new Date().getTime();
			if(MSTCentralManager.DEBUG) {
				MistLog.d(tag, "*** GET BEACON: elapsed = " + (afterMs - beforeMs) + " ms");
			}
		}
	}

	/**
	 * Drops the AveRSSI helper key from each entry. When raw RSSIs are off, it first replaces the
	 * RSSIs array with the rounded average. Entries without AveRSSI are left out.
	 */
	private synchronized JSONArray removeAverageRssi(JSONArray list) {

		if(list != null) {
			JSONArray tempArray = new JSONArray();
			for (int i = 0; i < list.length(); i++) {
				try {
					JSONObject newBeacon = list.getJSONObject(i);

					double aveRSSI = newBeacon.getDouble(MistBeaconManager.AVE_RSSI_KEY);

					// Unless raw values are wanted, replace the RSSIs with their rounded average

					if(! this.shouldSendRawRSSIs) {

						newBeacon.remove("RSSIs");

						JSONArray rssiArray = new JSONArray();
						// Example: [-60,-61] averages -60.5, and Math.round rounds half up, giving
						// -60.
						rssiArray.put((int) Math.round(aveRSSI));

						newBeacon.put("RSSIs", rssiArray);
					}

					newBeacon.remove(MistBeaconManager.AVE_RSSI_KEY);
					tempArray.put(newBeacon);
				} catch (JSONException e) {
					if (MSTCentralManager.ERROR) {
						MistLog.e(tag, "JSONException in removeAverageRssi " + e.getMessage());
					}
				}
			}

			return tempArray;
		}

		return null;

	}

	/**
	 * Adds each entry's mean RSSI under AveRSSI, changing the input objects in place, then returns
	 * them sorted. Entries without an RSSIs array are left out. A null input returns null.
	 */
	private JSONArray sortedListOfBeams(JSONArray entireList) {
		JSONArray tempArray = null;

		if(entireList != null) {
			tempArray = new JSONArray();
			for (int i = 0; i < entireList.length(); i++) {
				JSONObject newBeacon = null;
				try {
					newBeacon = entireList.getJSONObject(i);
					newBeacon.put(MistBeaconManager.AVE_RSSI_KEY, averageRSSI(newBeacon.getJSONArray("RSSIs")));
					tempArray.put(newBeacon);
				} catch (JSONException e) {
					if(MSTCentralManager.ERROR) {
						MistLog.e(tag, "JSONException in sortedListOfBeams " + e.getMessage());
					}
				}
			}
			//Now that the AveRSSI is in the array of beams, sort the array by descending order
			return sortJSONArray(tempArray);
		}

		return tempArray;
	}

	/**
	 * Copies the objects into a list, sorts them by AveRSSI with strongest first, and rebuilds a
	 * JSONArray.
	 */
	private JSONArray sortJSONArray(JSONArray arrayToSort) {
		JSONArray sortedJSONArray = new JSONArray();

		ArrayList<JSONObject> jsonValues = new ArrayList<JSONObject>();

		try {
			for (int i = 0; i < arrayToSort.length(); i++) {
				jsonValues.add(arrayToSort.getJSONObject(i));
			}
			try {
				Collections.sort(jsonValues, new Comparator<JSONObject>() {

					@Override
					public int compare(JSONObject lhs, JSONObject rhs) {
						// An entry missing AveRSSI compares as 0, which sorts it ahead of any
						// negative average.
						double x = 0;
						double y = 0;
						try {
							x = lhs.getDouble(MistBeaconManager.AVE_RSSI_KEY);
							y = rhs.getDouble(MistBeaconManager.AVE_RSSI_KEY);
						} catch (JSONException e) {
							if(MSTCentralManager.ERROR) {
								MistLog.e(tag, "JSONException in Comparator compare method and the information is " + e.getMessage());
							}
						}
						
						// Sorts strongest average first: -70.2 comes before -70.5 whichever is lhs.
						// Equal averages keep their input order, as the sort is stable.
						return Double.compare(y, x);
					}
				});
			} catch (IllegalArgumentException e) {
				if(MSTCentralManager.ERROR) {
					MistLog.e(tag, "IllegalArgumentException in sorting JSONArray method and the information is " + e.getMessage());
				}
			}
		} catch (JSONException e) {
			if(MSTCentralManager.ERROR) {
				MistLog.e(tag, "JSONException in sorting JSONArray method and the information is " + e.getMessage());
			}
		}
		for (int i = 0; i < arrayToSort.length(); i++) {
			sortedJSONArray.put(jsonValues.get(i));
		}

		return sortedJSONArray;
	}

	/**
	 * Arithmetic mean of the RSSI values, e.g. [-60,-62,-64] gives -62.0.
	 */
	private double averageRSSI(JSONArray rssiValues) throws JSONException {
		if(rssiValues != null) {
			double sum = 0.0;

			for (int i = 0; i < rssiValues.length(); i++) {

				int rssi = rssiValues.getInt(i);
				sum += rssi;
			}

			double length = rssiValues.length();

			return sum / length;
		}

		// A null array gives -10000, far below any real reading, so such an entry sorts last.
		return -10000;
	}

	/**
	 * True only when the filter list holds the UUID, the major under it, and the minor under that
	 * major.
	 */
	private synchronized boolean checkUUIDMajorMinorTriplet(String uuid, int major, int minor) {

		HashMap<String, HashMap<Integer, Integer[]>> tempList = vBLEList;

		if (MSTCentralManager.VERBOSE) {
			MistLog.v(getClass().getName(), "Found uuid = " + uuid + " major = " + major + " minor = " + minor);
		}

		// The key lookup is case sensitive. Readings carry lowercase UUIDs from
		// getBeaconJsonObject, so keys must be lowercase to match.
		if (!tempList.keySet().contains(uuid)) {
			if (MSTCentralManager.DEBUG) {
				MistLog.d(tag, "uuid = " + uuid + " major = " + major + " minor = " + minor + " is not present");
			}
			return false;
		}

		HashMap<Integer, Integer[]> majorMinorList = vBLEList.get(uuid);
		if(majorMinorList.keySet().contains(major)) {
			if(MSTCentralManager.DEBUG) {
				MistLog.d(tag, "Major " + major + " is present. Checking for minor " + minor);
			}

			Integer[] minors = majorMinorList.get(major);

			// minor is boxed to Integer, so contains compares values with equals.
			return Arrays.asList(minors).contains(minor);

		}
		else
		{
			return false;
		}
	}

	/**
	 * Creates the buffers if missing, starts the scanner and marks collection as on.
	 */
	protected synchronized void start() {
		if(beaconInformation == null) {
			this.beaconInformation = new JSONArray();
		}

		if(this.allBeaconInformation == null) {
			this.allBeaconInformation = new JSONArray();
		}

		// The scanner is created once and reused across stop and start; only destroy discards it.
		if(mistBeaconScanner == null) {
			mistBeaconScanner = new MistBeaconScanner(this, getBatteryUsage(), application);
		}

		mistBeaconScanner.start();

		isBeaconCollectionOn = true;

	}

	/**
	 * Holds the lock across stop and start, so no poll runs between them.
	 */
	protected synchronized void restart() {
		try {
			lock.lock();
			stop();
			start();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Clears only the filtered array; raw readings in allBeaconInformation stay until they age out
	 * of the window.
	 */
	protected synchronized void stop() {
		beaconInformation = new JSONArray();

		if(mistBeaconScanner != null) {
			mistBeaconScanner.stop();
		}

		isBeaconCollectionOn = false;

	}

	/**
	 * Stops and destroys the scanner and releases all references and lists. The null checks in
	 * getBeaconJsonObject, getBeaconFrameInformation and getBeaconInformation cover the null sets
	 * and lists left behind.
	 */
	protected synchronized void destroy() {
		beaconInformation = null;
		if (mistBeaconScanner != null) {
			mistBeaconScanner.stop();
			mistBeaconScanner.destroy();
			mistBeaconScanner = null;
		}
		mstCentralManager = null;
		application = null;
		regionName = null;
		mistBeaconManagerListener = null;
		batteryUsage = null;
		beaconMetrics = null;

		if(vBLEList != null) {
			vBLEList.clear();
			vBLEList = null;
		}

		if(testLabParametersArray != null) {
			testLabParametersArray.clear();
			testLabParametersArray = null;
		}

		if(unrecognizedBeaconList != null) {
			unrecognizedBeaconList.clear();
			unrecognizedBeaconList = null;
		}

		if(mstBeaconArrayList != null) {
			mstBeaconArrayList.clear();
			mstBeaconArrayList = null;
		}
		mistLoggingMetricsHub = null;
		beaconInformation = null;
		allBeaconInformation = null;

		beaconFrames = null;

	}

	/**
	 * Builds one timestamped reading. The UUID is lowercased and the frame is recorded in
	 * beaconFrames. On a JSONException it logs and returns whatever was put so far.
	 */
	private synchronized JSONObject getBeaconJsonObject(String uuid, int major, int minor, int rssi, String type, String frame)
	{
		JSONObject jsObj = new JSONObject();
		try {
			lock.lock();

			long dateMillis = System.currentTimeMillis();

			jsObj.put("Date", dateMillis);
			jsObj.put("UUID", uuid.toLowerCase());
			jsObj.put("RSSI", rssi);
			// Major and minor are stored as strings; segregation parses them back and collation
			// compares them as text.
			jsObj.put("Major", Integer.toString(major));
			jsObj.put("Minor", Integer.toString(minor));

			jsObj.put("Type", type);

			jsObj.put("Frame", frame);

			if(frame != null && beaconFrames != null)
				beaconFrames.add(frame);

			if(MSTCentralManager.DEBUG) {
				MistLog.d(tag, "Date" + dateMillis +
				"UUID " + uuid +
				" RSSI " + rssi +
				" Major " + major +
				" Minor " + minor + 
				"Type" + type);
			}
		} catch (JSONException e) {
			if(MSTCentralManager.ERROR) {
				MistLog.e(tag, "JSON Exception in getBeaconJsonObject");
			}
		} finally {
			lock.unlock();
		}
		return jsObj;

	}


	/**
	 * Maps each supported advertisement type to a type label and buffers it, with the raw bytes as
	 * a hex string in Frame. Several scanner types share one label, e.g. both ALTBEACON kinds
	 * become "Altbeacon".
	 */
	protected void onBleAdvertisement(MistBleAdvertisement advert) {
		String uuid = advert.uuid;
		int major = advert.major;
		int minor = advert.minor;
		int rssi = advert.rssi;
		JSONObject jsObj = null;

		switch (advert.beaconType) {
			case IBEACON:
			case EST_IBEACON:
				jsObj = getBeaconJsonObject(uuid, major, minor, rssi, "iBeacon",MistBleParser.bytesToHex(advert.bytes));
				putBeaconInformation(jsObj);
				break;
			case MIST_IBEACON:
				jsObj = getBeaconJsonObject(uuid, major, minor, rssi, "iBeacon", MistBleParser.bytesToHex(advert.bytes));
				putBeaconInformation(jsObj);
				break;
			case ALTBEACON:
			case MIST_ALTBEACON:
				jsObj = getBeaconJsonObject(uuid, major, minor, rssi, "Altbeacon", MistBleParser.bytesToHex(advert.bytes));
				putBeaconInformation(jsObj);
				break;
			case EDDYSTONE_UID:
			case MIST_EDDYSTONE_UID:
				jsObj = getBeaconJsonObject(uuid, major, minor, rssi, "EddystoneUID", MistBleParser.bytesToHex(advert.bytes));
				putBeaconInformation(jsObj);
				break;
			// Other advertisement types are dropped without being buffered.
			default:
				break;
		}
	}

	/**
	 * Passes the scanner's restart interval on to the listener, if one is set.
	 */
	protected void onRestartScan(long interval) {
		if (mistBeaconManagerListener != null) {
			mistBeaconManagerListener.onRestartScan(interval);
		}
	}
	/**
	 * Passes Bluetooth state changes on to the listener, if one is set.
	 */
	void didBluetoothStateChange(boolean state) {
		if (mistBeaconManagerListener != null) {
			mistBeaconManagerListener.didBluetoothStateChange(state);
		}
	}


}
