package com.dranotia.android;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Checks {@link OCRA} against the test vectors of RFC 6287 Appendix C, and {@link MistSSLCipherSuite}.
 */
public class OCRATest {

    /** The RFC's "Standard" keys: the ASCII digits 1234567890... as 20, 32 and 64 bytes, in hex. */
    private static final String KEY20 = "3132333435363738393031323334353637383930";
    private static final String KEY32 = KEY20 + "313233343536373839303132";
    private static final String KEY64 = KEY20 + KEY20 + KEY20 + "31323334";

    private static final String[] CLIENT_Q = {"CLI22220", "CLI22221", "CLI22222", "CLI22223", "CLI22224"};
    private static final String[] SERVER_Q = {"SRV11110", "SRV11111", "SRV11112", "SRV11113", "SRV11114"};

    private static String ocra(String suite, String key, long c, String q1, String q2, String p, long tNs)
            throws Exception {
        return OCRA.generateOCRA(suite, key, c, q1, q2, p, "", tNs);
    }

    /** "00000000", "11111111", ... */
    private static String eightDigits(int d) {
        return String.format("%08d", d * 11111111L);
    }

    /** C.1, OCRA-1:HOTP-SHA1-6:QN08. */
    @Test
    public void oneWaySha1Qn08() throws Exception {
        String[] expected = {"237653", "243178", "653583", "740991", "608993",
                "388898", "816933", "224598", "750600", "294470"};
        for (int i = 0; i < expected.length; i++) {
            String q = eightDigits(i);
            assertEquals(q, expected[i], ocra("OCRA-1:HOTP-SHA1-6:QN08", KEY20, 0, q, "", "", 0));
        }
    }

    /** C.1, OCRA-1:HOTP-SHA256-8:C-QN08-PSHA1, PIN 1234, given as plain text and as its SHA-1 hex. */
    @Test
    public void counterQuestionPasswordSha256() throws Exception {
        String suite = "OCRA-1:HOTP-SHA256-8:C-QN08-PSHA1";
        String[] expected = {"65347737", "86775851", "78192410", "71565254", "10104329",
                "65983500", "70069104", "91771096", "75011558", "08522129"};
        for (int c = 0; c < expected.length; c++) {
            assertEquals("C=" + c, expected[c], ocra(suite, KEY32, c, "12345678", "", "1234", 0));
        }
        assertEquals(expected[0],
                ocra(suite, KEY32, 0, "12345678", "", "7110eda4d09e062aa5e4a390b0a572ac0d2c0220", 0));
    }

    /** C.1, OCRA-1:HOTP-SHA512-8:QN08-T1M with T = 0x132d0b6 minutes. */
    @Test
    public void timeSha512() throws Exception {
        long tNs = 0x132d0b6L * 60 * 1_000_000_000L + 59_999_999_999L; // anywhere inside that minute
        String[] expected = {"95209754", "55907591", "22048402", "24218844", "36209546"};
        for (int i = 0; i < expected.length; i++) {
            String q = eightDigits(i);
            assertEquals(q, expected[i], ocra("OCRA-1:HOTP-SHA512-8:QN08-T1M", KEY64, 0, q, "", "", tNs));
        }
    }

    /** C.2, mutual challenge-response, server: OCRA-1:HOTP-SHA256-8:QA08 over QC || QS. */
    @Test
    public void mutualServerSha256() throws Exception {
        String[] expected = {"28247970", "01984843", "65387857", "03351211", "83412541"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], ocra("OCRA-1:HOTP-SHA256-8:QA08", KEY32, 0, CLIENT_Q[i], SERVER_Q[i], "", 0));
        }
    }

    /** C.2, mutual challenge-response, client: OCRA-1:HOTP-SHA256-8:QA08 over QS || QC. */
    @Test
    public void mutualClientSha256() throws Exception {
        String[] expected = {"15510767", "90175646", "33777207", "95285278", "28934924"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], ocra("OCRA-1:HOTP-SHA256-8:QA08", KEY32, 0, SERVER_Q[i], CLIENT_Q[i], "", 0));
        }
    }

    /** C.2, mutual challenge-response, client: OCRA-1:HOTP-SHA512-8:QA08-PSHA1 over QS || QC, PIN 1234. */
    @Test
    public void mutualClientSha512Password() throws Exception {
        String[] expected = {"18806276", "70020315", "01600026", "18951020", "32528969"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i],
                    ocra("OCRA-1:HOTP-SHA512-8:QA08-PSHA1", KEY64, 0, SERVER_Q[i], CLIENT_Q[i], "1234", 0));
        }
    }

    /** The empty suite is OCRA-1:HOTP-SHA256-0:C-QA64-S064-T1S, as the ep-auth clients call it. */
    @Test
    public void emptySuiteIsDefaultSuite() throws Exception {
        String key = KEY32 + KEY32;
        String qc = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQ=";
        String qs = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFG=";
        String session = "9f86d081884c7d659a2feaa0c55ad015a3bf4f1b2b0b822cd15d6c15b0f00a08";
        long tNs = 1_765_834_800_123_000_000L;
        String rs = OCRA.generateOCRA("", key, 7, qc, qs, "", session, tNs);
        assertEquals(rs, OCRA.generateOCRA("OCRA-1:HOTP-SHA256-0:C-QA64-S064-T1S", key, 7, qc, qs, "", session, tNs));
        assertTrue(rs, rs.matches("[0-9a-f]{64}"));
        assertNotEquals(rs, OCRA.generateOCRA("", key, 7, qs, qc, "", session, tNs));
    }

    @Test
    public void cipherCodePoints() {
        assertEquals(49199, MistSSLCipherSuite.getCipher("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"));
        assertEquals(49200, MistSSLCipherSuite.getCipher("TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384"));
        assertEquals(4865, MistSSLCipherSuite.getCipher("TLS_AES_128_GCM_SHA256"));
        assertEquals(-1, MistSSLCipherSuite.getCipher("TLS_NOT_A_SUITE"));
        assertEquals(-1, MistSSLCipherSuite.getCipher(null));
    }
}
