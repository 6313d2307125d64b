/*
 * Plain JUnit checks of three Utility helpers with fixed inputs, run without the Robolectric
 * runner.
 */
package com.dranotia.android.utils

import com.dranotia.android.domain.model.websocket.ProxyInfo
import com.dranotia.android.utils.Utility.getOrgNamespace
import com.dranotia.android.utils.constant.Environment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The token's first character picks the environment; the proxy and the hosts it skips; the org id gives the org beacons' namespace. */
class UtilityTest {

    @Test
    fun environmentFromTheTokensFirstCharacter() {
        // Only the first character counts, and case matters: G gives production GCP, g gives
        // staging GCP, and an unknown X gives null.
        assertEquals(Environment.PRODUCTION_AWS, Utility.getEnvironment("P-standin-token"))
        assertEquals(Environment.PRODUCTION_GCP, Utility.getEnvironment("G1"))
        assertEquals(Environment.STAGING_GCP, Utility.getEnvironment("g1"))
        assertNull(Utility.getEnvironment("X1"))
    }

    @Test
    fun aProxyWithAPortIsUsedExceptForTheHostsItsWildcardsExclude() {
        // Exclusions are separated by | and may use * wildcards, so *.location-sdk.example
        // excludes client-terminator.location-sdk.example while api.other.example still goes
        // through the proxy.
        val proxy = ProxyInfo("proxy.corp.example", "8080", "localhost|*.location-sdk.example")
        assertTrue(Utility.isValidForProxy("api.other.example", proxy))
        assertFalse(Utility.isValidForProxy("client-terminator.location-sdk.example", proxy))
        // With a null port the proxy is not used for any host, even one it does not exclude.
        assertFalse(Utility.isValidForProxy("api.other.example", ProxyInfo("proxy.corp.example", null, null)))
    }

    @Test
    fun orgNamespaceIsTheFirst20HexDigitsOfTheOrgId() {
        // Dashes are dropped and the first 20 hex digits kept: 6f1a2b3c, 4d5e, 4f60, 8a7b.
        assertEquals("6f1a2b3c4d5e4f608a7b", "6f1a2b3c-4d5e-4f60-8a7b-9c0d1e2f3a4b".getOrgNamespace())
        assertEquals("", "6f1a2b3c-4d5e-4f60-8a7".getOrgNamespace())
    }
}
