package com.dranotia.android;

import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Window for holding aggregate beacon metrics for a given time period.
 */
public class MistBeaconMetricWindow {

    /**
     * Fixed at construction; a window cannot be resized later.
     */
    private int windowMs;
    private float windowSec;
    private Lock updateLock;

    // Number of vectors w/ something in window
    private int beamCount;

    // Total unique beams in window
    private int beamTotal;

    // Beams per vector average in window
    private float beamAvg;

    // Beams per second in this window
    private float beamsPerSec;

    // Number of vectors w/ something in window
    private int beaconCount;

    // Total beacons in window
    private int beaconTotal;

    // Beacons per vector average in window
    private float beaconAvg;

    // Beacons per second in this window
    private float beaconsPerSec;

    // Total found divided by total seen, statistic to show top-output dedupe ratio
    private float beaconsPerBeam;

    /**
     * Constructor
     * @param windowMs Number of milliseconds for the data collection window
     */
    public MistBeaconMetricWindow(int windowMs) {
        this.windowMs = windowMs;
        // For example, 15000 ms gives 15.0 s. A window of 0 gives 0, and the rate formulas below
        // handle that case.
        this.windowSec = this.windowMs / 1000.0f;

        updateLock = new ReentrantLock();

        resetMetrics();
    }

    /**
     * Clears data for a new window
     */
    private void resetMetrics() {
        // beamsPerSec and beaconsPerSec are not cleared here; update always recomputes them.
        beamCount = 0;
        beamTotal = 0;
        beamAvg = 0.0f;

        beaconCount = 0;
        beaconTotal = 0;
        beaconAvg = 0.0f;

        beaconsPerBeam = 0.0f;
    }

    /**
     * Updates window based on the given metric list and current time
     */
    public void update(List<MistBeaconMetricEntry> metricList) {
        // Recomputes everything from the whole list on each call. Example: in a 15000 ms window,
        // three entries with 12 beams and 30 beacons give beamAvg 4, beaconAvg 10, beaconsPerBeam
        // 2.5, beamsPerSec 0.8 and beaconsPerSec 2.0.
        updateLock.lock();

        // Get current time
        long nowEpoch = new Date().getTime();

        // Clear data
        resetMetrics();

        // Analyze beams (vectors)
        int numEntries = metricList.size();
        for (int i = 0; i < numEntries; ++i) {
            MistBeaconMetricEntry nextEntry = metricList.get(i);
            // A timestamp later than now gives a negative delta, so that entry is always counted.
            long timeDeltaMs = nowEpoch - nextEntry.getTimestamp();

            // NOTE: -100 here is to give stabilization slack due to timing being imprecise, so a 15 sec ask at 14.8
            // sec may get skipped unless this is here
            if (timeDeltaMs <= (windowMs - 100)) {
                // Keep track of aggregates
                ++beamCount;
                // With windowMs 15000, entries up to 14900 ms old are counted.
                beamTotal += nextEntry.getNumUniqueBeams();

                // Incremented alongside beamCount, so beaconCount always equals beamCount.
                ++beaconCount;
                beaconTotal += nextEntry.getTotalBeacons();
            }
        }

        // Avoid divide-by-zero, calculate what's left
        beamAvg = beamCount == 0 ? 0.0f : (float) beamTotal / beamCount;

        // Calculate beams per second
        beamsPerSec = windowSec == 0.0f ? 0.0f : beamTotal / windowSec;

        // Avoid divide-by-zero
        beaconAvg = beaconCount == 0 ? 0.0f : (float)beaconTotal / beaconCount;

        // Calculate beacons per second
        beaconsPerSec = windowSec == 0.0f ? 0.0f : beaconTotal / windowSec;

        // Avoid divide-by-zero
        beaconsPerBeam = beamTotal == 0 ? 0.0f : (float) beaconTotal / beamTotal;

        updateLock.unlock();
    }

    /** Getters */

    public int getWindowMs() {
        return windowMs;
    }

    public int getBeamCount() {
        return beamCount;
    }

    public int getBeamTotal() {
        return beamTotal;
    }

    public float getBeamAvg() {
        return beamAvg;
    }

    public float getBeamsPerSec() {
        return beamsPerSec;
    }

    public int getBeaconCount() {
        return beaconCount;
    }

    public int getBeaconTotal() {
        return beaconTotal;
    }

    public float getBeaconAvg() {
        return beaconAvg;
    }

    public float getBeaconsPerSec() {
        return beaconsPerSec;
    }

    public float getBeaconsPerBeam() {
        return beaconsPerBeam;
    }

}
