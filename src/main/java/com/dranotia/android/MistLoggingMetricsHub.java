/*
 * Keeps two kinds of diagnostic bookkeeping. The first is a counter per event type plus a rounded
 * battery level. The second is, for each log type, the last reported message and how many times in
 * a row it has repeated. reportLogMessage records each message and sets shouldLoggingOccur, so a
 * new message is logged at once while repeats stay quiet until their type's threshold is reached;
 * at that point the entry is cleared. getLogMessage builds text from the stored entries, and
 * shouldSendMetrics uses metricsCounter and a random draw to decide whether metrics go out. The
 * maps are plain HashMaps with no locking.
 */
package com.dranotia.android;

import java.util.Date;
import java.util.HashMap;
import java.util.Random;

public class MistLoggingMetricsHub {
    //region Private Fields
    private HashMap<MistLogType, Integer> metricDictionary = new HashMap<MistLogType, Integer>();
    /**
     * Per log type, a three-slot array: [0] time stamp, [1] message text, [2] Integer count of
     * consecutive case-insensitive repeats of that text.
     */
    private HashMap<MistLogType, Object[]> sameLogMessage =
            new HashMap<MistLogType, Object[]>();
    private double batteryLevel = 0.0;
    //endregion
    //region Private Constants
    private static final int METRIC_FREQUENCY = 3600;
    //Log Frequencies
    private static final int ERROR_LOG_FREQUENCY = 10;
    /**
     * Repeat thresholds used by isLogFrequencyMetForMessageType; a type logs again once its stored
     * count reaches its threshold.
     */
    private static final int UNRECOGNIZED_BEACON_LOG_FREQUENCY = 25;
    private static final int UNKNOWN_PACKET_LOG_FREQUENCY = 250;
    private static final int NO_ORG_BEACONS_LOG_FREQUENCY = 10;
    private static final int NO_MIST_LOCATION_LOG_FREQUENCY = 250;
    private static final int CONNECTION_DOWN_LOG_FREQUENCY = 25;
    private static final int ISSUE_PARSING_LOG_FREQUENCY = 200;
    private static final int BEACON_NOT_ON_MAP_LOG_FREQUENCY = 10;

    //endregion
    //region Protected Fields
    protected boolean shouldLoggingOccur = false;
    /**
     * Starting value returned by shouldSendMetrics; when true, every call reports that metrics
     * should be sent.
     */
    protected boolean shouldSendMetricsNow = true;
    /**
     * Read by shouldSendMetrics and never changed in this class.
     */
    protected int metricsCounter = 0;
    //endregion
    MistLoggingMetricsHub() {
        // Seeds every counted type with zero so that increaseMetrics can unbox the stored value
        // without meeting a missing key.
        this.metricDictionary.put(MistLogType.UNRECOGNIZED_BEACON_HEARD, 0);
        this.metricDictionary.put(MistLogType.UNKNOWN_PACKETS, 0);
        this.metricDictionary.put(MistLogType.NO_BEACONS_FROM_ORG_HEARD, 0);
        this.metricDictionary.put(MistLogType.NO_MIST_LOCATION, 0);
        this.metricDictionary.put(MistLogType.CONNECTION_DOWN, 0);
        this.metricDictionary.put(MistLogType.ISSUE_PARSING_JSON, 0);
        this.metricDictionary.put(MistLogType.BEACON_NOT_ON_MAP, 0);
        this.metricDictionary.put(MistLogType.BATTERY, (int) Math.round(this.batteryLevel));
    }

    /**
     * Puts back the same values the constructor seeds, but BATTERY keeps the last known level
     * instead of dropping to zero.
     */
    protected void resetMetricsDictionary() {
        this.metricDictionary.put(MistLogType.UNRECOGNIZED_BEACON_HEARD, 0);
        this.metricDictionary.put(MistLogType.UNKNOWN_PACKETS, 0);
        this.metricDictionary.put(MistLogType.NO_BEACONS_FROM_ORG_HEARD, 0);
        this.metricDictionary.put(MistLogType.NO_MIST_LOCATION, 0);
        this.metricDictionary.put(MistLogType.CONNECTION_DOWN, 0);
        this.metricDictionary.put(MistLogType.ISSUE_PARSING_JSON, 0);
        this.metricDictionary.put(MistLogType.BEACON_NOT_ON_MAP, 0);
        this.metricDictionary.put(MistLogType.BATTERY, (int) Math.round(this.batteryLevel));
    }

