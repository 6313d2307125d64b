package com.dranotia.android;

import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.google.common.primitives.Ints;
import com.dranotia.android.logging.MistLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps keys of beacons from the org's beacon config to "uuid:major:minor" strings, so received
 * beacons can be turned into request parameters. Beacons whose key is absent are filtered out.
 */
class MistFilterManager {


    static final String TYPE_AP = "ap";
    static final String TYPE_IBEACON = "ibeacon";
    static final String TYPE_EDDY_UID = "eddystone-uid";
    static final String TYPE_EDDY_URL = "eddystone-url";

    /**
     * Appended to an AP instance after 4 hex digits of major and 4 of minor, filling the 6-byte
     * (12 hex digit) Eddystone instance.
     */
    private static final String EDDY_UID_INSTANCE_PADDING_FOR_MIST_VBLES = "0000";
    /**
     * Keys and values are lowercase; values are always "uuid:major:minor".
     */
    private static HashMap<String, String> filterHashMap = new HashMap<>();

    /**
     * Maps uuid to major to the sorted, duplicate-free minors of AP entries.
     */
    protected static HashMap<String, SparseArray<int[]>> listOfVBLEs = new HashMap<>();

    /**
     * Null until the first call, so the first procuredBeacon always starts a fresh map.
     */
    private static String currentOrgID;

    /*
    Internal function to clear hashmap
     */
    private static void clearFilterHash(){

        // Replaced with a new map, so all entries of the previous org are dropped.
        if (filterHashMap != null) filterHashMap = null;
        filterHashMap = new HashMap<>();

    }

