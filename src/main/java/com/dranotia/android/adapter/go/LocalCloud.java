/*
 * Wraps the static functions of the Mobile binding behind a lazily created single instance,
 * passing JSON arguments as the bytes of their string form. The store and motion calls skip Mobile
 * entirely for empty input and report false. getDrEstimates and getMapId return what Mobile
 * returns, with estimates parsed back into JSON.
 */
package com.dranotia.android.adapter.go;

import com.dranotia.android.logging.MistLog;

import mobile.Mobile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalCloud {
	private static String tag = "LocalCloud";
	private static LocalCloud instance = null;
	
	/**
	 * Returns false without calling Mobile when the array is empty; otherwise returns whatever
	 * Mobile reports.
	 */
	public boolean storeSiteDevices(JSONArray sitedevices){
		if (sitedevices.length() > 0) {
			return Mobile.storeSiteDevices(sitedevices.toString().getBytes());
		}
		return false;
	}
	
	public boolean storeMapInfo(JSONArray resources) {
		if (resources.length() > 0) {
			return Mobile.storeMapInfo(resources.toString().getBytes());
		}
		return false;		
	}

	public void setUseLE(boolean useLE){ 
		Mobile.setUseLE(useLE);
	}

	public void initializeDR() {
		Mobile.initializeDR();		
	}

	/**
	 * An empty response object is silently dropped, and the caller gets no indication either way.
	 */
	public void storeEpResponse(JSONObject epResp, long time){
		if (epResp.length() > 0) {
			Mobile.storeEpResponse(epResp.toString().getBytes(), time);
		}
	}

	public String getMapId(JSONObject epResp) {
		return Mobile.getMapId(epResp.toString().getBytes());

	}

	/**
	 * A null result from Mobile yields an empty JSONObject rather than null; non-null bytes must
	 * form a JSON object or a JSONException is thrown.
	 */
	public JSONObject getDrEstimates(JSONObject epReq) throws JSONException {
		byte[] estimate = Mobile.getLocationEstimate(epReq.toString().getBytes());
		if (estimate != null){
			System.out.println(estimate);
			return new JSONObject(new String(estimate));
		}
		return new JSONObject();
	}


	/**
	 * Sends the samples as {"LinearAcc": [...]}; null or empty samples, or a failure building the
	 * request, are reported as no motion.
	 */
	public boolean detectMotion(JSONArray laccel){
		if (laccel != null && laccel.length() > 0) {
			JSONObject epReq = new JSONObject();
			try {
				epReq.put("LinearAcc" ,laccel);
			} catch (JSONException e) {
				MistLog.d(tag,"exception in creating motion dection request: "+ e.toString());
				return false;
			}
			return Mobile.detectMotion(epReq.toString().getBytes());		
		}
		return false;
	}
	
	private LocalCloud() {
	}	
	
	/**
	 * Creates the instance on first use and returns that same object afterwards; the private
	 * constructor leaves this as the only way to get one.
	 */
	public static LocalCloud getInstance(){		
		if (instance == null) {			
			instance = new LocalCloud();			
		} 
		return instance;			
	}
	
	public String getDRVersion() {
		return "263894bb2c169094d99ff539cb16314c8771029f";
	}



}
