/*
 * Contract in which store takes a key and group and returns an opaque handle; get and remove take
 * that handle, and getHandles lists handles under string keys.
 */
package com.dranotia.android.logging;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface MistEventStore {
    Object store(String key, String group) throws IOException;

    String get(Object handle) throws IOException;

    void remove(Object handle) throws IOException;

    Map<String, List<Object>> getHandles() throws IOException;

    File getCacheDirectory() throws IOException;

    boolean deleteCacheDirectory(File cacheDir) throws IOException;
}
