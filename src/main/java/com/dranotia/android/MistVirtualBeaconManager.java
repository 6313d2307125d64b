/*
 * Turns virtual beacon notifications that arrive as JSON client messages into beacons, and reports
 * them to the listener once a second, grouped by registered region and sorted by signal strength.
 * didReceiveVirtualBeaconInformation first fills a cache from beacon ID to UUID, major and minor;
 * didReceiveClientMsg resolves each notification's ID through that cache and queues the beacon.
 * The first region passed to startRangingBeaconsInRegion starts a loop on its own HandlerThread,
 * and removing the last region stops it. The region list and the pending beacons are guarded by
 * the instance lock and are copied before they are iterated.
 */
package com.dranotia.android;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.dranotia.android.logging.MistLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

class MistVirtualBeaconManager
{
    /**
     * Beacons queued since the last pass; null means none. setBeaconArray creates the list on
     * demand, and each pass resets it to null after reading it.
     */
    private List<MSTBeacon> vbeaconToNotifyApp;
    /**
     * Not checked for duplicates, so a region added twice appears twice and must be removed twice
     * before the loop stops.
     */
    private List<MSTBeaconRegion> beaconRegionArray;
    /**
     * Keyed by beacon ID; a later entry with the same ID replaces the earlier one.
     */
    private HashMap<String, MSTVirtualBeacon> virtualBeaconCache;
    private MistVirtualBeaconListener mistVirtualBeaconListener;
    /**
     * Set by start and cleared by stop, so repeated start calls do not each spawn a new thread.
     */
    private boolean isAlreadyStarted;

    private HandlerThread startHandlerThread;
    private Handler startHandler;
    /**
     * Iterators over a CopyOnWriteArraySet work on a snapshot, so callers can loop over the
     * notifiers while others are added or removed; adding an equal notifier twice keeps one.
     */
    private final Set<MistRangeNotifier> mistRangeNotifiers = new CopyOnWriteArraySet<>();

    public static final String TAG = MistVirtualBeaconManager.class.getSimpleName();

    MistVirtualBeaconManager (MistVirtualBeaconListener mistVirtualBeaconListener)
    {
        this.mistVirtualBeaconListener = mistVirtualBeaconListener;
        this.isAlreadyStarted          = false;
    }

    /**
     * Later calls only add a region and notifier while the running loop goes on; the new region is
     * picked up on the next pass.
     */
    void startRangingBeaconsInRegion (MSTBeaconRegion beaconRegion, MistRangeNotifier mistRangeNotifier)
    {
        addBeaconRegion(beaconRegion);

        if (mistRangeNotifier != null)
        {
            synchronized (mistRangeNotifiers)
            {
                mistRangeNotifiers.add(mistRangeNotifier);
            }
        }

        if (isAlreadyStarted == false)
        {
            start();
        }

        MistLog.v(MistVirtualBeaconManager.TAG, String.format(Locale.ENGLISH, "Adding beacon region %s, %d, %d, %s",
                beaconRegion.proximityUUID, beaconRegion.major, beaconRegion.minor,
                beaconRegion.identifier));
    }

    /**
     * The notifier is removed even when other regions stay registered, and the loop stops only
     * when no region is left.
     */
    void stopRangingBeaconsInRegion (MSTBeaconRegion beaconRegion, MistRangeNotifier mistRangeNotifier)
    {
        removeBeaconRegion(beaconRegion);

        synchronized (mistRangeNotifiers)
        {
            mistRangeNotifiers.remove(mistRangeNotifier);
        }

        if (beaconRegionArray == null || beaconRegionArray.size() == 0)
        {
            stop();
        }

        MistLog.v(MistVirtualBeaconManager.TAG, String.format(Locale.ENGLISH, "Removing beacon region %s, %d, %d, %s",
                beaconRegion.proximityUUID, beaconRegion.major, beaconRegion.minor,
                beaconRegion.identifier));
    }

