/*
 * Runs BLE beacon scanning on two background HandlerThreads: a "StateManager" thread that ticks
 * once a second through ScannerState values, and a "BeaconWorker" thread running MistBeaconWorker.
 * start() creates both threads and sets STARTING, and each tick then checks Bluetooth, starts,
 * restarts or stops the platform scanner, and acts on flags raised by the scan callback and the
 * constant-RSSI check. Scan results go from mistBleScanCallback into the worker, which calls
 * onBleAdvertisement, and adverts are passed on to MistBeaconManager. State changes are guarded by
 * both the object monitor and the reentrant mStateLock. stop() tears the threads down, and
 * destroy() also drops the adapter, scanner, manager and callback references.
 */
package com.dranotia.android;

import android.annotation.TargetApi;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.dranotia.android.logging.MistLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import static com.dranotia.android.MSTCentralManager.DEBUG;
import static com.dranotia.android.MSTCentralManager.ERROR;
import static com.dranotia.android.MSTCentralManager.INFO;
import static com.dranotia.android.MSTCentralManager.WARN;
import static com.dranotia.android.MSTCentralManager.tag;

/**
 * The annotation only silences lint for the LE scanner APIs, which need API 21; it does not check
 * the runtime level.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class MistBeaconScanner implements MistBeaconWorkerListener {

    private static final String TAG = "MistBeaconScanner";

    /**
     * Read by shouldUseRestarts; while true, devices below API 24 get periodic scanner restarts.
     */
    private static final boolean BLE_SCAN_RESTARTS_ENABLED = true;
    /**
     * Ticks are 1000 ms apart, so for a start at t the tick at t+1000 sees 1000 (not > 1500), the
     * tick at t+2000 moves to RESTART and the tick at t+3000 performs it.
     */
    private static final int BLE_SCAN_RESTART_INTERVAL_MS = 1500; //Time to restart scan on old platforms
    
    /**
     * Obtained once in the constructor; stays null when there is no BluetoothManager or adapter,
     * which isBluetoothAvailable reports as unsupported.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Null when the adapter is missing or returns no LE scanner; startScanner and stopScanner then
     * log an error and skip the call.
     */
    private BluetoothLeScanner mBleScanner;
    private MistBeaconManager mBeaconManager;
    /**
     * Fixed at construction from BatteryUsage and applied by getScanSettings at every settings
     * level.
     */
    private int mScanMode;
    private HandlerThread mBeaconWorkerHandlerThread;
    private Handler mBeaconWorkerHandler;
    private HandlerThread stateMachineHandlerThread;
    private MistBeaconWorker mBeaconWorker;
    /**
     * Volatile because its null check is what ends the tick loop once stop() or destroy() clears
     * it.
     */
    private volatile Handler mStateMachineHandler;
    /**
     * Becomes null after destroy(), and processStateMachine then skips its switch.
     */
    private ScannerState mScannerState;
    /**
     * Passed to getScanSettings on each scanner start; set to AGGRESSIVE in the constructor and
     * again after a constant-RSSI or generic scan failure.
     */
    private SettingsLevel mSettingsLevel;
    /**
     * Reentrant, so getState and setState can lock it again when called from start(), stop() or a
     * tick that already holds it.
     */
    private Lock mStateLock;

    /**
     * Built once in the constructor; only the filters added in buildScanFilters reach startScan.
     */
    private List<ScanFilter> mScanFilters;
    /**
     * Used for the Bluetooth system service and the LE feature check; cleared by destroy().
     */
    private Application application;

    private static final int BLE_SCANNER_STATE_MACHINE_INTERVAL_MS = 1000;

    /**
     * How long BLE_UNAVAILABLE_DELAY waits after the last processed STARTING before trying again.
     */
    private static final int BLE_UNAVAILABLE_DELAY_MS = 2000;


    /**
     * Chooses the branch in getScanSettings: BATCHED asks for a 1000 ms report delay when the
     * adapter supports offloaded batching, and AGGRESSIVE uses delay 0 so each result arrives on
     * its own.
     */
    private enum SettingsLevel {
        BATCHED,              // e.g. SCAN_MODE_*, MATCH_MODE_*, CALLBACK_TYPE_ALL?, REPORT_DELAY=?
        AGGRESSIVE,           // e.g. SCAN_MODE_*, MATCH_MODE_*, CALLBACK_TYPE_ALL?, REPORT_DELAY=0
    }

    /**
     * Refreshed only when a tick processes STARTING; it is the start of the wait that
     * BLE_UNAVAILABLE_DELAY measures.
     */
    private long mLastBluetoothCheckTimeMs;
    /**
     * Set after each scanner start; used for the restart interval and passed to onRestartScan as
     * the running time.
     */
    private long lastScannerStartTimeMs;

    MistBeaconScanner(MistBeaconManager beaconManager,BatteryUsage batteryUsage, Application application) {
        this.mBeaconManager = beaconManager;
        this.mScanMode = getScanMode(batteryUsage);
        this.application = application;
        mScannerState = ScannerState.STOPPED;
        mStateLock = new ReentrantLock();
        mSettingsLevel = SettingsLevel.AGGRESSIVE;
        mScanFilters = buildScanFilters();

        // getSystemService can return null; the adapter and scanner then stay null and every
        // availability check fails.
        BluetoothManager btManager = (BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE);
        if (btManager != null) {
            mBluetoothAdapter = btManager.getAdapter();
            if (mBluetoothAdapter != null) {
                mBleScanner = mBluetoothAdapter.getBluetoothLeScanner();
            }
        }else{
          Log.e("MistBeaconScanner","BluetoothManager is null");
        }

    }


    /**
     * Creates each thread, handler and the worker only when it is null, so a second call without
     * stop() adds nothing and only resets the state to STARTING.
     */
    protected synchronized void start() {
        try {

            mStateLock.lock();
            Log.v("MistBeaconScanner","MistBeaconScanner start Method is called");

            if (mBeaconWorkerHandlerThread == null){
                mBeaconWorkerHandlerThread = new HandlerThread("BeaconWorker");
                mBeaconWorkerHandlerThread.start();
            }

            if (mBeaconWorker == null){
                mBeaconWorker = new MistBeaconWorker(this);
            }

            if (mBeaconWorkerHandler == null) {
                mBeaconWorkerHandler = new Handler(mBeaconWorkerHandlerThread.getLooper());
                // The worker is posted once, when its handler is created, and runs on the
                // BeaconWorker thread.
                mBeaconWorkerHandler.post(mBeaconWorker);
            }

            if (stateMachineHandlerThread == null){
                stateMachineHandlerThread = new HandlerThread("StateManager");
                stateMachineHandlerThread.start();
            }

            if (mStateMachineHandler == null) {
                mStateMachineHandler = new Handler(stateMachineHandlerThread.getLooper());
                // The first tick comes 1000 ms later, so start() returns before the scanner is
                // actually running.
                mStateMachineHandler.postDelayed(stateMachineTask, BLE_SCANNER_STATE_MACHINE_INTERVAL_MS);
            }
            setState(ScannerState.STARTING);
        }catch (Exception e){
            if(ERROR)
                MistLog.e(MSTCentralManager.tag, "Exception while starting BeaconScanner" + e.getMessage());
        }finally {
            mStateLock.unlock();
        }
    }


    protected synchronized void stop() {
        try {
            mStateLock.lock();
            Log.v("MistBeaconScanner","MistBeaconScanner stop Method is called");
            // The handler is removed just below, so no tick handles STOPPING; the scanner is
            // stopped directly here, and the state stays STOPPING until the next start().
            setState(ScannerState.STOPPING);
            stopScanner();

            if (mStateMachineHandler != null){
                // A tick already waiting on the monitor runs after stop() returns, finds the
                // handler null and does not repost, so the loop ends.
                mStateMachineHandler.removeCallbacks(stateMachineTask);
                mStateMachineHandler = null;

            }

            if (stateMachineHandlerThread != null){
                // quitSafely lets messages that are already due finish before the looper ends.
                stateMachineHandlerThread.quitSafely();
                stateMachineHandlerThread = null;
            }

            if (mBeaconWorkerHandler != null){
                mBeaconWorkerHandler.removeCallbacks(mBeaconWorker);
                mBeaconWorkerHandler = null;
            }

            if (mBeaconWorkerHandlerThread != null){
                mBeaconWorkerHandlerThread.quitSafely();
                mBeaconWorkerHandlerThread = null;
                // Clearing the worker makes the scan callbacks drop later results, and makes
                // start() build a new worker.
                mBeaconWorker = null;
            }
        }
        catch (Exception e){
            if(ERROR)
                MistLog.e(MSTCentralManager.tag, "Exception while stopping BeaconScanner" + e.getMessage());
        }finally {
            mStateLock.unlock();
        }

    }

   /**
    * Repeats stop()'s thread teardown without taking mStateLock or setting STOPPING, then releases
    * every reference.
    */
   protected synchronized void destroy(){
       Log.v("MistBeaconScanner","MistBeaconScanner destroy Method is called");
       if (mStateMachineHandler != null){
            mStateMachineHandler.removeCallbacks(stateMachineTask);
            mStateMachineHandler = null;
        }

        if (stateMachineHandlerThread != null){
            stateMachineHandlerThread.quitSafely();
            stateMachineHandlerThread = null;
        }

       if (mBeaconWorkerHandler != null){
            mBeaconWorkerHandler.removeCallbacks(mBeaconWorker);
            mBeaconWorkerHandler = null;
        }

        if (mBeaconWorkerHandlerThread != null){
            mBeaconWorkerHandlerThread.quitSafely();
            mBeaconWorkerHandlerThread = null;
            mBeaconWorker = null;
        }
        // stopScanner needs mBleScanner, mBluetoothAdapter and mistBleScanCallback, so it must run
        // before they are nulled below.
        stopScanner();
        mBeaconManager = null;
        application = null;

        if (mBeaconWorker != null)
            mBeaconWorker = null;

        // With a null state, any later tick skips the state switch.
        mScannerState = null;
        mSettingsLevel = null;
        mScanFilters = null;
        mBleScanner = null;
        mBluetoothAdapter = null;
        mistBleScanCallback = null;
    }


    /**
     * Stops and then starts, which rebuilds both threads, their handlers and the worker.
     */
    private synchronized void restartBeaconScanner(){
        Log.v("MistBeaconScanner","MistBeaconScanner restartBeaconScanner Method is called");
        try {
            mStateLock.lock();
            stop();
            start();
        }finally {
            mStateLock.unlock();
        }
    }


    /**
     * The default branch covers any BatteryUsage value other than the three named ones, using the
     * low-latency mode.
     */
    private int getScanMode(BatteryUsage batteryUsage) {
      Log.v("MistBeaconScanner","MistBeaconScanner getScanMode Method is called with BatterUsage : "+batteryUsage.name());
        int result;
        switch(batteryUsage) {
            case LOW_BATTERY_USAGE_LOW_ACCURACY:
                if(INFO)
                    MistLog.i(MSTCentralManager.tag, "Setting BLE scan mode to SCAN_MODE_LOW_POWER");
                result = ScanSettings.SCAN_MODE_LOW_POWER;
                break;
            case MEDIUM_BATTERY_USAGE_MEDIUM_ACCURACY:
                if(INFO)
                    MistLog.i(MSTCentralManager.tag, "Setting BLE scan mode to SCAN_MODE_BALANCED");
                result = ScanSettings.SCAN_MODE_BALANCED;
                break;
            case HIGH_BATTERY_USAGE_HIGH_ACCURACY:
                if(INFO)
                    MistLog.i(MSTCentralManager.tag, "Setting BLE scan mode to SCAN_MODE_LOW_LATENCY");
                result = ScanSettings.SCAN_MODE_LOW_LATENCY;
                break;
            default:
                if(INFO)
                    MistLog.i(MSTCentralManager.tag, "Setting BLE scan mode to SCAN_MODE_LOW_LATENCY");
                result = ScanSettings.SCAN_MODE_LOW_LATENCY;
                break;
        }
        return result;
    }

    /**
     * The platform reports a result when it matches any filter in the list; the list holds two
     * filters.
     */
    private List<ScanFilter> buildScanFilters(){
        Log.v("MistBeaconScanner","MistBeaconScanner buildScanFilters Method is called ");
        ScanFilter scanFilterAltBeacon;
        ScanFilter scanFilterEstiBeacon;
        ScanFilter scanFilterIBeacon;
        ScanFilter scanFilterEddyStone;

        ByteBuffer manufacturerDataAltB = ByteBuffer.allocate(2);

        ByteBuffer manufacturerDataIBeacon = ByteBuffer.allocate(2);
        manufacturerDataIBeacon.put(0, (byte) 0x02);
        manufacturerDataIBeacon.put(1, (byte) 0x15);


        scanFilterAltBeacon = new ScanFilter.Builder().setManufacturerData(MistBeaconManager.MIST_MANUFACTURER_ID, manufacturerDataAltB.array()).build();

        // Matches adverts whose manufacturer data for EST_MANUFACTURER_ID starts with the two
        // bytes put into the buffer; put(index, byte) leaves the position at 0, so array() returns
        // both bytes.
        scanFilterEstiBeacon = new ScanFilter.Builder().setManufacturerData(MistBeaconManager.EST_MANUFACTURER_ID, manufacturerDataIBeacon.array()).build();

        scanFilterIBeacon = new ScanFilter.Builder().setManufacturerData(MistBeaconManager.MIST_MANUFACTURER_ID, manufacturerDataIBeacon.array()).build();

        // Matches any advert that lists this service UUID, whatever its payload.
        scanFilterEddyStone = new ScanFilter.Builder().setServiceUuid(MistBeaconManager.EDDYSTONE_SERVICE_UUID).build();

        List<ScanFilter> scanFilters = new ArrayList<>();

        if(INFO)
            MistLog.i(MSTCentralManager.tag, "Adding Estimote BLE scan filter");
        scanFilters.add(scanFilterEstiBeacon);


        if(INFO)
            MistLog.i(MSTCentralManager.tag, "Adding Eddystone BLE scan filter");
        scanFilters.add(scanFilterEddyStone);

        return scanFilters;
    }


    /**
     * The next tick is posted before processStateMachine runs. If processing throws, the finally
     * still unlocks and the loop keeps ticking. The tick takes the monitor before mStateLock, in
     * the same order as start() and stop(), so neither waits on the other.
     */
    private Runnable stateMachineTask = new Runnable() {
        @Override
        public void run() {
            synchronized (MistBeaconScanner.this) {
                try {
                    mStateLock.lock();
                    // A null handler means stop() or destroy() has run; skipping the repost ends
                    // the loop.
                    if (mStateMachineHandler != null){
                        mStateMachineHandler.postDelayed(this, BLE_SCANNER_STATE_MACHINE_INTERVAL_MS);
                        processStateMachine();
                    }
                } finally {
                    mStateLock.unlock();
                }
            }
        }
    };


    /**
     * Runs one tick: it forces the Bluetooth-unavailable state when needed, reports availability
     * to the manager, then acts on the current state, and most branches move to a new state for
     * the next tick.
     */
    private synchronized void processStateMachine(){
        Log.v("MistBeaconScanner","MistBeaconScanner processStateMachine Method is called with currentState: "+getState());

        // Wait for bluetooth if it is not available
        if(!isBluetoothAvailable()){
            if (ERROR)
                MistLog.e(TAG, "Bluetooth not available or switched off on this device; cannot start BLE scanner");
            // This override applies from any state. For example, with Bluetooth off and the last
            // STARTING processed long ago, each tick sets BLE_UNAVAILABLE_DELAY, and the switch
            // below at once moves back to STARTING, so the first tick after Bluetooth returns
            // starts the scanner.
            setState(ScannerState.BLE_UNAVAILABLE_DELAY);
        }

        // Read after the override above, so the override takes effect in this same tick.
        ScannerState currentState = getState();

        // Report the current bluetooth state to the beacon manager
        if (mBeaconManager != null) {
            // Called on every tick with the current availability, even when it has not changed.
            mBeaconManager.didBluetoothStateChange(isBluetoothAvailable());
        }

        // Every elapsed-time check in this tick uses this one wall-clock timestamp.
        long nowMs = new Date().getTime();

        // Null only after destroy().
        if(currentState!=null) {
            switch (currentState) {
                case STARTING:
                    mLastBluetoothCheckTimeMs = nowMs;
                    // check that bluetooth is available
                    if (!isBluetoothAvailable()) {
                        if (ERROR)
                            MistLog.e(TAG, "Bluetooth not available or switched off on this device; cannot start BLE scanner");
                        setState(ScannerState.BLE_UNAVAILABLE_DELAY);
                    } else {
                        startScanner(mSettingsLevel);
                        lastScannerStartTimeMs = nowMs;
                        setState(ScannerState.STARTED);
                    }
                    break;
                case BLE_UNAVAILABLE_DELAY:
                    // check that bluetooth is available after a delay
                    if (nowMs - mLastBluetoothCheckTimeMs > BLE_UNAVAILABLE_DELAY_MS) {
                        // For example, STARTING processed at 10000 with Bluetooth off: ticks at
                        // 11000 and 12000 see 1000 and 2000, neither above 2000, and the tick at
                        // 13000 returns to STARTING. While Bluetooth stays off, later ticks
                        // override STARTING before the switch, so the timestamp is not refreshed.
                        setState(ScannerState.STARTING);
                    }
                    break;
                case STARTED:

                    // Checks run in a fixed order (constant RSSI, already started, registration
                    // failure, generic failure, periodic restart), and each break allows only one
                    // action per tick.
                    if (mConstantRssiErrorDetected) {
                        // The flag and count are cleared here, so detectConstantRssiError starts
                        // counting again from zero.
                        mConstantRssiErrorDetected = false;
                        mConstantRssiCount = 0;
                        if(INFO)
                            MistLog.i(MistBeaconScanner.TAG, "Changing BLE scanner settings level to '" + SettingsLevel.AGGRESSIVE + "'");
                        mSettingsLevel = SettingsLevel.AGGRESSIVE;
                        setState(ScannerState.RESTART);
                        break;
                    }

                    if (mScanFailureAlreadyStarted) {
                        mScanFailureAlreadyStarted = false;
                        // The flag is cleared first, so one reported failure causes only one
                        // adapter off/on cycle.
                        restartBluetoothAdapterAfterFailed();
                        break;
                    }
                    if (mScanFailureRegistration) {
                        mScanFailureRegistration = false;
                        restartBluetoothAdapterAfterFailed();
                        break;
                    }
                    if (mScanFailureOccurred) {
                        mScanFailureOccurred = false;
                        if(INFO)
                            MistLog.i(MistBeaconScanner.TAG, "Changing BLE scanner settings level to '" + SettingsLevel.AGGRESSIVE + "'");
                        mSettingsLevel = SettingsLevel.AGGRESSIVE;
                        setState(ScannerState.RESTART);
                        break;
                    }
                    // Periodic restarts apply only below API 24; elsewhere STARTED just keeps
                    // running.
                    if (shouldUseRestarts() && (nowMs - lastScannerStartTimeMs) > BLE_SCAN_RESTART_INTERVAL_MS) {
                        setState(ScannerState.RESTART);
                        break;
                    }
                    break;
                case RESTART:
                    if (mBeaconManager != null) {
                        // Passes the milliseconds the scanner ran since its last start.
                        mBeaconManager.onRestartScan(nowMs - lastScannerStartTimeMs);
                    }
                    // After the restart the state goes back to STARTED, and lastScannerStartTimeMs
                    // begins a new restart interval.
                    stopScanner();
                    startScanner(mSettingsLevel);
                    lastScannerStartTimeMs = nowMs;
                    setState(ScannerState.STARTED);
                    break;
                case STOPPING:
                    // Stops the scanner and settles in STOPPED, where ticks take no action.
                    stopScanner();
                    setState(ScannerState.STOPPED);
                    break;
                case STOPPED:
                    break;
                // AGGRESSIVE_SETTINGS and SAFE_SETTINGS have no case and land here, which only
                // logs.
                default:
                    if (ERROR)
                        MistLog.e(TAG, "BLE SCANNER STATE NOT SUPPORTED YET (ALL STATES SHOULD BE!)");

            }
        }
    }

    /**
     * Synchronized and locked, so it reads the state consistently with setState on any thread.
     */
    private synchronized ScannerState getState() {
        mStateLock.lock();
        ScannerState result = mScannerState;
        mStateLock.unlock();
        return result;
    }

    /**
     * Logs before locking; the write itself happens under both the monitor and mStateLock.
     */
    private synchronized void setState(ScannerState newState) {
        if(INFO)
            MistLog.i(TAG, "set Mist BLE scanner state = '" + newState + "'");
        mStateLock.lock();
        mScannerState = newState;
        mStateLock.unlock();
    }

    /**
     * True only when the constant switch is on and the device runs below API 24.
     */
    private boolean shouldUseRestarts() {

        // if restarts are not enabled, simply return false here
        if (!BLE_SCAN_RESTARTS_ENABLED) {
            return false;
        }

        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.N);
    }

    //Methods to start and stop scanner

    private synchronized void startScanner(SettingsLevel level) {
        // The settings come from the field mSettingsLevel; the parameter is only logged, and every
        // caller here passes that field.
        Log.v("MistBeaconScanner","MistBeaconScanner startScanner Method is called with SettingsLevel: "+level.name());
        if (isBluetoothAvailable()) {
            if(INFO)
                MistLog.i(TAG, "Starting BLE scanner using '" + level + "' level");
            ScanSettings settings = getScanSettings(mSettingsLevel);
            if (mBleScanner != null) {
                // Stopping first with the same callback means a start over a running scan
                // registers fresh rather than hitting SCAN_FAILED_ALREADY_STARTED.
                mBleScanner.stopScan(mistBleScanCallback);
                mBleScanner.startScan(mScanFilters, settings, mistBleScanCallback);
            }else{
                if(ERROR)
                    MistLog.e(TAG,"Invalid mBleScanner instance; cannot start scanner");
            }
        }else{
            if(ERROR)
                MistLog.e(TAG,"Bluetooth is not enabled on this device; cannot start scanner");
        }

    }

    private synchronized void stopScanner() {
        Log.v("MistBeaconScanner","MistBeaconScanner stopScanner Method is called ");
        // Calls stopScan only when the adapter exists and is enabled; otherwise it just logs.
        if (isBluetoothAvailable()) {
            if(INFO)
                MistLog.i(TAG, "Stopping BLE scanner");
            if (mBleScanner != null) {
                mBleScanner.stopScan(mistBleScanCallback);
            }else{
                if(ERROR)
                    MistLog.e(TAG,"Invalid mBleScanner instance; cannot stop scanner");
            }
        }else{
            if(ERROR)
                MistLog.e(TAG,"Bluetooth is not enabled on this device; cannot stop scanner");
        }

    }

    /**
     * Each handler copies mBeaconWorker into a local first, so a concurrent stop() clearing the
     * field cannot null it between the check and the use.
     */
    private ScanCallback mistBleScanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
          Log.v("MistBeaconScanner","MistBeaconScanner mistBleScanCallback onScanResult Method is called");

            // Each result is wrapped in a MistBleScanRecord before it goes to the worker.
            MistBleScanRecord scanRecord = new MistBleScanRecord(result);
            MistBeaconWorker worker = mBeaconWorker;
            if (worker != null){
                worker.addScanRecord(scanRecord);
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
          Log.v("MistBeaconScanner","MistBeaconScanner mistBleScanCallback onBatchScanResults Method is called");
            // An empty batch still goes to the worker as an empty list.
            List<MistBleScanRecord> scanRecords = new ArrayList<>();
            for (ScanResult result : results) {
                scanRecords.add(new MistBleScanRecord(result));
            }

            MistBeaconWorker worker = mBeaconWorker;
            if (worker != null){
                worker.addScanRecords(scanRecords);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e("MistBeaconScanner","MistBeaconScanner mistBleScanCallback onScanFailed Method is called with errorCode:"+errorCode);
            if(ERROR)
                MistLog.e(TAG, "onScanFailed beacon scanning error: " + errorCode);
            // Only sets flags; the next tick in STARTED acts on them. Codes not listed here are
            // logged and ignored.
            switch(errorCode) {
                case SCAN_FAILED_ALREADY_STARTED:
                    mScanFailureAlreadyStarted = true;
                    break;
                case SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                    mScanFailureRegistration = true;
                    break;
                case SCAN_FAILED_FEATURE_UNSUPPORTED:
                case SCAN_FAILED_INTERNAL_ERROR:
                    mScanFailureOccurred = true;
                default:
                    break;
            }
        }
    };


    /**
     * Disables the adapter, then after 500 ms enables it and restarts the scanner. new Handler()
     * binds to the calling thread's looper, which is the StateManager thread, since a tick is the
     * only caller.
     */
    private void restartBluetoothAdapterAfterFailed() {
        Log.v("MistBeaconScanner","MistBeaconScanner restartBluetoothAdapterAfterFailed  Method is called");
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.disable();
           Handler handler = new Handler();
           handler.postDelayed(new Runnable() {
               @Override
               public void run() {
                   mBluetoothAdapter.enable();
                   // Restart the BLE scanner after the BT adapter is restarted
                   restartBeaconScanner();
                   // Overrides the STARTING set by start(), so the first tick of the new loop runs
                   // the RESTART branch.
                   setState(ScannerState.RESTART);
               }
           }, 500);
        }
    }

    //MistBeaconWorkerListener Callbacks
    @Override
    public void onBleAdvertisement(MistBleAdvertisement advert) {
        // The RSSI check runs on the thread delivering the advert, before it goes to the manager;
        // the manager is read into a local so destroy() cannot null it in between.
        detectConstantRssiError(advert.rssi);
        MistBeaconManager beaconManager = mBeaconManager;
        if (beaconManager != null) {
            // Forward it to the beacon manager
            beaconManager.onBleAdvertisement(advert);
        }
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private ScanSettings getScanSettings(SettingsLevel level) {
        Log.v("MistBeaconScanner","MistBeaconScanner getScanSettings  Method is called with SettingLevel:"+level);
        ScanSettings result;
        switch (level) {
            case BATCHED:
                long reportDelay;
                // Without offloaded batching the delay falls back to 0, so BATCHED then reports
                // like AGGRESSIVE.
                if (mBluetoothAdapter.isOffloadedScanBatchingSupported()) {
                    reportDelay = BLE_DELAYED_REPORTING_DELAY_MS;
                } else {
                    reportDelay = 0l;
                    if(INFO)
                        MistLog.i(TAG, "Not using BATCHED 'report delay' scan setting; batching not supported by device");
                }

                // if platform is older than M, do not support matchMode and callbackType
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    result = new ScanSettings.Builder()
                            .setScanMode(mScanMode)
                            .setReportDelay(reportDelay)
                            .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
                            .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                            .build();
                } else {
                    result = new ScanSettings.Builder()
                            .setScanMode(mScanMode)
                            .setReportDelay(reportDelay)
                            .build();
                }
                break;
            case AGGRESSIVE:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    result = new ScanSettings.Builder()
                            .setScanMode(mScanMode)
                            .setReportDelay(BLE_AGGRESIVE_REPORTING_DELAY_MS)
                            .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
                            .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                            .build();
                } else {
                    result = new ScanSettings.Builder()
                            .setScanMode(mScanMode)
                            .setReportDelay(BLE_AGGRESIVE_REPORTING_DELAY_MS)
                            .build();

                }
                break;
            default:
                if (ERROR)
                    MistLog.e(TAG, "SCANNER SETTINGS LEVEL '" + level + "' NOT SUPPORTED YET (SHOULD BE!)");
                // Reached only for a level with no case above; it returns default platform
                // settings.
                result = new ScanSettings.Builder().build();
        }
        return result;
    }


    //Util methods.
    // RSSI error detection
    private static final int BLE_CONSTANT_RSSI_ERROR_THRESHOLD = 30;
    /**
     * Counts identical readings in a row across all adverts, since it is shared by every beacon.
     */
    private int mConstantRssiCount;
    /**
     * Starts at 0, so the first advert is compared against 0.
     */
    private int mLastRssiValue;
    private boolean mConstantRssiErrorDetected;
    /**
     * A delay of 0 delivers each match through onScanResult; a delay above 0 delivers batches
     * through onBatchScanResults.
     */
    private static final int BLE_AGGRESIVE_REPORTING_DELAY_MS = 0;
    private static final int BLE_DELAYED_REPORTING_DELAY_MS = 1000;

    // Scan failure detection
    private boolean mScanFailureOccurred;
    /**
     * Set by onScanFailed on the callback thread and cleared by the next tick in STARTED.
     */
    private boolean mScanFailureAlreadyStarted;
    private boolean mScanFailureRegistration;



    /**
     * After a change the count restarts at 0, and detection needs count > 30. For example, reading
     * 1 differs (count 0), readings 2 to 32 repeat it (counts 1 to 31), so the flag is set on the
     * 32nd identical reading in a row.
     */
    private void detectConstantRssiError(int nowRssi) {
        // If a constant RSSI error has already been detected, we can stop checking for it
        if (mConstantRssiErrorDetected) {
            return;
        }

        // If new RSSI value is same as last one, increment count, otherwise start count at 0
        if (nowRssi == mLastRssiValue) {
            mConstantRssiCount++;
        } else {
            mConstantRssiCount = 0;
        }

        // record nowRssi as last one
        mLastRssiValue = nowRssi;

        // if the count has gone beyond threshold, an error has been detected
        if (mConstantRssiCount > BLE_CONSTANT_RSSI_ERROR_THRESHOLD) {
            if(INFO)
                MistLog.i(TAG, "Detected the 'constant RSSI' error: rssi = " + nowRssi + ", count = " + mConstantRssiCount);
            mConstantRssiErrorDetected = true;
        }
    }

    /**
     * Returns true only when the adapter exists and reports enabled. A RuntimeException from the
     * adapter calls also yields false, and the feature check first only logs and never changes the
     * result.
     */
    private boolean isBluetoothAvailable() {
        if (application != null && !application.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            if(DEBUG)
                MistLog.d(MSTCentralManager.tag, "Bluetooth is enabled");
        }
        try {
            if (null == mBluetoothAdapter) {
                if(WARN)
                    MistLog.w(tag, "Bluetooth is not supported");
                MistLog.a(tag, "Bluetooth is not supported on this device");
                return false;
            } else if (!mBluetoothAdapter.isEnabled()) {
                if(WARN)
                    MistLog.w(tag, "Bluetooth isn't enabled");
                if(WARN)
                    MistLog.w(tag, "Please enable bluetooth in settings and restart this application.");
                MistLog.a(tag, "Bluetooth is not enabled on this device");
                return false;
            }
        } catch (RuntimeException e) {
            if(ERROR) {
                MistLog.e(tag, "Bluetooth LE isn't available");
                MistLog.e(tag, "Sorry, this device does not support Bluetooth LE.");
                MistLog.e(tag, e.toString());
            }
           return false;
        }
        return true;
    }

    /**
     * Tick states. processStateMachine has cases for all of them except AGGRESSIVE_SETTINGS and
     * SAFE_SETTINGS, which fall to its default.
     */
    private enum ScannerState {
        STARTING,
        BLE_UNAVAILABLE_DELAY,
        AGGRESSIVE_SETTINGS,
        SAFE_SETTINGS,
        STARTED,
        RESTART,
        STOPPING,
        STOPPED,
    }

}