    /**
     * Adds one to the counter of a counted type and refreshes BATTERY from batteryLevel; a type
     * with no case is left unchanged.
     */
    protected void increaseMetrics(@SuppressWarnings("unused") MistOriginator originator, MistLogType logType) {
        int log = 0;
        switch (logType) {
            case UNRECOGNIZED_BEACON_HEARD:
                log = this.metricDictionary.get(logType);
                log++;
                this.metricDictionary.put(logType, log);
                break;

            case UNKNOWN_PACKETS:
                log = this.metricDictionary.get(logType);
                log++;
                this.metricDictionary.put(logType, log);
                break;

            case NO_BEACONS_FROM_ORG_HEARD:
                log = this.metricDictionary.get(logType);
                log++;
                this.metricDictionary.put(logType, log);
                break;

            case NO_MIST_LOCATION:
                log = this.metricDictionary.get(logType);
                log++;
                this.metricDictionary.put(logType, log);
                break;

            case CONNECTION_DOWN:
                log = this.metricDictionary.get(logType);
                log++;
                this.metricDictionary.put(logType, log);
                break;

            case ISSUE_PARSING_JSON:
                log = this.metricDictionary.get(logType);
                log++;
                this.metricDictionary.put(logType, log);
                break;

            case BEACON_NOT_ON_MAP:
                log = this.metricDictionary.get(logType);
                log++;
                this.metricDictionary.put(logType, log);
                break;

            case BATTERY:
                // Math.round gives a long, so it is cast to int; for example, 57.6 is stored as
                // 58.
                this.metricDictionary.put(logType, (int) Math.round(this.batteryLevel));
                break;

            default:
                break;
        }
    }

    /**
     * Stores the raw level and copies its rounded value into the dictionary at once, so readers
     * never see a stale level.
     */
    protected void updateBatteryLevel(double batteryLevel) {
        this.batteryLevel = batteryLevel;
        increaseMetrics(MistOriginator.CENTRAL_MANAGER, MistLogType.BATTERY);
    }

    /**
     * Returns the stored repeat count only when an entry exists for the type and its text matches
     * logMessage ignoring case; any other case gives -1.
     */
    protected int countSameLogMessageOccurrence(String logMessage, MistOriginator originator, MistLogType logType) {
        int countOfOccurence = -1;
        Object[] arrayOfValues = this.sameLogMessage.get(logType);
        String sameLogMessage = null;
        if (arrayOfValues != null && arrayOfValues.length == 3) {
            if (arrayOfValues[1] instanceof String)
                sameLogMessage = (String) arrayOfValues[1];
            // For a type with no entry, or one whose text differs, the result stays -1, which
            // reportLogMessage treats as a new message.
            if (arrayOfValues[2] instanceof Integer && sameLogMessage.equalsIgnoreCase(logMessage)) {
                countOfOccurence = (int) arrayOfValues[2];
            }
        }
        return countOfOccurence;
    }

    /**
     * Maps a type to its label; a type with no case gives an empty string.
     */
    protected String getMessageType(MistLogType logType) {
        String type = "";
        switch (logType) {
            case UNRECOGNIZED_BEACON_HEARD:
                type = "UnrecognizedBeaconHeard";
                break;

            case UNKNOWN_PACKETS:
                type = "UnknownPacket";
                break;

            case NO_BEACONS_FROM_ORG_HEARD:
                type = "NoBeaconsFromOrgHeard";
                break;

            case NO_MIST_LOCATION:
                type = "NoMistLocation";
                break;

            case CONNECTION_DOWN:
                type = "ConnectionDown";
                break;

            case ISSUE_PARSING_JSON:
                type = "IssueParsingJson";
                break;

            case BEACON_NOT_ON_MAP:
                type = "BeaconNotOnMap";
                break;

            case BATTERY:
                type = "BatteryLevel";
                break;

            default:
                type = "";
        }
        return type;
    }

    /**
     * True only when the stored count has reached the type's threshold, and then the entry is
     * removed so counting starts over. Types with no case, such as BATTERY, always give false.
     */
    protected boolean isLogFrequencyMetForMessageType(MistLogType logType) {
        boolean isFrequency = false;
        int sameLogMessageCounter = 0;
        switch (logType) {
            case UNRECOGNIZED_BEACON_HEARD:
                // Expects an entry to exist; reportLogMessage only calls this right after storing
                // one.
                sameLogMessageCounter = (int) (this.sameLogMessage.get(logType))[2];
                if (sameLogMessageCounter >= UNRECOGNIZED_BEACON_LOG_FREQUENCY) {
                    isFrequency = true;
                    this.sameLogMessage.remove(logType);
                }
                break;

            case UNKNOWN_PACKETS:
                sameLogMessageCounter = (int) (this.sameLogMessage.get(logType))[2];
                if (sameLogMessageCounter >= UNKNOWN_PACKET_LOG_FREQUENCY) {
                    isFrequency = true;
                    this.sameLogMessage.remove(logType);
                }
                break;

            case NO_BEACONS_FROM_ORG_HEARD:
                sameLogMessageCounter = (int) (this.sameLogMessage.get(logType))[2];
                if (sameLogMessageCounter >= NO_ORG_BEACONS_LOG_FREQUENCY) {
                    isFrequency = true;
                    this.sameLogMessage.remove(logType);
                }
                break;

            case NO_MIST_LOCATION:
                sameLogMessageCounter = (int) (this.sameLogMessage.get(logType))[2];
                if (sameLogMessageCounter >= NO_MIST_LOCATION_LOG_FREQUENCY) {
                    isFrequency = true;
                    this.sameLogMessage.remove(logType);
                }
                break;

            case CONNECTION_DOWN:
                sameLogMessageCounter = (int) (this.sameLogMessage.get(logType))[2];
                if (sameLogMessageCounter >= CONNECTION_DOWN_LOG_FREQUENCY) {
                    isFrequency = true;
                    this.sameLogMessage.remove(logType);
                }
                break;

            case ISSUE_PARSING_JSON:
                sameLogMessageCounter = (int) (this.sameLogMessage.get(logType))[2];
                if (sameLogMessageCounter >= ISSUE_PARSING_LOG_FREQUENCY) {
                    isFrequency = true;
                    this.sameLogMessage.remove(logType);
                }
                break;

            case BEACON_NOT_ON_MAP:
                sameLogMessageCounter = (int) (this.sameLogMessage.get(logType))[2];
                if (sameLogMessageCounter >= BEACON_NOT_ON_MAP_LOG_FREQUENCY) {
                    isFrequency = true;
                    this.sameLogMessage.remove(logType);
                }
                break;

            default:
        }

        return isFrequency;
    }