    private final Runnable startRangingTask = new Runnable() {
        @Override
        public void run()
        {
            // Regions are map keys, so regions that compare equal are reported once per pass. Each
            // batch of notifications is read and cleared under one lock, so it is reported in one
            // pass only and one that arrives meanwhile waits for the next pass.
            HashMap<MSTBeaconRegion, List<MSTBeacon>> filteredBeaconMap;
            synchronized (MistVirtualBeaconManager.this)
            {
                filteredBeaconMap = getFilteredVirtualBeaconList();
                deleteElementsInBeaconArray();
            }

            if (filteredBeaconMap != null && filteredBeaconMap.size() > 0)
            {
                List<MSTBeacon> beaconArray;
                List<MSTBeaconRegion> keys = new ArrayList<>(filteredBeaconMap.keySet());

                for (MSTBeaconRegion beaconRegion : keys)
                {
                    // Every key maps to a non-null list, because the per-region filter always
                    // returns one, so the else branch is taken for an empty list.
                    beaconArray = filteredBeaconMap.get(beaconRegion);

                    if (beaconArray != null && beaconArray.size() > 0)
                    {
                        MistLog.v(MistVirtualBeaconManager.TAG, String.format("unsorted array is %s", Arrays.toString(beaconArray.toArray())));

                        // Sorts by descending RSSI: for -60 and -80, -60 > -80 gives -1, so -60
                        // comes first. Collections.sort is stable, so beacons with equal RSSI keep
                        // their arrival order.
                        Collections.sort(beaconArray, new Comparator<MSTBeacon>() {
                            @Override
                            public int compare(MSTBeacon lhs, MSTBeacon rhs) {
                                return lhs.rssi > rhs.rssi ? -1 : (lhs.rssi < rhs.rssi ) ? 1 : 0;
                            }
                        });

                        MistLog.v(MistVirtualBeaconManager.TAG, String.format("sorted array is %s", Arrays.toString(beaconArray.toArray())));
                    }
                    else
                    {
                        MistLog.v(MistVirtualBeaconManager.TAG, "beacon array is nil");
                    }

                    // Called for every registered region on each pass, even with an empty list, so
                    // the app also learns when a region has no beacons.
                    mistVirtualBeaconListener.setRangeBeacons(beaconArray, beaconRegion);
                }
            }

            // stop() clears startHandler, which ends this once-a-second loop after the current
            // pass. A pass of a loop that a new start() replaced finds another thread's handler and
            // ends too.
            Handler handler = startHandler;
            if (handler != null && handler.getLooper() == Looper.myLooper())
            {
                handler.postDelayed(startRangingTask, 1000);
            }
        }
    };

    /**
     * Both branches end the same way: any pending pass is cancelled, a fresh thread and handler
     * are made, and the first pass is posted at once. quitSafely lets the old looper finish
     * messages already due and drops delayed ones, so the old once-a-second chain ends.
     */
    private void start()
    {
        isAlreadyStarted = true;

        if (startHandlerThread != null)
        {
            if (startHandler != null)
            {
                startHandler.removeCallbacks(startRangingTask);
                startHandler = null;
            }

            startHandlerThread.quitSafely();
            startHandlerThread = new HandlerThread("VBManagerHandlerThread");
            startHandlerThread.start();
            startHandler = new Handler(startHandlerThread.getLooper());
            startHandler.post(startRangingTask);
        }
        else
        {
            if (startHandler != null)
            {
                startHandler.removeCallbacks(startRangingTask);
                startHandler = null;
            }

            startHandlerThread = new HandlerThread("VBManagerHandlerThread");
            startHandlerThread.start();
            startHandler = new Handler(startHandlerThread.getLooper());
            startHandler.post(startRangingTask);
        }
    }

    /**
     * The pass running now, if any, completes and then finds startHandler null, so it does not
     * post itself again.
     */
    private void stop()
    {
        isAlreadyStarted = false;

        if (startHandler != null)
        {
            startHandler.removeCallbacks(startRangingTask);
            startHandler = null;
            if (startHandlerThread != null)
            {
                startHandlerThread.quitSafely();
                startHandlerThread = null;
            }
        }
    }

