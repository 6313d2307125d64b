/*
 * Tracks outgoing requests by handle id so that response latency and timeouts can be reported to a
 * listener. setUnansweredRequest records the request time and ids and then scans for stale
 * entries. setReceivedResponse matches a response to its request, reports the latency, removes the
 * entry and reports the current counts. Both maps are created lazily, so the getters return null
 * until the relevant method has run.
 */
package com.dranotia.android;

import android.annotation.SuppressLint;

import com.dranotia.android.logging.MistLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class MistCommonManager {

	public static final String TAG = MistCommonManager.class.getSimpleName();
	private static final int TIME_OUT_REQUEST_THRESHOLD = 5000;
	/**
	 * Keyed by request handle id. Registering the same handle again replaces the earlier entry.
	 */
	private HashMap<Integer, JSONObject> unansweredRequest;
	/**
	 * Keyed by a counter that increases with each timeout. Entries copied here are not removed
	 * from unansweredRequest.
	 */
	private HashMap<Integer, JSONObject> timedOutRequests;
	private MistCommonManagerListener mistCommonManagerListener;
	
	protected MistCommonManager (MistCommonManagerListener mistCommonManagerListener) {
		this.mistCommonManagerListener = mistCommonManagerListener;
	}

	/**
	 * millisecondsUnix must come from the same clock as System.currentTimeMillis, because
	 * timeoutRequests subtracts the stored time from that clock.
	 */
	@SuppressLint("UseSparseArrays")
	protected void setUnansweredRequest(int requestHandleId, long millisecondsUnix, long requestId, long websocketReqId, boolean isRetried, String message) {

		if (unansweredRequest == null) {
			unansweredRequest = new HashMap<>();
		}

		JSONObject messageValues = new JSONObject();
		try {
			messageValues.put("Time", millisecondsUnix);
			messageValues.put("SeqNum", requestId);
			messageValues.put("WebsocketNum", websocketReqId);
			messageValues.put("isRetry", isRetried);
		} catch (JSONException e) {
			if (MSTCentralManager.ERROR) {
				MistLog.e(TAG, "JSONException in setUnansweredRequest");
			}
		}
		unansweredRequest.put(requestHandleId, messageValues);
		
		if(mistCommonManagerListener != null){
			// The listener is told about the new request before the timeout scan runs.
			mistCommonManagerListener.onHandleForRequest(requestHandleId, message);
		}

		timeoutRequests();
	}
	
	protected void setReceivedResponse(int responseHandleId, long millisecondsUnix, String message) {
		long requestTime = -1;
		long requestId = -1;
		long websocketReqId = -1;
		boolean isRetry = false;
		
		if(mistCommonManagerListener != null){
			mistCommonManagerListener.onHandleForResponse(responseHandleId);
		}
		
		// An unknown handle leaves requestTime at -1, so no latency is reported, but the counts
		// below are still sent.
		if (unansweredRequest != null && unansweredRequest.keySet().contains(responseHandleId)) {
			JSONObject jsonObject = unansweredRequest.get(responseHandleId);
			try {
				if (jsonObject.has("Time")) {
					requestTime = jsonObject.getLong("Time");
				}
				if (jsonObject.has("SeqNum")) {
					requestId = jsonObject.getLong("SeqNum");
				}
                if (jsonObject.has("WebsocketNum")) {
                    websocketReqId = jsonObject.getLong("WebsocketNum");
                }
				if (jsonObject.has("isRetry")) {
					isRetry = jsonObject.getBoolean("isRetry");
				}
			} catch (JSONException e) {
				if (MSTCentralManager.ERROR) {
					MistLog.e(TAG, "JSONException in setReceivedResponse");
				}
			}
		}

		if (requestTime > -1) {
			// Latency is the response time minus the stored request time; for example, a request
			// stored at 1000 ms and answered at 1250 ms gives 250.
			long durationMilisecondsDifference = millisecondsUnix - requestTime;
			if (mistCommonManagerListener != null)
				mistCommonManagerListener.didUpdateLatency(durationMilisecondsDifference, requestId, websocketReqId, message);
			// Only a matched response with a stored time is removed. An entry without "Time" stays
			// in the map.
			unansweredRequest.remove(responseHandleId);
		}

		if (mistCommonManagerListener == null) {
			return;
		}

		if (unansweredRequest != null) {
			mistCommonManagerListener.didUpdateOverallUnansweredRequestsCount(unansweredRequest.size());
		} else {
			mistCommonManagerListener.didUpdateOverallUnansweredRequestsCount(0);
		}

		if (timedOutRequests != null) {
			mistCommonManagerListener.didUpdateTimedOutRequests(timedOutRequests.size());
		} else {
			mistCommonManagerListener.didUpdateTimedOutRequests(0);
		}
	}

	@SuppressLint("UseSparseArrays")
	private void timeoutRequests() {

		if (unansweredRequest != null && unansweredRequest.size() > 0) {
			// If there is something in the unansweredRequest list

			long millisecondsNow = System.currentTimeMillis();
			if (timedOutRequests == null) {
				timedOutRequests = new HashMap<>();
			}

			// Continues numbering from the current map size. For example, with 3 timed-out entries
			// the next one is stored under key 3. This assumes the existing keys run from 0
			// without gaps.
			int timedOutIndex = timedOutRequests.size() - 1;

			Iterator<Map.Entry<Integer, JSONObject>> unansweredRequestIterator = unansweredRequest.entrySet().iterator();
			try{
			while (unansweredRequestIterator.hasNext()) {
				Map.Entry<Integer, JSONObject> pairs = unansweredRequestIterator.next();
				JSONObject value = pairs.getValue();
				if(value.has("Time") && value.has("SeqNum") && value.has("WebsocketNum")) {
					long timeMS = value.getLong("Time");
					long deltaMS = millisecondsNow - timeMS;
					// An entry counts as timed out once it is at least 5000 ms old. The
					// containsValue check stops an entry that is still unanswered from being added
					// again on later scans.
					if (deltaMS >= TIME_OUT_REQUEST_THRESHOLD && !timedOutRequests.containsValue(value)) {
						timedOutIndex++;
						timedOutRequests.put(timedOutIndex, value);
						String message = String.format(Locale.US, "Timing out request with seq#: %d ws#: %d as time delta %d > than %d",
								value.getLong("SeqNum"), value.getLong("WebsocketNum"), deltaMS, TIME_OUT_REQUEST_THRESHOLD);

						if (MSTCentralManager.DEBUG) {
							MistLog.d(this.getClass().getName(), message);
						}
					}
				}
			}
			}catch(JSONException e){
			// A JSON error stops the scan for the rest of the entries in this pass.
			if(MSTCentralManager.DEBUG) {MistLog.d(this.getClass().getName(), "JSONException in timeoutRequests: " + e.getMessage());
			}
			}
		}
	}

	public HashMap<Integer, JSONObject> getUnansweredRequest() {
		return unansweredRequest;
	}

	public HashMap<Integer, JSONObject> getTimedOutRequests() {
		return timedOutRequests;
	}
}
