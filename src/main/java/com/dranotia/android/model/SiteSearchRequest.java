/*
 * Groups beacon UIDs by label, either replacing a label's whole set or adding single UIDs, and
 * hands out the live map.
 */
package com.dranotia.android.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class SiteSearchRequest {
    private Map<String, HashSet<String>> eddystone_uids = new HashMap<>();

    public Map<String, HashSet<String>> getEddystoneUids() {
        return eddystone_uids;
    }

    /**
     * Overwrites any set already under this label; the passed set itself is stored.
     */
    public void setEddystoneUids(String beaconLabel, HashSet<String> uid){
        eddystone_uids.put(beaconLabel,uid);
    }
    public void setEddystoneUids(String beaconLabel, String uid) {
        // Repeat UIDs under one label collapse to one entry, as the set ignores duplicates.
        if (eddystone_uids.containsKey(beaconLabel)) {
            HashSet<String> ns = eddystone_uids.get(beaconLabel);
            ns.add(uid);
            eddystone_uids.put(beaconLabel, ns);
        } else {
            HashSet<String> ns = new HashSet<>();
            ns.add(uid);
            eddystone_uids.put(beaconLabel, ns);
        }
    }
    @Override
    public String toString() {
        return "SiteSearchRequest{" +
                "eddystone_uids=" + eddystone_uids +
                '}';
    }
}