    /**
     * With regions r1 and r2 registered and one queued beacon matching only r1, this returns {r1:
     * [beacon], r2: []}.
     */
    private HashMap<MSTBeaconRegion, List<MSTBeacon>> getFilteredVirtualBeaconList()
    {
        HashMap<MSTBeaconRegion, List<MSTBeacon>> beaconsByRegion = new HashMap<>();
        List<MSTBeaconRegion> beaconRegionArray = getBeaconRegionArray();

        if (beaconRegionArray != null && beaconRegionArray.size() > 0)
        {
            for (MSTBeaconRegion beaconRegion : beaconRegionArray)
            {
                beaconsByRegion.put(beaconRegion, getFilteredVirtualBeaconListForBeaconRegion(beaconRegion));
            }
        }

        return beaconsByRegion;
    }

    /**
     * Copies under the lock, so adds and removes made from other threads while the pass iterates
     * do not disturb it.
     */
    private List<MSTBeaconRegion> getBeaconRegionArray()
    {
        List<MSTBeaconRegion> regions = null;

        synchronized (this)
        {
           if (beaconRegionArray != null)
           {
               regions = new ArrayList<>(beaconRegionArray);
           }
        }

        return regions;
    }

    /**
     * A region needs both a UUID and an identifier; otherwise it gets an empty list and a warning.
     */
    private List<MSTBeacon> getFilteredVirtualBeaconListForBeaconRegion(MSTBeaconRegion beaconRegion)
    {
        List<MSTBeacon> beaconsInRegion = new ArrayList<>();

        if (beaconRegion != null)
        {
            List<MSTBeacon> vbeaconToNotifyApp = getBeaconArray();

            UUID uuid = beaconRegion.proximityUUID;
            String identifier = beaconRegion.identifier;
            boolean isBeaconRegionValid = ((uuid != null) && (identifier != null));

            if (isBeaconRegionValid)
            {
                MistLog.v(TAG, String.format("Beacon region %s is valid", beaconRegion.toString()));

                if (vbeaconToNotifyApp != null && vbeaconToNotifyApp.size() > 0)
                {
                    for (MSTBeacon beacon : vbeaconToNotifyApp)
                    {
                        if (doesBeaconBelongToRegion(beacon, beaconRegion) == true)
                        {
                            beaconsInRegion.add(beacon);
                        }
                        else
                        {
                            MistLog.v(TAG, String.format("Dropping %s", beacon.toString()));
                        }
                    }
                }
            }
            else
            {
                MistLog.w(TAG, String.format("Beacon region %s is invalid", beaconRegion.toString()));
            }
        }

        return beaconsInRegion;
    }

    /**
     * Called in the same synchronized block as the read in the ranging task, so no notification
     * slips in between the read and the reset.
     */
    private void deleteElementsInBeaconArray()
    {
        synchronized (this)
        {
            vbeaconToNotifyApp = null;
        }
    }

    private List<MSTBeacon> getBeaconArray()
    {
        List<MSTBeacon> beacons = null;
        synchronized (this)
        {
            if (vbeaconToNotifyApp != null)
            {
                beacons = new ArrayList<>(vbeaconToNotifyApp);
            }
        }
        return beacons;
    }

    /**
     * A beacon whose ID was not in the cache has a null UUID and is not queued here, which also
     * keeps null UUIDs out of doesBeaconBelongToRegion's compareTo.
     */
    private void setBeaconArray (MSTBeacon beacon)
    {
        if (beacon != null)
        {
            if (beacon.proximityUUID != null)
            {
                synchronized (this)
                {
                    if (vbeaconToNotifyApp != null)
                    {
                        vbeaconToNotifyApp.add(beacon);
                    }
                    else
                    {
                        vbeaconToNotifyApp = new ArrayList<>();
                        vbeaconToNotifyApp.add(beacon);
                    }
                }
            }
            MistLog.v(TAG, String.format("Adding beacon %s", beacon.toString()));
        }
    }

