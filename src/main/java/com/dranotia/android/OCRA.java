/*
 * Builds the RFC 6287 DataInput for a suite and returns its HMAC, either as full hex or cut down
 * to decimal digits. generateOCRA checks the suite, then appends each part through the helpers:
 * longBytes for the counter and time, questionBytes for Q, passwordHash for P, and leftPad with
 * hex for S. Every malformed input ends in an exception, never in a partial result.
 */
package com.dranotia.android;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.google.common.io.BaseEncoding;

/**
 * OCRA, the OATH Challenge-Response Algorithm of RFC 6287, used by the ep-auth hello exchange
 * to compute the server response (RS) and the client response (RC).
 */
public class OCRA {

    /**
     * The suite used when the caller passes an empty suite string: SHA-256, no truncation,
     * counter, a 64-character alphanumeric question, 64 bytes of session information and a
     * one-second time step.
     */
    static final String DEFAULT_SUITE = "OCRA-1:HOTP-SHA256-0:C-QA64-S064-T1S";

    private OCRA() {
    }

    /**
     * Computes an OCRA response (RFC 6287 section 5).
     * <p>
     * DataInput = suite || 0x00 || [C] || Q || [P] || [S] || [T], with the parts present as the
     * suite's DataInput lists them:
     * <ul>
     * <li>C: {@code counter} as an 8-byte big-endian value;</li>
     * <li>Q: {@code q1 + q2} (the mutual challenge-response layout), as ASCII bytes for QA, as
     * the decimal number written in hex for QN, or as hex for QH; the hex form is right-padded
     * with '0' to 128 bytes, as in the RFC reference code;</li>
     * <li>P: if {@code password} is a hex string as long as the P hash (40, 64 or 128 hex
     * characters) it is taken as that hash, otherwise it is hashed (UTF-8) with the P hash;</li>
     * <li>S: {@code sessionInfo} as hex, left-padded with zeros to the S length in bytes;</li>
     * <li>T: {@code timestampNs} converted to whole time steps since the epoch
     * (T1S: seconds, T1M: minutes, T2H: two-hour steps, ...), 8-byte big-endian.</li>
     * </ul>
     * Parts the suite does not list are ignored. The HMAC key is {@code key} hex-decoded.
     *
     * @param ocraSuite   the OCRA suite, e.g. {@code OCRA-1:HOTP-SHA256-8:QA08}; empty or null
     *                    means {@value #DEFAULT_SUITE}
     * @param key         the shared secret in hex
     * @param counter     the counter (C)
     * @param q1          the first challenge
     * @param q2          the second challenge, appended to {@code q1}; may be empty
     * @param password    the password or its hex hash (P)
     * @param sessionInfo the session information in hex (S)
     * @param timestampNs the time in nanoseconds since the epoch (T)
     * @return for 0 digits the whole HMAC as lower-case hex, otherwise the RFC 4226 truncated
     * decimal value, zero-padded to the number of digits
     * @throws Exception if the suite or an input is malformed
     */
    public static String generateOCRA(String ocraSuite, String key, long counter, String q1, String q2,
                                      String password, String sessionInfo, long timestampNs) throws Exception {
        String suite = (ocraSuite == null || ocraSuite.isEmpty()) ? DEFAULT_SUITE : ocraSuite;
        // Parsing works on an upper-cased copy, so a lower-case suite is accepted. The DataInput,
        // however, gets the suite exactly as passed, so its case changes the HMAC.
        String[] parts = suite.toUpperCase(Locale.ROOT).split(":");
        // Anything other than three colon-separated parts leaves crypto empty, which the check
        // below rejects.
        String[] crypto = parts.length == 3 ? parts[1].split("-") : new String[0];
        if (!"OCRA-1".equals(parts[0]) || crypto.length != 3 || !"HOTP".equals(crypto[0])) {
            throw new IllegalArgumentException("Unsupported OCRA suite: " + suite);
        }
        String hash = crypto[1];
        int digits = Integer.parseInt(crypto[2]);
        // A value of 0 means no truncation; otherwise 4 to 10 digits are allowed. So HOTP-SHA1-3
        // or HOTP-MD5-6 fails here.
        if (!hash.matches("SHA1|SHA256|SHA512") || (digits != 0 && (digits < 4 || digits > 10))) {
            throw new IllegalArgumentException("Unsupported OCRA suite: " + suite);
        }

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(suite.getBytes(StandardCharsets.US_ASCII));
        data.write(0);
        // q1 and q2 are joined before formatting, so ("ab", "cd") and ("abcd", "") give the same Q
        // field. null counts as empty.
        String question = nonNull(q1) + nonNull(q2);
        // Parts are appended in suite order. The default suite writes C, then Q, S and T.
        for (String input : parts[2].split("-")) {
            char type = input.charAt(0);
            String arg = input.substring(1);
            if (input.equals("C")) {
                data.write(longBytes(counter));
            } else if (type == 'Q' && !arg.isEmpty()) {
                // Only the format letter after Q is read; the length digits, such as 64 in QA64,
                // are not checked. questionBytes caps every question at 128 bytes.
                data.write(questionBytes(arg.charAt(0), question));
            } else if (type == 'P') {
                data.write(passwordHash(arg, nonNull(password)));
            } else if (type == 'S') {
                // The digits count bytes, so S064 asks for 128 hex characters: ab12 becomes 124
                // zeros followed by ab12, 64 bytes in all. A longer or non-hex value throws.
                data.write(hex(leftPad(nonNull(sessionInfo), 2 * Integer.parseInt(arg))));
            } else if (type == 'T' && arg.length() >= 2) {
                // Step length in seconds: T1M gives 60 and T2H gives 7200.
                long seconds = Long.parseLong(arg.substring(0, arg.length() - 1))
                        * unitSeconds(arg.charAt(arg.length() - 1));
                // Both divisions floor: 1_700_000_000_123_000_000 ns under T1M is 1_700_000_000 s,
                // which is 28_333_333 steps.
                data.write(longBytes(timestampNs / 1_000_000_000L / seconds));
            } else {
                // Also reached by Q or T5 with nothing usable after the letter, by C with a
                // suffix, and by any unknown letter.
                throw new IllegalArgumentException("Unsupported DataInput: " + input);
            }
        }

        String algorithm = "Hmac" + hash;
        Mac mac = Mac.getInstance(algorithm);
        // An odd-length or non-hex key makes hex throw before any MAC is computed.
        mac.init(new SecretKeySpec(hex(key), algorithm));
        byte[] h = mac.doFinal(data.toByteArray());
        if (digits == 0) {
            return toHex(h);
        }
        // The low four bits of the last byte pick an offset from 0 to 15. The MAC is at least 20
        // bytes long, so offset + 3 stays inside it.
        int offset = h[h.length - 1] & 0xf;
        // Four bytes read big-endian with the top bit cleared, so the value is below 2^31 and
        // never negative.
        long binary = ((h[offset] & 0x7fL) << 24) | ((h[offset + 1] & 0xffL) << 16)
                | ((h[offset + 2] & 0xffL) << 8) | (h[offset + 3] & 0xffL);
        // With 6 digits, 1234567890 becomes 567890; with 8 digits, 1234567 is padded to 01234567.
        // For 10 digits no 31-bit value is large enough to be cut.
        return leftPad(Long.toString(binary % BigInteger.TEN.pow(digits).longValue()), digits);
    }

