package com.dranotia.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Class that manages the querying and caching of device information
 */
public class MistDeviceInfoManager
{
    private static final String TAG = "MistDeviceInfoManager";
    public static final String MIST_AP_DEVICE_INFO_DOMAIN = "apinfo.example";

    private static final String MIST_CLIENT_MAC_STORAGE_KEY = "client_mac";

    /**
     * In-memory copy of the stored MAC; an empty string means it has not been read yet.
     */
    private static String clientMAC = "";

    /**
     * Launches a background task that reads the device information provided by the
     * access point at the device info domain.
     * @param ctx context used to store the fetched device info
     */
    public static void getDeviceInfoFromAP(Context ctx) {
        // Plain HTTP request to the AP info host.
        String [] params = new String[]{"http://" + MIST_AP_DEVICE_INFO_DOMAIN};
        MistDeviceInfoAsyncTask deviceInfoAsyncTask = new MistDeviceInfoAsyncTask(ctx);
        // Returns at once; the MAC is stored later by the task's onPostExecute.
        deviceInfoAsyncTask.execute(params);
    }

    /**
     * Reads the locally stored client MAC address from shared preferences
     * @param ctx context used to access shared preferences
     * @return the stored client MAC address, or an empty string
     */
    public static String getClientMAC(Context ctx) {
        SharedPreferences sharedPref = ctx.getSharedPreferences("mist", Context.MODE_PRIVATE);
        // Preferences are read only while the cached value is empty. After that, the cached string
        // is returned as is.
        if (clientMAC.equals("")) {
            clientMAC = sharedPref.getString(MIST_CLIENT_MAC_STORAGE_KEY, "");
        }
        return clientMAC;
    }

    /**
     * Locally stores the client MAC address fetched from the AP in the shared preferences.
     */
    public static void saveClientMAC(Context ctx, String clientMacAddress) {
        saveDeviceInfoByKey(ctx, MIST_CLIENT_MAC_STORAGE_KEY, clientMacAddress);
        clientMAC = clientMacAddress;
    }

    /**
     * Utility method to store a key and corresponding value to shared preferences.
     * @param ctx context used to access shared preferences
     * @param key preference key
     * @param value value to store
     */
    public static void saveDeviceInfoByKey(Context ctx, String key, String value) {
        SharedPreferences sharedPref = ctx.getSharedPreferences("mist", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value);
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }
}
