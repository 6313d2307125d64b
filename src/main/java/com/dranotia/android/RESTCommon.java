/*
 * Classifies raw REST response text by its shape. Each check parses the text with org.json and
 * returns true only when the object, or the first element of an array, has every key expected for
 * one record type. The checks are independent static predicates with no shared state, so callers
 * can try them in any order on the same string. A JSONException inside a check is caught and turns
 * into false rather than propagating.
 */
package com.dranotia.android;

import com.dranotia.android.logging.MistLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RESTCommon {

	    /** 
	    * REST API call Response Parsing - checks for a sites response
		* @param response  JSON data
		* @return isSites  true or false
	    */
	    protected static boolean isSites(String response){
	    	// Stays false for null text, for text that does not start with [ after trimming, for
	    	// an empty array, and for a first element that is not an object.
	    	boolean isSites = false;
	    	JSONArray arrayJSON = null;
	    	JSONObject sitesJSON = null;
	    	// The [ prefix test makes plain objects and error text return false without being
	    	// parsed or logged.
	    	if(response != null && response.trim().startsWith("[")){
	    		try {
					arrayJSON = new JSONArray(response);
					if(arrayJSON.length() > 0)
						sitesJSON = arrayJSON.getJSONObject(0);
				} catch (JSONException e) {
					// Logging is skipped when the text contains ReplyPath or message anywhere.
					// This is a raw substring match, not a key lookup.
					if(!response.contains("ReplyPath"))
					if(!response.contains("message")){
						MistLog.e(MSTCentralManager.tag , "JSON Exception in isSites check");}
				}
	    	}
	    	if(sitesJSON != null){
	    		// Only the first element is checked, and later elements are never inspected. All
	    		// nine keys must be present. has tests only whether a key exists, so a key holding
	    		// JSON null still counts.
	    		if(sitesJSON.has("name") && sitesJSON.has("latlng") && sitesJSON.has("org_id") && sitesJSON.has("modified_time") && sitesJSON.has("country_code") && sitesJSON.has("address") && sitesJSON.has("created_time") && sitesJSON.has("id") && sitesJSON.has("timezone")){
		    		isSites =  true;
		    	} else {
		    		isSites = false;
		    	}
	    	}
	    	return isSites;
	    }
	    
	    /** 
	    * REST API call Response Parsing - checks for a beacons response
		* @param response  JSON data
		* @return isBeacons  true or false
	    */
	    protected static boolean isBeacons(String response){
	    	boolean isBeacons = false;
	    	JSONArray arrayJSON = null;
	    	JSONObject beaconsJSON = null;
	    	// Uses the same [ gate and first-element rule as isSites, but with the beacon key set.
	    	if(response != null && response.trim().startsWith("[")){
		    	try {
		    		arrayJSON = new JSONArray(response);
		    		if(arrayJSON.length() > 0){
		    			beaconsJSON = arrayJSON.getJSONObject(0);
		    		}
				} catch (JSONException e) {
					if(!response.contains("ReplyPath"))
						if(!response.contains("message")){
							MistLog.e(MSTCentralManager.tag , "JSON Exception in isBeacons check");}
				}
	    	}
	    	if(beaconsJSON != null) {
		    	// minors is checked only for presence, not for being an array.
		    	if(beaconsJSON.has("major") && beaconsJSON.has("map_id") && beaconsJSON.has("uuid") && beaconsJSON.has("beam_disabled") && beaconsJSON.has("x") && beaconsJSON.has("y") && beaconsJSON.has("type") && beaconsJSON.has("id") && beaconsJSON.has("minors")){
		    		isBeacons =  true;
		    	} else {
		    		isBeacons = false;
		    	}
	    	}
	    	return isBeacons;
	    }
	    
	    /** 
	    * REST API call Response Parsing - checks for a maps response
		* @param response  JSON data
		* @return isMaps  true or false
	    */
	    protected static boolean isMaps(String response){ 
	    	boolean isMap = false;
	    	JSONArray multiMaps = null;
	    	JSONObject singleMaps = null;
	    	if(MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "isMaps? " + response);
	    	// There is no [ prefix gate here. Text that fails the array parse falls to the outer
	    	// catch and is tried as a single object.
	    	try{
	    		multiMaps = new JSONArray(response);
	    		if(MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "isMaps? JSONArray " + response);
	    			try{
	    				// The null check below is not governed by this if. An empty array leaves
	    				// singleMaps null, and control drops to the final false return.
	    				if(multiMaps.length() > 0)
	    					singleMaps = multiMaps.getJSONObject(0);
	    					if(singleMaps != null){
	    						isMap = isMap(singleMaps);
	    						return isMap;
	    					}
	    			} catch (JSONException e){
	    				// getJSONObject throws when the first element is not an object, for
	    				// example [1]. That case lands here and also ends with false.
	    				if(MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag , "JSON Exception JSONArray in isMaps check");
	    			}
	    	} catch (JSONException e){
	    		try{
	    			// Reached when the text is not a JSON array, for example a lone map object.
	    			singleMaps = new JSONObject(response);
	    			if(MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "isMaps? JSONObject " + response);
	    			if(singleMaps != null){
	    				isMap = isMap(singleMaps);
	    				return isMap;
	    			}
				} catch (JSONException e1) {
					if(MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "isMaps? String" + response);
					// This is the last resort, used when the text is neither an array nor an
					// object. contains matches substrings anywhere, so width is satisfied by
					// width_m and url by thumbnail_url, and the words need not be keys at all.
					if(response.contains("width_m") && response.contains("name") && response.contains("url") && response.contains("height_m") && response.contains("site_id") && response.contains("org_id") && response.contains("ppm") && response.contains("height") && response.contains("width") && response.contains("thumbnail_url") && response.contains("modified_time") &&response.contains("created_time") && response.contains("type") && response.contains("id")){
			    		isMap =  true;
			    		if(MSTCentralManager.DEBUG) MistLog.d("Mist", "isMaps String = true");
			    		return isMap;
			    	} else {
			    		if(MSTCentralManager.DEBUG) MistLog.d("Mist", "isMaps String = false");
				    		return isMap;
				    	}
					}
	    	}
    		if(MSTCentralManager.DEBUG) MistLog.d("Mist", "isMaps default = false");
	    	return isMap;
	    }
	    
	    /**
	     * Key test shared by the array path and the object path. It needs all fourteen map keys,
	     * checked by presence only.
	     */
	    private static boolean isMap(JSONObject obj){
	    	if(obj.has("width_m") && obj.has("name") && obj.has("url") && obj.has("height_m") && obj.has("site_id") && obj.has("org_id") && obj.has("ppm") && obj.has("height") && obj.has("width") && obj.has("thumbnail_url") && obj.has("modified_time") &&obj.has("created_time") && obj.has("type") && obj.has("id")){
	    		if(MSTCentralManager.DEBUG) MistLog.d("Mist", "isMaps = true");
	    		return true;
	    	} else {
	    		if(MSTCentralManager.DEBUG) MistLog.d("Mist", "isMaps = false");
	    		return false;
	    	}
	    }
	    
	    /** 
	    * REST API call Response Parsing - checks for a virtual beacons response
		* @param response  JSON data
		* @return isVirtualBeacons  true or false
	    */
	    protected static boolean isVirtualBeacons(String response){
	    	boolean isVirtualBeacons = false;
	    	JSONArray arrayJSON = null;
	    	JSONObject virtualBeaconsJSON = null;
	    	if(response != null && response.trim().startsWith("[")){		
		    	try {
		    		arrayJSON = new JSONArray(response);
		    		if(arrayJSON.length() > 0){
		    			virtualBeaconsJSON = arrayJSON.getJSONObject(0);
		    		}
				} catch (JSONException e) {
					if(!response.contains("ReplyPath"))
						if(!response.contains("message")){
							MistLog.e(MSTCentralManager.tag , "JSON Exception in isVirtualBeacons check");}
				}
		    	
	    	}
	    	if(virtualBeaconsJSON != null){
		    	// All thirteen keys are required, including message. Because the catch above skips
		    	// logging for text containing message, a failed parse of such text is not logged.
		    	if(virtualBeaconsJSON.has("major") && virtualBeaconsJSON.has("minor") && virtualBeaconsJSON.has("map_id") && virtualBeaconsJSON.has("name") && virtualBeaconsJSON.has("power") && virtualBeaconsJSON.has("x_m") && virtualBeaconsJSON.has("y_m") && virtualBeaconsJSON.has("org_id") && virtualBeaconsJSON.has("message") && virtualBeaconsJSON.has("uuid") && virtualBeaconsJSON.has("x") && virtualBeaconsJSON.has("y") && virtualBeaconsJSON.has("id")){
		    		isVirtualBeacons =  true;
		    	} else {
		    		isVirtualBeacons = false;
		    	}
	    	}
	    	return isVirtualBeacons;
	    }
	    
	    /**
	     * Expects a single JSON object, not an array. Array text or any unparsable text fails the
	     * parse, is always logged, and yields false.
	     */
	    protected static boolean isRFDiagResponse(String response){
	    	boolean isRFDiagResponse = false;
	    	JSONObject rfDiagJSON = null;
	    	try {
	    		rfDiagJSON = new JSONObject(response);
			} catch (JSONException e) {
				MistLog.e(MSTCentralManager.tag, "JSON Exception in isRFDiagResponse check");
			}
	    	if(rfDiagJSON != null){
		    	// All nine keys must be present; their values are not examined.
		    	if(rfDiagJSON.has("is_sitesurvey") && rfDiagJSON.has("name") && rfDiagJSON.has("map_id") && rfDiagJSON.has("sdkclient_uuid") && rfDiagJSON.has("type") && rfDiagJSON.has("start_time") && rfDiagJSON.has("created_time") && rfDiagJSON.has("duration") && rfDiagJSON.has("id")){
		    		isRFDiagResponse =  true;
		    	} else {
		    		isRFDiagResponse = false;
		    	}
	    	}
	    	return isRFDiagResponse;
	    }
}
