/*
 * Gathers a snapshot of the device's network and usage state and returns it as a JSONObject. The
 * snapshot covers the connection type, the registered cell, the connected Wi-Fi link, and recent
 * scan results for the connected SSID. It also reports airplane mode, foreground and lock state,
 * and a timestamp. One shared instance registers a screen receiver that logs lock and unlock
 * transitions into a static list, which callers drain separately. Scan results are filtered
 * against a time saved in SharedPreferences after each payload, so each payload only carries
 * results newer than the previous one. getWifiConnectionData must run before getWifiScanData in
 * each cycle, because it refreshes the SSID that the scan filtering compares against.
 */
package com.dranotia.android;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Created only through getInstance; almost all state other than the context and the receivers is
 * static, so it survives destroy() and is shared with the next instance.
 */
class MarvisPassive {

    public static final String TAG = MarvisPassive.class.getSimpleName();

    /**
     * The context from the first getInstance call; it is used for receiver registration, system
     * services and preferences, and later calls with another context do not replace it.
     */
    Context context;

    /**
     * Preference key under which the wall-clock millis of the last payload's scan check is stored.
     */
    private static final String LAST_SCAN_RESULT_INCLUDED_IN_PAYLOAD = "lastSCanResultIncludedInPayload";

    /**
     * Set by getInstance and cleared by destroy(), so the next getInstance after destroy builds
     * and registers a fresh instance.
     */
    private static MarvisPassive instance = null;

    /**
     * Replaced with a new object on every getPassiveTestsResult call, so no keys carry over
     * between payloads.
     */
    JSONObject passiveTestsResult = new JSONObject();
    /**
     * Upper bound on how many scan entries one payload's WiFiScanData array may hold.
     */
    private static final int defaultMaxWifiScanResults = 16;

    /**
     * Marker value put in place of fields whose platform call needs a newer API level than the
     * device runs.
     */
    private static final String UNAVAILABLE_IN_ANDROID_SDK = "IncompatibleWithAndroidVersion";

    /**
     * SSID with surrounding quotes removed, written by getWifiConnectionData and read by the scan
     * filtering; while it is empty, no scan result is treated as matching.
     */
    private static String connectedSSID = "";

    /**
     * Buffer of scan results for the connected SSID that are newer than the last payload; it is
     * filled by checkForNewWifiScanData and emptied after each payload is assembled.
     */
    private static ArrayList<ScanResult> latestScanResults = new ArrayList<ScanResult>();

    /**
     * Registers screenOnOffReceiver on the given context, so each constructed instance must be
     * paired with destroy() to unregister it.
     */
    private MarvisPassive(Context context) {
        this.context = context;

        // Filter for Wifi Scan Data changes (not registered)
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // Called here only for its side effect of setting connectedSSID; the returned object is
        // discarded, and the SSID is then ready before the first scan filtering.
        getWifiConnectionData(context);

        // Listen to device lock and unlock events
        IntentFilter theFilter = new IntentFilter();
        theFilter.addAction(Intent.ACTION_SCREEN_ON);
        theFilter.addAction(Intent.ACTION_SCREEN_OFF);
        theFilter.addAction(Intent.ACTION_USER_PRESENT);
        // The three actions together cover screen off, screen on while the keyguard is still
        // shown, and the user dismissing the keyguard, so the receiver can see each lock-state
        // change.
        context.registerReceiver(screenOnOffReceiver, theFilter);
    }

    /**
     * Synchronized so that concurrent first calls cannot build two instances and register the
     * receiver twice.
     */
    public static synchronized MarvisPassive getInstance(Context context) {
        if (instance == null) {
            instance = new MarvisPassive(context);
        }
        return instance;
    }


    /**
     * Unregisters the receiver that the constructor registered and drops the singleton; the static
     * event list, counters and scan buffer are left as they are.
     */
    public synchronized void destroy() {
        if (context != null) {
            context.unregisterReceiver(screenOnOffReceiver);
        }
        instance = null;
    }

