/*
 * Gathers eddystone UID strings into sets keyed by a name, either a whole set at once or one UID
 * at a time, and shows them in toString.
 */
package com.dranotia.android;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Site search request holding eddystone uids grouped by name.
 */

class SiteSearchRequest {
    private Map<String, HashSet<String>> eddystone_uids = new HashMap<>();

    /**
     * Returns the map itself, so callers' changes reach this request.
     */
    public Map<String, HashSet<String>> getEddystoneUids() {
        return eddystone_uids;
    }

    /**
     * Replaces any set already held under this name with the given set object.
     */
    public void setEddystoneUids(String name, final HashSet<String> value) {
        eddystone_uids.put(name, value);
    }

    /**
     * Adds one UID, creating the set on first use; a repeated UID is kept once.
     */
    public void setEddystoneUids(String name, final String value) {
        if (eddystone_uids.containsKey(name)) {
            HashSet<String> list = eddystone_uids.get(name);
            list.add(value);
            eddystone_uids.put(name, list);
        } else {
            HashSet<String> list = new HashSet<>();
            list.add(value);
            eddystone_uids.put(name, list);
        }

    }

    @Override
    public String toString() {
        return "SiteSearchRequest{" +
                "eddystone_uids=" + eddystone_uids +
                '}';
    }

}
