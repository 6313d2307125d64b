/*
 * Moves BLE scan records off the scanning callbacks onto one background thread. Producers call
 * addScanRecord or addScanRecords, which put lists into a bounded queue of 300. run() takes each
 * list, adds it to a per-second throughput log, parses every record with MistBleParser and passes
 * each resulting MistBleAdvertisement to the current listener. Nothing is delivered until run() is
 * started on its own thread. The queue is the only state shared between producer threads and that
 * thread; the counters are touched only from run().
 */
package com.dranotia.android;

import com.dranotia.android.logging.MistLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class MistBeaconWorker implements Runnable {

    private static final String TAG = "MistBeaconWorker";
    private static final int BEACON_QUEUE_CAPACITY = 300;

    /**
     * Volatile so that a listener swapped in by setListener on another thread is seen by the
     * worker thread on its next record; while it is null, records are still parsed but the results
     * are dropped.
     */
    private volatile MistBeaconWorkerListener listener;
    /**
     * Each element is a whole batch, so the capacity of 300 limits the number of lists, not the
     * number of records.
     */
    private LinkedBlockingQueue<List<MistBleScanRecord>> scanRecordQueue =
            new LinkedBlockingQueue<>(BEACON_QUEUE_CAPACITY);
    private MistBleParser parser;
    private int beaconCount;
    private long beaconLastMs;

    public MistBeaconWorker(MistBeaconWorkerListener listener) {
        this.listener = listener;
        parser = new MistBleParser();
        // The first rate window is measured from construction time.
        beaconLastMs = new Date().getTime();
    }

    public void setListener(MistBeaconWorkerListener listener) {
        this.listener = listener;
    }

    public void addScanRecord(MistBleScanRecord scanRecord) {

        // When the queue is full, the single record is logged and dropped rather than blocking the
        // caller. The check and the later put are separate steps, so if another producer takes the
        // last slot in between, put can still block.
        if (scanRecordQueue.remainingCapacity() == 0) {
            if (MSTCentralManager.DEBUG) {
                MistLog.d(TAG, "Cannot add MistBleScanRecord to " +
                        "background worker queue; may be due to a breakpoint; data queue " +
                        "size (" + scanRecordQueue.size() + ") is greater than capacity (" +
                        scanRecordQueue.remainingCapacity() + ")");
            }

        } else {
            List<MistBleScanRecord> scanRecordList = new ArrayList<>();
            scanRecordList.add(scanRecord);
            addScanRecords(scanRecordList);
        }
    }

    /**
     * Blocks while the queue is full. If the calling thread is interrupted while waiting, the
     * batch is lost and only logged.
     */
    public void addScanRecords(List<MistBleScanRecord> scanRecordList) {

        try {
            scanRecordQueue.put(scanRecordList);

        } catch (InterruptedException e) {
            if (MSTCentralManager.ERROR) {
                MistLog.e(TAG, "Error adding MistBleScanRecord " +
                        "list to the worker queue: " + e.getMessage());
            }
        }
    }

    @Override
    public void run() {

        // An interrupt during take is logged and the loop goes back to waiting, so interrupting
        // the thread does not end this loop.
        while (true) {

            List<MistBleScanRecord> scanRecordList = null;

            try {
                scanRecordList = scanRecordQueue.take();

                if (MSTCentralManager.VERBOSE) {
                    MistLog.v(TAG, "beacon worker q: size = " + scanRecordQueue.size() +
                            ", cap = " + scanRecordQueue.remainingCapacity());
                }

                if (scanRecordList != null) {
                    // Counts every record in the batch before it is parsed or filtered, hence the
                    // 'unfiltered' rate.
                    updateUnfilteredBeaconCounters(scanRecordList.size());

                    for (MistBleScanRecord scanRecord : scanRecordList) {
                        processScanRecord(scanRecord);
                    }
                }

            } catch (InterruptedException e) {
                if (MSTCentralManager.ERROR) {
                    MistLog.e(TAG, "Reading MistBleScanRecord " +
                            "list from queue interrupted: " + e.getMessage());
                }
            }
        }
    }

    private void processScanRecord(MistBleScanRecord scanRecord) {
        MistBleAdvertisement advertisement = parser.parseScanRecord(scanRecord);
        if (listener != null) {

            // One call per advertisement; its scan response part is parsed into the same object.
            listener.onBleAdvertisement(advertisement);
        }
    }

    /**
     * Adds to a running total and logs it once more than 1000 ms have passed since the last
     * report, then resets. Example: batches of 3 and 4 arriving 400 ms and 900 ms after the last
     * report, then 2 at 1200 ms, log 9 and restart the window at 1200 ms.
     */
    private void updateUnfilteredBeaconCounters(int count) {

        long nowMs = new Date().getTime();
        beaconCount += count;
        if (nowMs - beaconLastMs > 1000) {
            if (MSTCentralManager.INFO) {
                MistLog.i(TAG, "*** UNFILTERED BEACONS / SEC = " + beaconCount);
            }
            beaconCount = 0;
            beaconLastMs = nowMs;
        }
    }
}
