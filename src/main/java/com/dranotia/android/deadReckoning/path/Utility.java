/*
 * Null-or-empty check for JSONArray values, so callers need only one test before iterating.
 */
package com.dranotia.android.deadReckoning.path;

import org.json.JSONArray;

/**
 * Helpers for site-survey path data.
 */
public class Utility {

    /**
     * True for null or an empty array.
     */
    public static boolean isEmpty(JSONArray array) {
        return array == null || array.length() == 0;
    }
}
