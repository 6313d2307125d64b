/*
 * Reports request handles as they are issued and answered, measured latency, and the counts of
 * unanswered and timed-out requests.
 */
package com.dranotia.android;

/**
 * Callbacks from MistCommonManager about request/response bookkeeping and latency.
 */
public interface MistCommonManagerListener {

    void onHandleForRequest(int handle, String messageDate);

    void onHandleForResponse(int handle);

    void didUpdateLatency(long latencyMs, long seqNum, long websocketNum, String serverResponse);

    void didUpdateOverallUnansweredRequestsCount(long count);

    void didUpdateTimedOutRequests(long count);
}