    /**
     * Worked example for UNRECOGNIZED_BEACON_HEARD (threshold 25) with one repeated text: call 1
     * logs and stores count 1, and calls 2 to 24 stay quiet. Call 25 reaches 25, so it logs and
     * removes the entry, and call 26 is treated as new and logs.
     */
    protected void reportLogMessage(String logMessage, MistOriginator originator, MistLogType logType) {
        int countOfOccurence = countSameLogMessageOccurrence(logMessage, originator, logType);
        String sameLogMessage = null;
        Object[] arrayOfValues;
        // A repeat of the stored text: its count is raised, and the threshold decides whether to
        // log.
        if (countOfOccurence != -1) {
            arrayOfValues = this.sameLogMessage.get(logType);
            Integer count = 0;
            if (arrayOfValues.length == 3) {
                if (arrayOfValues[1] instanceof String)
                    sameLogMessage = (String) arrayOfValues[1];
                if (arrayOfValues[2] instanceof Integer)
                    count = (Integer) arrayOfValues[2];
            }
            // This always matches here, because a count other than -1 is only returned for the
            // same text.
            if (logMessage.equalsIgnoreCase(sameLogMessage)) {
                count++;
            }
            arrayOfValues[2] = count;
            arrayOfValues[1] = sameLogMessage;
            // Stored as a String here, while the first sighting stores a Date; getLogMessage only
            // uses String stamps.
            arrayOfValues[0] = new Date().toString();
            this.sameLogMessage.put(logType, arrayOfValues);
            if (isLogFrequencyMetForMessageType(logType))
                this.shouldLoggingOccur = true;
            else
                this.shouldLoggingOccur = false;
        } else {
            // A new message for this type, or a different text from the stored one, logs at once
            // and replaces the entry with a count of 1.
            this.shouldLoggingOccur = true;
            if (this.sameLogMessage == null) {
                this.sameLogMessage = new HashMap<MistLogType, Object[]>();
            }
            arrayOfValues = new Object[3];
            // A Date, not a String, so getLogMessage uses the current time for an entry that has
            // only been seen once.
            arrayOfValues[0] = new Date();
            arrayOfValues[1] = logMessage;
            arrayOfValues[2] = 1;
            this.sameLogMessage.put(logType, arrayOfValues);
        }
    }

    /**
     * Returns true whenever shouldSendMetricsNow is true. Otherwise it can only turn true when
     * metricsCounter is a multiple of 60, including zero.
     */
    protected boolean shouldSendMetrics() {
        boolean shouldSendMetrics = this.shouldSendMetricsNow;
        if (this.metricsCounter % 60 == 0) {
            Random random = new Random();
            // 36000 divides evenly by 6, so the check below passes for about one draw in six.
            int randomNumber = random.nextInt(36000);
            // When metricsCounter equals 3600, this sends no matter what the draw gives; at 120 it
            // depends on the draw alone.
            if ((randomNumber % 6 == 0) || this.metricsCounter == METRIC_FREQUENCY) {
                shouldSendMetrics = true;
            }
        }
        return shouldSendMetrics;
    }

    /**
     * Returns an empty string when no entries are stored.
     */
    protected String getLogMessage() {
        String logMessage = "";
        if (this.sameLogMessage != null && this.sameLogMessage.size() > 0) {
            Object[] arrayOfValues = null;
            // Each pass overwrites logMessage, so the result holds only the entry visited last in
            // HashMap iteration order.
            for (MistLogType logType : this.sameLogMessage.keySet()) {
                arrayOfValues = this.sameLogMessage.get(logType);
                String date = null;
                String sameLogMessage = null;
                if (arrayOfValues != null && arrayOfValues.length == 3) {
                    if (arrayOfValues[0] instanceof String) {
                        date = (String) arrayOfValues[0];
                    }
                    if (arrayOfValues[1] instanceof String)
                        sameLogMessage = (String) arrayOfValues[1];
                    // Falls back to the current time when slot 0 is not a String, as with an entry
                    // stored on its first sighting.
                    if (date == null) {
                        date = new Date().toString();
                    }
                    logMessage = date.concat(" ").concat(sameLogMessage);
                }

            }
        }
        return logMessage;
    }
}
