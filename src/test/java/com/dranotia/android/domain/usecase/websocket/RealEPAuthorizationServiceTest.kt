/*
 * Runs RealEPAuthorizationService against the TLS websocket. A good secret must reach a connected
 * state, and repeated wrong secrets must end in an authorization failure that is recorded on the
 * RealSessionService and published on EPDataFlow. authService() builds a new socket stack each
 * time, but the session service and the data flow are fields, so failure counts and published
 * state carry across connects within one test instance. The last test needs no server: it hands
 * WebsocketHelper a malformed frame directly.
 */
package com.dranotia.android.domain.usecase.websocket

import com.dranotia.android.Client
import com.dranotia.android.Host
import com.dranotia.android.data.model.MutualChallengeResponse
import com.dranotia.android.data.source.remote.websocket.WebsocketHelper
import com.dranotia.android.data.source.remote.websocket.external.OkhttpWebsocket
import com.dranotia.android.data.source.remote.websocket.external.OkhttpWebsocketClient
import com.dranotia.android.data.source.remote.websocket.external.OkhttpWebsocketListener
import com.dranotia.android.domain.model.websocket.DisconnectionReason
import com.dranotia.android.domain.usecase.service.RealSessionService
import com.dranotia.android.external.config.MistConfiguration
import com.dranotia.android.utils.Utility
import java.nio.ByteBuffer
import java.util.UUID
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** ep-auth over the TLS websocket against the stand-in terminator, joined as IndoorLocationManager joins it. */
@RunWith(RobolectricTestRunner::class)
class RealEPAuthorizationServiceTest {
    private val org = Host.cloud().org()
    private val config = MistConfiguration(RuntimeEnvironment.getApplication(), "P-standin-token", org.getString("id"))
    private val epDataFlow = EPDataFlow()
    private val sessionService = RealSessionService(config)

    private fun authService(): RealEPAuthorizationService {
        val websocketClient = OkhttpWebsocketClient(config, Utility.getEnvironment(config.token)!!)
        val listener = OkhttpWebsocketListener(epDataFlow)
        val websocket = OkhttpWebsocket(websocketClient = websocketClient, listener = listener, request = websocketClient.createRequest())
        return RealEPAuthorizationService(mistWebsocket = websocket, mrc = MutualChallengeResponse(), websocketListener = listener,
            sessionService = sessionService, epDataFlow = epDataFlow)
    }

    /**
     * A random device id on each call, so no two connects present the same device.
     */
    private fun client(secret: String) = Client(orgId = org.getString("id"), deviceId = UUID.randomUUID().toString(), secret = secret)

    @Test
    fun connectsWithTheOrgSecret() {
        val auth = authService()
        auth.connect(client(org.getString("secret")))
        // The service publishes the connection a moment before it sets its own flag.
        assertTrue(Host.await({ epDataFlow.wsConnectionFlow.value?.isConnected == true && auth.isConnected() }, 10000))
        auth.disconnect()
    }

    @Test
    fun aWrongSecretFailsAuthAndTheFourthFailureInARowMarksTheSession() {
        val auth = authService()
        for (attempt in 1..4) {
            // Cleared before each attempt, so the await below sees this attempt's AUTH_FAILURE and
            // not the one left by the attempt before.
            epDataFlow.wsConnectionFlow.value = null
            auth.connect(client("not-the-org-secret"))
            assertTrue(Host.await({ epDataFlow.wsConnectionFlow.value?.disconnectionReason == DisconnectionReason.AUTH_FAILURE }, 10000))
            // Failures one to three must not yet mark the session.
            if (attempt < 4) assertFalse(sessionService.session.isAuthorizationFailed)
        }
        // After the fourth failure, the session flag and authFailureFlow must both turn true, and
        // the service must not be left connected.
        assertTrue(Host.await({ sessionService.session.isAuthorizationFailed && epDataFlow.authFailureFlow.value }, 5000))
        assertFalse(auth.isConnected())
        auth.disconnect()
    }

    @Test
    fun aFrameShorterThanItsSubjectIsRejected() {
        // The parse must throw IllegalArgumentException for a frame whose bytes end before its
        // subject does, rather than return a response.
        assertThrows(IllegalArgumentException::class.java) {
            WebsocketHelper.parseWebsocketResponse(ByteBuffer.wrap(byteArrayOf(1, 2, 7, 'e'.code.toByte(), 0)))
        }
    }
}