    /**
     * Builds a new payload on each call and returns it. A JSONException stops filling at that
     * point and returns the object with only the keys put before the failure.
     */
    public JSONObject getPassiveTestsResult() {
        try {
            // A fresh object is created so a failure partway through cannot leave stale keys from
            // the previous call.
            passiveTestsResult = new JSONObject();
            String connectionType = getConnectionType(context);
            if (connectionType != null) {
                passiveTestsResult.put("ConnectionType", connectionType);
            } else {
                passiveTestsResult.put("ConnectionType", "Unavailable");
            }
            // getCellularData returns null when the cell query throws, for example without
            // location permission, and that case is reported as the string "Unavailable".
            JSONObject cellData = getCellularData(context);
            if (cellData != null) {
                passiveTestsResult.put("CellularData", cellData);
            } else {
                passiveTestsResult.put("CellularData", "Unavailable");
            }
            // This must come before getWifiScanData, because it updates connectedSSID, which
            // decides which scan results count as belonging to the current network.
            JSONObject wifiData = getWifiConnectionData(context);
            if (wifiData != null) {
                passiveTestsResult.put("WiFiConnectionData", wifiData);
            } else {
                passiveTestsResult.put("WiFiConnectionData", "Unavailable");
            }
            // This call also resets and recomputes newOtherScanResultsCount and
            // unfilteredWiFiScanDataCount, which are read a few lines below.
            JSONArray wifiScanData = getWifiScanData(context);
            if (wifiScanData != null) {
                // The buffer is cleared only after its contents have been serialised, so the next
                // payload starts from results gathered after this one.
                passiveTestsResult.put("WiFiScanData", wifiScanData);
                // Clear list once it's added to result
                latestScanResults.clear();
            } else {
                passiveTestsResult.put("WiFiScanData", "Unavailable");
            }
            // These counts describe the scan check just run: results for other SSIDs newer than
            // the last payload, and the raw list size before any filtering.
            passiveTestsResult.put("NewOtherWiFiScanDataCount", newOtherScanResultsCount);
            passiveTestsResult.put("UnfilteredWiFiScanDataCount", unfilteredWiFiScanDataCount);
            // The value is inverted from the foreground check and stored as a string, so a
            // foreground app gives "false"; if the process list is null, the value is "true".
            passiveTestsResult.put("BackgroundMode", isAppInForeground(context) ? "false" : "true");
            passiveTestsResult.put("AirplaneModeOn", isAirplaneModeOn(context) ? "true" : "false");
            passiveTestsResult.put("Timestamp", Utils.getDateString());
            // Unlike the two preceding flags, this one is stored as a JSON boolean rather than a
            // string.
            passiveTestsResult.put("DeviceLocked", isDeviceLocked(context));
            Log.d(TAG, "MarvisSDK: getPassiveTestsResult() - 1 test");
        } catch (JSONException e) {
            Log.e(TAG, "JSONException getting basic device information");
        }
        return passiveTestsResult;
    }


    /**
     * Lock and unlock events gathered by screenOnOffReceiver since they were last drained by
     * getDeviceLockedEventsData.
     */
    private static ArrayList<JSONObject> deviceLockedEvents = new ArrayList<JSONObject>();
    /**
     * State of the most recently recorded event, used to skip repeats of the same state.
     */
    private static boolean isLastEventLock = false;
    /**
     * Holders for the counts computed by checkForNewWifiScanData; they are static and are
     * overwritten on each scan check.
     */
    private static Integer newOtherScanResultsCount = 0;
    private static Integer unfilteredWiFiScanDataCount = 0;

    /**
     * Returns the events recorded since the previous call and then empties the list, so each
     * transition is handed out once.
     */
    public static JSONArray getDeviceLockedEventsData() {
        JSONArray lockedEvents = new JSONArray(deviceLockedEvents);
        deviceLockedEvents.clear();
        return lockedEvents;
    }