    /**
     * Matches on an equal UUID, then on major and minor unless the region holds -1 for them. A
     * region with major 5 and minor -1 accepts a beacon with major 5 and minor 9, but not one with
     * major 6.
     */
    private boolean doesBeaconBelongToRegion(MSTBeacon beacon, MSTBeaconRegion beaconRegion)
    {
        boolean doesBeaconBelong = false;

        if (beacon != null && beaconRegion != null)
        {
            /*
              -1 signifies that major and minor were not set
             */
            boolean shouldCheckMajor = (beaconRegion.major != -1);
            boolean shouldCheckMinor = (beaconRegion.minor != -1);

            // Neither UUID is null here: the caller only passes regions with a UUID, and only
            // beacons with a UUID are queued.
            if (beacon.proximityUUID.compareTo(beaconRegion.proximityUUID) == 0)
            {
                MistLog.v(TAG, String.format("Beacon's proximity UUID %s is the same as the beacon region's proximity UUID %s",
                        beacon.proximityUUID.toString(), beaconRegion.proximityUUID.toString()));

                if (false == shouldCheckMajor || beacon.major == beaconRegion.major)
                {
                    MistLog.v(TAG, String.format(Locale.ENGLISH, "Beacon region's major %d is set AND does match with the beacon's major %d",
                            beaconRegion.major, beacon.major));

                    if (false == shouldCheckMinor || beacon.minor == beaconRegion.minor)
                    {
                        MistLog.v(TAG, String.format(Locale.ENGLISH, "Beacon region's minor %d is set AND does match with the beacon's minor %d",
                                beaconRegion.minor, beacon.minor));

                        doesBeaconBelong = true;
                    }
                    else
                    {
                        MistLog.v(TAG, String.format(Locale.ENGLISH, "Beacon region's minor %d is %s OR doesn't match with the beacon's minor %d",
                                beaconRegion.minor, shouldCheckMinor ? "set" : "not set", beacon.minor));
                    }
                }
                else
                {
                    MistLog.v(TAG, String.format(Locale.ENGLISH, "Beacon region's major %d is %s OR doesn't match with the beacon's major %d",
                            beaconRegion.major, shouldCheckMajor ? "set" : "not set", beacon.major));
                }
            }
            else
            {
                MistLog.v(TAG, String.format("Beacon's proximity UUID %s is not the same as the beacon region's proximity UUID %s",
                        beacon.proximityUUID.toString(), beaconRegion.proximityUUID.toString()));
            }
        }

        return doesBeaconBelong;
    }

    private void addBeaconRegion(MSTBeaconRegion beaconRegion)
    {
        if (beaconRegion != null)
        {
            synchronized (this)
            {
                if (beaconRegionArray != null)
                {
                    beaconRegionArray.add(beaconRegion);
                }
                else
                {
                    beaconRegionArray = new ArrayList<>();
                    beaconRegionArray.add(beaconRegion);
                }
            }
        }
    }

    /**
     * List.remove drops only the first equal element, so one call undoes one add.
     */
    private void removeBeaconRegion(MSTBeaconRegion beaconRegion)
    {
        if (beaconRegion != null)
        {
            synchronized (this)
            {
                if (beaconRegionArray != null)
                {
                    beaconRegionArray.remove(beaconRegion);
                }
            }
        }
    }

    /**
     * Expects an object whose "message" member holds a notification with "vbID"; other messages
     * are ignored, and unparsable text is logged and dropped.
     */
    void didReceiveClientMsg(String message)
    {
        try
        {
            JSONObject msgObj = new JSONObject(message);
            if (msgObj.has("message"))
            {
                JSONObject vbNotification =  msgObj.getJSONObject("message");
                MistLog.v(TAG, String.format("Received vb notification %s", vbNotification.toString()));

                if (vbNotification.has("vbID"))
                {
                    MSTBeacon beacon = getBeacon(vbNotification);
                    setBeaconArray(beacon);
                }
            }
        }
        catch (JSONException e)
        {
            MistLog.e(TAG, "JSONException while parsing message" + e.getMessage());
        }
    }

