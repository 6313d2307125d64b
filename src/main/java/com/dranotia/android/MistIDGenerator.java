/*
 * Returns the same UUID string on every call. A static field caches it after the first read from
 * SharedPreferences, and synchronized stops two concurrent first calls from each creating a
 * different id.
 */
package com.dranotia.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The device's id towards the cloud: a random UUID made on first use and kept in the SDK's
 * shared preferences, so it stays the same for the life of the installation.
 */
public class MistIDGenerator {
    private static final String MIST_UUID_STORAGE_KEY = "mist_uuid";

    private static String mistUUID;

    public static synchronized String getMistUUID(Context ctx) {
        if (mistUUID == null) {
            SharedPreferences sharedPref = ctx.getSharedPreferences("mist", Context.MODE_PRIVATE);
            mistUUID = sharedPref.getString(MIST_UUID_STORAGE_KEY, null);
            if (mistUUID == null) {
                mistUUID = UUID.randomUUID().toString();
                // apply writes in the background, but the static field already answers every later
                // call.
                sharedPref.edit().putString(MIST_UUID_STORAGE_KEY, mistUUID).apply();
            }
        }
        return mistUUID;
    }
}
