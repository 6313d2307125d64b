/*
 * Gathers nearby access-point data from Wi-Fi scan broadcasts into a JSON array of per-AP records,
 * each stamped with the UTC time it was recorded. The constructor checks once whether Wi-Fi is
 * connected. start creates the array and registers three broadcast receivers only in that case,
 * and apScan appends one record per scan result on each scan-results broadcast. getWifiInformation
 * first drops records more than one second older than the given date, then returns the field's
 * array itself. stop unregisters the receivers and discards every record, and start must run
 * before getWifiInformation because pruning reads the array.
 */
package com.dranotia.android;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.dranotia.android.logging.MistLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MistWifiManager {

    private Application application;
    private WifiManager wifiManagerForWifiService;
    /**
     * Wi-Fi state is sampled only here, from getNetworkInfo(TYPE_WIFI); later changes never update
     * isWifiConnected, so a manager built while Wi-Fi is down never registers its receivers.
     */
    protected MistWifiManager(MSTCentralManager mistCentralManager, Application application, String tag) {

        this.application = application;
        this.wifiManagerForWifiService = (WifiManager) this.application.getSystemService(Context.WIFI_SERVICE);

        ConnectivityManager connectionManager = (ConnectivityManager) this.application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectionManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (networkInfo.isConnected()) {
            isWifiConnected = true;
        } else {
            isWifiConnected = false;
        }
        MistLog.d(MSTCentralManager.tag, "Wifi available " + (isWifiConnected ? "True" : "False"));
        this.tag = tag;
    }
    /**
     * Link values are read only while the active network is Wi-Fi; they stay 0 until then and
     * otherwise keep their last value. rssi is copied into every record.
     */
    private int rssi;
    private int linkSpeed;
    private String tag;
    /// Wifi information collected from scans:
    /// Date, IPAddress, Frequency, ApRssi, Rssi, Ssid, Bssid, Timestamp, Capabilities
    private JSONArray wifiInformation;

    /// Whether Wifi was connected when this manager was created; scanning only starts in that case.
    private boolean isWifiConnected;

    protected JSONArray getWifiInformation(Date date) {

        removeOldData(date);
        return wifiInformation;
    }
    private static final int HISTORY_FOR_SECS = 1;
    /**
     * The cutoff is date minus 1000 ms: for 12:00:05.500 it is 12:00:04.500, so a record stamped
     * 12:00:04.400 is removed and one stamped 12:00:04.500 or later is kept. A record whose Date
     * is missing or unparsable is kept.
     */
    protected void removeOldData(Date date) {

        // One slot more than the record count guarantees a trailing -1, which removeElements uses
        // to find where the marked indices end; indices are stored in ascending order.
        int[] positions = new int[wifiInformation.length() + 1];
        Arrays.fill(positions, -1);
        TimeZone tz = TimeZone.getTimeZone("UTC");
        // Same pattern apScan formats with; SSSS pads milliseconds to four digits, so 500 ms is
        // written as 0500 and parses back to 500.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSS'Z'", Locale.US);
        df.setTimeZone(tz);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        Date cutoffDate = new Date(calendar.getTimeInMillis() - 1000);
        int index = 0;
        for (int i = 0; i < wifiInformation.length(); i++) {
            try {
                JSONObject jsonObj = wifiInformation.getJSONObject(i);
                Date dateStamp = df.parse(jsonObj.getString("Date"));
                if (dateStamp.before(cutoffDate)) {
                    positions[index] = i;
                    index++;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        removeElements(positions);
        positions = null;
    }

    /**
     * index becomes the count of marked positions, found at the first -1. With four records and
     * positions [0, 2, -1, -1, -1], index is 2 and records 1 and 3 are copied. The field always
     * ends up pointing at a new array, so an array returned earlier by getWifiInformation no
     * longer receives later scans.
     */
    private void removeElements(int[] positions) {
        JSONArray tempArray = new JSONArray();
        int index = 0;
        for (int i = 0; i < positions.length; i++) {
            if (positions[i] < 0) {
                index = i;
                break;
            }
        }
        for (int i = 0; i < wifiInformation.length(); i++) {
            boolean shouldInsert = true;
            for (int j = 0; j < index; j++) {
                if (i == positions[j]) {
                    shouldInsert = false;
                    break;
                }
            }
            if (shouldInsert) {
                try {
                    tempArray.put(wifiInformation.get(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if (tempArray.length() > 0) {
            wifiInformation = tempArray;
        } else {
            wifiInformation = new JSONArray();
        }
        tempArray = null;
    }

    private BroadcastReceiver rssiChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            rssiChange(context, intent);
        }
    };

    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            wifi(context, intent);
        }
    };

    private BroadcastReceiver apScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            apScan(context, intent);
        }
    };

    public static final int SEND_DURATION = 1000;

    /**
     * Existing records are kept if the array already exists; only stop replaces it with an empty
     * one.
     */
    public void start() {

        if (wifiInformation == null)
            wifiInformation = new JSONArray();

        MistLog.d(tag, "Starting Wifi Scan");
        if (isWifiConnected) {
            startWifiScan();
        }



    }

    public void stop()
    {
        stopWifiScan();
        this.wifiInformation = new JSONArray();

    }

    private void startWifiScan() {
        MistLog.d(tag, "Starting Wifi Scan");

            // Receivers registered without a handler run on the main thread; of the three, only
            // the SCAN_RESULTS receiver, through apScan, adds records.
            application.registerReceiver(wifiReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            application.registerReceiver(rssiChangeReceiver, new IntentFilter("android.net.wifi.RSSI_CHANGED"));
            application.registerReceiver(apScanReceiver, new IntentFilter("android.net.wifi.SCAN_RESULTS"));

    }

    private void stopWifiScan() {

        MistLog.d(tag, "Stopping Wifi Scan");

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, as when start skipped registration because Wi-Fi was not connected. The
        // single try then skips the remaining calls and only logs.
        try {
            application.unregisterReceiver(wifiReceiver);
            application.unregisterReceiver(rssiChangeReceiver);
            application.unregisterReceiver(apScanReceiver);
        } catch (Exception e) {
            MistLog.d(tag, "Listener was already unregistered");
        }
        runnable = null;


    }

    private void rssiChange(Context context, Intent intent) {

    }

    private void wifi(Context context, Intent intent) {

    }

    private Runnable runnable;
    /**
     * Scan results are read whatever the active network type; only linkSpeed and rssi depend on
     * it.
     */
    private void apScan(Context context, Intent intent) {

        WifiInfo wifiDeviceInfo = this.wifiManagerForWifiService.getConnectionInfo();

        ConnectivityManager connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            // No active network; keep the last known link values
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            MistLog.d(tag, "Getting WiFi Info");
            linkSpeed = this.wifiManagerForWifiService.getConnectionInfo().getLinkSpeed();
            rssi = this.wifiManagerForWifiService.getConnectionInfo().getRssi();

        } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {

        }

        // Each broadcast appends one record per scan result to the existing array, so records
        // accumulate until removeOldData prunes them or stop clears them.
        List<ScanResult> apList = this.wifiManagerForWifiService.getScanResults();
        for (Iterator<ScanResult> i = apList.iterator(); i.hasNext(); ) {
            ScanResult ap = i.next();
            JSONObject jsObj = new JSONObject();
            try {
                TimeZone tz = TimeZone.getTimeZone("UTC");
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSS'Z'", Locale.US);
                df.setTimeZone(tz);
                // Written in the format removeOldData parses, so records age out by the time they
                // were recorded, not by the ScanResult timestamp.
                String dateString = df.format(new Date());
                jsObj.put("Date", dateString);

                String ipAddress = Formatter.formatIpAddress(wifiDeviceInfo.getIpAddress());
                if (ipAddress == null)
                    jsObj.put("IPAddress", "");
                else
                    jsObj.put("IPAddress", ipAddress);
                jsObj.put("Frequency", ap.frequency);
                jsObj.put("ApRssi", ap.level);
                jsObj.put("Rssi", this.rssi);

                jsObj.put("Ssid", ap.SSID);
                jsObj.put("Bssid" , ap.BSSID);
                // ScanResult.timestamp counts microseconds since boot, a different clock from the
                // Date field.
                jsObj.put("Timestamp", ap.timestamp);
                jsObj.put("Capabilities", ap.capabilities);

            } catch (JSONException e) {
                // A failed put leaves the object partly filled, and that object is still appended
                // below.
                e.printStackTrace();
                MistLog.d(tag, "Error: " + e);
            }
            wifiInformation.put(jsObj);
        }

    }

}