    /**
     * If a field lookup throws, fields already assigned keep their values and the rest keep
     * MSTBeacon's initial values, and the beacon is still returned. A missing "proximity"
     * therefore leaves UUID, major, minor, distance, RSSI and accuracy set.
     */
    private MSTBeacon getBeacon(JSONObject vbNotification)
    {
        MSTBeacon beacon = new MSTBeacon();

        try
        {
            String vbeaconID = vbNotification.getString("vbID");
            beacon.proximityUUID = getVirtualBeaconUUIDForVirtualBeaconID(vbeaconID);
            beacon.major         = getVirtualBeaconMajorForVirtualBeaconID(vbeaconID);
            beacon.minor         = getVirtualBeaconMinorForVirtualBeaconID(vbeaconID);
            beacon.distance      = getDistanceValueForVirtualBeaconNotifcation(vbNotification);
            beacon.rssi          = getRSSIValueForVirtualBeaconNotification(vbNotification);
            beacon.accuracy      = 0;
            beacon.proximity     = getProximityForString(vbNotification.getString("proximity"));

            MistLog.v(TAG, String.format("Created a beacon %s", beacon.toString()));
        }
        catch (JSONException e)
        {
            MistLog.e(TAG, "JSONException while Creating MSTBeacon" + e.getMessage());
        }

        return beacon;
    }

    /**
     * Null for an ID not in the cache, which later keeps the beacon out of the queue.
     */
    private UUID getVirtualBeaconUUIDForVirtualBeaconID(String virtualBeaconID)
    {
        MSTVirtualBeacon virtualBeacon = getVirtualBeaconForID(virtualBeaconID);
        if (virtualBeacon != null && virtualBeacon.getUUID() != null){
            return virtualBeacon.getUUID();
        }
        return null;
    }

    private int getVirtualBeaconMajorForVirtualBeaconID(String virtualBeaconID)
    {
        MSTVirtualBeacon virtualBeacon = getVirtualBeaconForID(virtualBeaconID);
        if (virtualBeacon != null)
        {
            return virtualBeacon.getMajor();
        }
        return -1;
    }

    private int getVirtualBeaconMinorForVirtualBeaconID(String virtualBeaconID)
    {
        MSTVirtualBeacon virtualBeacon = getVirtualBeaconForID(virtualBeaconID);
        if (virtualBeacon != null)
        {
            return virtualBeacon.getMinor();
        }
        return -1;
    }

    /**
     * Gives -1 when the notification has no distance or it is not numeric.
     */
    private double getDistanceValueForVirtualBeaconNotifcation(JSONObject virtualBeacon)
    {
        if (virtualBeacon != null && virtualBeacon.has("distance"))
        {
            try
            {
                return virtualBeacon.getDouble("distance");
            } catch (JSONException e)
            {
                MistLog.e(TAG, "JSONException while parsing distance" + e.getMessage());
            }
        }
        return -1;
    }

    /**
     * The keys are tried in the order RSSI, rssi, Rssi and the first one present wins. The cast
     * truncates toward zero, so -67.8 becomes -67. With no key the result is 1, which the
     * descending sort puts ahead of every negative RSSI.
     */
    private int getRSSIValueForVirtualBeaconNotification(JSONObject virtualBeacon)
    {
        try
        {
            if (virtualBeacon != null && virtualBeacon.has("RSSI"))
            {
                return (int)virtualBeacon.getDouble("RSSI");
            }
            else if (virtualBeacon != null && virtualBeacon.has("rssi"))
            {
                return (int)virtualBeacon.getDouble("rssi");
            }
            else if (virtualBeacon != null && virtualBeacon.has("Rssi"))
            {
                return (int)virtualBeacon.getDouble("Rssi");
            }
        }
        catch (JSONException e)
        {
            MistLog.e(TAG, "JSONException while parsing RSSI" + e.getMessage());
        }
        return 1;
    }

    /**
     * The power is stored as a string; -100 is returned when it is absent or does not parse, and
     * in this class the result goes only to the log.
     */
    private int getVirtualBeaconPowerForVirtualBeaconID(String virtualBeaconID)
    {
        MSTVirtualBeacon virtualBeacon = getVirtualBeaconForID(virtualBeaconID);

        if (virtualBeacon != null && virtualBeacon.getPower() != null)
        {
            try
            {
                return Integer.valueOf(virtualBeacon.getPower());
            }
            catch (NumberFormatException e)
            {
                MistLog.e(TAG, "NumberFormatException while parsing power" + e.getMessage());
            }
        }
        return -100;
    }

