/*
 * Reads a map image cached in the app's cache directory, with the map id as file name; nothing
 * here downloads.
 */
package com.dranotia.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Map images, kept by map id in the app's cache folder.
 */
public class MapImageDownloader {

    /**
     * The cached image of the map, or null when none is cached or it cannot be decoded.
     */
    public static Bitmap loadBitmap(Context context, String mapId) {
        File file = new File(context.getCacheDir(), mapId);
        // A missing path or a directory gives null without decoding.
        return file.isFile() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
    }
}