    /*
    append new beacon
     */
    static void procuredBeacon(ArrayList<JSONArray> beaconResponse, String orgID){

        // Its a new org. Clear the old hashmap
        if (!orgID.equalsIgnoreCase(currentOrgID)) {
            // Only a different org, compared ignoring case, clears the map. For the same org, new
            // entries are added and equal keys are overwritten.
            clearFilterHash();
            currentOrgID = orgID;
        }

        // Null arrays are skipped. A JSONException on one entry is logged and the loop moves on to
        // the next.
        for (JSONArray nextConfigJSONArray: beaconResponse) {

            if (nextConfigJSONArray != null) {
                for (int i = 0; i < nextConfigJSONArray.length(); i++) {
                    try {
                        JSONObject beaconInfo = nextConfigJSONArray.getJSONObject(i);
                        //If the hashmap gets the key, it is a mist beacon. Third party beacons without a key are filtered out later
                        if (beaconInfo != null && beaconInfo.has("type")) {
                            String type = beaconInfo.getString("type");
                            switch(type) {
                                case TYPE_AP:
                                    // Adds one key per minor, and adds the minors to the VBLE
                                    // list.
                                    processAPNamespaceInstance(beaconInfo, type);

                                    break;
                                case TYPE_IBEACON: {
                                        // The key comes from the ibeacon_* fields, but the stored
                                        // value comes from uuid, major and minors.
                                        String key = keyForiBeacon(beaconInfo);
                                            key = key != null ? key.toLowerCase() : null;
                                        if (key != null)
                                            putHashValueInList(beaconInfo, key, type);
                                    }
                                    break;

                                case TYPE_EDDY_UID: {
                                        String key = keyForEddystoneUID(beaconInfo);   // make keyForEddy UID as only NID+BID
                                            key = key != null ? key.toLowerCase() : null;
                                        if (key != null)
                                            putHashValueInList(beaconInfo, key, type);
                                    }
                                    break;
                                // Not stored, so getParametersForBeacon never returns parameters
                                // for this type.
                                case TYPE_EDDY_URL: // Do nothing as far we are concerned
                                    break;
                                default:
                                    //Intentional blank
                                    break;
                            }
                        }
                        else {
                            //Throw away this beacon
                            if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "No type in the beacon response. Discarding");
                        }
                    } catch (JSONException exception) {
                        if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "JSONException in procuredBeacon() of MistFilterManager");
                    }
                }
            }
        }
    }


    /*
    Future method that will process a deleted beacon
     */
    protected static void deletedBeacon(JSONObject beaconResponse){
    }

    /*
    Future method that will process a updated beacon
     */
    protected static void updatedBeacon(JSONObject beaconResponse){
    }

    /*
    internal method to decide the key based on type and append to hashmap
     */
    private static void putHashValueInList(JSONObject beaconInfo, String key, String type ){
        //Do not touch this for AP type as we already have the key there

        if(!type.equalsIgnoreCase(TYPE_AP)){
            try {
                // An entry missing uuid, major or minors is skipped without a log.
                if (beaconInfo.has("uuid") && beaconInfo.has("major") && beaconInfo.has("minors")) {
                    String uuid = beaconInfo.getString("uuid");
                    int major = beaconInfo.getInt("major");

                    //minor is an array here. we are interested only if it is a single minor and if not we leave it alone
                    JSONArray minors = beaconInfo.getJSONArray("minors");

                    // Only entries with exactly one minor are stored, since a key maps to a single
                    // value.
                    if (minors.length() == 1) {
                        int minor = minors.getInt(0);
                        // Example: uuid "ABC", major 1 and minor 2 give "abc:1:2" after
                        // lowercasing.
                        String hashValue = uuid.concat(":").concat(Integer.toString(major)).concat(":").concat(Integer.toString(minor));
                        hashValue=hashValue.toLowerCase();
                        filterHashMap.put(key, hashValue);
                    } else
                        if (MSTCentralManager.ERROR)
                            MistLog.e(MSTCentralManager.tag, "For a third party beacon, minor array count is incorrectly equal to " + minors.length());

                }
            }catch (JSONException exception){
                if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "JSONException in putHashValueInList() of MistFilterManager");
            }
        }
    }


    /*
    Internal function that takes a AP type beacon and the outputs the hashmap for the same
     */
    private static void processAPNamespaceInstance(JSONObject beaconInfo, String type){

        try {
            if(type.equalsIgnoreCase(TYPE_AP) && beaconInfo.has("uuid") && beaconInfo.has("major") && beaconInfo.has("minors")){
                //AP type. Process the hashvalue now
                String uuid = beaconInfo.getString("uuid");
                int major = beaconInfo.getInt("major");

                //minor is an array here
                JSONArray minors = beaconInfo.getJSONArray("minors");

                //Update the VBLE list here based on uuid+major+minor this is used to process raw VBLEs.
                if(minors != null && minors.length() >0) {
                    // Every minor goes into the VBLE list, in the given order.
                    int[] minorsList = new int[minors.length()];

                    for (int i = 0; i < minors.length(); i++) {
                        minorsList[i] = minors.getInt(i);
                    }
                    updateListOfVBLEs(uuid, major, minorsList);
                }

                //Now make the hash map with the corresponding namespace+instance
                String majorString = integerToHexString(major, true);
                if (minors != null && minors.length() > 0) {
                    for (int index = 0; index < minors.length(); index++) {
                        int minor = minors.getInt(index);
                        String hashValue = uuid.concat(":").concat(Integer.toString(major)).concat(":").concat(Integer.toString(minor));
                        hashValue = hashValue.toLowerCase();
                        String byteSwappedMinorString = integerToHexString(minor, true);
                        // The first 23 characters of a dashed uuid hold 20 hex digits once the
                        // dashes are gone, the 10-byte Eddystone namespace. For example,
                        // "12345678-9abc-def0-1234-..." becomes "123456789abcdef01234". A uuid
                        // shorter than 23 characters throws StringIndexOutOfBoundsException, which
                        // the JSONException handler does not catch.
                        String namespace = uuid.substring(0, 23).replace("-","");
                            namespace=namespace.toLowerCase();

                        // Example: major 1 and minor 2 give "0100" + "0200" + "0000" =
                        // "010002000000". The whole key is then 32 hex digits.
                        String minorByteSwapInstance = majorString.concat(byteSwappedMinorString).concat(EDDY_UID_INSTANCE_PADDING_FOR_MIST_VBLES);
                            minorByteSwapInstance=minorByteSwapInstance.toLowerCase();
                        String key = namespace.concat(minorByteSwapInstance);
                        // This key must match the lowercase namespace + instance that
                        // getParametersForBeacon builds for received Eddystone-UID beacons.
                        filterHashMap.put(key, hashValue);
                    }
                }
            }
        }catch (JSONException e) {
            if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "JSONException in processAPNamespaceInstance() of MistFilterManager");

        }

    }

    /*
    Internal function to update the VBLE list every time we see a new uuid/major/minor list
     */
    private static void updateListOfVBLEs(String uuid, int major, int[] minors){

        if(listOfVBLEs == null){
            listOfVBLEs = new HashMap<String, SparseArray<int[]>>();
        }

        if(listOfVBLEs.containsKey(uuid)){
            SparseArray<int[]> majorMinorList = listOfVBLEs.get(uuid);
            if(majorMinorList.indexOfKey(major) > -1) {
                //make up unique set for (major + minor)
                int[] minorList = majorMinorList.get(major);
                // Merges old and new minors, sorted and without duplicates; for example, {3,1} and
                // {2,3} give {1,2,3}.
                TreeSet<Integer> orderedMinorSet = new TreeSet<>();
                orderedMinorSet.addAll(Ints.asList(minorList));
                orderedMinorSet.addAll(Ints.asList(minors));
                int[] minorListUpdated = new int[orderedMinorSet.size()];
                int index = 0;
                for (Integer integer:
                        orderedMinorSet) {
                    minorListUpdated[index++] = integer;
                }
                majorMinorList.put(major, minorListUpdated);
                listOfVBLEs.put(uuid, majorMinorList);
            } else { //uuid exists. major does not.
                // Stores the given array as is, unsorted and not copied.
                majorMinorList.put(major, minors);
                listOfVBLEs.put(uuid, majorMinorList);
            }
        } else {
            //add the new uuid and new minor list
            SparseArray<int[]> majorMinorList = new SparseArray<int[]>();
            majorMinorList.put(major, minors);
            listOfVBLEs.put(uuid, majorMinorList);

        }
    }

    /**
     * Keeps only the low 16 bits as four uppercase hex digits, with the two bytes swapped when
     * byteSwap is set. For example, 258 gives "0102", or "0201" swapped, and -1 gives "FFFF".
     */
    private static String integerToHexString(int value, boolean byteSwap){

        String valueString = String.format("%04X", value & 0xFFFF);
        if (byteSwap) {
            return valueString.substring(2, 4).concat(valueString.substring(0, 2));
        } else {
            return String.format("%04X", value & 0xFFFF);
        }
    }

    /*
    Function to process the iBeacon input to make it key. uuid + major + minor
     */
    private static String keyForiBeacon(JSONObject iBeaconInfo){
        try {
            // All three fields are required, else null. The key is the uuid followed by the
            // decimal major and minor, each after a colon, the same form getParametersForBeacon
            // builds for received iBeacons.
            if (iBeaconInfo != null && iBeaconInfo.has("ibeacon_uuid") && iBeaconInfo.has("ibeacon_major") && iBeaconInfo.has("ibeacon_minor")) {
                String uuid = iBeaconInfo.getString("ibeacon_uuid");
                int major = iBeaconInfo.getInt("ibeacon_major");
                int minor = iBeaconInfo.getInt("ibeacon_minor");
                return uuid.concat(":").concat(Integer.toString(major)).concat(":").concat(Integer.toString(minor));
            }
        }
        catch (JSONException e) {
            if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "JSONException in keyForiBeacon() of MistFilterManager");

        }
        return null;
    }

    /*
    Function to process the Eddystone UID to make the key. namespace + instance,
     */
    private static String keyForEddystoneUID(JSONObject eddystoneUIDInfo) {
        try {
            //Use Namespace and instance only. We do not care about ranging_Data.
            if (eddystoneUIDInfo != null && eddystoneUIDInfo.has("eddystone_namespace") && eddystoneUIDInfo.has("eddystone_instance") ) {
                String namespace = eddystoneUIDInfo.getString("eddystone_namespace");
                String instance = eddystoneUIDInfo.getString("eddystone_instance");
                return namespace.concat(instance);
            }
        }
        catch (JSONException e) {
            if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "JSONException in keyForEddystoneUID() of MistFilterManager");
        }
        return null;
    }

    /*
    Function to compare the beacon aginst the locally kept hashmap and sendup likewise
     */
    private static boolean isKeyAlreadyThere(String key){
        // False when the map is null.
        return (filterHashMap != null && filterHashMap.containsKey(key));
    }

    /*
    Function to take an jsonobject and recreate the http request params. passes it up as jsonobject.
    !!!!!!!!!!!!!!!!!PLEASE KEEP THE TYPE AND REQUIREBLE PARAMETERS FILLED IOT SUCCEEDE!!!!!!!
     */
    protected static JSONObject getParametersForBeacon(JSONObject beaconInfo){
        // Received beacons carry namespace/instance or uuid/major/minor, not the config field
        // names. Returns uuid, major and minor from the filter map, or null for other types,
        // missing fields, or a beacon not in the map.
        try {
            if(beaconInfo != null && beaconInfo.has("type")){
                String type = beaconInfo.getString("type");
                switch(type){
                    case TYPE_EDDY_UID:
                        //send namespace and instance
                        if(beaconInfo.has("namespace") && beaconInfo.has("instance")){
                            String namespace = beaconInfo.getString("namespace");
                                namespace = namespace.toLowerCase();
                            String instance = beaconInfo.getString("instance");
                                instance = instance.toLowerCase();
                            String key = namespace.concat(instance);
                            JSONObject paramJson = processHashForBeaconReceived(beaconInfo, key);
                            if(paramJson != null)
                                return paramJson;
                        }
                        else{
                            if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "Beacon does not have the parameters required for "+beaconInfo);
                        }
                        return null;

                    case TYPE_IBEACON:
                        //send uuid major and minor
                        if(beaconInfo.has("uuid") && beaconInfo.has("major") && beaconInfo.has("minor")){
                            String uuid = beaconInfo.getString("uuid");
                                uuid = uuid.toLowerCase();
                            int major = beaconInfo.getInt("major");
                            int minor = beaconInfo.getInt("minor");
                            // Only the uuid is lowercased; major and minor are digits, so the
                            // result matches the lowercased config key.
                            String key = uuid.concat(":").concat(Integer.toString(major)).concat(":").concat(Integer.toString(minor));
                            JSONObject paramJson = processHashForBeaconReceived(beaconInfo, key);
                            if(paramJson != null)
                                return paramJson;
                        }
                        else{
                            if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "Beacon does not have the parameters required for "+beaconInfo);
                        }
                        return null;
                    case TYPE_EDDY_URL:
                        return null;
                    case TYPE_AP:
                        return null;
                    default:
                        return null;
                }
            }
        }
        catch (JSONException e) {
            if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "JSONException in getParametersForBeacon() of MistFilterManager");

        }

        return null;
    }

    @Nullable
    private static JSONObject processHashForBeaconReceived(JSONObject beaconInfo, String key) throws JSONException {
        // A key absent from the map means the beacon is not in the current org's config.
        if(isKeyAlreadyThere(key)){
            String hashValue = filterHashMap.get(key);
            String [] hashArray = hashValue.split(":");
            // Values stored by this class always split into three parts unless the uuid itself
            // holds a ':'.
            if(hashArray.length == 3){
                JSONObject paramJson = new JSONObject();
                paramJson.put("uuid",hashArray[0]);
                // major and minor go out as strings, not numbers.
                paramJson.put("major",hashArray[1]);
                paramJson.put("minor",hashArray[2]);
                return paramJson;
            }
            else{
                if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "Filter table doesn't have hash in the right format " + hashValue);
            }
        } else {
            if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "Filtering out this beacon " + beaconInfo + "not belong to this org");

        }
        return null;
    }




}