    /** The 128-byte Q field for the question format A (ASCII), N (decimal) or H (hex). */
    private static byte[] questionBytes(char format, String question) {
        String qHex;
        if (format == 'A') {
            qHex = toHex(question.getBytes(StandardCharsets.US_ASCII));
        } else if (format == 'N') {
            // Decimal 12345 becomes 3039. An odd-length result is padded on the right like the
            // rest, so 10 gives a and the first byte is 0xa0.
            qHex = new BigInteger(question, 10).toString(16);
        } else if (format == 'H') {
            qHex = question;
        } else {
            throw new IllegalArgumentException("Unsupported question format: " + format);
        }
        // 256 hex characters make the 128-byte field. Anything longer throws rather than being
        // cut.
        if (qHex.length() > 256) {
            throw new IllegalArgumentException("Question longer than 128 bytes");
        }
        StringBuilder padded = new StringBuilder(qHex);
        while (padded.length() < 256) {
            padded.append('0');
        }
        return hex(padded.toString());
    }

    /** The P field: the password's hash, or the password itself when it already is that hash in hex. */
    private static byte[] passwordHash(String algorithm, String password) throws Exception {
        // Maps SHA1 to SHA-1, SHA256 to SHA-256 and SHA512 to SHA-512, the names MessageDigest
        // expects.
        String name = algorithm.equals("SHA1") ? "SHA-1" : algorithm.replace("SHA", "SHA-");
        MessageDigest digest = MessageDigest.getInstance(name);
        // A 40-character hex password under SHA1 counts as already hashed and is used as is, even
        // if it was meant as plain text. Anything else is hashed.
        if (password.length() == 2 * digest.getDigestLength() && password.matches("[0-9a-fA-F]+")) {
            return hex(password);
        }
        return digest.digest(password.getBytes(StandardCharsets.UTF_8));
    }

    private static long unitSeconds(char unit) {
        switch (unit) {
            case 'S':
                return 1;
            case 'M':
                return 60;
            case 'H':
                return 3600;
            default:
                throw new IllegalArgumentException("Unsupported time step unit: " + unit);
        }
    }

    private static byte[] longBytes(long value) {
        // ByteBuffer is big-endian by default, so 1 becomes seven zero bytes followed by 01.
        return ByteBuffer.allocate(8).putLong(value).array();
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    /** Left-pads {@code s} with '0' to {@code length} characters; longer strings are rejected. */
    private static String leftPad(String s, int length) {
        // Over-long values throw instead of being cut, so an S value longer than its field fails
        // the whole call.
        if (s.length() > length) {
            throw new IllegalArgumentException("Value longer than " + length + " characters");
        }
        StringBuilder sb = new StringBuilder(length);
        for (int i = s.length(); i < length; i++) {
            sb.append('0');
        }
        return sb.append(s).toString();
    }

    private static String toHex(byte[] bytes) {
        return BaseEncoding.base16().lowerCase().encode(bytes);
    }

    /** Decodes an even-length hex string (either case). */
    private static byte[] hex(String s) {
        // Upper-cases first because Guava's base16 decodes only upper-case digits. Odd length or
        // any other character throws IllegalArgumentException.
        return BaseEncoding.base16().decode(s.toUpperCase(Locale.ROOT));
    }
}
