/*
 * Runs the client side of a websocket handshake. After a TLS connection opens, it records the
 * negotiated cipher suite and server certificate and sends a hello-auth payload stamped with a
 * millisecond counter. It then checks the server's hello reply with OCRA and answers with an auth
 * reply. Three coroutines started in init collect the listener's open and EP_AUTH flows and the
 * shared connection flow, so results travel as WSConnection values through epDataFlow rather than
 * as return values. connect must run before the open event, because id and client are set there,
 * and repeated failures inside a ten-second window set the session's authorization-failed flag.
 */
package com.dranotia.android.domain.usecase.websocket

import com.google.gson.Gson
import com.dranotia.android.Client
import com.dranotia.android.data.model.MutualChallengeResponse
import com.dranotia.android.data.model.OCRAAuthorizationPayload
import com.dranotia.android.data.model.WebsocketResponse
import com.dranotia.android.data.model.WebsocketSubject
import com.dranotia.android.data.model.response.AuthReplyResponse
import com.dranotia.android.data.model.response.HelloAuthResponse
import com.dranotia.android.MistSSLCipherSuite
import com.dranotia.android.data.source.remote.websocket.MistWebsocket
import com.dranotia.android.data.source.remote.websocket.MistWebsocketListener
import com.dranotia.android.data.source.remote.websocket.OCRA
import com.dranotia.android.data.source.remote.websocket.WebsocketHelper
import com.dranotia.android.data.source.remote.websocket.WebsocketPayloadHandler
import com.dranotia.android.domain.model.websocket.DisconnectionReason
import com.dranotia.android.domain.model.websocket.WSConnection
import com.dranotia.android.domain.model.websocket.WebSocketOpenResponse
import com.dranotia.android.domain.usecase.logging.MistLogger
import com.dranotia.android.domain.usecase.service.SessionService
import java.security.cert.Certificate
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * mrc is sent in the hello payload, passed to OCRA as our own TLVs and used again to build the
 * auth reply, so the same instance must serve a whole handshake.
 */
