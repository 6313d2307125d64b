/*
 * Declares callbacks through which an implementer receives debug counters and statistics:
 * unanswered, timed-out and no-response counts, send and scan-restart rates, packet counts, RF
 * recording results and heading data, with no call order implied here.
 */
package com.dranotia.android;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Listener interface for debug information.
 */
public interface MSTCentralManagerDebugListener {

    void onUnansweredCountUpdated(long unAnsweredCount, Date timestamp);

    void onBeaconsSent(JSONArray jsonArray);

    void onPleAndInterceptUpdate(int interceptRate, int pleCount);

    void onSendRateUpdate(long sendRate);

    void onRestartScanRateUpdate(long restartScanRate);

    void onRequestInTimeInt(long requestInTimeCount);

    void onRequestInTimeIntHistoric(HashMap<String,Integer> requestInTimeCount);

    void onTimedOutRequestCountUpdated(long timedOutRequestCount, Date timestamp);

    void onPacketsEgressUpdated(double packetsEgress, Date timestamp);

    void onOSProvidedPacketStatsUpdated(double osProvidedReceived, double osProvidedSent, Date timestamp);

    /**
     * Unlike the other stats callbacks, this one passes its timestamp as a String rather than a
     * Date.
     */
    void onLocationPacketStatsUpdated(long received, long sent, String timestamp);

    void onMessageSentWithNoResponseCountUpdated(int count);

    void onNoInternetCountUpdated(double count);

    void onStartRFRecordingResponse(String errorMessage, boolean success, String details);

    void onStopRFRecordingResponse(boolean success, String downloadUrl, int avgScanPeriod);

    /**
     * In this parameter order isMoving sits between currentX and currentY, so implementers must
     * not assume x and y are adjacent.
     */
    void onDRInfoUpdated(String heading, double latency, double duration, double confidence, double currentX, boolean isMoving, double currentY);

    void didUpdateHeading(double magneticHeading, int headingOrientation, float[] headingRawVector);
}
