/*
 * Reads the header of one AD structure, keeping only its length, type byte and start index, not
 * the data. The next structure's length byte sits at startIndex + declaredLength + 1.
 */
package com.dranotia.android;

/**
 * One BLE advertising-data structure (AD structure) of a scan record: a length byte, then that
 * many bytes holding the AD type and its data.
 */
public class MistBlePdu {
    private final int declaredLength;
    private final byte type;
    private final int startIndex;

    private MistBlePdu(int declaredLength, byte type, int startIndex) {
        this.declaredLength = declaredLength;
        this.type = type;
        this.startIndex = startIndex;
    }

    /**
     * Parses the structure that starts at index. Returns null at the end of the data: past the
     * last byte, at a zero length byte (the zero padding after the last structure), or when the
     * declared length runs past the end of the bytes (a truncated record).
     */
    public static MistBlePdu parse(byte[] bytes, int index) {
        // Needs room for both the length byte and the type byte, so an index on the last byte
        // gives null.
        if (bytes == null || index < 0 || index + 1 >= bytes.length) {
            return null;
        }
        int declaredLength = bytes[index] & 0xFF;
        // In 31 bytes, a structure at 28 with length 2 ends at index 30 and parses. With length 3
        // it would need index 31, so it gives null.
        if (declaredLength == 0 || index + declaredLength >= bytes.length) {
            return null;
        }
        return new MistBlePdu(declaredLength, bytes[index + 1], index);
    }

    /**
     * Number of bytes after the length byte: the type byte plus the data.
     */
    public int getDeclaredLength() {
        return declaredLength;
    }

    /**
     * Index of the length byte in the scan record; above 30 the structure is scan-response data.
     */
    public int getStartIndex() {
        return startIndex;
    }
}
