/*
 * Runs an Eddystone-filtered BLE scan and turns each matching advertisement into a GenericBeacon
 * for the BLEListener. startScan registers a Bluetooth state receiver once, resolves the LE
 * scanner, checks the adapter and permissions, and then scans with a ScanCallback that feeds
 * processPayload. The receiver stops the scan on STATE_OFF and calls startScan again on STATE_ON,
 * so flags, scanner and callback persist across those cycles.
 */
package com.dranotia.android.domain.usecase.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.ParcelUuid
import android.util.Log

import androidx.core.content.ContextCompat

import com.dranotia.android.BatteryUsage
import com.dranotia.android.domain.model.GenericBeacon
import com.dranotia.android.domain.usecase.logging.MistLogger
import com.dranotia.android.external.config.MistConfiguration
import com.dranotia.android.utils.Utility

import java.util.Locale

internal class RealBLEScanner(val config: MistConfiguration, val bleListener: BLEListener) :
    BLEScanner {

    private val bluetoothManager =
        config.context.get()?.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    private val bluetoothAdapter = bluetoothManager.adapter
    private var bluetoothScanner: BluetoothLeScanner? = null
    /**
     * Built once from config.batteryUsage; for example, MEDIUM_BATTERY_USAGE_MEDIUM_ACCURACY gives
     * SCAN_MODE_BALANCED, and every other setting keeps the getScanSetting defaults.
     */
    private var setting =
        getScanSetting(scanMode = getScanMode(config.batteryUsage))
    /**
     * Set true when a scan is requested or a result arrives, and false on stopScan or
     * onScanFailed; isScanning reports it.
     */
    private var isScanningStarted = false
    private var genericBeacon: GenericBeacon? = null
    /**
     * Replaced on each permitted startScan; stopScan passes the current one, so it must be the
     * callback the running scan was started with.
     */
    private var callback: ScanCallback? = null
    private var scanFailedType: ScanFailedType? = null
    /**
     * Keeps mReceiver from being registered more than once across repeated startScan calls.
     */
    private var isReceiverRegistered = false

    override fun startScan() {
        // Registered once, before the early returns, so a later STATE_ON broadcast can retry the
        // scan even when this call gives up.
        if (!isReceiverRegistered) config.context.get()?.let {
            ContextCompat.registerReceiver(
                it, mReceiver, IntentFilter(
                    BluetoothAdapter.ACTION_STATE_CHANGED
                ), ContextCompat.RECEIVER_NOT_EXPORTED
            )
            isReceiverRegistered = true
        }

        // The LE scanner is looked up lazily and cached; if the adapter yields none, the call ends
        // here, but the receiver is already registered.
        if (bluetoothScanner == null) {
            bluetoothScanner = bluetoothManager.adapter?.bluetoothLeScanner
            if (bluetoothScanner == null) {
                MistLogger.error("BluetoothLeScanner is null. Initialization failed.")
                return
            }
        }


        // Returns without starting if Bluetooth is off, leaving isScanningStarted unchanged.
        if (!bluetoothAdapter.isEnabled) {
            MistLogger.error("Bluetooth is disabled. Please enable it.")
            return
        }

        // A context that is gone counts as missing permissions.
        val hasPermissions = config.context.get()?.let(
            PermissionChecker::isAllBLEPermissionsProvided
        ) ?: false
        if (hasPermissions) {
            // A fresh callback for each start: a result sets isScanningStarted back to true and
            // hands the record to processPayload, while a failure clears the flag.
            callback = object : ScanCallback() {
                override fun onScanResult(callbackType: Int, result: ScanResult?) {
                    super.onScanResult(callbackType, result)
                    result?.let { scanResult ->
                        isScanningStarted = true
                        processPayload(scanResult)
                    }
                }

                override fun onScanFailed(errorCode: Int) {
                    Log.d("BLE Logs", "Failed $errorCode")
                    isScanningStarted = false
                    // Codes that no entry carries map to UNKNOWN instead of throwing.
                    scanFailedType = ScanFailedType.valueOf(errorCode)
                    super.onScanFailed(errorCode)
                }
            }
            bluetoothScanner?.startScan(BeaconServiceId.EDDYSTONE.scanFilters(), setting, callback)
            isScanningStarted = true
            MistLogger.verbose("BLE Service Started")
        } else {
            MistLogger.error("Please provide BLE permission")
        }

    }

    override fun stopScan() {
        // With no scanner the platform call is skipped but the flag is still cleared; an exception
        // is logged and swallowed, leaving the flag as it was.
        try {
            bluetoothScanner?.stopScan(callback)
            isScanningStarted = false
            MistLogger.verbose("BLE Service Stopped")
        } catch (e: Exception) {
            MistLogger.error("Error stopping BLE scan: ${e.message}")
        }
    }

    override fun isScanning(): Boolean {
        return isScanningStarted
    }

    override fun isBluetoothEnabled(): Boolean {
        return bluetoothAdapter.isEnabled
    }

    /**
     * Acts only on ACTION_STATE_CHANGED; a missing state extra reads as -1, matches no branch and
     * is ignored.
     */
    private val mReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action

            //Bluetooth On/Off Change
            if (BluetoothAdapter.ACTION_STATE_CHANGED == action) {
                when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
                    BluetoothAdapter.STATE_OFF -> {
                        MistLogger.info("Bluetooth is off")
                        stopScan()
                    }

                    BluetoothAdapter.STATE_TURNING_OFF -> MistLogger.info("Bluetooth is turing off")

                    BluetoothAdapter.STATE_ON -> {
                        MistLogger.info("Bluetooth is on")
                        // Runs the whole startScan path again, including the permission check,
                        // with a new callback.
                        startScan()
                    }

                    BluetoothAdapter.STATE_TURNING_ON ->
                        MistLogger.info("Bluetooth is turning on")
                }
            }
        }
    }

    /**
     * Emits a beacon only when the record lists the Eddystone UUID and its service data has at
     * least 18 bytes; otherwise it returns silently.
     */
    fun processPayload(scanResult: ScanResult) {
        // Read the Eddystone service data and split its UID into namespace and instance
        val serviceUuids = scanResult.scanRecord?.serviceUuids
        val eddystoneServiceID = ParcelUuid.fromString(BeaconServiceId.EDDYSTONE.serviceId)

        if (serviceUuids?.contains(eddystoneServiceID) == true) {
            val eddystoneUIDByteArray = scanResult.scanRecord?.getServiceData(eddystoneServiceID)
            if (eddystoneUIDByteArray != null && eddystoneUIDByteArray.size >= 18) {
                // Skips the first two bytes and keeps indices 2 through 17; the size check above
                // keeps this range in bounds.
                val eddystoneUIDHex = with(Utility) { eddystoneUIDByteArray.copyOfRange(2, 18).bytesToHex() }
                // The first 20 characters become the namespace and the rest the instance; for
                // example, a 32-character hex string splits into 20 and 12.
                val namespace = String(eddystoneUIDHex.toCharArray().sliceArray(0..19)).lowercase(Locale.getDefault())
                val instance =
                    String(eddystoneUIDHex.toCharArray()
                        .sliceArray(20 until eddystoneUIDHex.toCharArray().size)).lowercase(Locale.getDefault())
                // The id joins namespace and instance with a dot, and the RSSI list holds only
                // this advertisement's signal strength.
                genericBeacon = GenericBeacon(
                    id = "$namespace.$instance",
                    namespace = namespace,
                    instance = instance,
                    rssis = ArrayList<Int>().apply {
                        add(scanResult.rssi)
                    }
                )
                bleListener.onBLEScanResult(genericBeacon)
            }
        }
    }

    /**
     * A null or unlisted battery setting falls back to high frequency, which is low latency.
     */
    private fun getScanMode(batteryUsage: BatteryUsage?): ScanMode {
        return when (batteryUsage) {
            BatteryUsage.HIGH_BATTERY_USAGE_HIGH_ACCURACY -> ScanMode.HIGH_FREQUENCY
            BatteryUsage.MEDIUM_BATTERY_USAGE_MEDIUM_ACCURACY -> ScanMode.MEDIUM_FREQUENCY
            BatteryUsage.LOW_BATTERY_USAGE_LOW_ACCURACY -> ScanMode.LOW_FREQUENCY
            else -> ScanMode.HIGH_FREQUENCY
        }
    }
}
