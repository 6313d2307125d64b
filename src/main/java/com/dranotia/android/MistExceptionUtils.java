/*
 * Returns the full printStackTrace text of an exception, with its causes, as one string for a log
 * line.
 */
package com.dranotia.android;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Exception helpers for log lines.
 */
public class MistExceptionUtils {

    public static String exceptionStackTraceToString(Exception e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