class RealEPAuthorizationService(
    private val mistWebsocket: MistWebsocket,
    private val mrc: MutualChallengeResponse,
    private val websocketListener: MistWebsocketListener,
    private val sessionService: SessionService,
    private val epDataFlow: EPDataFlow
) : EPAuthorizationService  {

    /**
     * Set only by connect; its secret is read during OCRA verification, so a hello reply arriving
     * before connect makes that access throw.
     */
    lateinit var client: Client
    /**
     * Stays 0 until the first open event maps the negotiated suite name.
     */
    private var cipherSuite: Int = 0
    /**
     * Set to the current time just before the auth reply is built and passed into that payload.
     */
    private var nextDateTime: Long = 0
    private lateinit var serverCertificate: Certificate
    private lateinit var id:String
    /**
     * Holds the timestamp sent in the latest hello; OCRA verification reads it again, so it must
     * not change between sending the hello and handling its reply.
     */
    private var counter: Long = 0
    /**
     * Becomes true only after the server reports authed, and false on disconnect or server-side
     * rejection.
     */
    private var connected:Boolean = false
    /**
     * Timestamps of recent authorization failures, trimmed to a ten-second window by
     * isAuthorizationFailedLimitExceeded.
     */
    private var failedAuth = ArrayList<Long>()
    /**
     * Timestamps of recent GENERAL_FAILURE statuses, trimmed the same way by
     * isClosedConnectionLimitExceeded.
     */
    private var closedConnections = ArrayList<Long>()

    /**
     * The collectors start as soon as the object is built, and connectionStatus listens to the
     * same flow this class writes its results to.
     */
    init {
        setAllFlowCollectors()
        connectionStatus()
    }

    /**
     * Connects To Mist Websocket
     **/
    override fun connect(client: Client) {
        this.client = client
        // For orgId "A1" and deviceId "12-34" the id becomes "A1.1234"; it is sent in the hello
        // and used as orgDeviceId in verification.
        id = "${client.orgId}.${client.deviceId?.replace("-","")}"
        MistLogger.info("Connecting...")
        // Returns without waiting; the handshake continues in onOpen once the listener emits an
        // open event.
        mistWebsocket.connect()
    }

    /**
     * Disconnects Mist Websocket
     * **/
    override fun disconnect() {
        mistWebsocket.disconnect()
        connected = false
    }

    /**
     * Checks If Mist Websocket Is Connected
     * **/
    override fun isConnected(): Boolean {
        return connected
    }

    /**
     * Gets Triggered For Every Connection
     * Stores The Negotiated Cipher Suite And Server Certificate And Sends Hello Auth To Server
     * **/
    private fun onOpen(webSocketOpenResponse: WebSocketOpenResponse){
        // OCRA verification needs this numeric suite value.
        cipherSuite = MistSSLCipherSuite.getCipher(webSocketOpenResponse.cipherSuiteString)
        // Throws NullPointerException when the open event carries no certificate, and the hello is
        // then not sent.
        serverCertificate = webSocketOpenResponse.serverCertificate!!
        sendHelloAuth()
    }

    private fun onMessage(websocketResponse: WebsocketResponse) {
        processWebsocketMessage(websocketResponse)
    }

    /**
     * Sends HelloAuth Request
     * **/
    private fun sendHelloAuth() {
        // The counter is refreshed before the payload is built, so the hello and the later
        // verification share one value.
        updateCounter()
        try {
            val payload = WebsocketPayloadHandler.getHelloAuthPayload(id, counter, mrc)
            send(payload)
        } catch (e: Exception) {
            if (e.message.isNullOrBlank()){
                MistLogger.error(HELLO_AUTH_PAYLOAD_PARSING_ERROR)
            }else {
                MistLogger.error("$HELLO_AUTH_PAYLOAD_PARSING_ERROR${e.message!!}")
            }
        }
    }

    private fun updateCounter() {
        // Wall-clock milliseconds give each hello a fresh counter unless two are sent within the
        // same millisecond.
        counter = Date().time
    }

    /**
     * Sends A Message To The Server
     * @param bytes
     * **/
    private fun send(bytes: ByteArray) =  mistWebsocket.send(bytes)

    /**
     * Processes Incoming Websocket Messages
     * @param websocketResponse
     * **/
    private fun processWebsocketMessage(websocketResponse: WebsocketResponse){
        MistLogger.debug(websocketResponse.toString())
        // Messages with any other subject are ignored without logging beyond the debug line.
        if (websocketResponse.subject.equals(WebsocketSubject.EP_AUTH.value)){
            try {
                // A hello reply leads to client-side verification; any other EP_AUTH message is
                // read as the server's verdict on our auth reply.
                if (WebsocketHelper.isHelloResponse(websocketResponse)){
                    val authResponse = Gson().fromJson(websocketResponse.data, HelloAuthResponse::class.java)
                    performAuthorization(authResponse)
                }else{
                    val authResponse = Gson().fromJson(websocketResponse.data, AuthReplyResponse::class.java)
                    MistLogger.debug(authResponse.toString())
                    // A null authed counts as rejection, the same as false.
                    if (authResponse.authed == true) {
                        val wsConnection = WSConnection(
                            isConnected = true,
                            timestamp = System.currentTimeMillis()
                        )
                        epDataFlow.wsConnectionFlow.value = wsConnection
                        connected = true
                        MistLogger.info("Connected.")
                    } else {
                        connected = false
                        MistLogger.error(SERVER_SIDE_AUTH_FAILED)
                        // also changes the reason on the shared enum constant, so every holder of
                        // AUTH_FAILURE sees the latest text.
                        val disconnectionReason = DisconnectionReason.AUTH_FAILURE.also {
                            it.reason = SERVER_SIDE_AUTH_FAILED
                        }
                        val wsConnection = WSConnection(
                            isConnected = false,
                            timestamp = System.currentTimeMillis(),
                            disconnectionReason = disconnectionReason
                        )
                        epDataFlow.wsConnectionFlow.value = wsConnection
                        // Every server-side rejection runs this check, which also records the
                        // failure in the same window as client-side failures.
                        if (isAuthorizationFailedLimitExceeded()) {
                            sessionService.setAuthorizationFailed(true)
                            epDataFlow.authFailureFlow.value = true
                        }
                    }
                }
            } catch (e: Exception) {
                // A Gson parse error or any error thrown while handling the reply is only logged;
                // no connection status is emitted.
                if (e.message.isNullOrBlank()){
                    MistLogger.error(PARSING_ERROR_EP_AUTH)
                }else {
                    MistLogger.error(e.message!!)
                }
            }
        }
    }

    /**
     * Verifies The Server On The Client Side If The Hello Response Is Complete,
     * Otherwise Reports An Overloaded Or Unresponsive Server
     * **/
    private fun performAuthorization(authResponse: HelloAuthResponse) {
        // A hello counts as incomplete when rs or qs is missing or blank, or datetimeNs is not
        // positive; such a hello is never verified.
        if (authResponse.rs.isNullOrBlank() || authResponse.qs.isNullOrBlank() || authResponse.datetimeNs <= 0) {
            // A positive backoffMs means the server asked for a delay; without it the failure is
            // reported as GENERAL_FAILURE, which connectionStatus counts toward its limit.
            if (authResponse.backoffMs != null && authResponse.backoffMs!! > 0) {
                val disconnectionReason = DisconnectionReason.SERVER_OVERLOADED.also {
                    it.reason = SERVER_OVERLOADED
                }
                val timestamp = System.currentTimeMillis()
                val wsConnection = WSConnection(
                    isConnected = false,
                    timestamp = timestamp,
                    retryAfterMS = authResponse.backoffMs!!,
                    disconnectionReason = disconnectionReason
                )
                epDataFlow.wsConnectionFlow.value = wsConnection
            } else {
                val disconnectionReason = DisconnectionReason.GENERAL_FAILURE.also {
                    it.reason = SERVER_FAILED_TO_RESPOND
                }
                val wsConnection = WSConnection(
                    isConnected = false,
                    timestamp = System.currentTimeMillis(),
                    disconnectionReason = disconnectionReason
                )
                epDataFlow.wsConnectionFlow.value = wsConnection
            }
        } else {
            // Starting false means an exception thrown by OCRA leads into the client-side failure
            // branch below.
            var isAuthed = false
            try {
                isAuthed = OCRA.isAuthenticatedFromClientSide(
                    OCRAAuthorizationPayload(
                        sharedSecret = client.secret!!,
                        orgDeviceId = id,
                        cipherSuite = cipherSuite,
                        serverCertificate = serverCertificate,
                        counter = counter,
                        peerAuthTlvs = authResponse ,
                        ourAuthTlvs = mrc
                    )
                )
            } catch (e: Exception) {
                if (e.message.isNullOrBlank()){
                    MistLogger.error(HANDSHAKE_ERROR)
                }else {
                    MistLogger.error("$HANDSHAKE_ERROR${e.message!!}")
                }
            }
            if (isAuthed) {
                // The reply's time value is taken only after the server has been verified.
                nextDateTime = System.currentTimeMillis()
                sendAuthReply()
            }
            else {
                MistLogger.error(CLIENT_SIDE_AUTH_FAILED)
                val disconnectionReason = DisconnectionReason.AUTH_FAILURE.also {
                    it.reason = CLIENT_SIDE_AUTH_FAILED
                }
                val wsConnection = WSConnection(
                    isConnected = false,
                    timestamp = System.currentTimeMillis(),
                    disconnectionReason = disconnectionReason
                )
                epDataFlow.wsConnectionFlow.value = wsConnection
                if (isAuthorizationFailedLimitExceeded()) {
                    sessionService.setAuthorizationFailed(true)
                    epDataFlow.authFailureFlow.value = true
                }
            }
        }
    }

    /**
     * Sends AuthReply Request
     * **/
    private fun sendAuthReply() {
        try {
            // Errors while building the reply are only logged, and the connection is left without
            // a status update.
            val payload = WebsocketPayloadHandler.getAuthReplyPayload(mrc, nextDateTime)
            send(payload)
        } catch (e: Exception) {
            if (e.message.isNullOrBlank()){
                MistLogger.error(AUTH_REPLY_PAYLOAD_PARSING_ERROR)
            }else {
                MistLogger.error("$AUTH_REPLY_PAYLOAD_PARSING_ERROR${e.message!!}")
            }
        }
    }

    /**
     * Sets Multiple Flow Collectors That We Need To Communicate Between Different Sources
     * **/
    private fun setAllFlowCollectors() {
        setEpAuthFlowCollector()
        setWebsocketOpenFlowCollector()
    }

    private fun setWebsocketOpenFlowCollector() {
        // Each collector gets its own scope on Dispatchers.Default that disconnect does not
        // cancel, so it keeps collecting for as long as its flow emits.
        CoroutineScope(Dispatchers.Default).launch {
            websocketListener.webSocketOpenFlow.collect {
                // Empty values are skipped, so a placeholder emission does not start a handshake.
                if (!it.isEmpty()) {
                    onOpen(it)
                }
            }
        }
    }

    private fun setEpAuthFlowCollector() {
        CoroutineScope(Dispatchers.Default).launch {
            websocketListener.epAuthFlow.collect {
                // Only non-empty messages reach processWebsocketMessage.
                if (!it.isEmpty()) {
                    onMessage(it)
                }
            }
        }
    }

    /**
     * Records An Authorization Failure And Checks If The Failure Limit Is Exceeded
     * **/
    private fun isAuthorizationFailedLimitExceeded(): Boolean {
        // With maxFailedAuthCount 3, failures older than 10 s are dropped and the rest recorded;
        // such a call returns false. A call that finds three recent entries clears them and returns
        // true without recording itself, so counting restarts from zero.
        val timeDuration: Long = 10 * 1000
        val maxFailedAuthCount = 3
        val currentTime = System.currentTimeMillis()
        failedAuth.removeAll { currentTime - it >= timeDuration }
        if (failedAuth.size >= maxFailedAuthCount &&
            currentTime - failedAuth.first() < timeDuration
        ) {
            failedAuth.clear()
            return true
        }
        failedAuth.add(currentTime)
        return false
    }

    /**
     * Works like isAuthorizationFailedLimitExceeded with its own list. With statuses recorded at 0
     * s, 2 s and 4 s, a call at 6 s finds three and returns true after clearing them. A call at 12
     * s with that same history would drop 0 s and 2 s (age at least 10 s) and keep only 4 s.
     */
    private fun isClosedConnectionLimitExceeded(): Boolean {
        val timeDuration: Long = 10 * 1000
        val maxClosedConnectionCount = 3
        val currentTime = System.currentTimeMillis()
        closedConnections.removeAll { currentTime - it >= timeDuration }
        if (closedConnections.size >= maxClosedConnectionCount &&
            currentTime - closedConnections.first() < timeDuration
        ) {
            closedConnections.clear()
            return true
        }
        closedConnections.add(currentTime)
        return false
    }


    /**
     * Marks Authorization As Failed When General Connection Failures Exceed The Limit
     * **/
    private fun connectionStatus() {
        // Counts every GENERAL_FAILURE the flow delivers, including those set by
        // performAuthorization.
        CoroutineScope(Dispatchers.Default).launch {
            epDataFlow.wsConnectionFlow.collect { connection ->
                connection?.let {
                    if (it.disconnectionReason == DisconnectionReason.GENERAL_FAILURE) {
                        // This counter is kept apart from failedAuth, so connection failures and
                        // authorization failures never add up to one limit.
                        if (isClosedConnectionLimitExceeded()) {
                            sessionService.setAuthorizationFailed(true)
                            epDataFlow.authFailureFlow.value = true
                        }
                    }
                }
            }
        }
    }



    /**
     * The texts are written to the log, and some also become the reason text on a
     * DisconnectionReason.
     */
    companion object{
        private const val HELLO_AUTH_PAYLOAD_PARSING_ERROR = "Failed to send HelloAuth Request With Error: "
        private const val AUTH_REPLY_PAYLOAD_PARSING_ERROR = "Failed to send AuthReply Request With Error: "
        private const val HANDSHAKE_ERROR = "Auth Parsing failed. Invalid hello auth response. "
        private const val PARSING_ERROR_EP_AUTH = "Auth Parsing failed. Invalid auth reply response."
        private const val SERVER_CERT_MISMATCH = "Server and Client certificate mismatched"
        private const val SERVER_OVERLOADED = "Server is overloaded"
        private const val SERVER_FAILED_TO_RESPOND = "Server Failed to Respond."
        private const val CLIENT_SIDE_AUTH_FAILED = "Client side authentication failed."
        private const val SERVER_SIDE_AUTH_FAILED = "Server side authentication failed."
        private const val CERTIFICATE_MISMATCH = "Certificate mismatch"
    }
}
