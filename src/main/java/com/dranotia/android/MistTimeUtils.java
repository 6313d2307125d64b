/*
 * Formats a Date as a UTC timestamp string for log lines.
 */
package com.dranotia.android;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date formatting shared by the logging classes.
 */
public class MistTimeUtils {

    /**
     * UTC ISO 8601 with milliseconds, for example 2024-05-01T12:30:45.123Z.
     */
    public static String DateToISO8601(Date date) {
        // A new formatter per call, because SimpleDateFormat is not thread-safe.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // Needed because the Z in the pattern is only literal text. Without UTC, local time would
        // be printed and still labelled Z.
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(date);
    }
}