    /**
     * Used only for the log line when descriptors are added.
     */
    private String getVirtualBeaconNameForVirtualBeaconID(String virtualBeaconID)
    {
        MSTVirtualBeacon virtualBeacon = getVirtualBeaconForID(virtualBeaconID);
        if (virtualBeacon != null && virtualBeacon.getName() != null)
        {
            return virtualBeacon.getName();
        }
        return "";
    }

    /**
     * Comparison ignores case; any other text maps to ProximityUnknown.
     */
    private MSTBeacon.Proximity getProximityForString(String proximity)
    {
        if (proximity.equalsIgnoreCase("far"))
        {
            return MSTBeacon.Proximity.ProximityFar;
        }
        else if (proximity.equalsIgnoreCase("immediate"))
        {
            return MSTBeacon.Proximity.ProximityImmediate;
        }
        else if (proximity.equalsIgnoreCase("near"))
        {
            return MSTBeacon.Proximity.ProximityNear;
        }
        else
        {
            return MSTBeacon.Proximity.ProximityUnknown;
        }
    }

    /**
     * Returns null for an unknown ID; a null value stored under a known ID would fail at the log
     * call.
     */
    private MSTVirtualBeacon getVirtualBeaconForID(String virtualBeaconID)
    {
        MSTVirtualBeacon virtualBeacon = null;

        if (virtualBeaconCache != null && virtualBeaconCache.containsKey(virtualBeaconID))
        {
            virtualBeacon = virtualBeaconCache.get(virtualBeaconID);
            MistLog.v(TAG, String.format("Virtual beacon %s found in the cache", virtualBeacon.toString()));
        }
        else
        {
            MistLog.v(TAG, String.format("Virtual beacon ID %s was not found in the cache", virtualBeaconID));
        }
        return virtualBeacon;
    }

    /**
     * Replaces any descriptor already stored under the same ID.
     */
    private void setVirtualBeacon(MSTVirtualBeacon virtualBeacon, String virtualBeaconID)
    {
        synchronized (this)
        {
            if (virtualBeaconCache == null)
            {
                virtualBeaconCache = new HashMap<>();
                virtualBeaconCache.put(virtualBeaconID, virtualBeacon);
            }
            else
            {
                virtualBeaconCache.put(virtualBeaconID, virtualBeacon);
            }
        }
    }

    /**
     * Entries without an ID are logged and skipped, and the loop goes on with the rest.
     */
    void didReceiveVirtualBeaconInformation (MSTVirtualBeacon[] virtualBeaconInfo)
    {
        for (MSTVirtualBeacon virtualBeacon : virtualBeaconInfo)
        {
            if (virtualBeacon.getVbid() != null) {
                String vbeaconID     = virtualBeacon.getVbid();

                setVirtualBeacon(virtualBeacon, vbeaconID);

                MistLog.v(TAG, String.format(Locale.ENGLISH, "Adding %s with %s, %d, %d, %d",
                        getVirtualBeaconNameForVirtualBeaconID(vbeaconID),
                        getVirtualBeaconUUIDForVirtualBeaconID(vbeaconID),
                        getVirtualBeaconMajorForVirtualBeaconID(vbeaconID),
                        getVirtualBeaconMinorForVirtualBeaconID(vbeaconID),
                        getVirtualBeaconPowerForVirtualBeaconID(vbeaconID)));
            } else {
                MistLog.v(TAG, String.format("Virtual beacon response %s doesn't have an ID. Discarding", virtualBeacon.toString()));
            }
        }
    }

    /**
     * Returns the live set rather than a copy, so changes made here show up for holders; iterating
     * it works on a snapshot.
     */
    Set<MistRangeNotifier> getRangingNotifiers()
    {
        return mistRangeNotifiers;
    }
}
