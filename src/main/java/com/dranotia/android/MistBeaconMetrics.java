/*
 * Each update counts the beams and RSSI samples of one collated array, appends an entry, drops
 * entries older than the window and hands the rest to the window object. update is synchronized,
 * so appending and pruning never interleave across threads.
 */
package com.dranotia.android;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns each collated beacon array of MistBeaconManager into a MistBeaconMetricEntry and keeps
 * a MistBeaconMetricWindow over the entries of the last WINDOW_MS milliseconds.
 */
public class MistBeaconMetrics {
    private static final int WINDOW_MS = 15000;

    private final List<MistBeaconMetricEntry> entries = new ArrayList<>();
    private final MistBeaconMetricWindow window = new MistBeaconMetricWindow(WINDOW_MS);

    /**
     * @param collatedBeams one element per beacon, {UUID, Major, Minor, RSSIs[], Frame}; null counts as empty
     */
    public synchronized void update(JSONArray collatedBeams) {
        long now = new Date().getTime();
        // A null array still records an entry, with zero beams and zero samples.
        int beams = collatedBeams == null ? 0 : collatedBeams.length();
        int beacons = 0;
        for (int i = 0; i < beams; i++) {
            // Elements that are not objects, or that lack an RSSIs array, still count as beams but
            // add no samples.
            JSONObject beam = collatedBeams.optJSONObject(i);
            JSONArray rssis = beam == null ? null : beam.optJSONArray("RSSIs");
            beacons += rssis == null ? 0 : rssis.length();
        }
        entries.add(new MistBeaconMetricEntry(now, beams, beacons));
        // Entries go in in time order, so pruning from the front is enough. With now at 16000, an
        // entry at 0 goes, while one at 1000 (exactly 15000 ms old) stays.
        while (!entries.isEmpty() && now - entries.get(0).getTimestamp() > WINDOW_MS) {
            entries.remove(0);
        }
        window.update(entries);
    }
}