    /**
     * A device counts as locked if the keyguard is restricting input, or otherwise if the screen
     * is not interactive; so a screen that is off with no keyguard still counts as locked.
     */
    public static boolean isDeviceLocked(Context context) {
        boolean isLocked = false;
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        boolean inKeyguardRestrictedInputMode =  keyguardManager.inKeyguardRestrictedInputMode();
        if(inKeyguardRestrictedInputMode) {
            isLocked=true;
        }
        else {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // isInteractive exists from API 20 onward; older devices fall back to isScreenOn.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {

                isLocked = !powerManager.isInteractive();
            } else {
                isLocked = !powerManager.isScreenOn();
            }
        }
        return isLocked;
    }

    /**
     * Looks for a running process that is named after this package and marked as foreground
     * importance. A process list of null, or no such process, returns false.
     */
    private boolean isAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<android.app.ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }

        String packageName = context.getPackageName();

        for (android.app.ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Records a Lock or Unlock event only when the state differs from the last recorded one, or
     * when the list is empty. For example, screen off appends Lock; then screen on while the
     * keyguard is still shown is skipped, because it is still locked after Lock; then user present
     * appends Unlock.
     */
    BroadcastReceiver screenOnOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String strAction = intent.getAction();

            // The lock state is read from the system at event time rather than inferred from the
            // action, because screen on can arrive while the keyguard is still shown.
            if (strAction.equals(Intent.ACTION_SCREEN_OFF) || strAction.equals(Intent.ACTION_SCREEN_ON) ||
                    strAction.equals(Intent.ACTION_USER_PRESENT)) {
                boolean isLocked = isDeviceLocked(context);
                try {
                    JSONObject deviceLockEvent = new JSONObject();
                    if (isLocked) {
                        // The empty-list condition makes the first event after a drain always
                        // recorded, even if it repeats the state recorded before the drain.
                        if (!isLastEventLock || deviceLockedEvents.isEmpty()) {
                            deviceLockEvent.put("State", "Lock");
                            deviceLockEvent.put("Timestamp", Utils.getDateString());
                            deviceLockedEvents.add(deviceLockEvent);
                            isLastEventLock = true;
                        }

                    } else {
                        // Mirror of the lock branch: an unlock is added only after a recorded
                        // lock, or as the first entry of an empty list.
                        if (isLastEventLock || deviceLockedEvents.isEmpty()) {
                            deviceLockEvent.put("State", "Unlock");
                            deviceLockEvent.put("Timestamp", Utils.getDateString());
                            deviceLockedEvents.add(deviceLockEvent);
                            isLastEventLock = false;
                        }
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "Exception while handling screen on/off events" + ex.getMessage());
                }
            }
        }
    };

    /**
     * Maps the active network to "Cellular", "WiFi", an empty string for any other connected type,
     * or "NoConnection" when there is no active network or it is not connected.
     */
    static String getConnectionType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;
        if (cm != null) {
            activeNetwork = cm.getActiveNetworkInfo();
        }
        if (activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
            return "Cellular";
        } else if (activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WiFi";
        } else if (activeNetwork != null && activeNetwork.isConnected()) {
            return "";
        } else {
            return "NoConnection";
        }
    }

    /**
     * Below API 17 the airplane flag is read from Settings.System, and from 17 onward from
     * Settings.Global; a missing setting defaults to 0 and so reads as off.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private boolean isAirplaneModeOn(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        } else {
            return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        }
    }

    /**
     * Fills a single object from every registered cell in the list, so for any key that more than
     * one registered cell writes, the last one in the list wins. It returns an empty object when
     * the list is null or nothing is registered, and null when the query itself throws.
     */
    private static JSONObject getCellularData(Context context) throws SecurityException {
        JSONObject cellData = new JSONObject();
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        List<CellInfo> cellInfos;
        try {
            cellInfos = telephonyManager.getAllCellInfo();

        } catch (SecurityException secEx) {
            Log.d(TAG, "MarvisSDK: getCellularData() SecurityException (check ACCESS_FINE_LOCATION ): " + secEx.getMessage());
            // A null return here makes the caller report "Unavailable", which differs from the
            // empty object returned when no cell is registered.
            return null;
        } catch (Exception ex) {
            Log.d(TAG, "MarvisSDK: getCellularData() Exception: " + ex.getMessage());
            return null;
        }
        if (cellInfos != null) {
            for (int i = 0; i < cellInfos.size(); i++) {
                     // Only registered cells, meaning those the device is currently camped on or
                     // connected to, are reported; neighbouring cells are skipped.
                     if (cellInfos.get(i).isRegistered()) {
                    try {
                        if (cellInfos.get(i) instanceof CellInfoWcdma) {
                            cellData.put("Type", "WCDMA");
                            CellInfoWcdma cellInfoWcdma = (CellInfoWcdma) cellInfos.get(i);
                            // CellSignalStrength
                            CellSignalStrengthWcdma cellSignalStrengthWcdma = cellInfoWcdma.getCellSignalStrength();
                            cellData.put("AsuLevel", cellSignalStrengthWcdma.getAsuLevel());
                            cellData.put("RSSI", cellSignalStrengthWcdma.getDbm());
                            cellData.put("Level", cellSignalStrengthWcdma.getLevel());//  0-4 (Higher the better)
                            // CellIdentity
                            CellIdentityWcdma cellIdentity = cellInfoWcdma.getCellIdentity();
                            cellData.put("CellCID", cellIdentity.getCid());
                            // version >= 28 (API level)
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                // The operator code string is parsed as an integer. A null or
                                // non-numeric value throws, and the generic catch below logs it,
                                // keeping the keys already put for this cell.
                                cellData.put("CellOperatorNumber", Integer.valueOf(cellIdentity.getMobileNetworkOperator()));
                                cellData.put("CellOperatorNameShort", cellIdentity.getOperatorAlphaShort());
                            } else {
                                cellData.put("CellOperatorNumber", -1);  // Unavailable
                                cellData.put("CellOperatorNameShort", UNAVAILABLE_IN_ANDROID_SDK);
                            }
                        } else if (cellInfos.get(i) instanceof CellInfoGsm) {
                            cellData.put("Type", "GSM");
                            CellInfoGsm cellInfogsm = (CellInfoGsm) cellInfos.get(i);
                            //CellSignalStrength
                            CellSignalStrengthGsm cellSignalStrengthGsm = cellInfogsm.getCellSignalStrength();
                            cellData.put("AsuLevel", cellSignalStrengthGsm.getAsuLevel());
                            cellData.put("RSSI", cellSignalStrengthGsm.getDbm());
                            cellData.put("Level", cellSignalStrengthGsm.getLevel());//0-4 (Higher the better)
                            // CellIdentity
                            CellIdentityGsm cellIdentity = cellInfogsm.getCellIdentity();
                            cellData.put("CellID", cellIdentity.getCid());
                            // version >= 28 (API level 28)
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                cellData.put("CellOperatorNumber", Integer.valueOf(cellIdentity.getMobileNetworkOperator()));
                                cellData.put("CellOperatorNameShort", cellIdentity.getOperatorAlphaShort());
                            } else {
                                cellData.put("CellOperatorNumber", -1);  // Unavailable
                                cellData.put("CellOperatorNameShort", UNAVAILABLE_IN_ANDROID_SDK);
                            }

                        } else if (cellInfos.get(i) instanceof CellInfoLte) {
                            cellData.put("Type", "LTE");
                            CellInfoLte cellInfoLte = (CellInfoLte) cellInfos.get(i);
                            CellSignalStrengthLte cellSignalStrengthLte = cellInfoLte.getCellSignalStrength();
                            cellData.put("AsuLevel", cellSignalStrengthLte.getAsuLevel());
                            cellData.put("RSSI", cellSignalStrengthLte.getDbm());
                            cellData.put("Level", cellSignalStrengthLte.getLevel());//0-4 (Higher the better)
                            // CellIdentity
                            CellIdentityLte cellIdentity = cellInfoLte.getCellIdentity();
                            // For LTE the cell ID comes from getCi, while the WCDMA branch writes
                            // its ID under the differently spelled key "CellCID".
                            cellData.put("CellID", cellIdentity.getCi());
                            // version >= 28 (API level 28)
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                cellData.put("CellOperatorNumber", Integer.valueOf(cellIdentity.getMobileNetworkOperator()));
                                cellData.put("CellOperatorNameShort", cellIdentity.getOperatorAlphaShort());
                            } else {
                                cellData.put("CellOperatorNumber", -1);  // Unavailable
                                cellData.put("CellOperatorNameShort", UNAVAILABLE_IN_ANDROID_SDK);
                            }
                        } else if (cellInfos.get(i) instanceof CellInfoCdma) {
                            cellData.put("Type", "CDMA");
                            CellInfoCdma cellInfoCdma = (CellInfoCdma) cellInfos.get(i);
                            CellSignalStrengthCdma cellSignalStrengthCdma = cellInfoCdma.getCellSignalStrength();
                            cellData.put("AsuLevel", cellSignalStrengthCdma.getAsuLevel());
                            cellData.put("RSSI", cellSignalStrengthCdma.getDbm());
                            cellData.put("Level", cellSignalStrengthCdma.getLevel());//0-4 (Higher the better)
                            // CellIdentity
                            CellIdentityCdma cellIdentity = cellInfoCdma.getCellIdentity();
                            // For CDMA the network ID is used as the cell ID, and the operator
                            // number is always reported as -1 on every API level.
                            cellData.put("CellID", cellIdentity.getNetworkId());
                            cellData.put("CellOperatorNumber", -1);//Unavailable
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                cellData.put("CellOperatorNameShort", cellIdentity.getOperatorAlphaShort());
                            } else {
                               cellData.put("CellOperatorNameShort", UNAVAILABLE_IN_ANDROID_SDK);
                            }
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "JSONException getting basic device information");
                    } catch (Exception ex) {
                        // Failures are caught per cell, so an error on one registered cell does
                        // not stop the loop from processing the remaining ones.
                        Log.e(TAG, "Exception occurred in getting Cell Data. ", ex.fillInStackTrace());
                    }
                }
            }
        }
        // An empty object is returned rather than null when nothing was written, and the caller
        // then puts an empty JSON object.
        return cellData;
    }

    /**
     * Scales the connected link's RSSI onto 100 buckets and returns the bucket number as a string.
     */
    private static String getWifiSignalStrength(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int numberOfLevels = 100;
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Returns a number between 0 and (numberOfLevels-1) inclusive to the currently connected network, based on its signal strength.
        int wifiSignalStrength = wifiManager.calculateSignalLevel(wifiInfo.getRssi(), numberOfLevels);
        return String.valueOf(wifiSignalStrength);
    }


    /**
     * Reads the current connection info and copies its fields into a JSON object. Any failure is
     * logged, and the object is returned with whatever was written before the failure.
     */
    private static JSONObject getWifiConnectionData(Context context) {
        JSONObject wifiData = new JSONObject();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int numberOfLevels = 100;
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        try {
            String bssid = wifiInfo.getBSSID();
            wifiData.put("BSSID", bssid);

            // Returns a number between 0 and (numberOfLevels-1) inclusive to the currently connected network, based on its signal strength.
            int wifiSignalStrength = wifiManager.calculateSignalLevel(wifiInfo.getRssi(), numberOfLevels);
            // With 100 levels, the value falls between 0 and 99 as a relative strength; the raw
            // dBm value is stored separately under RSSI.
            wifiData.put("SignalStrength", wifiSignalStrength);

            int dataSpeed = wifiInfo.getLinkSpeed();
            wifiData.put("LinkSpeed", dataSpeed);

            // Separate receive and transmit link speeds exist from API 29, and from API 30 for the
            // maximum supported speeds; older devices get -1 for both.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                int rxSpeed = wifiInfo.getRxLinkSpeedMbps();
                wifiData.put("RxLinkSpeed", rxSpeed);
                int txSpeed = wifiInfo.getTxLinkSpeedMbps();
                wifiData.put("TxLinkSpeed", txSpeed);
            } else {
                wifiData.put("RxLinkSpeed", -1);
                wifiData.put("TxLinkSpeed", -1);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                int rxSpeedMax = wifiInfo.getMaxSupportedRxLinkSpeedMbps();
                wifiData.put("MaxSupportedRx", rxSpeedMax);
                int txSpeedMax = wifiInfo.getMaxSupportedTxLinkSpeedMbps();
                wifiData.put("MaxSupportedTx", txSpeedMax);
            } else {
                wifiData.put("MaxSupportedRx", -1);
                wifiData.put("MaxSupportedTx", -1);
            }

            // Frequency is reported as a number from API 21, and otherwise as the unavailable
            // marker string, so the JSON type of this field depends on the API level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                int frequency = wifiInfo.getFrequency();
                wifiData.put("Frequency", frequency);
            } else {
                wifiData.put("Frequency", UNAVAILABLE_IN_ANDROID_SDK);
            }

            int rssi = wifiInfo.getRssi();
            wifiData.put("RSSI", rssi);
            String ssid = wifiInfo.getSSID();
            // The platform returns the SSID wrapped in double quotes when it is valid text, and
            // those quotes are stripped, so "\"Lab\"" becomes Lab. A value of two characters or
            // fewer, or one without quotes at both ends, is kept as is.
            if (ssid.length() > 2 &&
                    ssid.startsWith("\"") &&
                    ssid.substring(ssid.length() - 1, ssid.length()).equals("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }
            wifiData.put("SSID", ssid);
            // This side effect feeds the scan filtering in checkForNewWifiScanData and
            // getWifiScanData.
            connectedSSID = ssid;

            int networkId = wifiInfo.getNetworkId();
            wifiData.put("NetworkId", networkId);

            SupplicantState state = wifiInfo.getSupplicantState();
            wifiData.put("SupplicantState", state.toString());

            int ip = wifiInfo.getIpAddress();
            // The int holds the address with the lowest byte first, so each byte is masked out
            // from low to high; the value 0x04030201 prints as 1.2.3.4.
            String formattedIpAddress = String.format("%d.%d.%d.%d", (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));
            wifiData.put("IP", formattedIpAddress);

            // Wi-Fi standard reporting needs API 30; any standard code not listed here is reported
            // as ERRORVALUE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                String wifiStandardString = new String();
                switch (wifiInfo.getWifiStandard()) {
                    case ScanResult.WIFI_STANDARD_UNKNOWN:
                        wifiStandardString = "UNKNOWN";
                        break;
                    case ScanResult.WIFI_STANDARD_LEGACY:
                        wifiStandardString = "LEGACY";
                        break;
                    case ScanResult.WIFI_STANDARD_11N:
                        wifiStandardString = "11N";
                        break;
                    case ScanResult.WIFI_STANDARD_11AC:
                        wifiStandardString = "11AC";
                        break;
                    case ScanResult.WIFI_STANDARD_11AX:
                        wifiStandardString = "11AX";
                        break;
                    default:
                        wifiStandardString = "ERRORVALUE";
                }
                wifiData.put("WifiStandard", wifiStandardString);
            } else {
                wifiData.put("WifiStandard", UNAVAILABLE_IN_ANDROID_SDK);
            }

            JSONObject proxyConfig = new JSONObject();
            String proxyHost = System.getProperty("https.proxyHost");
            String proxyPort = System.getProperty("https.proxyPort");

            // The proxy is taken from JVM system properties, not from the Wi-Fi configuration. If
            // neither property is set, ProxyConfig is an empty object, and if only one is set, the
            // null value leaves its key out.
            if (!TextUtils.isEmpty(proxyHost) || !TextUtils.isEmpty(proxyPort)) {
                proxyConfig.put("ProxyHost", proxyHost);
                proxyConfig.put("ProxyPort", proxyPort);
            }
            wifiData.put("ProxyConfig", proxyConfig);

        } catch (JSONException e) {
            Log.e(TAG, "JSONException getting wifi connection information");
        } catch (Exception ex) {
            Log.e(TAG, "Exception occurred in getting WiFi Connection Data. ", ex.fillInStackTrace());
        }
        // A partial object is still returned after an exception, so the caller cannot tell a
        // failed read from a complete one.
        return wifiData;
    }

    /**
     * Reads the results-updated flag from the scan broadcast without storing or acting on it.
     */
    BroadcastReceiver wifiScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false);
        }
    };

    /**
     * Compares each current scan result's wall-clock time with the saved time of the last payload,
     * buffers the newer ones whose SSID matches the connected one, and counts the newer others.
     */
    private static void checkForNewWifiScanData(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> scanResultList = wifiManager.getScanResults();
        // Both counts are reset on each check, so the payload reports only the figures from the
        // latest check.
        newOtherScanResultsCount = 0;
        unfilteredWiFiScanDataCount = scanResultList.size();
        // When the last scan result was included in a payload
        Long lastScanTimeStamp = getLastScanResultIncludedInPayloadTimeStamp(context);
        // When no time has been saved yet, the default of 0 makes every result count as new.
        for (ScanResult result : scanResultList) {
            // ScanResult.timestamp is in microseconds since boot, and adding it in milliseconds to
            // the boot time in wall-clock millis gives when the result was seen. For example, now
            // 1,000,000,000 ms with 50,000 ms since boot and a timestamp of 40,000,000 µs gives
            // 999,990,000, ten seconds ago.
            Long scanResultTimeStamp = System.currentTimeMillis() - SystemClock.elapsedRealtime() + (result.timestamp / 1000);
            // Include results that are newer than the last scan result included in a payload
            if (scanResultTimeStamp > lastScanTimeStamp) {
                // The SSID comparison ignores case; while connectedSSID is empty, every new result
                // is counted as other.
                if (!connectedSSID.isEmpty() && result.SSID.equalsIgnoreCase(connectedSSID)) {
                    latestScanResults.add(result);
                } else {
                    newOtherScanResultsCount++;
                }
            }
        }
        //For debug
        Log.d(TAG, "MarvisSDK: wifiScanData Check For New -> Unfiltered Count: " + unfilteredWiFiScanDataCount +" Scan Data Count: " + latestScanResults.size() + " Others Count: " + newOtherScanResultsCount);
    }

   /**
    * Refreshes the buffer, sorts it from strongest to weakest signal, and serialises up to the cap
    * of entries matching the connected SSID. It then saves the current time as the new cut-off and
    * returns an empty array when nothing qualifies.
    */
   private static JSONArray getWifiScanData(Context context) {
        // Check for new WiFi scan data
        checkForNewWifiScanData(context);
        JSONArray wifiScanData = new JSONArray();
        List<JSONObject> wifiScanList = new ArrayList<JSONObject>();
        ScanResult[] wifiList = latestScanResults.toArray(new ScanResult[0]);
        // Sorting by level in descending order, so -40 dBm comes before -70 dBm, means the cap
        // below keeps the strongest access points.
        Arrays.sort(wifiList, new Comparator<ScanResult>() {
            @Override
            public int compare(ScanResult sr1, ScanResult sr2) {
                if (sr1.level < sr2.level) {
                    return 1;
                } else if (sr1.level > sr2.level) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
        //For debug
        Log.d(TAG, "MarvisSDK: connectedSSID: " + connectedSSID);
        Log.d(TAG, "MarvisSDK: wifiList Count: " + wifiList.length);

        try {
            for (ScanResult result : wifiList) {
                // The buffer already holds only matching SSIDs, but connectedSSID is checked again
                // because getWifiConnectionData may have changed it between checks.
                if (!connectedSSID.isEmpty() && result.SSID.equalsIgnoreCase(connectedSSID)) {
                        JSONObject wifiScanObject = new JSONObject();
                        //For debug
                        Log.d(TAG, "MarvisSDK: wifiScanData BSSID: " + result.BSSID + "Level: " + result.level);

                        wifiScanObject.put("BSSID", result.BSSID);
                        wifiScanObject.put("SSID", result.SSID);
                        wifiScanObject.put("Level", result.level);
                        wifiScanObject.put("Frequency", result.frequency);

                        // Responder support, channel width and centre frequencies need API 23;
                        // older devices get the marker string for all four.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            wifiScanObject.put("80211mcResponder", result.is80211mcResponder());
                            String channelWidth;
                            switch (result.channelWidth) {
                                case ScanResult.CHANNEL_WIDTH_20MHZ:
                                    channelWidth = "20";
                                    break;
                                case ScanResult.CHANNEL_WIDTH_40MHZ:
                                    channelWidth = "40";
                                    break;
                                case ScanResult.CHANNEL_WIDTH_80MHZ:
                                    channelWidth = "80";
                                    break;
                                case ScanResult.CHANNEL_WIDTH_160MHZ:
                                    channelWidth = "160";
                                    break;
                                case ScanResult.CHANNEL_WIDTH_80MHZ_PLUS_MHZ:
                                    channelWidth = "80+80";
                                    break;
                                default:
                                    channelWidth = "UnknownWidth";

                            }

                            wifiScanObject.put("ChannelBandwidth", channelWidth);
                            wifiScanObject.put("CenterFreq0", result.centerFreq0);
                            wifiScanObject.put("CenterFreq1", result.centerFreq1);
                        } else {
                            wifiScanObject.put("80211mcResponder", UNAVAILABLE_IN_ANDROID_SDK);
                            wifiScanObject.put("ChannelBandwidth", UNAVAILABLE_IN_ANDROID_SDK);
                            wifiScanObject.put("CenterFreq0", UNAVAILABLE_IN_ANDROID_SDK);
                            wifiScanObject.put("CenterFreq1", UNAVAILABLE_IN_ANDROID_SDK);
                        }

                        // For Android API 30+
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            String wifiStandardString = new String();
                            switch (result.getWifiStandard()) {
                                case ScanResult.WIFI_STANDARD_UNKNOWN:
                                    wifiStandardString = "UNKNOWN";
                                    break;
                                case ScanResult.WIFI_STANDARD_LEGACY:
                                    wifiStandardString = "LEGACY";
                                    break;
                                case ScanResult.WIFI_STANDARD_11N:
                                    wifiStandardString = "11N";
                                    break;
                                case ScanResult.WIFI_STANDARD_11AC:
                                    wifiStandardString = "11AC";
                                    break;
                                case ScanResult.WIFI_STANDARD_11AX:
                                    wifiStandardString = "11AX";
                                    break;
                                default:
                                    wifiStandardString = "ERRORVALUE";
                            }
                            wifiScanObject.put("WifiStandard", wifiStandardString);
                        } else {
                            wifiScanObject.put("WifiStandard", UNAVAILABLE_IN_ANDROID_SDK);
                        }

                        // Stop once the maximum number of scan results is reached
                        if (wifiScanList.size() >= defaultMaxWifiScanResults) {
                            // The size is checked after the entry is built and before it is added,
                            // so at most the cap's number of entries are kept, and the loop ends
                            // at the first matching result past the cap.
                            break;
                        }
                        // Each entry's scan time is converted to an ISO-8601 UTC string using the
                        // same boot-time arithmetic as the filtering step.
                        wifiScanObject.put("WifiScanTimeStamp", scanResultTimeStampToEpochToISO8601(result.timestamp));
                        wifiScanList.add(wifiScanObject);
                }
                }
            if (wifiScanList.size() > 0) {
                wifiScanData = new JSONArray(wifiScanList);
            }
            // Save time stamp of scan results that reach this point
            saveScanResultIncludedInPayloadTimeStamp(context);
            // The cut-off saved just above is the current clock, not the newest result's time, so
            // any buffered results left out by the cap are treated as old on the next check.
            return wifiScanData;

        } catch (JSONException e) {
            Log.e(TAG, "JSONException getting wifi scan information");
        } catch (Exception ex) {
            Log.e(TAG, "Exception occurred in getting WiFi Scan Data. ", ex.fillInStackTrace());
        }
        return wifiScanData;
    }

    /**
     * Converts the last scan result time stamp into epoch.
     * Converts epoch to ISO8601 date format
     *
     * @return ISO8601 date string
     */
    private static String scanResultTimeStampToEpochToISO8601(long scanResultTimeStamp) {

        // Converts microseconds since boot to wall-clock milliseconds, as in
        // checkForNewWifiScanData, so equal inputs give the same instant within one call.
        long timestamp = System.currentTimeMillis() - SystemClock.elapsedRealtime() + (scanResultTimeStamp / 1000);
        Date date = new Date(timestamp);
        TimeZone tz = TimeZone.getTimeZone("UTC");
        // The "SSS" field prints the milliseconds padded to three digits, so 45 ms appears as
        // ".045" in UTC.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        df.setTimeZone(tz);
        return df.format(date);

    }

    /**
     * Returns the time stamp of the latest scan result included in last payload
     */
    private static Long getLastScanResultIncludedInPayloadTimeStamp(Context context) {
        // Returns 0 when no payload has saved a time yet, which makes every scan result count as
        // new.
        SharedPreferences preferences = context.getSharedPreferences("mist", Context.MODE_PRIVATE);
        return preferences.getLong(LAST_SCAN_RESULT_INCLUDED_IN_PAYLOAD, 0);
    }

    /**
     * Stores the time when scan results were included in a payload
     */
    private static void saveScanResultIncludedInPayloadTimeStamp(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("mist", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // The stored value is the current wall clock in milliseconds, which matches the units that
        // checkForNewWifiScanData compares against.
        editor.putLong(LAST_SCAN_RESULT_INCLUDED_IN_PAYLOAD, System.currentTimeMillis());
        // commit writes synchronously, so the new cut-off is stored before getWifiScanData
        // returns.
        editor.commit();
    }


}
