/*
 * Packs a string for sending as a one-byte compression type marker (1) followed by gzip output
 * with its 10-byte header removed. The public method encodes the text to UTF-8, passes it to the
 * private gzip helper and rebuilds the array. Any failure yields an empty array instead of an
 * exception.
 */
package com.dranotia.android.utils

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.Arrays
import java.util.zip.GZIPOutputStream

object DataCompressor {

    fun getCompressedStream(uncompressedString: String): ByteArray {
        val compressionTypeByte = byteArrayOf(1.toByte())
        var uncompressedByteStream : ByteArray? = null
        var compressedByteStream : ByteArray? = null

        try {
            uncompressedByteStream = uncompressedString.toByteArray(Charset.forName("UTF-8"))
        } catch (e: UnsupportedEncodingException) {}

        if (uncompressedByteStream != null) {
            var compressedStream : ByteArray? = null
            try {
                compressedStream = compress(uncompressedByteStream)
            } catch (e : IOException) {

            }
            if(compressedStream != null) {
                // Drop the 10-byte gzip header and prefix the compression type byte
                val gzipStream = Arrays.copyOfRange(compressedStream, 10, compressedStream.size)
                // Example: 30 bytes of gzip output become 20 once the header is dropped, which
                // gives a 21-byte result. The 8-byte gzip trailer stays at the end.
                compressedByteStream = ByteArray(compressionTypeByte.size + gzipStream.size)
                System.arraycopy(compressionTypeByte, 0, compressedByteStream, 0, compressionTypeByte.size)
                System.arraycopy(gzipStream, 0, compressedByteStream, compressionTypeByte.size, gzipStream.size)
            }
        }
        // Empty, not null, when encoding or compression failed.
        return compressedByteStream ?: ByteArray(0)
    }

    @Throws(IOException::class)
    private fun compress(uncompressedBytes: ByteArray): ByteArray {
        val byteArrayOutputStream = ByteArrayOutputStream(uncompressedBytes.size)
        val gzipOutputStream = GZIPOutputStream(byteArrayOutputStream)
        gzipOutputStream.write(uncompressedBytes)
        // Closing finishes the deflate stream and writes the trailer, so the buffer is complete
        // only after this call.
        gzipOutputStream.close()
        val compressedBytes = byteArrayOutputStream.toByteArray()
        byteArrayOutputStream.close()
        return compressedBytes
    }
}
