/*
 * Formats the current UTC time and appends or deletes small log files in one folder under external
 * storage. saveLogInFile and deleteFile both resolve names through getFile, which creates the
 * folder on every call so the first write finds it present.
 */
package com.dranotia.android;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Timestamps and the packet-log files, kept in the same external-storage folder as
 * MSTCentralManager.saveFile.
 */
public class Utils {
    private static final String TAG = "Utils";

    /**
     * Current time in UTC as yyyy-MM-dd'T'HH:mm:ss.SSSS'Z'.
     */
    public static String getDateString() {
        // A fresh formatter per call means no SimpleDateFormat is shared between threads;
        // Locale.US keeps the digits ASCII whatever the device locale.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSS'Z'", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(new Date());
    }

    /**
     * Appends line to the file; a file that does not exist yet is created with headerLine first.
     * Failures are logged and dropped.
     */
    public static void saveLogInFile(String fileName, String line, String headerLine) {
        File file = getFile(fileName);
        // Checked before the writer opens, because opening in append mode creates the file and
        // would hide that it is new.
        boolean isNew = !file.exists();
        try (FileWriter writer = new FileWriter(file, true)) {
            if (isNew) {
                writer.write(headerLine + "\n");
            }
            writer.write(line + "\n");
        } catch (IOException e) {
            Log.e(TAG, "saveLogInFile " + fileName + ": " + e.getMessage());
        }
    }

    public static void deleteFile(String fileName) {
        File file = getFile(fileName);
        if (file.exists() && !file.delete()) {
            Log.e(TAG, "deleteFile could not delete " + fileName);
        }
    }

    private static File getFile(String fileName) {
        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Mist/");
        folder.mkdirs();
        return new File(folder, fileName);
    }
}
