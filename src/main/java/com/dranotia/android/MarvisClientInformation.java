/*
 * Builds a JSON description of the device and the host app for client-information reporting, and
 * gathers it again on each getClientInformatoion call. The singleton keeps the context it was
 * created with and fills one shared JSONObject, whose Device, SDK and ClientInfoTimestamp keys are
 * overwritten on each call, so all callers hold the same object. Device data come from Build
 * fields, Wi-Fi and battery state and a host name resolved through several fallbacks. SDK data
 * come from a resource string, the app's package info and MistIDGenerator. Most failures become
 * placeholder values such as "NotAvailable", "Unknown" or "-1" instead of exceptions.
 */
package com.dranotia.android;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;


import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MarvisClientInformation {


    /**
     * Created once by getInstance; the context passed first is kept, and contexts passed later are
     * ignored.
     */
    private static MarvisClientInformation instance = null;

    Context context;
    private String sdkName;
    private String sdkVersion;


    public final static String TAG = MarvisClientInformation.class.getSimpleName();
    private final static String UNAVAILABLE_IN_ANDROID_SDK = "IncompatibleWithAndroidVersion"; //We can't get this info in Android
    /**
     * Read once, when the class loads, as the Android release string.
     */
    private final static String ANDROID_OS = Build.VERSION.RELEASE ;

    /**
     * Shared across calls and returned by reference; each getClientInformatoion call replaces its
     * three keys in place.
     */
    JSONObject clientInformatoion = new JSONObject();

    private MarvisClientInformation(Context context){
        this.context = context;

        try {
            sdkName = "Marvis-Location-SDK";
            // If reading the version resource fails, including when it is missing, the fixed
            // version string below is used; sdkName is set before the lookup, so it is set in both
            // cases.
            sdkVersion = context.getApplicationContext().getString(R.string.mist_sdk_version);
        } catch (Exception e) {
            Log.e(TAG,"Error in fetching Marvis SDK version "+e.getMessage());
            sdkVersion = "2.1.0";
        }
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized MarvisClientInformation getInstance(Context context){
        if (instance==null){
            instance = new MarvisClientInformation(context);
        }
        return instance;
    }

    public JSONObject getClientInformatoion(){
        try {
            clientInformatoion.put("Device", getDeviceInfo());
            clientInformatoion.put("SDK",getSDKInfo());
            clientInformatoion.put("ClientInfoTimestamp", Utils.getDateString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return clientInformatoion;
    }

    private JSONObject getDeviceInfo(){
        // The object is created before any put, so a JSONException part-way returns the fields put
        // so far rather than null.
        JSONObject deviceInformation = null;
        try {
            deviceInformation = new JSONObject();
            // Null Build fields are stored as empty strings, so each of these keys is present.
            deviceInformation.put("Manufacturer",Build.MANUFACTURER   != null?Build.MANUFACTURER  :"" );
            deviceInformation.put("Model"       ,Build.MODEL          != null?Build.MODEL         :"" );
            deviceInformation.put("Hardware"    ,Build.HARDWARE       != null?Build.HARDWARE      :"" );
            deviceInformation.put("RadioVersion",Build.getRadioVersion() != null?Build.getRadioVersion():"" );
            deviceInformation.put("OS"          ,"Android" );
            deviceInformation.put("OSVersion"   ,ANDROID_OS);
            deviceInformation.put("WifiStandardsSupported",getWifiStandardsSupported(context));
            String host = getHost(context);
            deviceInformation.put("Host"        ,host != null ? host :"" );
            deviceInformation.put("HostRaw"        ,getHostRaw(context));
            String macAddr = MistDeviceInfoManager.getClientMAC(context);
            // A null or empty MAC from MistDeviceInfoManager is reported as "NotAvailable" rather
            // than left out.
            if(macAddr != null && !macAddr.equals("")){
                    deviceInformation.put("MAC"         ,macAddr);
            }else{
                deviceInformation.put("MAC"         ,"NotAvailable");
            }
            // Stored as a string; "-1" means the charge could not be read.
            deviceInformation.put("BatteryPercentCharge",Integer.toString(getBatteryPercentCharge(context)));
        } catch (JSONException e) {
            if(MSTCentralManager.ERROR) Log.e(TAG,"JSONException getting basic device information");
        }
        return deviceInformation;
    }

    /**
     * Tries three sources in turn: the net.hostname property via the hidden Build.getString, then
     * a reverse lookup of the Wi-Fi IP, then, for one manufacturer, the device_name setting. Any
     * exception, including a null property value failing toString, gives "NotAvailable".
     */
    public static String getHost(Context context){
        try{
            Method getString = Build.class.getDeclaredMethod("getString", String.class);
            getString.setAccessible(true);
            String hostName = getString.invoke(null, "net.hostname").toString();
            // "unknown" is treated like an empty value and falls through to the network lookup.
            if ((hostName != null) && !hostName.equals("unknown") && !hostName.isEmpty())
                return hostName;

            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            String ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
            // getByName on an IP literal does no lookup; getHostName then does the reverse lookup
            // and returns the IP text itself when that fails, which isIPAddress filters out below.
            InetAddress address = InetAddress.getByName(ip);
            hostName = address.getHostName();

            if( (hostName != null) && !hostName.isEmpty() && !isIPAddress(hostName)){
                // Only the first label is kept, e.g. "tablet.lan" becomes "tablet".
                int cutIndex = hostName.indexOf(".");
                if(cutIndex == -1){
                    return hostName;
                }else{
                    return hostName.substring(0 , cutIndex);
                }
            }
            if ((Build.MANUFACTURER != null) && (Build.MANUFACTURER.equalsIgnoreCase("samsung"))) {
                String deviceName = Settings.Global.getString(context.getContentResolver(), "device_name");
                if( (deviceName == null) || deviceName.isEmpty())
                    return "NotAvailable";

                // Trace: " 1  Tab!" is trimmed and collapsed to "1 Tab!", loses "!" to give "1
                // Tab", becomes "1-Tab", drops leading non-letters to give "Tab", and then runs of
                // hyphens are collapsed and a trailing hyphen is removed.
                deviceName = deviceName.trim().replaceAll(" +" , " ");
                deviceName = deviceName.replaceAll("[^a-zA-Z0-9\\s\\-]" , "");
                deviceName = deviceName.replaceAll("\\s+" , "-");
                deviceName = deviceName.replaceAll("^[^a-zA-Z]+" , "");
                deviceName = deviceName.replaceAll("[\\s-]+" , "-");
                deviceName = deviceName.replaceAll("-$" , "");
                return deviceName;
            }
        }catch(Exception ex){
            return "NotAvailable";
        }

        return "NotAvailable";
    }

    /**
     * Records the raw values behind getHost without filtering, each under its own key: HostName
     * from the system property, HostNameExt from the reverse lookup and DeviceName from the
     * device_name setting. A failure in the first two steps only leaves that key out, and
     * DeviceName holds "NotAvailable" when the setting is null.
     */
    public static JSONObject getHostRaw(Context context) {
        JSONObject hostRaw = new JSONObject();

        String hostName = null;
        Method getString = null;

        try{
            getString = Build.class.getDeclaredMethod("getString", String.class);
            getString.setAccessible(true);
            hostName = getString.invoke(null, "net.hostname").toString();

            hostRaw.put("HostName" ,hostName != null ? hostName : "NotAvailable");
        } catch (Exception e){
            // Do nothing
        }
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
        InetAddress address = null;
        try {
            address = InetAddress.getByName(ip);
            hostName = address.getHostName();

            hostName = address.getHostName();
            hostRaw.put("HostNameExt", hostName != null ? hostName : "NotAvailable");
        } catch (UnknownHostException | JSONException e) {
           // Do nothing
        }

        hostName = Settings.Global.getString(context.getContentResolver(), "device_name");
        try {
            hostRaw.put("DeviceName", hostName != null ? hostName : "NotAvailable");
        } catch (JSONException e) {
            // Do nothing
        }

        return hostRaw;
    }

    //Returns whether ipstring is a valid IP address
    public static boolean isIPAddress(String ipstring){
        try {
            if(ipstring == null || ipstring.isEmpty()){
                return false;
            }

            // String.split drops trailing empty parts, so "10.0.0.1." also yields four parts and
            // passes the range loop; the endsWith check below rejects it.
            String[] parts = ipstring.split("\\.");
            if(parts.length != 4){
                return false;
            }

            int i;
            for (String s : parts){
                i = Integer.parseInt(s);
                if((i < 0) || (i > 255)){
                    return false;
                }
            }

            if(ipstring.endsWith(".")){
                return false;
            }

            return true;
        } catch (NumberFormatException nfe){
            return false;
        }
    }

    private static JSONArray getWifiStandardsSupported(Context context) {
        JSONArray wifiStandardsSupportedJson = new JSONArray();
        ArrayList<String> wifiStandardsSupported = new ArrayList<>();
        // The per-standard queries need API level R; older releases get a single marker entry
        // instead of an empty array.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            // Check for each Wi-Fi standard
            if (wifiManager.isWifiStandardSupported(ScanResult.WIFI_STANDARD_UNKNOWN)) {
                wifiStandardsSupported.add("UNKNOWN");
            }
            if (wifiManager.isWifiStandardSupported(ScanResult.WIFI_STANDARD_LEGACY)) {
                wifiStandardsSupported.add("LEGACY");
            }
            if (wifiManager.isWifiStandardSupported(ScanResult.WIFI_STANDARD_11N)) {
                wifiStandardsSupported.add("11N");
            }
            if (wifiManager.isWifiStandardSupported(ScanResult.WIFI_STANDARD_11AC)) {
                wifiStandardsSupported.add("11AC");
            }
            if (wifiManager.isWifiStandardSupported(ScanResult.WIFI_STANDARD_11AX)) {
                wifiStandardsSupported.add("11AX");
            }

        } else {
            wifiStandardsSupported.add(UNAVAILABLE_IN_ANDROID_SDK);
        }
        // On R and above, when no standard is supported, the initial empty JSONArray is returned.
        if (wifiStandardsSupported.size() > 0) {
            wifiStandardsSupportedJson = new JSONArray(wifiStandardsSupported);
        }
        return wifiStandardsSupportedJson;
    }

    private static int getBatteryPercentCharge(Context context) {
        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        // sticky broadcast, no receiver needed
        Intent batteryStatus = context.registerReceiver(null, iFilter);

        int level = (batteryStatus != null) ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int scale = (batteryStatus != null) ? batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;

        // Level is scaled by its own maximum and truncated, e.g. level 45 of scale 200 gives 22.
        // Without a battery broadcast the charge is unknown, -1.
        if (level < 0 || scale <= 0) return -1;
        float batteryPct = level / (float) scale;

        return (int) (batteryPct * 100);
    }

    private JSONObject getSDKInfo(){
        JSONObject sdkInformation = null;
        try {
            sdkInformation = new JSONObject();
            // The app name and version fall back to "Unknown" when the package lookup fails.
            sdkInformation.put("MistID",MistIDGenerator.getMistUUID(context));
            sdkInformation.put("SDKName",sdkName);
            sdkInformation.put("SDKVersion",sdkVersion);
            sdkInformation.put("App",getAppName(context));
            sdkInformation.put("AppVersion",getAppVersion(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sdkInformation;
    }

    private String getAppName(Context context){
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;

        if (packageManager!=null) {
            try {
                applicationInfo = packageManager.getApplicationInfo(context.getApplicationInfo().packageName, 0);
            } catch (final Exception exception) {}
        }

        // The placeholder "Unknown" is used when there is no PackageManager or its lookup threw.
        return (String) ((applicationInfo != null) ? packageManager.getApplicationLabel(applicationInfo) : "Unknown");
    }

    private String getAppVersion(Context context){
        PackageManager packageManager = context.getPackageManager();
        PackageInfo pInfo = null;

        if (packageManager!=null) {
            try {
                pInfo = packageManager.getPackageInfo(context.getPackageName() , 0);
            } catch (final Exception exception) {}
        }

        // Formats the version name and code together, e.g. versionName "1.4" and versionCode 12
        // give "1.4(12)".
        return (pInfo != null) ? (pInfo.versionName + "(" + pInfo.versionCode +")") : "Unknown";
    }

    /*
        takes a string and converts to title case
    */
    private String capitalizeFirstLetter(String str) {
        // check if the string is empty or null
        if (TextUtils.isEmpty(str)) {
            return str;
        }
        // Only the first letter at the start or after whitespace is uppercased and the rest is
        // left unchanged; non-letters do not use up the pending capital, so "hello  wORLD 2go"
        // gives "Hello  WORLD 2Go".
        char[] arr = str.toCharArray();
        boolean capitalizeNext = true;
        StringBuilder phrase = new StringBuilder();
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
    
            } else {
                if (Character.isWhitespace(c)) {
                    capitalizeNext = true;
                }
                phrase.append(c);
            }
        }
        return phrase.toString();
    }
}
