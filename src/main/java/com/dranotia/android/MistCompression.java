package com.dranotia.android;

import com.dranotia.android.logging.MistLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

/**
 * MistCompression.java
 * Class that manages compression and decompression of byte streams
 */

class MistCompression {

    private static final String tag = "MistCompression";
    private static final Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, false);
    /**
     * Sizes from the most recent getCompressedStream call, shared by all callers; each call
     * overwrites both.
     */
    protected static long uncompressedLength;
    protected static long compressedLength;

    /**
     * Compresses the JSON request data
     * @return an array of bytes prefixed with the compressed flag (0x01)
     */
    protected static byte[] getCompressedStream(JSONObject requestData) {

        byte[] uncompressedBytes = null;
        try {
            uncompressedBytes = requestData.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException usee) {
            if (MSTCentralManager.ERROR) MistLog.e(tag, "UnsupportedEncodingExcepion in getting uncompressed message byte array " + usee.getMessage());
        }
        // Byte count of the UTF-8 JSON text, before compression.
        uncompressedLength = uncompressedBytes.length;

        // The result always starts with this one flag byte, ahead of the compressed data.
        byte[] compressionFlag = {0x01};
        byte[] compressedStream = null;

        try {
            // compress returns a full GZIP stream: a 10-byte header, the deflate data, then an
            // 8-byte CRC32 and size trailer. Only the header is cut below, so the trailer stays.
            compressedStream = compress(uncompressedBytes);
        } catch (IOException e) {
            if (MSTCentralManager.ERROR) MistLog.e(tag, "IOException in compressing " + e.getMessage());
        }

        // strip the 10-byte GZIP header
        compressedStream = Arrays.copyOfRange(compressedStream, 10, compressedStream.length);

        // generate a packet with the compression flag and compressed stream
        byte[] compressedByteStream = new byte[compressionFlag.length + compressedStream.length];
        System.arraycopy(compressionFlag, 0, compressedByteStream, 0, compressionFlag.length);
        System.arraycopy(compressedStream, 0, compressedByteStream,
                compressionFlag.length, compressedStream.length);

        // Example: a 60-byte GZIP stream becomes 50 bytes after the cut, and 51 with the flag.
        if (compressedByteStream != null)
            compressedLength = compressedByteStream.length;

        return compressedByteStream;
    }

    /**
     * Compresses the uncompressed string of uncompressed data string
     * @param uncompressedData the string of uncompressed data string
     * @return an array of bytes
     * @throws IOException
     */
    public static byte[] compress(String uncompressedData) throws IOException {
        // getBytes() uses the platform default charset, not the UTF-8 that getCompressedStream
        // uses.
        return compress(uncompressedData.getBytes());
    }

    /**
     * Compresses an uncompressed array of bytes
     * @param uncompressedBytes array of bytes to compress
     * @return an array of bytes
     * @throws IOException
     */
    public static byte[] compress(byte[] uncompressedBytes) throws IOException {

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(uncompressedBytes.length);
        GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
        gzipOutputStream.write(uncompressedBytes);
        // close() must come before toByteArray(): it finishes deflating and writes the trailer, so
        // reading earlier gives a truncated stream.
        gzipOutputStream.close();

        byte[] compressedBytes = byteArrayOutputStream.toByteArray();
        byteArrayOutputStream.close();

        if (MSTCentralManager.VERBOSE) MistLog.v(tag, "Uncompressed: " + Arrays.toString(uncompressedBytes));
        if (MSTCentralManager.VERBOSE) MistLog.v(tag, "Compressed: " + Arrays.toString(compressedBytes));

        return compressedBytes;
    }

    /**
     * Decompresses a compressed stream
     * @param compressedBytes GZIP compressed bytes
     * @return the decompressed string
     * @throws IOException
     */
    public static String decompress(byte[] compressedBytes) throws IOException {

        final int BUFFER_SIZE = 32;
        ByteArrayInputStream is = new ByteArrayInputStream(compressedBytes);
        // The constructor reads and checks the GZIP header at once and throws an IOException if it
        // is absent. Input must therefore carry the full header, which the flagged,
        // header-stripped output of getCompressedStream does not.
        GZIPInputStream gis = new GZIPInputStream(is, BUFFER_SIZE);
        // collect all bytes first so multi-byte characters are not split across reads
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(); byte[] data = new byte[BUFFER_SIZE];
        int bytesRead;
        while ((bytesRead = gis.read(data)) != -1) {
            buffer.write(data, 0, bytesRead);
        }
        gis.close();
        is.close();
        // Decodes with the platform default charset.
        String string = new String(buffer.toByteArray());

        if (MSTCentralManager.DEBUG) MistLog.d(tag, "Decompressed: " + string);
        return string;
    }

    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

}
