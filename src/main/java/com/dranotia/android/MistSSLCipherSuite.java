/*
 * Looks up a cipher suite name in a fixed table and returns the suite's code point, or -1 if the
 * name is not there. The table is filled once when the class loads and only read after that. It
 * covers the TLS 1.3 suites plus AES-GCM, ChaCha20 and AES-CBC suites for ECDHE, DHE and plain RSA
 * key exchange.
 */
package com.dranotia.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps the JSSE name of a negotiated TLS cipher suite to its IANA code point, which goes into the
 * ep-auth session information ("CipherSuite &lt;int&gt;").
 */
public class MistSSLCipherSuite {

    /** Returned by {@link #getCipher(String)} for a name that is not in the table. */
    public static final int UNKNOWN = -1;

    /**
     * Keys are exact, case-sensitive suite names, so tls_aes_128_gcm_sha256 in lower case is not
     * found.
     */
    private static final Map<String, Integer> CODES = new HashMap<>();

    static {
        // TLS 1.3 (RFC 8446)
        CODES.put("TLS_AES_128_GCM_SHA256", 0x1301);
        // Each value is the suite's two code-point bytes read as one int: 0x13 then 0x02 gives
        // 0x1302, which is 4866 in decimal.
        CODES.put("TLS_AES_256_GCM_SHA384", 0x1302);
        CODES.put("TLS_CHACHA20_POLY1305_SHA256", 0x1303);
        // ECDHE with ECDSA
        CODES.put("TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", 0xC02B);
        CODES.put("TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", 0xC02C);
        CODES.put("TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256", 0xCCA9);
        CODES.put("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", 0xC009);
        CODES.put("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA", 0xC00A);
        CODES.put("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256", 0xC023);
        CODES.put("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384", 0xC024);
        // ECDHE with RSA
        CODES.put("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", 0xC02F);
        CODES.put("TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", 0xC030);
        CODES.put("TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256", 0xCCA8);
        CODES.put("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", 0xC013);
        CODES.put("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA", 0xC014);
        CODES.put("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256", 0xC027);
        CODES.put("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384", 0xC028);
        // DHE with RSA
        CODES.put("TLS_DHE_RSA_WITH_AES_128_GCM_SHA256", 0x009E);
        CODES.put("TLS_DHE_RSA_WITH_AES_256_GCM_SHA384", 0x009F);
        CODES.put("TLS_DHE_RSA_WITH_CHACHA20_POLY1305_SHA256", 0xCCAA);
        CODES.put("TLS_DHE_RSA_WITH_AES_128_CBC_SHA", 0x0033);
        CODES.put("TLS_DHE_RSA_WITH_AES_256_CBC_SHA", 0x0039);
        CODES.put("TLS_DHE_RSA_WITH_AES_128_CBC_SHA256", 0x0067);
        CODES.put("TLS_DHE_RSA_WITH_AES_256_CBC_SHA256", 0x006B);
        // RSA key exchange
        CODES.put("TLS_RSA_WITH_AES_128_GCM_SHA256", 0x009C);
        CODES.put("TLS_RSA_WITH_AES_256_GCM_SHA384", 0x009D);
        CODES.put("TLS_RSA_WITH_AES_128_CBC_SHA", 0x002F);
        CODES.put("TLS_RSA_WITH_AES_256_CBC_SHA", 0x0035);
        CODES.put("TLS_RSA_WITH_AES_128_CBC_SHA256", 0x003C);
        CODES.put("TLS_RSA_WITH_AES_256_CBC_SHA256", 0x003D);
    }

    /**
     * No instances can be made; the class is used only through the static getCipher.
     */
    private MistSSLCipherSuite() {
    }

    /**
     * Returns the IANA code point of a cipher suite, e.g. 49199 (0xC02F) for
     * {@code TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256}.
     *
     * @param jsseCipherSuiteName the suite name as {@code SSLSession.getCipherSuite()} or OkHttp's
     *                            {@code CipherSuite.toString()} gives it
     * @return the code point as a decimal int, or {@link #UNKNOWN} (-1) for a null or unknown name
     */
    public static int getCipher(String jsseCipherSuiteName) {
        // A null name gives null at once without a lookup, and any name missing from the table
        // also yields null from the map.
        Integer code = jsseCipherSuiteName == null ? null : CODES.get(jsseCipherSuiteName);
        // Unboxes a hit to int, so TLS_AES_128_GCM_SHA256 gives 0x1301, which is 4865. A miss
        // gives UNKNOWN.
        return code == null ? UNKNOWN : code;
    }
}
