/*
 * Checks that a percent sign, whether escaped as %% in the format or carried inside an argument,
 * comes out once and unchanged after MistLogger.error appends the attribute map.
 */
package com.dranotia.android.domain.usecase.logging

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A logged line: the message formatted with its arguments, then the attributes as JSON. */
@RunWith(RobolectricTestRunner::class)
class MistLoggerTest {

    @Test
    fun aPercentSignInTheFormattedMessageSurvivesTheAttributes() {
        // loggable is shared state on MistLogger, so the finally block resets it for later tests
        // even when the assertion fails.
        MistLogger.loggable = true
        try {
            val line = MistLogger.error("battery at %d%% of %s", arrayOf(50, "100% full"), hashMapOf("k" to "v"))
            assertTrue(line, line.endsWith("ERROR: battery at 50% of 100% full, {\"k\":\"v\"}."))
        } finally {
            MistLogger.loggable = false
        }
    }
}
