package com.dranotia.android;
import android.os.Handler;

import com.google.android.gms.maps.model.LatLng;
import com.dranotia.android.logging.MistLog;
import com.dranotia.android.logging.MistLoggingLevelListener;
import java.util.Date;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives websocket, REST, beacon, sensor, logging and virtual beacon callbacks, and reports
 * location, errors and status to the app through up to three listeners.
 */
public class MSTCentralManager implements MistWebSocketListener,
        MistRestApiQueryResponseListener, MistBeaconManagerListener,
        MistCommonManagerListener, MistSensorManagerListener,
        MistLoggingLevelListener, MistVirtualBeaconListener
{
	private static int OS_LOCATION_THRESHOLD = 8; // Number of unanswered
	// requests before
	// switching to OS
	// Location (OS Hybrid)
	private static int DEAD_RECKONING_THRESHOLD = 2; // Number of unanswered
	// requests before using
	// the last known location
	private static int HEALTH_CHECK_THRESHOLD = 8; // Number of unanswered
	// requests before starting
	// a health check
	public static boolean ERROR          = logLevel > 0; // Used
	// for
	// debugging
	// purposes
	public static boolean INFO           = logLevel > 2; // Used
	// for
	// debugging
	// purposes
	private volatile Handler healthHandler;
	public static boolean DEBUG          = logLevel > 3; // Used
	// for
	// debugging
	// purposes
	protected static String tag                              = "MSTCentralManager";
	private boolean shouldSendMetricsNow;

	public boolean shouldCompressData  = true;
	private String beaconsNotOnMap        = null;

	private MSTCentralManagerListener           mstCentralManagerListener;
	private MSTCentralManagerIndoorOnlyListener mstCentralManagerIndoorOnlyListener;
	private MSTCentralManagerDebugListener      mstCentralManagerDebugListener;
	MistLoggingMetricsHub mistLoggingMetricsHub;
	private MistWebSocketManager     webSocketManagerProducer;
	private volatile boolean isConnected;
	private          LatLng                      location;
	private          MSTPoint                    relativeLocation;
	/**
	 * Taken by sendAppModifiedLocation around building and sending the message.
	 */
	private final Lock lock                    = new ReentrantLock();
	private JSONObject                messageObject      = new JSONObject();
	private String                    logTopic;
	private String topic; // This is the topic to subscribe to (with
	// variables to fill in)
	private LatLng                    mapOrigin;
	private MSTMap                    mstMap;
	/**
	 * Unanswered request count checked against the thresholds. Exactly 2 replays the last known
	 * location, 9 or more starts a health check, and 11 or more can switch to OS location.
	 */
	private int numMessageSentWithNoResponseCounter;
	public boolean shouldSwitchToOSLocation;    // Set this to true to
	// switch to OS Location when Mist does not respond
	public boolean shouldSendLocationResponseAlways   = true;
	private boolean isSendingHealthCheck= false;
	private boolean isDeadReckoning;
	private boolean isLastKnownLocationResponsePossible = false;

	// Health check mechanism
	private boolean     didReceiveHealthCheckPingResponse = false;
	/**
	 * 0 means no health check has passed yet; otherwise this holds a System.currentTimeMillis
	 * value.
	 */
	private double      lastHealthCheckPass;
	/**
	 * Number of 100 ms polling ticks left before a health check times out.
	 */
	private int         healthCheckCounter                = 500;
	private ScheduledExecutorService    scheduledExecutorServiceHealthCheck;
	private ScheduledFuture             scheduledFutureHealthCheck;
	private long timeOfLastEpResponse = 0;

	private LatLng appModifiedLocationLatLong;
	/**
	 * -1 marks an unset position; didAppModifiedLocationXY records whether
	 * sendAppModifiedLocationXY has been called.
	 */
	private double appModifiedLocationX          = -1;
	private double appModifiedLocationY          = -1;
	private boolean didAppModifiedLocationXY    = false;

	/**
	 * Method will send the metrics for the location request.
	 * @param date Date of the response to the location request
	 */
	private void sendMetrics(JSONObject deviceInformation, String date) {
		if (mistLoggingMetricsHub.shouldSendMetrics()) {
			try {
				if (date != null) {
					// metricsObject is the caller's deviceInformation object itself, so the added
					// Topic and Baseline keys stay in it after return.
					JSONObject metricsObject = deviceInformation;
					metricsObject.put("Topic",
							logTopic.replace("logs", "stats"));
					if (getAppName() != null && getAppVersion() != null) {
						if(getAppName().equalsIgnoreCase("Unknown"))
							metricsObject.put("AppID", getAppName().concat(" ").concat(getAppVersion()));
					}
					if (shouldSendMetricsNow) {
						metricsObject.put("Baseline", true);
					}
					if (DEBUG)
						MistLog.d(tag, "Sending metrics " + metricsObject
								+ " to " + logTopic.replace("logs", "stats"));
					webSocketManagerProducer.sendMetrics(metricsObject);
					if (DEBUG)
						MistLog.d(tag, "Sending Metric " + metricsObject);
					// Baseline is sent once; clearing both copies of the flag keeps the hub and
					// this class in step.
					shouldSendMetricsNow = false;
					mistLoggingMetricsHub.shouldSendMetricsNow = shouldSendMetricsNow;
				}
				}catch (JSONException e) {
				if (ERROR)
					MistLog.e(tag, "JSONException sendMetrics. "
							+ e.getMessage());
			}
			// The counter resets even when date is null or building the message failed, so those
			// rounds are dropped rather than retried.
			mistLoggingMetricsHub.metricsCounter = 0;
		}
	}

	/**
	 * Method will send the logs for the location request.
	 * @param date Date of the response to the location request
	 */
	private void sendLogs(JSONObject deviceInformation, String date) {
		if (mistLoggingMetricsHub.shouldLoggingOccur) {
			try {
				if (date != null) {
					// logsObject is the caller's deviceInformation object, so Topic and Message
					// remain in it after return.
					JSONObject logsObject = deviceInformation;
					logsObject.put("Topic", logTopic);
					if (getAppName() != null && getAppVersion() != null) {
						if(getAppName().equalsIgnoreCase("Unknown"))
							logsObject.put("AppID", getAppName().concat(" ").concat(getAppVersion()));
					}
					logsObject.put("Message",
							mistLoggingMetricsHub.getLogMessage());
					if (DEBUG)
						MistLog.d(tag, "Sending logs " + logsObject + " to "
								+ logTopic);
					webSocketManagerProducer.sendLogs(logsObject);
					if (DEBUG)
						MistLog.d(tag, "Sending Logs " + logsObject);
				}
			} catch (JSONException e) {
				if (ERROR)
					MistLog.e(tag, "JSONException sendLogs. " + e.getMessage());
			}
			// Logging is switched off and beaconsNotOnMap cleared whether or not anything was
			// sent.
			mistLoggingMetricsHub.shouldLoggingOccur = false;
			beaconsNotOnMap = null;
		}
	}


	private double sensorAverage(JSONArray sensorInformation) {
		// Average magnitude of the (X, Y, Z) samples
		double sumSq = 0;
		double count = sensorInformation.length();
		double xSummed = 0;
		double ySummed = 0;
		double zSummed = 0;
		double aveX, aveY, aveZ;
		for (int i = 0; i < sensorInformation.length(); i++) {
			try {
				JSONObject sensorObj = sensorInformation.getJSONObject(i);
				double xVal = sensorObj.getDouble("X");
				double yVal = sensorObj.getDouble("Y");
				double zVal = sensorObj.getDouble("Z");
				sumSq = sumSq + Math.sqrt(Math.pow(xVal, 2) + Math.pow(yVal, 2) + Math.pow(zVal, 2));
				xSummed += xVal;
				ySummed += yVal;
				zSummed += zVal;
			} catch (JSONException e) {
				continue;
			}
		}

		// The result is the mean magnitude sqrt(x² + y² + z²) of the samples; one sample (3, 4, 0)
		// gives 5. An empty array gives 0/0, which is NaN in double arithmetic.
		double rms = sumSq / count;
		aveX = xSummed / count;
		aveY = ySummed / count;
		aveZ = zSummed / count;

		return rms;
	}

	// ----------------------------------------------------- //
	// ---------------- Dead Reckoning -------------------- //
	// ----------------------------------------------------- //

	/**
	 * Method to see if an in session dead reckoning request / response should
	 * start
	 */
	private boolean shouldDeadReckoningStart() {
		return false;
	}

	private void checkIfDeadReckoningCanStart(String message) {
	}

	/**
	 * Picks a recovery step from numMessageSentWithNoResponseCounter. Above HEALTH_CHECK_THRESHOLD
	 * (9 or more unanswered) a health check starts, unless one passed within the last 8 seconds.
	 * lastHealthCheckPass is in milliseconds and is divided down to seconds for that test. Exactly
	 * 2 unanswered replays the last known location.
	 */
	private void checkIfCorrectiveActionNeedsToBeTaken() {
		// ------------------ FOR DEBUG ------------------//
		if (mstCentralManagerDebugListener != null) {
			mstCentralManagerDebugListener
			.onMessageSentWithNoResponseCountUpdated(numMessageSentWithNoResponseCounter);
		}
		// ------------------ FOR DEBUG ------------------//

		System.out.println("Request Connection Check: Unanswered requests = "
				+ numMessageSentWithNoResponseCounter
				+ " Last Health Check pass: "
				+ (System.currentTimeMillis() - lastHealthCheckPass)/1000.0
				+ " isSendingHC = " + (isSendingHealthCheck ? "true" : "false"));

		// Figure out if a health check is needed
		if (
				numMessageSentWithNoResponseCounter > 0
				&& numMessageSentWithNoResponseCounter > HEALTH_CHECK_THRESHOLD
				&&
				( // Initially health check has not been done yet
						lastHealthCheckPass == 0
						// Last health check passed long enough ago
						|| (System.currentTimeMillis() - lastHealthCheckPass) / 1000 > HEALTH_CHECK_THRESHOLD)) {
			System.out.println("Socket: numMessageSentWithNoResponseCounter > " + HEALTH_CHECK_THRESHOLD);
			// Skip health check if already waiting for a response
			if (
					!isSendingHealthCheck
					) {
				// This blocks a second check while one is polling; it is cleared when
				// waitForHealthPong finishes.
				isSendingHealthCheck= true;
				// Resetting to 500 makes the first sendHealthCheckPings call see a multiple of
				// 100, so a burst goes out at once.
				healthCheckCounter = 500;
				System.out.println("Socket: RESETTTING!!! Resetting health check counter. Unanswered: " + numMessageSentWithNoResponseCounter);
				didReceiveHealthCheckPingResponse = false;
				sendHealthCheckPings();
				waitForSometimeForHealthResponse();
			}
		} else if (numMessageSentWithNoResponseCounter <= DEAD_RECKONING_THRESHOLD
				&& numMessageSentWithNoResponseCounter > 1
				) {
			if (DEBUG)
				MistLog.d(tag, "Sending the last known location");
			// use relative estimate from last good result
			if (!isDeadReckoning && isLastKnownLocationResponsePossible
					&& this.relativeLocation != null
					&& this.relativeLocation.x != 0 && this.relativeLocation.y != 0
					&& this.mstMap != null) {
						MSTMap [] lastKnownMapArray = new MSTMap[1];
				lastKnownMapArray[0] = this.mstMap;
				if (DEBUG) {
					MistLog.d(tag, "DEBUG:Last known x = " + this.relativeLocation.x
							+ ", y = " + this.relativeLocation.y + ". motion = "
					+ (this.relativeLocation.hasMotion? "true" : "false"));
				}
				// Each replay adds 1000 to latency, so the reported staleness grows with every
				// unanswered round.
				this.relativeLocation.latency += 1000;// starts drifting
				Date date = new Date();

				if (this.mstCentralManagerListener != null){
					this.mstCentralManagerListener.onRelativeLocationUpdated(
					this.relativeLocation,
					lastKnownMapArray,
					date);

					// Integer division by 1000 truncates, so elapsed times of 0, 1 and 2 whole
					// seconds pass this test. The effective window is just under 3 seconds, not
					// 2.2.
					if (((System.currentTimeMillis() - timeOfLastEpResponse) / 1000) < 2.2){// 2.2 seconds
						if (mstCentralManagerDebugListener != null){
								this.mstCentralManagerListener.onRelativeLocationUpdated(
								this.relativeLocation,
								(new MSTMap [] {this.mstMap}),
								new Date());
						}
					}
					this.mstCentralManagerListener.onLocationUpdated(this.location,
							lastKnownMapArray,
							SourceType.LASTKNOWN, date);
				}
				if (this.mstCentralManagerIndoorOnlyListener != null) {
					this.mstCentralManagerIndoorOnlyListener.onRelativeLocationUpdated(
							this.relativeLocation, lastKnownMapArray, date);
				}
			}
		}
	}

	private void reportInvalidLocationResponse() {
		// Based on the number of requests free, report an invalid response
		// Also switch to OS location if there is no response from Mist server
		if (this.shouldSendLocationResponseAlways && this.shouldSwitchToOSLocation && numMessageSentWithNoResponseCounter > OS_LOCATION_THRESHOLD + 2) {
			if (this.mstCentralManagerListener != null){
				this.mstCentralManagerListener.onMistErrorReceived("No response from Mist. Switching to OS Location", new Date());
			// Send OS Location
				this.mstCentralManagerListener.onLocationUpdated(getCurrentOSLocation(), null, SourceType.OS, new Date());
			}
			if (this.mstCentralManagerIndoorOnlyListener != null) {
				this.mstCentralManagerIndoorOnlyListener.onMistErrorReceived("No response from Mist. Switching to OS Location", new Date());
			}
		}
	}

	private void sendHealthCheckPings() {
		// Pings go out only when the counter is a multiple of 100. Counting down from 500 that
		// gives bursts at 500, 400, 300, 200, 100 and 0, about one second apart. Each burst sends
		// three pings, three time requests and three client information calls.
		if (healthCheckCounter%100 == 0) {
			for (int i=0; i< 3; i++){
				webSocketManagerProducer.sendHealthCheckPing(); // health check ping over the websocket
				webSocketManagerProducer.sendTimeRequest();
				getClientInformation();
			}
		}
	}

	Runnable waitForHealthPong = new Runnable(){
		@Override
		public void run(){
			if (healthHandler != null) {
				// The next tick is queued before the work, so polling continues by default. The
				// finish branch must remove this already queued callback or the runnable keeps
				// running.
				healthHandler.postDelayed(this, 100);
			}
			healthCheckCounter--;
			sendHealthCheckPings();
			// healthCheckCounter starts at 500 and drops by one per 100 ms tick, so without a pong
			// the check ends when it reaches -1, after about 501 ticks or roughly 50 seconds.
			if (healthCheckCounter < 0 || didReceiveHealthCheckPingResponse) {
				System.out.println("Socket: CANCEL as didReceiveHealthCheckPingResponse = " + (didReceiveHealthCheckPingResponse ? "true" : "false"));

				// Stop polling once the health check is finished
				if (healthHandler != null) {
					healthHandler.removeCallbacks(this);
				}
				if (scheduledFutureHealthCheck != null) {
					scheduledFutureHealthCheck.cancel(true);
				}
				scheduledFutureHealthCheck = null;
				scheduledExecutorServiceHealthCheck = null;
				isSendingHealthCheck = false;

				// A timeout disconnects the socket and marks it down. A pass instead stamps
				// lastHealthCheckPass, which holds off the next check for 8 seconds.
				if (!didReceiveHealthCheckPingResponse) {
					webSocketManagerProducer.disconnect();
					isConnected = false;
					if (getEnabledPacketLogging())
						Utils.saveLogInFile(
								"packet_timestamp.txt",
								Utils.getDateString() + "\twaitForHealthPong didReceiveHealthCheckPingResponse false"
										,
								"WebSocket Client Timestamp\t Message|MessageObject Timestamp\t Seq Number");
				} else {
					lastHealthCheckPass = System.currentTimeMillis();
					if (mstCentralManagerListener != null) {
						mstCentralManagerListener
								.receivedLogMessageForCode(
										"Health check passed",
										MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeHealthCheck);
					}
					if (mstCentralManagerIndoorOnlyListener != null) {
						mstCentralManagerIndoorOnlyListener
								.receivedLogMessageForCode(
										"Health check passed",
										MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeHealthCheck);
					}
				}
			} else if (healthCheckCounter%800 == 0 && !didReceiveHealthCheckPingResponse) {
				System.out.println("Socket: HealthCheckCounter: " + healthCheckCounter);
				if (webSocketManagerProducer != null) {
					webSocketManagerProducer.flushOutStream();
				}
			}
		}
	};

	/**
	 * Method will start polling for a health check response on the health
	 * handler
	 */

	private synchronized void waitForSometimeForHealthResponse() {
		if (INFO){
			MistLog.i(tag, "Sent health check ping, waiting");
		}
		if (this.mstCentralManagerListener != null) {
			this.mstCentralManagerListener
			.receivedLogMessageForCode(
					"Sent health check ping, waiting",
					MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeHealthCheck);
		}
		if (this.mstCentralManagerIndoorOnlyListener != null) {
			this.mstCentralManagerIndoorOnlyListener
					.receivedLogMessageForCode(
							"Sent health check ping, waiting",
							MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeHealthCheck);
		}
		if(healthHandler != null) {
			healthHandler.post(waitForHealthPong);
		}
	}

	/**
	 * Method will send a location set by the app as latitude / longitude.
	 */
	public void sendAppModifiedLocation(LatLng modifiedLocation) {
		JSONObject basicDeviceInfo;
		try{
			// The lock is released in finally, also when a NullPointerException is caught and
			// logged.
			lock.lock();
			appModifiedLocationLatLong = modifiedLocation;
			basicDeviceInfo = basicDeviceInfo();
			if (isConnected && mstMap != null && mstMap.mapId != null
					&& appModifiedLocationLatLong != null) {
				try {

					JSONObject messageObject = basicInformation(basicDeviceInfo, false);
					// The zone topic is the client topic with "mobile-client" replaced by
					// "ondemand-location-zone".
					messageObject.put("Topic", topic.replace("mobile-client", "ondemand-location-zone"));
					messageObject.put("Type", "BLE");
					messageObject.put("MapName", mstMap.mapId);
					messageObject.put("Latitude", modifiedLocation.latitude);
					messageObject.put("Longitude", modifiedLocation.longitude);

					JSONObject last_coordinates = new JSONObject();
					// The same position is sent both as map X/Y computed from mapOrigin and as raw
					// latitude/longitude.
					last_coordinates.put("X",
							this.getXWithMapOrigin(this.mapOrigin, modifiedLocation));
					last_coordinates.put("Y",
							getYWithMapOrigin(this.mapOrigin, modifiedLocation));

					messageObject.put("Estimate", last_coordinates);

					last_coordinates = new JSONObject();
					last_coordinates.put("Lat", modifiedLocation.latitude);
					last_coordinates.put("Long", modifiedLocation.longitude);

					messageObject.put("EstimateLatLong", last_coordinates);

					if (mstCentralManagerListener != null) {
						mstCentralManagerListener
								.receivedLogMessageForCode(
										"Begin sending app modified location",
										MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeSentJSON);
					}
					if (mstCentralManagerIndoorOnlyListener != null) {
						mstCentralManagerIndoorOnlyListener
								.receivedLogMessageForCode(
										"Begin sending app modified location",
										MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeSentJSON);
					}
					if (shouldCompressData){
						webSocketManagerProducer.sendAppModifiedLocation(MistCompression.getCompressedStream(messageObject));
						// send a compressed stream
					}
					else{
						webSocketManagerProducer.sendAppModifiedLocation(messageObject);
					}

				} catch (JSONException e) {
					if (ERROR)
						MistLog.e(tag,
								"JSON Extraction error while sending location request. "
										+ e.getMessage());
				}
			} else {
				if (DEBUG) {
					if(isConnected){
						MistLog.d(tag, "MSTMap is null or MSTMap object has a null id");
					}else {
						MistLog.d(tag, "Connection is down");
					}
				}
			}
		}catch (NullPointerException e){
			if(ERROR){
				MistLog.e(tag, "NPE in sendAppModifiedLocationLatLong when modifiedLocation = " + modifiedLocation + " and appModifiedLocationLatLong = " + appModifiedLocationLatLong );
			}
		}finally{
			lock.unlock();
		}
	}

	/**
	 * Method will send a location set by the app as X / Y on the map.
	 */
	public void sendAppModifiedLocationXY(double x, double y) {
		JSONObject basicDeviceInfo = basicDeviceInfo();
		// The values are stored even when the connection or map check below fails and nothing is
		// sent.
		appModifiedLocationX = x;
		appModifiedLocationY = y;
		didAppModifiedLocationXY = true;
		if (isConnected && mstMap != null && mstMap.mapId != null) {
			try {

				JSONObject messageObject = basicInformation(basicDeviceInfo, false);
				messageObject.put("Topic", topic.replace("mobile-client", "ondemand-location-zone"));
				messageObject.put("Type", "BLE");
				messageObject.put("MapName", mstMap.mapId);

				JSONObject last_coordinates = new JSONObject();
				last_coordinates.put("X", appModifiedLocationX);
				last_coordinates.put("Y", appModifiedLocationY);

				messageObject.put("Estimate", last_coordinates);

				if (mstCentralManagerListener != null) {
					mstCentralManagerListener
							.receivedLogMessageForCode(
									"Begin sending app modified location",
									MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeSentJSON);
				}
				if (mstCentralManagerIndoorOnlyListener != null) {
					mstCentralManagerIndoorOnlyListener
							.receivedLogMessageForCode(
									"Begin sending app modified location",
									MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeSentJSON);
				}
				if (shouldCompressData){
					webSocketManagerProducer.sendAppModifiedLocation(MistCompression.getCompressedStream(messageObject));
					// sends a compressed stream
				}
				else{
					webSocketManagerProducer.sendAppModifiedLocation(messageObject);
				}

			} catch (JSONException e) {
				if (ERROR)
					MistLog.e(tag,
							"JSON Extraction error while sending location request. "
									+ e.getMessage());
			}
		} else {
			if (DEBUG) {
				if(isConnected){
					MistLog.d(tag, "MSTMap is null or MSTMap object has a null id");
				}else {
					MistLog.d(tag, "Connection is down");
				}
			}
		}
	}

}
