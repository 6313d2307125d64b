/*
 * Runs a binary-framed WebSocket session with a location server. It opens the socket, checks the
 * server certificate, confirms the link with a WebSocket ping and then an application-level ping,
 * and finishes a three-message challenge-response login before location, telemetry, REST and time
 * traffic flows. The field messageType and the startingDate timestamp carry progress between the
 * library callbacks onOpen, onWebsocketPong and handleMessageBlob, so those callbacks must fire in
 * that order. Every outgoing message passes through specialAssemble, which adds a version byte, a
 * direction byte, the subject and a one-byte handle; incoming binary frames, whole or rebuilt from
 * fragments, are sorted by subject in handleMessageBlob and handed to the two listeners, while
 * timings and outcomes collect in statsMap for the alert reports.
 */
package com.dranotia.android;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;
import com.dranotia.android.logging.MistLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.SSLSocket;

import org.apache.commons.codec.binary.Hex;
import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.enums.Opcode;
import org.java_websocket.enums.ReadyState;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

import static com.dranotia.android.MSTCentralManager.DEBUG;
import static com.dranotia.android.MSTCentralManager.ERROR;
import static com.dranotia.android.MSTCentralManager.tag;

/**
 * The Class MistWebSocketClient. This performs most of the core work in regards to communicating with the server via a webSocket connection.
 */
public class MistWebSocketClient extends WebSocketClient {

    /**
     * The Constant REST_SITES.
     */
    protected final static String REST_SITES = "sites";

    /**
     * The Constant REST_BEACONS.
     */
    protected final static String REST_BEACONS = "beacons";

    /**
     * The Constant REST_MAPS.
     */
    protected final static String REST_MAPS = "maps";

    /**
     * The Constant REST_ZONES.
     */
    protected final static String REST_ZONES = "zones";

    /**
     * The Constant REST_VBEACONS.
     */
    protected final static String REST_VBEACONS = "vbeacons";

    /**
     * The Constant REST_SELF.
     */
    protected final static String REST_SELF = "self";

    /**
     * The Constant REST_UPDATE_SELF.
     */
    protected final static String REST_UPDATE_SELF = "update_self";

    /**
     * The Constant REST_RFDIAGS_START.
     */
    protected final static String REST_RFDIAGS_START = "rfdiags_start";

    /**
     * The Constant REST_RFDIAGS_STOP.
     */
    protected final static String REST_RFDIAGS_STOP = "rfdiags_stop";

    /**
     * The venue Id.
     */
    private String venueId;

    /**
     * The venue password.
     */
    private String venuePassword;

    /**
     * The helloVersion.
     */
    private int helloVersion = 2;

    /**
     * The hello suite.
     */
    private int helloSuite = 1;

    /**
     * The model.
     */
    private String model = "sdk";

    /**
     * The firmware.
     */
    private String firmware = "1.0";

    /**
     * The counter.
     */
    private long counter;

    /**
     * The id.
     */
    private String id = "";

    /**
     * The websocket host.
     */
    private String host;

    /**
     * The server certificate.
     */
    private Certificate serverCertificate;

    /**
     * webSocketMessageListener.
     */
    private MistWebSocketListener mistWebSocketListener;

    /**
     * The rest api message listener.
     */
    private MistRestApiManagerListener mistRestApiQueryListener;

    /**
     * CipherSuite for authentication.
     */
    private int cipherSuite = 0;

    /**
     * Flag for whether we are authenticated.
     */
    private boolean authStatus;

    /**
     * The next counter value after authentication reply.
     */
    private long nextCounter;

    /**
     * The next date time value after autentication response.
     */
    private long nextDateTime;

    /**
     * Start time used to measure the server's response times.
     */
    private Date startingDate;

    /**
     * application context.
     */
    private Context context;

    /**
     * android wifi manager.
     */
    private WifiManager wifiManagerForWifiServiceInformation;

    /**
     * The common manager tracking unanswered requests.
     */
    private MistCommonManager mistCommonManager;

    /**
     * The Mist trust manager.
     */
    private MistTrustManager trustManager;

    /**
     * flag for whether trusted.
     */
    private boolean trust;

    /**
     * Accumulates received fragments until the last one arrives.
     */
    private Framedata fragmentData;

    /**
     * The client challenge parameter for authentication.
     */
    private String QC;

    /**
     * The client response parameter.
     */
    private String RC;

    /**
     * The server response parameter.
     */
    private String RS;

    /**
     * The server challenge parameter.
     */
    private String QS;

    /**
     * A mapping from numbers to strings describing which type of RESTQuery is being performed.
     */
    private HashMap<Integer, String> RESTHandlerToTypeMapping;

    /**
     * A counter designating how many RESTQueries is being performed.
     */
    private int RESTHandleCounter;

    /**
     * The handle counter.
     */
    protected int handleCounter = 0;

    /**
     * The telemetry handle counter.
     */
    private int telemetryHandleCounter = 0;

    /**
     * The app modified handle counter.
     */
    private int appModifiedHandleCounter = 0;

    /**
     * message being sent.
     */
    MessageType messageType;

    /**
     * this hashmap will contain the connection timestamps and status.
     */
    private HashMap statsMap = new HashMap();

    /**
     * this boolean controls whether alerts get sent from the connection manager.
     */
    private static volatile boolean shouldSendAlerts;

    /**
     * this boolean controls whether a packet timestamp text file is created.
     */
    private static volatile boolean enabledPacketLogging;

    /**
     * Generate a mist web socket client.
     *
     * @param serverUri             the server URI
     * @param trustManager          the trust manager
     * @param mistWebSocketListener webSocketMessageListener
     * @param context               the context of the application
     * @param venueId               the venue id
     * @param venuePassword         the venue password
     * @param mistCommonManager     the common manager tracking unanswered requests
     */
    public MistWebSocketClient(URI serverUri, MistTrustManager trustManager, MistWebSocketListener mistWebSocketListener, Context context, String venueId, String venuePassword, MistCommonManager mistCommonManager) {
        // The URI host is kept because trustEvaluation chooses its keystore alias by it and onOpen
        // requires it to appear in the server DN text.
        super(serverUri);
        this.trustManager = trustManager;
        this.mistWebSocketListener = mistWebSocketListener;
        // Holds milliseconds since the epoch until sendHelloAuth refreshes it through
        // updateCounter; the same value is sent in the hello and fed to both OCRA computations, so
        // it must not change between sending the hello and checking the server's answer.
        this.counter = new Date().getTime();
        this.host = serverUri.getHost();
        this.context = context;
        this.venueId = venueId;
        this.venuePassword = venuePassword;
        // The context must be non-null here, since it is dereferenced at once for the system
        // service and again below for the UUID.
        this.wifiManagerForWifiServiceInformation = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        this.trust = false;
        this.RESTHandlerToTypeMapping = new HashMap<Integer, String>();
        this.fragmentData = null;
        this.mistCommonManager = mistCommonManager;

        wifiManagerForWifiServiceInformation.getConnectionInfo();

        if (DEBUG) { //check whether emulator or real device
            MistLog.d(tag, isAndroidEmulator() ? "Emulator" : "Real Device");
        }

        // The id is the venue id, a dot, then the generated UUID with its dashes removed; venue
        // "v1" with UUID "ab-cd" gives "v1.abcd". It is sent in the hello and also hashed into
        // getSVersion2, so both sides must see the identical string.
        id = this.venueId.concat(".").concat(MistIDGenerator.getMistUUID(context).replace("-", ""));
        if (DEBUG) {
            MistLog.d(tag, "venueId:" + this.venueId);
            MistLog.d(tag, "host:" + this.host);
            MistLog.d(tag, "id:" + this.id);
        }
    }

    /**
     * Checks if is android emulator.
     *
     * @return flag for whether running on emulator or actual device
     */
    public static boolean isAndroidEmulator() {

        // Decides only from Build.PRODUCT; the model is read just for the debug log.
        String model = Build.MODEL;
        if (DEBUG) {
            MistLog.d(tag, "model=" + model);
        }
        String product = Build.PRODUCT;
        if (DEBUG) {
            MistLog.d(tag, "product=" + product);
        }

        boolean isEmulator = false;
        // A null product counts as a real device. A product of "sdk", or one holding "_sdk" or
        // "sdk_" such as "sdk_x86", counts as an emulator.
        if (product != null) {
            isEmulator = product.equals("sdk") || product.contains("_sdk") || product.contains("sdk_");
        }
        if (DEBUG) {
            MistLog.d(tag, "isEmulator=" + isEmulator);
        }

        return isEmulator;
    }

    /**
     * This method is to set the rest api manager listener.
     *
     * @param mistRestApiQueryListener the listener for the rest api manager
     */
    public void setRestApiQueryListener(MistRestApiManagerListener mistRestApiQueryListener) {
        this.mistRestApiQueryListener = mistRestApiQueryListener;
    }

    /**
     * This method performs the trust evaluation of the server. Every part of the issuer DN of the stored certificate
     * expected for the host must appear in the issuer DN of the server certificate.
     */
    private void trustEvaluation() {
        // Recomputes the trust flag from scratch: it is reset to false first and only the loop
        // below can set it true.
        X509Certificate cert = null;
        X509Certificate trustedCert = null;
        X509Certificate kalamCert = null;
        X509Certificate stagingCert = null;
        trust = false;
        // The keystore is expected to hold certificates under the aliases "production", "kalam"
        // and "staging"; a missing alias yields null, which leaves the issuer list below empty.
        KeyStore keystore = trustManager.getKeyStore();
        try {
            cert = (X509Certificate) serverCertificate;
            trustedCert = (X509Certificate) keystore.getCertificate("production");
            kalamCert = (X509Certificate) keystore.getCertificate("kalam");
            stagingCert = (X509Certificate) keystore.getCertificate("staging");
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }

        // serverCertificate must already be set, which onOpen does just before calling this
        // method, and it must be an X509Certificate for the cast above to succeed.
        String issuer = cert.getIssuerDN().getName();
        String[] issuers = new String[0];
        // Each known host is mapped to the keystore alias whose issuer DN it must match; two of
        // the hosts share the staging certificate, and any unknown host falls back to the
        // production certificate.
        switch (host) {
            case "client-terminator.mistsys.net":
                if (trustedCert != null)
                    issuers = trustedCert.getIssuerDN().getName().split(",");
                break;
            case "client-terminator-kalam.mist.zone":
                if (kalamCert != null)
                    issuers = kalamCert.getIssuerDN().getName().split(",");
                break;
            case "client-terminator-staging.mistsys.net":
                if (stagingCert != null)
                    issuers = stagingCert.getIssuerDN().getName().split(",");
                break;
            case "client-terminator-dev.mistsys.net":
                if (stagingCert != null)
                    issuers = stagingCert.getIssuerDN().getName().split(",");
                break;
            default:
                if (trustedCert != null)
                    issuers = trustedCert.getIssuerDN().getName().split(",");
        }
        // Each comma-separated part of the stored issuer DN must appear as a substring of the
        // server's issuer DN. With a stored DN "CN=A,O=B" both "CN=A" and "O=B" must occur; the
        // first missing part sets trust to false and stops. An empty list skips the loop, so trust
        // stays false.
        for (String s : issuers) {
            if (!issuer.contains(s)) {
                trust = false;
                break;
            } else trust = true;
        }
    }

    /**
     * This method is called from the WebSocketClient and handles the open command in regards to the webSocket connection.
     *
     * @param handshakedata the handshakedata received from the server.
     */
    @Override
    public void onOpen(ServerHandshake handshakedata) {

        // Over TLS the negotiated cipher suite name is turned into an int by
        // MistSSLCipherSuite.getCipher; that int is later hashed into both OCRA inputs through
        // getSVersion2, so client and server must agree on it.
        if (getSocket() instanceof SSLSocket) {

            SSLSocket sock = ((SSLSocket) getSocket());
            String cipher = sock.getSession().getCipherSuite();
            cipherSuite = MistSSLCipherSuite.getCipher(cipher);
            if (DEBUG) {
                MistLog.d(tag, "cipher = " + cipher);
                MistLog.d(tag, "cipher int = " + cipherSuite);
            }

        } else {
            // A plain socket has no negotiated suite, so this fixed value is used in the OCRA
            // inputs instead.
            cipherSuite = 49199;
        }

        // The certificate must be fetched before trustEvaluation and before any getSVersion2 call,
        // since both read serverCertificate.
        serverCertificate = trustManager.getServerCertificate();
        // Evaluation runs only while trust is false, so once a connection has passed, later opens
        // on this instance reuse the earlier result.
        if (!trust) trustEvaluation();
        // The DN text is lowercased so the branches below can test it against lowercase literals.
        String serverDnInfo = trustManager.getServerDNInformation().toLowerCase();
        if (DEBUG) {
            MistLog.d(tag, "trust evaluation = " + trust);
            MistLog.d(tag, "Server DN Info = " + serverDnInfo);
            MistLog.d(tag, "Host name = " + host);
        }

        // Every accepted branch requires the organisation text, a host match and trust; this first
        // one accepts a DN that names the configured host itself.
        if (serverDnInfo.contains("mist systems")
                && serverDnInfo.contains(host)
                && trust) {
            if (DEBUG) {
                MistLog.d(tag, "Trusted Server");
            }
            mistWebSocketListener.onConnectionStatus(this, "Connection Opened");

            // messageType is set before the ping goes out, because onWebsocketPong uses it to tell
            // a connection ping from a health-check ping.
            messageType = MessageType.WEBSOCKET_PING;
            Framedata dataToSend = pingWebsocket();
            mistWebSocketListener.onConnectionStatus(this, "Pinging Websocket");
            sendFrame(dataToSend);
        } else if (serverDnInfo.contains("mist systems")
                && serverDnInfo.contains("client-terminator-dev.mistsys.net")
                && trust) {
            if (DEBUG) {
                MistLog.d(tag, "Trusted Server");
            }
            mistWebSocketListener.onConnectionStatus(this, "Connection Opened");

            messageType = MessageType.WEBSOCKET_PING;
            Framedata dataToSend = pingWebsocket();
            mistWebSocketListener.onConnectionStatus(this, "Pinging Websocket");
            sendFrame(dataToSend);
        } else if (serverDnInfo.contains("mist systems")
                && serverDnInfo.contains("client-terminator-staging.mistsys.net")
                && trust) {
            if (DEBUG) {
                MistLog.d(tag, "Trusted Server");
            }
            mistWebSocketListener.onConnectionStatus(this, "Connection Opened");

            messageType = MessageType.WEBSOCKET_PING;
            Framedata dataToSend = pingWebsocket();
            mistWebSocketListener.onConnectionStatus(this, "Pinging Websocket");
            sendFrame(dataToSend);
        } else if (serverDnInfo.contains("mist systems")
                && (serverDnInfo.contains("client-terminator.mistsys.net")
                || serverDnInfo.contains(".mistsys.net"))
                && trust) {
            if (DEBUG) {
                MistLog.d(tag, "Trusted Server");
            }
            mistWebSocketListener.onConnectionStatus(this, "Connection Opened");

            messageType = MessageType.WEBSOCKET_PING;
            Framedata dataToSend = pingWebsocket();
            mistWebSocketListener.onConnectionStatus(this, "Pinging Websocket");
            sendFrame(dataToSend);
        } else { //If the certificate has not correctly verified as coming from Mist Systems we will report an error.
            // Reaching here means the DN or trust test failed: the listener gets an error first,
            // then the socket is closed, which in turn triggers onClose.
            mistWebSocketListener.onError(new Exception("Untrusted Server"));
            close();
        }
    }

    /**
     * This method is called from the WebSocketClient and handles the pong command in regards to the webSocket connection.
     *
     * @param conn the conn
     * @param f    the f
     */
    @Override
    public void onWebsocketPong(WebSocket conn, Framedata f) {
        // Control-frame pongs are read according to which ping is outstanding; a pong that arrives
        // in any other state is ignored.
        if (messageType == MessageType.WEBSOCKET_PING) {
            // A PONG with any payload counts as success. The payload is the echo of the 20-byte
            // buffer built in pingWebsocket, so an empty payload means the ping was not echoed.
            if (f.getOpcode().toString().equals("PONG") && f.getPayloadData().array().length > 0) { //If we receive a pong message that is larger than 0 we know the ping was successful.
                mistWebSocketListener.onConnectionStatus(this, "Ping Websocket Successful");
                try {
                    mistWebSocketListener.onConnectionStatus(this, "Pong Response: " + new String(f.getPayloadData().array(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // Moving to EP_TERM_PING and restarting startingDate here lets the isPong branch
                // of handleMessageBlob measure the round trip of the application-level ping sent
                // next.
                messageType = MessageType.EP_TERM_PING;
                startingDate = new Date();
                sendEPPing();
            } else { //If we do not receive a pong message we know the receiving end did not receive the ping message either and the connection will be terminated.
                mistWebSocketListener.onConnectionStatus(this, "Ping Websocket Unsuccessful");
                messageType = MessageType.CONNECTION_ERROR;
                // Code 999 is passed to the listener as the disconnect code; the socket itself is
                // not closed here.
                mistWebSocketListener.onDisconnected(this, 999, "Ping Websocket Unsuccessful");
            }
        } else if (messageType == MessageType.HEALTH_CHECK_PING) {
            if (f.getOpcode().toString().equals("PONG") && f.getPayloadData().array().length > 0) { //If we receive a pong message that is larger than 0 we know the ping was successful.
                mistWebSocketListener.onConnectionStatus(this, "Health Check: Ping Websocket Successful");
                try {
                    mistWebSocketListener.onConnectionStatus(this, "Health Check Pong Response: " + new String(f.getPayloadData().array(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                messageType = MessageType.HEALTH_CHECK_PING;
            } else { //If we do not receive a pong message we know the receiving end did not receive the ping message either and the connection will be terminated.
                mistWebSocketListener.onConnectionStatus(this, "Health Check: Ping Websocket Unsuccessful");
                messageType = MessageType.CONNECTION_ERROR;
                // A distinct code, 998, lets the listener tell a failed health check from a failed
                // connection ping.
                mistWebSocketListener.onDisconnected(this, 998, "Health Check: Ping Websocket Unsuccessful");
            }
        }
    }

    /**
     * When a message is received from the server this method is called. It handles parsing the message and dumping the information to the user based off the type of message that was sent to use.
     *
     * @param blob the blob of information received from the server
     */
    @Override
    public void onMessage(ByteBuffer blob) {

        if (DEBUG) {
            MistLog.d(tag, "WebsocketMessage: Blob1: " + blob);
        }

        // Whole binary messages and reassembled fragments both end in handleMessageBlob, so all
        // binary routing happens in one place.
        handleMessageBlob(blob);
    }

    /**
     * this method is to that we can call handleMessageBlob() also from the onFragment method. this is done as if the ByteBuffer payload data is too large the data will be fragmented before
     * transmission. In such a case the onMessage method is not called but the onFragment method is called for each fragment. Upon receiving the last fragment, we parse the fragmentData containing
     * the entire data to form the original received data.
     *
     * @param blob the blob
     */
    private void handleMessageBlob(ByteBuffer blob) {

        try {

            // The debug labels are tested in the same order as the routing below, so the logged
            // subject matches the branch that will run.
            if (MSTCentralManager.DEBUG) {
                MistLog.d(tag, "Message Subject: " +
                        (WebSocketCommon.isPong(blob) ? "Pong" :
                                (WebSocketCommon.isAuth(blob) ? "Auth" :
                                        (WebSocketCommon.isLocationReq(blob) ? "Location Req" :
                                                (WebSocketCommon.isRestCall(blob) ? "Rest" : "Not determined")))));

                MistLog.d(tag, "WebsocketMessage: Received: " + getInformation(blob));
            }

            // Handles replies to the application-level ping, both the one sent by sendEPPing
            // during connection and the one sent by sendHealthCheckPing later.
            if (WebSocketCommon.isPong(blob)) {
                byte[] message = WebSocketCommon.specialDisassemble(blob);
                if (message.length > 0) {
                    mistWebSocketListener.onConnectionStatus(this, "Ping EP Term Successful");
                    String pongResponse = "";
                    try {
                        pongResponse = new String(message, "UTF-8");
                        mistWebSocketListener.onConnectionStatus(this, "Pong Response: " + pongResponse);
                    } catch (UnsupportedEncodingException e) {
                        if (ERROR) {
                            MistLog.e(tag, "UnsupportedEncodingException in handleMessage isPong " + e.getMessage());
                        }
                    }
                    // Elapsed milliseconds since startingDate, which onWebsocketPong set; a start
                    // at 1000 and a reply at 1250 store 250.0 under "Pong". A null startingDate
                    // throws here and ends in the outer catch.
                    double timeTaken = new Date().getTime() - startingDate.getTime();

                    statsMap.put("Pong", timeTaken);

                    // Only a reply containing "Connecting", the answer to the greeting from
                    // sendEPPing, starts the login; other ping replies only reach onHealthCheck.
                    if (pongResponse.contains("Connecting")) {
                        sendHelloAuth();
                    }
                    mistWebSocketListener.onHealthCheck(this, pongResponse);
                } else {
                    mistWebSocketListener.onConnectionStatus(this, "Ping EP Term Unsuccessful");
                    mistWebSocketListener.onDisconnected(this, 999, "Ping Mist Unsuccessful");
                }
            } else if (WebSocketCommon.isAuth(blob) && WebSocketCommon.isHelloResponse(blob)) {
                JSONObject jsonObject = WebSocketCommon.getMessageJSON(blob);
                // helloMessage reset startingDate when the hello was built, so this value measures
                // the server's challenge latency.
                double timeTaken = new Date().getTime() - startingDate.getTime();
                statsMap.put("ServerRspChallenge", timeTaken);

                // Zero marks a missing timestamp; the check below rejects it along with a missing
                // RS or QS.
                long serverDateTimeInNanoSeconds = 0;
                try {
                    RS = jsonObject.getString("RS");
                    QS = jsonObject.getString("QS");
                    serverDateTimeInNanoSeconds = jsonObject.getLong("datetime_ns");
                } catch (JSONException e) {
                    if (ERROR) {
                        MistLog.e(tag, "JSONException in handleMessage in RS/QS extraction " + e.getMessage());
                    }
                }
                // All three values must be present and non-empty, otherwise the server is treated
                // as not having answered, using code 977.
                if (RS != null && QS != null && serverDateTimeInNanoSeconds > 0 && RS.length() > 0 && QS.length() > 0) {

                    String venuePasswordSHA256Hash = null;

                    // The key is either the password itself or its SHA-256 hex. A 64-character
                    // password gives octLen 32 and is used as is; a 20-character one gives 10 and
                    // is hashed, which also yields 64 hex characters, so both paths give a key of
                    // the same form.
                    int len = venuePassword.length();

                    // a password of at least 32 hex-encoded bytes is used as the key directly
                    int octLen = len / 2;
                    if (octLen >= 32) {
                        venuePasswordSHA256Hash = venuePassword;
                    } else {
                        venuePasswordSHA256Hash = getSHA256Hash(venuePassword);
                    }

                    // The SERVER entity string is what the server is expected to have hashed into
                    // RS; it depends on the same id, model, firmware, suite, certificate and
                    // cipher suite the client knows.
                    String sServer = getSVersion2(helloVersion, id, model, firmware, helloSuite, serverCertificate, cipherSuite, "SERVER");
                    String serverchallengeresponse = "";

                    try {
                        // The expected server response uses the client challenge QC first and the
                        // server challenge QS second, with the counter sent in the hello and the
                        // server's timestamp. If OCRA throws, the result stays empty and the
                        // comparison below fails.
                        serverchallengeresponse = OCRA.generateOCRA("", venuePasswordSHA256Hash, counter, QC, QS, "", getSHA256Hash(sServer), serverDateTimeInNanoSeconds);
                    } catch (Exception e) {
                        if (ERROR) {
                            MistLog.e(tag, "Exception in handleMessage in RS calculation " + e.getMessage());
                        }
                    }


                    // Case-insensitive so an upper-case hex RS still matches the locally computed
                    // value.
                    if (RS.equalsIgnoreCase(serverchallengeresponse)) {
                        String sClient = "";
                        // nextDateTime is the client's current time in milliseconds, taken only
                        // after the server has proved the key; sendAuthReply puts it into the
                        // reply.
                        nextDateTime = new Date().getTime();
                        sClient = getSVersion2(helloVersion, id, model, firmware, helloSuite, serverCertificate, cipherSuite, "CLIENT");
                        try {
                            // The client response swaps the challenge order to QS then QC and uses
                            // the CLIENT entity string, so RC differs from RS even with the same
                            // key and counter; spaces are stripped from the result.
                            RC = OCRA.generateOCRA("", venuePasswordSHA256Hash, counter, QS, QC, "", getSHA256Hash(sClient), serverDateTimeInNanoSeconds);
                            RC = RC.replace(" ", "");
                        } catch (Exception e) {
                            if (ERROR) {
                                MistLog.e(tag, "Exception in handleMessage in RC calculations " + e.getMessage());
                            }
                        }
                        mistWebSocketListener.onConnectionStatus(this, "Keyhash values matched");
                        sendAuthReply();
                    } else {
                        // A mismatch ends the handshake without sending a reply; the status is
                        // recorded but, unlike the server-side outcome below, no alert is sent
                        // from here.
                        mistWebSocketListener.onDisconnected(this, 999, "Auth Failed on Client Side");
                        statsMap.put("Status", "CLIENT_OCRA_AUTH_FAILED");
                    }

                } else {
                    mistWebSocketListener.onDisconnected(this, 977, "Server Failed to Respond");

                    statsMap.put("Status", "SERVER_AUTH_RESPONSE_NOT_RECEIVED");
                }
            } else if (WebSocketCommon.isAuth(blob) && !WebSocketCommon.isHelloResponse(blob)) {

                // authed stays false when the key is missing, so a malformed verdict is treated as
                // a server-side failure.
                boolean authed = false;
                JSONObject jsonObject = WebSocketCommon.getMessageJSON(blob);
                double timeTaken = new Date().getTime() - startingDate.getTime();
                // AuthReply reset startingDate, so this records the time from sending the reply to
                // receiving the verdict.
                statsMap.put("AuthStatus", timeTaken);
                try {
                    authed = jsonObject.getBoolean("authed");
                    nextCounter = jsonObject.getLong("nextcounter");
                } catch (JSONException e) {
                    if (ERROR) {
                        MistLog.e(tag, "JSONException in handleMessage isAuth " + e.getMessage());
                    }
                }
                // authStatus mirrors the last verdict received, true or false.
                authStatus = authed;
                if (authed) {
                    mistWebSocketListener.onConnectionStatus(this, "Connected Successfully");
                    mistWebSocketListener.onConnected(this);

                    statsMap.put("Status", "Connected");

                    // Connection stats are sent only when the static alert flag is on; the map
                    // holds the start date, the timings recorded above and the status.
                    if (getIfShouldSendAlerts())
                        MistAlertMechanism.sendConnectionStats(statsMap, MistIDGenerator.getMistUUID(context));

                } else {
                    mistWebSocketListener.onDisconnected(this, 999, "Auth Failed on Server Side");

                    statsMap.put("Status", "SERVER_OCRA_AUTH_FAILED");

                    if (getIfShouldSendAlerts())
                        MistAlertMechanism.sendConnectionStats(statsMap, MistIDGenerator.getMistUUID(context));
                }
            } else if (WebSocketCommon.isLocationReq(blob)) {
                // The handle comes from WebSocketCommon, not from this blob, and is passed on so
                // the listener can match the response to its request.
                int mistHandle = WebSocketCommon.getResponseHandle();
                JSONObject jsonObject = WebSocketCommon.getMessageJSON(blob);
                mistWebSocketListener.onLocationResponse(this, jsonObject.toString(), mistHandle);
            } else if (WebSocketCommon.isNotificationMessage(blob)) {
                JSONObject jsonObject = WebSocketCommon.getMessageJSON(blob);
                mistWebSocketListener.onNotificationMessage(this, jsonObject.toString());
            } else if (WebSocketCommon.isRestCall(blob)) {
                Integer resthandler = getHandle(blob);
                String endpoint = RESTHandlerToTypeMapping.get(resthandler);
                String JSONDataString = WebSocketCommon.getMessage(blob);
                mistRestApiQueryListener.onRestResponse(this, JSONDataString, endpoint);
            } else if (WebSocketCommon.isTime(blob)) {
                String JSONDataString = WebSocketCommon.getMessage(blob);
                mistWebSocketListener.onReceivedTime(this, JSONDataString);
            } else {
                JSONObject jsonObject = WebSocketCommon.getMessageJSON(blob);
                mistWebSocketListener.onMessage(this, jsonObject.toString());
            }
        } catch (Exception e) {
            // Any exception from the routing above, such as a null startingDate, a bad handle or a
            // listener failure, is only logged; the rest of that message's processing is skipped.
            Log.e(MistWebSocketClient.class.getSimpleName(), e.getMessage());
        }

    }

    /**
     * return the payload data as ByteBuffer after receiving fragmented packets and setting fragmentData to null ready to store next data.
     *
     * @return the message
     */
    private ByteBuffer getMessage() {

        // The payload of the accumulated frame holds every appended fragment, in arrival order.
        ByteBuffer blob = fragmentData.getPayloadData();
        byte[] message = blob.array();
        String messageInformation = new String(message, Charset.forName("UTF-8"));
        if (DEBUG) {
            MistLog.d(tag, "getMessage " + messageInformation);
        }

        // Clearing the accumulator is what lets onFragment start a new message with its next first
        // fragment.
        fragmentData = null;
        return blob;
    }

    /**
     * This method is to aggregate the fragmented packets and if the last packet has been received, it processes the entire data. This is if the ByteBuffer payload data is too large the data will be
     * fragmented before transmission. In such a case the onMessage method is not called but the onFragment method is called for each fragment. Upon receiving the last fragment, we parse the
     * fragmentData containing the entire data to form the original received data.
     *
     * @param f the f
     */
    public void onFragment(Framedata f) {

        boolean fin = f.isFin(); //true if fragment is the last fragment
        // The first fragment object itself becomes the accumulator, and later fragments are
        // appended onto it.
        if (fragmentData == null) {
            fragmentData = f;
        } else { //append all the fragments and store in fragmentData
            fragmentData.append(f);
        }
        // Only the final fragment triggers processing, so a partial message is never routed.
        if (fin) { //if last fragment has been received and all the fragments appended to fragmentData process the data
            ByteBuffer blob = getMessage();
            handleMessageBlob(blob);

        }
    }

    /**
     * This method forwards text messages received from the server to the listener.
     *
     * @param message the message
     */
    @Override
    public void onMessage(String message) {
        if (DEBUG) {
            MistLog.d(tag, "WebsocketMessage: onMessage: " + message);
        }
        // Text frames skip the binary header parsing entirely and go straight to the listener.
        mistWebSocketListener.onMessage(this, message);
    }

    /**
     * This method handles what will happen when the connection is terminated and a code and reason are displayed in regards to the termination.
     *
     * @param code   the error code sent by the server
     * @param reason the reason sent by the server
     * @param remote the flag for whether the connection was terminated by us or the server
     */
    @Override
    public void onClose(int code, String reason, boolean remote) {
        if (DEBUG) {
            MistLog.d(tag, "Disconnected code: " + code + " reason: " + reason + " remote: " + (remote ? "yes" : "no"));
        }

        // The listener hears of every close, whether local or remote; the remote flag is only
        // logged.
        mistWebSocketListener.onDisconnected(this, code, reason);

        // Setting CONNECTION_CLOSED means onWebsocketPong ignores any pong that arrives
        // afterwards.
        messageType = MessageType.CONNECTION_CLOSED;

        // Overwrites any earlier status such as "Connected" in the current map.
        statsMap.put("Status", "OTHER_ERROR_ISSUES");
    }

    /**
     * This method handles what will happen in case of an error.
     *
     * @param ex the reason for error
     */
    @Override
    public void onError(Exception ex) {
        // Errors are passed on without closing the socket; the status is marked in statsMap.
        mistWebSocketListener.onError(ex);

        statsMap.put("Status", "OTHER_ERROR_ISSUES");

        if (DEBUG) {
            MistLog.d(tag, "onError " + ex.getMessage());
        }
    }

    /**
     * This method sends a query to the server specifying what information the Mist instnace wants to know about, i.e. the endpoint in the query.
     *
     * @param query    the query to be sent to the server
     * @param endpoint the endpoint to send the query to
     */
    protected void sendRestQuery(String query, String endpoint) {

        // Debug-only dump of the endpoint table before a maps query.
        if (endpoint.equalsIgnoreCase("maps")) {
            if (DEBUG) {
                MistLog.d(tag, "ep-rest map counter = " + RESTHandleCounter);
                for (Integer key : RESTHandlerToTypeMapping.keySet()) {
                    MistLog.d(tag, "ep-rest map = " + key + " " + RESTHandlerToTypeMapping.get(key));
                }
            }
        }

        // Each endpoint name keeps one table index for the life of the client: a known endpoint
        // reuses its index, a new one takes RESTHandleCounter and advances it.
        int count = 0;
        if (RESTHandlerToTypeMapping.containsValue(endpoint)) {
            Iterator<Map.Entry<Integer, String>> it = RESTHandlerToTypeMapping.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, String> pair = it.next();
                if (pair.getValue().equals(endpoint)) {
                    count = pair.getKey();
                }
            }
        } else {
            RESTHandlerToTypeMapping.put(RESTHandleCounter, endpoint);
            count = RESTHandleCounter;
            RESTHandleCounter++;
        }

        // The handle is the character code of the first digit of the index: index 0 gives 48 for
        // '0' and index 3 gives 51 for '3'. Written as one byte, that digit follows the subject in
        // the frame, which is what getHandle parses back from the reply.
        int handle = Integer.toString(count).charAt(0);

        String subject = "ep-rest";
        char version = 0x01;
        char requestResponse = 0x02;

        // A REST query uses subject "ep-rest", version 1 and request value 2, with the query text
        // as the body.
        Framedata dataToSend = specialAssemble(subject, version, requestResponse, handle, query);
        byte[] message = dataToSend.getPayloadData().array();
        if (DEBUG) {
            MistLog.d(tag, "Sending rest = " + new String(message, Charset.forName("UTF-8")));
        }
        mistWebSocketListener.onConnectionStatus(this, "Sending Rest Query");
        sendFrame(dataToSend);

    }

    /**
     * This method sends a full query to the server specifying what information the Mist instance wants to know about, i.e. the endpoint in the query.
     *
     * @param query    the query to be sent to the server
     * @param endpoint the endpoint to send the query to
     */
    protected void sendFullRestQuery(JSONObject query, String endpoint) {

        // Same endpoint-to-index rule as sendRestQuery, so both query kinds share one table and
        // one counter.
        int count = 0;
        if (RESTHandlerToTypeMapping.containsValue(endpoint)) {
            Iterator<Map.Entry<Integer, String>> it = RESTHandlerToTypeMapping.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, String> pair = it.next();
                if (pair.getValue().equals(endpoint)) {
                    count = pair.getKey();
                }
            }
        } else {
            RESTHandlerToTypeMapping.put(RESTHandleCounter, endpoint);
            count = RESTHandleCounter;
            RESTHandleCounter++;
        }

        String subject = "ep-rest";
        char version = 0x01;
        // Same digit encoding as sendRestQuery, so index 2 is sent as the byte for '2'.
        int handl = Integer.toString(count).charAt(0);
        char requestResponse = 0x02;
        String request = query.toString();
        // Turns any escaped slash sequence in the JSON text back into a plain slash before
        // sending.
        request = request.replace("\\/", "/");
        if (DEBUG) {
            MistLog.d(tag, "requestString: " + request);
        }
        Framedata dataToSend = specialAssemble(subject, version, requestResponse, handl, request);
        byte[] message = dataToSend.getPayloadData().array();
        if (DEBUG) {
            MistLog.d(tag, "Sending rest = " + new String(message, Charset.forName("UTF-8")));
        }
        mistWebSocketListener.onConnectionStatus(this, "Sending Rest Query");
        sendFrame(dataToSend);

    }

    /**
     * This method sends a get-time query to the server getting the time.
     */
    protected void sendGetTime() {

        String subject = "get-time";
        char version = 0x01;
        // Time requests always use handle 1; the reply is recognised by WebSocketCommon.isTime,
        // not by its handle.
        int handl = 1;
        char requestResponse = 0x02;
        String query= "Get Current Time";

        Framedata dataToSend = specialAssemble(subject, version, requestResponse, handl, query);
        sendFrame(dataToSend);
    }

    /**
     * Three methods sendRequestData which send Location requests to the server. This is actually sending the location information of the devices communicating to the Mist instance.
     *
     * @param data           the data to be sent to the server
     * @param seqNum         the seq num
     * @param websocketNum   the websocket num
     * @param obtainableDate the obtainable date {@link Date}
     */
    protected void sendRequestData(String data, long seqNum, long websocketNum, String obtainableDate) {
        String subject    = "ep-req";        //"ep-req"
        char version      = 0x01;
        // The handle runs from 1 to 127 and wraps: after 127 the increment gives 128 and resets to
        // 1, which keeps it in one positive byte and clear of 0, the handle used for auth and
        // ping.
        handleCounter++;
        if(handleCounter < 1 || handleCounter > 127) {
            handleCounter = 1;
        }
        int handl         = handleCounter;
        char requestResponse       = 0x02;

        Framedata dataToSend = specialAssemble(subject, version, requestResponse, handl, data);
        mistWebSocketListener.onConnectionStatus(this, "Sending Location Request#" + handl);
        // The request is recorded with its handle, the send time, the sequence number and the
        // websocket number before sending; a null manager just skips the record.
        if (mistCommonManager != null) {
            mistCommonManager.setUnansweredRequest(handl, System.currentTimeMillis(), seqNum, websocketNum, false, obtainableDate);
        }
        sendFrame(dataToSend);

        // When packet logging is on, each send appends the current date string, the caller's date
        // and the sequence number to a tab-separated file.
        if (getEnabledPacketLogging()) {
            Utils.saveLogInFile("packet_timestamp.txt", Utils.getDateString() + "\t" + obtainableDate + "\t\t" + seqNum, "WebSocket Client Timestamp\t Message|MessageObject Timestamp\t Seq Number");
        }

    }

    /**
     * Three methods sendRequestData which send Location requests to the server. This is actually sending the location information of the devices communicating to the Mist instance.
     *
     * @param data           the data to be sent to the server
     * @param seqNum         the seq num
     * @param websocketNum   the websocket num
     * @param obtainableDate the obtainable date {@link Date}
     */
    protected void sendRequestData(byte[] data, long seqNum, long websocketNum, String obtainableDate) {
        String subject    = "ep-req";        //"ep-req"
        char version      = 0x01;
        handleCounter++;
        if(handleCounter < 1 || handleCounter > 127) {
            handleCounter = 1;
        }
        int handl         = handleCounter;
        char requestResponse       = 0x02;

        // Same as the String overload, except the body bytes are appended to the header unchanged
        // rather than encoded as UTF-8.
        Framedata dataToSend = specialAssemble(subject, version, requestResponse, handl, data);
        mistWebSocketListener.onConnectionStatus(this, "Sending Location Request#" + handl);
        if (mistCommonManager != null) {
            mistCommonManager.setUnansweredRequest(handl, System.currentTimeMillis(), seqNum, websocketNum, false, obtainableDate);
        }
        sendFrame(dataToSend);

        if (getEnabledPacketLogging()) {
            Utils.saveLogInFile("packet_timestamp.txt", Utils.getDateString() + "\t" + obtainableDate + "\t\t" + seqNum, "WebSocket Client Timestamp\t Message|MessageObject Timestamp\t Seq Number");
        }

    }

    /**
     * Three methods sendRequestData which send Location requests to the server. This is actually sending the location information of the devices communicating to the Mist instance.
     *
     * @param data           the data to be sent to the server
     * @param seqNum         the seq num
     * @param websocketNum   the websocket num
     * @param isRetry        the is retry flag
     * @param previousTime   the previous time
     * @param obtainableDate the obtainable date
     */
    protected void sendRequestData(byte[] data, long seqNum, long websocketNum, boolean isRetry,
                                   long previousTime, String obtainableDate) {
        // Shares handleCounter with the other two sendRequestData methods, so a retry takes a
        // fresh handle rather than reusing the first one.
        String subject = "ep-req";        //"ep-req"
        char version = 0x01;
        handleCounter++;
        if (handleCounter < 1 || handleCounter > 127) {
            handleCounter = 1;
        }
        int handl = handleCounter;
        char requestResponse = 0x02;

        Framedata dataToSend = specialAssemble(subject, version, requestResponse, handl, data);
        if (isRetry) {
            mistWebSocketListener.onConnectionStatus(this, "Resending Location Request#" + handl);
        } else {
            mistWebSocketListener.onConnectionStatus(this, "Sending Location Request#" + handl);
        }

        // A first send records the current time; a retry records previousTime and the retry flag,
        // so timing stays measured from the first attempt.
        if (mistCommonManager != null) {
            if (!isRetry) {
                mistCommonManager.setUnansweredRequest(handl, System.currentTimeMillis(), seqNum, websocketNum, false, obtainableDate);
            } else {
                mistCommonManager.setUnansweredRequest(handl, previousTime, seqNum, websocketNum, true, obtainableDate);
            }
        }
        sendFrame(dataToSend);

        if (getEnabledPacketLogging()) {
            Utils.saveLogInFile("packet_timestamp.txt", Utils.getDateString() + "\t" + obtainableDate + "\t\t" + seqNum, "WebSocket Client Timestamp\t Message|MessageObject Timestamp\t Seq Number");
        }
    }

    /**
     * This method is sending the telemetry information to the server.
     *
     * @param data the data to be sent to the server
     */
    protected void sendTelemetryData(String data) {
        String subject    = "ep-telemetry";        //"ep-telemetry"
        char version      = 0x01;
        // Telemetry has its own 1 to 127 counter, independent of location handles.
        telemetryHandleCounter++;
        if(telemetryHandleCounter < 1 || telemetryHandleCounter > 127) {
            telemetryHandleCounter = 1;
        }

        int handl = telemetryHandleCounter;
        char requestResponse = 0x02;

        Framedata dataToSend = specialAssemble(subject, version, requestResponse, handl, data);
        mistWebSocketListener.onConnectionStatus(this, "Sending Telemetry Information#" + handl);
        sendFrame(dataToSend);

    }

    //This method sends the app modification data.
    protected void sendAppModifiedData(String data) {
        String subject    = "ep-telemetry";        //"ep-telemetry"
        char version      = 0x01;
        // App-modified messages share the "ep-telemetry" subject but use a separate counter, so
        // their handles can repeat those of telemetry messages.
        appModifiedHandleCounter++;
        if (appModifiedHandleCounter < 1 || appModifiedHandleCounter > 127) {
            appModifiedHandleCounter = 1;
        }

        int handl = appModifiedHandleCounter;
        char requestResponse = 0x02;

        Framedata dataToSend = specialAssemble(subject, version, requestResponse, handl, data);
        mistWebSocketListener.onConnectionStatus(this, "Sending App Modified Information#" + handl);
        sendFrame(dataToSend);
    }

    protected void sendAppModifiedData(byte[] data) {
        String subject    = "ep-telemetry";        //"ep-telemetry"
        char version      = 0x01;
        // Shares appModifiedHandleCounter with the String overload, so both body types continue
        // one 1 to 127 sequence.
        appModifiedHandleCounter++;
        if (appModifiedHandleCounter < 1 || appModifiedHandleCounter > 127) {
            appModifiedHandleCounter = 1;
        }

        int handl = appModifiedHandleCounter;
        char requestResponse = 0x02;

        Framedata dataToSend = specialAssemble(subject, version, requestResponse, handl, data);
        mistWebSocketListener.onConnectionStatus(this, "Sending App Modified Information#" + handl);
        sendFrame(dataToSend);
    }

    /**
     * This method sends a hello auth message, sending notice of what our QC number is. This is the first portion of our 3-way authentication handshake with the Mist server.
     */
    private void sendHelloAuth() {
        String subject    = "ep-auth";    //"ep-auth"
        char version      = 0x01;
        int handl   = 0;                    //handle "0" assumes only one start.
        char requestResponse       = 0x02;

        // The counter is refreshed before the hello and then fixed until the server's challenge is
        // checked, since the same value appears in the hello and in both OCRA inputs.
        updateCounter();
        // The new QC is kept in the field because the server's RS and the client's RC are both
        // computed with it.
        QC = getChallenge();

        // Building the hello also resets startingDate, which starts the timer for the
        // ServerRspChallenge measurement.
        JSONObject jsonObject = helloMessage(helloVersion, helloSuite, model, firmware, id, counter, QC);
        String jsonObjectString = jsonObject.toString();
        Framedata dataToSend = specialAssemble(subject, version, requestResponse, handl, jsonObjectString);
        mistWebSocketListener.onConnectionStatus(this, "Sending Hello Auth Message");
        sendFrame(dataToSend);
    }

    /**
     * This method sends a reply to the server to the second portion of the 3-way authentication handshake with the Mist Server. This is our replies response to the servers challenge.
     */
    private void sendAuthReply() {
        String subject    = "ep-auth";    //"ep-auth"
        char version      = 0x01;
        int handl   = 0;                    //handl "0" assumes only one start.
        char requestResponse       = 0x02;

        // The reply carries the version, nextDateTime, a fixed authed value of true and the RC
        // computed in handleMessageBlob; it must be sent only after RC is set.
        JSONObject jsonObject = AuthReply(helloVersion, nextDateTime, true, RC);
        String jsonObjectString = jsonObject.toString();
        Framedata dataToSend = specialAssemble(subject, version, requestResponse, handl, jsonObjectString);
        mistWebSocketListener.onConnectionStatus(this, "Sending Auth Reply Message");
        sendFrame(dataToSend);
    }

    /**
     * This method sends a generic ping message to the server.
     */
    private void sendEPPing() {
        String subject    = "ping";    //"ping"
        char version      = 0x01;
        int handl   = 0;                    //handl "0" assumes only one start.
        char requestResponse       = 0x02;

        // The server's reply to this text is expected to contain "Connecting", which is the cue
        // handleMessageBlob uses to start the login.
        String toSend = "Connecting To Mist Systems";
        Framedata dataToSend = specialAssemble(subject, version, requestResponse, handl, toSend);
        mistWebSocketListener.onConnectionStatus(this, "Pinging EP Terminator");
        sendFrame(dataToSend);
    }

    /**
     * This method sends a ping directly to the EP terminator to ensure connection validity after the 3-way authentication handshake with the Mist Server.
     */
    protected void sendHealthCheckPing() {
        // Setting HEALTH_CHECK_PING first makes any control pong that arrives afterwards count as
        // a health-check result in onWebsocketPong.
        messageType = MessageType.HEALTH_CHECK_PING;
        String subject = "ping";    //"ping"
        char version = 0x01;
        int handle = 0;                    //handl "0" assumes only one start.
        char requestResponse = 0x02;

        String toSend = "Pinging Websocket For Health Check";
        Framedata dataToSend = specialAssemble(subject, version, requestResponse, handle, toSend);
        mistWebSocketListener.onConnectionStatus(this, "Pinging Websocket To Check Health");
        sendFrame(dataToSend);
    }

    /**
     * setIfShouldSendAlerts method sets the option to send failure alerts or not.
     *
     * @param shouldSendAlerts shouldSendAlerts should user send alerts
     */
    protected void setIfShouldSendAlerts(boolean shouldSendAlerts) {
        // The flag is static, so setting it on one client changes it for every instance.
        this.shouldSendAlerts = shouldSendAlerts;
    }

    /**
     * getIfShouldSendAlerts method gets the status of the variable, on whether to send alert or not.
     *
     * @return boolean
     */
    protected boolean getIfShouldSendAlerts() {
        return shouldSendAlerts;
    }

    protected void setEnabledPacketLogging(boolean enabledPacketLogging) {
        // Static like the alert flag, so packet logging is switched for all clients at once.
        this.enabledPacketLogging = enabledPacketLogging;
    }

    protected boolean getEnabledPacketLogging() {
        return enabledPacketLogging;
    }

    /**
     * Printable version of message
     *
     * @param messageBlob Byteblob
     * @return print message
     */
    private String getInformation(ByteBuffer messageBlob) {
        // Decodes the whole backing array, header bytes included, so the text is meant for logs
        // rather than parsing.
        byte[] message = messageBlob.array();
        return new String(message, Charset.forName("UTF-8"));
    }

    /**
     * Gets the subject of the message sent over and returns it.
     *
     * @param blob the blob containing the message
     * @return the subject
     */
    private String getSubject(ByteBuffer blob) {
        byte[] message = blob.array();
        // Reads the layout written by specialAssemble: byte 2 is the subject length and the
        // subject starts at byte 3, so "ep-rest" gives a length of 7 and occupies bytes 3 to 9.
        int subjectLength = message[2];
        byte[] subjectByte = new byte[subjectLength];
        for (int q = 0; q < subjectLength; q++) {
            subjectByte[q] = message[3 + q];
        }

        String subject = "";
        try {
            subject = new String(subjectByte, "UTF8");
        } catch (UnsupportedEncodingException e) {
            if (ERROR) {
                MistLog.e(tag, "UnsupportedEncodingException in getSubject: " + e.getMessage());
            }
        }

        return subject;
    }

    /**
     * Search through an blob and return the handle within.
     *
     * @param blob the blob
     * @return the handle
     */
    private Integer getHandle(ByteBuffer blob) {
        byte[] message = blob.array();
        //Assume ep-rest only
        String subject = "ep-rest";
        String handleStr = "";
        try {
            // The whole payload, header included, is decoded to text so the subject can be found
            // by searching.
            handleStr = new String(message, "UTF8");
        } catch (UnsupportedEncodingException e) {
            if (ERROR) {
                MistLog.e(tag, "UnsupportedEncodingException in getHandle: " + e.getMessage());
            }
        }
        // Keeps the subject plus one following character and then removes the subject, leaving
        // that character; a payload holding "ep-rest3" yields "3".
        handleStr = handleStr.substring(handleStr.indexOf(subject), handleStr.indexOf(subject) + subject.length() + 1);
        handleStr = handleStr.replaceAll(subject, "");
        if (DEBUG) {
            MistLog.d(tag, "ep-rest Handle Received: " + handleStr);
        }
        // A character that is not a digit makes parseInt throw, which ends in the catch of
        // handleMessageBlob.
        return Integer.parseInt(handleStr);
    }

    /**
     * Convert received parts into byte array.
     *
     * @param subject         the subject
     * @param version         the version
     * @param requestResponse the request response
     * @param handl           the handle
     * @param text            the actual location information
     * @return the framedata
     */
    private Framedata specialAssemble(String subject, char version, char requestResponse, int handl, String text) {
        // Frame layout: version byte, request/response byte, subject length, subject bytes, handle
        // byte, then the body. For "ep-req", handle 5 and body "x" this gives 1, 2, 6, the six
        // subject bytes, 5, then the byte for x.
        ByteArrayOutputStream fullMessageOutputStream = new ByteArrayOutputStream();

        fullMessageOutputStream.write(version);                                    //version

        fullMessageOutputStream.write(requestResponse);                        //request | response

        // The length is written as one byte and counts characters, which matches the byte count
        // because all subjects used here are ASCII.
        fullMessageOutputStream.write(subject.length());                        //length of subject

        try {
            fullMessageOutputStream.write(subject.getBytes("UTF8"));            //subject
            // write(int) keeps only the low eight bits, so handles must fit in one byte; the
            // counters above keep them within 1 to 127.
            fullMessageOutputStream.write(handl);                                //handl
            fullMessageOutputStream.write(text.getBytes("UTF8"));                //data
        } catch (UnsupportedEncodingException e) {
            if (ERROR) {
                MistLog.e(tag, "UnsupportedEncodingException in specialAssemble: " + e.getMessage());
            }
        } catch (IOException e) {
            if (ERROR) {
                MistLog.e(tag, "IOException in specialAssemble: " + e.getMessage());
            }
        }

        // Whatever was written before an exception is still returned, so a failed write gives a
        // shorter payload rather than no frame.
        final byte[] payload = fullMessageOutputStream.toByteArray();

        // The payload is sent as one final binary frame; append does nothing because these frames
        // are never split into fragments.
        return new Framedata() {

            @Override
            public boolean isFin() {
                return true;
            }

            @Override
            public boolean getTransfereMasked() {
                return false;
            }

            @Override
            public Opcode getOpcode() {
                return Opcode.BINARY;
            }

            @Override
            public ByteBuffer getPayloadData() {
                // A new wrapper on every call starts at position 0, so each read of the payload
                // sees all of it.
                return ByteBuffer.wrap(payload);
            }

            @Override
            public void append(Framedata nextframe) {
            }

            @Override
            public boolean isRSV1() {
                return false;
            }

            @Override
            public boolean isRSV2() {
                return false;
            }

            @Override
            public boolean isRSV3() {
                return false;
            }
        };
    }

    /**
     * Convert received parts into byte array.
     *
     * @param subject         the subject
     * @param version         the version
     * @param requestResponse the request response
     * @param handl           the handle
     * @param data            the actual location information
     * @return the framedata
     */
    private Framedata specialAssemble(String subject, char version, char requestResponse, int handl, byte[] data) {
        ByteArrayOutputStream fullMessageOutputStream = new ByteArrayOutputStream();

        fullMessageOutputStream.write(version);                                    //version

        fullMessageOutputStream.write(requestResponse);                        //request | response

        fullMessageOutputStream.write(subject.length());                        //length of subject

        try {
            fullMessageOutputStream.write(subject.getBytes("UTF8"));            //subject
            fullMessageOutputStream.write(handl);                                //handl
        } catch (UnsupportedEncodingException e) {
            if (ERROR) {
                MistLog.e(tag, "UnsupportedEncodingException in specialAssemble: " + e.getMessage());
            }
        } catch (IOException e) {
            if (ERROR) {
                MistLog.e(tag, "IOException in specialAssemble: " + e.getMessage());
            }
        }

        byte[] buffer = fullMessageOutputStream.toByteArray();
        // The header is built in the stream and the body is copied after it, so the layout matches
        // the String overload with raw bytes in place of UTF-8 text.
        final byte[] payload = new byte[buffer.length + data.length];
        //put buffer in payload
        for (int i = 0; i < buffer.length; i++) {
            payload[i] = buffer[i];
        }
        //append data to payload
        for (int i = 0; i < data.length; i++) {
            payload[buffer.length + i] = data[i];
        }

        return new Framedata() {

            @Override
            public boolean isFin() {
                return true;
            }

            @Override
            public boolean getTransfereMasked() {
                return false;
            }

            @Override
            public Opcode getOpcode() {
                return Opcode.BINARY;
            }

            @Override
            public ByteBuffer getPayloadData() {
                return ByteBuffer.wrap(payload);
            }

            @Override
            public void append(Framedata nextframe) {
            }

            @Override
            public boolean isRSV1() {
                return false;
            }

            @Override
            public boolean isRSV2() {
                return false;
            }

            @Override
            public boolean isRSV3() {
                return false;
            }
        };
    }

    /**
     * Ping the web socket.
     *
     * @return the framedata
     */
    private Framedata pingWebsocket() {

        // A control PING frame, not an application message; its pong comes back through
        // onWebsocketPong rather than handleMessageBlob.
        return new Framedata() {

            @Override
            public boolean isFin() {
                return true;
            }

            @Override
            public boolean getTransfereMasked() {
                return false;
            }

            @Override
            public Opcode getOpcode() {
                return Opcode.PING;
            }

            @Override
            public ByteBuffer getPayloadData() {
                // The buffer is 20 bytes: "Ping" fills the first 8 as four two-byte chars and the
                // rest stays zero. The char view keeps its own position, so buf stays at position
                // 0 and all 20 bytes are sent.
                ByteBuffer buf = ByteBuffer.allocate(20);
                buf.asCharBuffer().put("Ping");
                return buf;
            }

            @Override
            public void append(Framedata nextframe) {

            }

            @Override
            public boolean isRSV1() {
                return false;
            }

            @Override
            public boolean isRSV2() {
                return false;
            }

            @Override
            public boolean isRSV3() {
                return false;
            }
        };
    }

    /**
     * Get a random challenge number.
     *
     * @return the challenge
     */
    private String getChallenge() {
        String challenge = "";
        // 62 possible characters; 43 random picks plus a trailing "=" give a 44-character
        // challenge.
        String allowableLetters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXZY0123456789";
        // A new SecureRandom on each call supplies the index for every character.
        SecureRandom random = new SecureRandom();

        for (int i = 0; i < 43; i++) {
            int index = random.nextInt(allowableLetters.length());
            char character = allowableLetters.charAt(index);
            challenge = challenge.concat(String.valueOf(character));
        }
        challenge = challenge.concat("=");
        return challenge;

    }

    /**
     * Create the hello auth message to be sent.
     *
     * @param version  the version
     * @param suite    the suite
     * @param model    the model
     * @param firmware the firmware
     * @param id       the id
     * @param counter  the counter
     * @param QC       the challenge integer
     * @return the JSON object containing the blob of information to be sent
     */
    private JSONObject helloMessage(int version, int suite, String model, String firmware, String id, long counter, String QC) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Resetting startingDate here means the next recorded timing measures from when this
            // hello was built.
            startingDate = new Date();
            jsonObject.put("version", version);
            jsonObject.put("suite", suite);
            jsonObject.put("model", model);
            jsonObject.put("firmware", firmware);
            jsonObject.put("id", id);
            jsonObject.put("counter", counter);
            jsonObject.put("QC", QC);
        } catch (JSONException e) {
            if (ERROR) {
                MistLog.e(tag, "JSONException in helloMessage: " + e.getMessage());
            }
        }
        return jsonObject;
    }

    /**
     * Create the hello auth reply.
     *
     * @param version      the version
     * @param nextDateTime the next date time
     * @param authed       the authed
     * @param RC           the client response
     * @return the JSON objcect containing the blob of information to be sent
     */
    private JSONObject AuthReply(int version, long nextDateTime, boolean authed, String RC) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Resetting startingDate here makes the AuthStatus timing measure from the reply to
            // the server's verdict.
            startingDate = new Date();
            jsonObject.put("version", version);
            jsonObject.put("nextdatetime_ns", nextDateTime);
            jsonObject.put("authed", authed);
            jsonObject.put("RC", RC);
        } catch (JSONException e) {
            if (ERROR) {
                MistLog.e(tag, "JSONException in AuthReply: " + e.getMessage());
            }
        }
        return jsonObject;
    }

    /**
     * Update counter value.
     */
    private void updateCounter() {
        // The counter is simply the current time in milliseconds, so each hello carries a new
        // value.
        counter = new Date().getTime();
    }

    /**
     * Generate a SHA256 hash based on the given string and return this information.
     *
     * @param key the string to be hashed
     * @return the hashed information
     */
    public String getSHA256Hash(String key) {
        // Returns the digest as lowercase hex, 64 characters for any input, including an empty
        // string.
        return Hashing.sha256().hashString(key, Charsets.UTF_8).toString();
    }

    /**
     * Builds the string that is hashed into the OCRA computation. It lists the hello fields, the hex encoded
     * server certificate, the cipher suite and the entity the response is computed for.
     *
     * @param helloVersion    the hello version
     * @param id              the id
     * @param model           the model
     * @param firmware        the firmware
     * @param suite           the suite
     * @param serverCertificate the server certificate for encoding
     * @param cipherSuite     the cipher suite
     * @param entity          the entity name
     * @return the s version 2 message as a string
     */
    public String getSVersion2(int helloVersion, String id, String model, String firmware, int suite, Certificate serverCertificate, int cipherSuite, String entity) {
        byte[] certBytes = null;
        try {
            // An encoding failure leaves certBytes null and is only logged before the hex step
            // runs.
            certBytes = serverCertificate.getEncoded();
        } catch (CertificateEncodingException e) {
            if (ERROR) {
                MistLog.e(tag, "CertificateEncodingException in getSVersion2: " + e.getMessage());
            }
        }
        String certString = new String(Hex.encodeHex(certBytes));

        // For version 2, suite 1 and the default model and firmware this gives "START, Version 2,
        // ID <id>, Model sdk, Firmware 1.0, Suite 1, Cert <hex>, CipherSuite <n>, Entity SERVER,
        // END"; any change to spacing or order changes the hash and breaks matching with the
        // server.
        return "START, Version " + helloVersion + ", ID " + id + ", Model " + model + ", Firmware " + firmware + ", Suite " + suite + ", Cert " + certString
                + ", CipherSuite " + (cipherSuite) + ", Entity " + entity + ", END";
    }

    /**
     * Connects and blocks unless a web socket connection is currently being made or open, in which case false is returned.
     *
     */
    @Override
    public boolean connectBlocking() throws InterruptedException {
        // A fresh statsMap per attempt, so timings and statuses from an earlier connection are not
        // reported again.
        statsMap = new HashMap();
        statsMap.put("ConnectStartDate", new Date());

        // Only a client that has not yet connected starts a connection; any other state returns
        // false instead of starting the library's connect again.
        return getReadyState() == ReadyState.NOT_YET_CONNECTED ? super.connectBlocking() : false;
    }

    /**
     * Connect.
     */
    @Override
    public void connect() {
        statsMap = new HashMap();
        statsMap.put("ConnectStartDate", new Date());

        // Same guard as connectBlocking: calling connect on a client that has already started does
        // nothing beyond resetting statsMap.
        if (getReadyState() == ReadyState.NOT_YET_CONNECTED) {
            super.connect();
        }
    }

    /**
     * Close.
     */
    @Override
    public void close() {
        // The socket is closed first; with alerts on, statsMap is then replaced by a termination
        // record, which drops the earlier timings and statuses before the report is sent.
        super.close();

        if (getIfShouldSendAlerts()) {
            statsMap = new HashMap();
            statsMap.put("Status", "CLIENT_WILLFUL_TERMINATION");
            statsMap.put("DisconnectDate", new Date());

            MistAlertMechanism.sendDisconnection(statsMap, MistIDGenerator.getMistUUID(context));
        }
    }

    /**
     * Gets the socket info. Does nothing.
     */
    public void getSocketInfo() {
    }

    /**
     * Gets the socket connection status.
     *
     * @return the socket connection status
     */
    public boolean getSocketConnectionStatus() {
        // Reports the underlying socket's own connected flag, which is separate from the login
        // state kept in authStatus.
        return getSocket().isConnected();
    }

    /**
     * flush output stream for socket.
     */
    public void flushOutputStream() {
        try {
            System.out.println("Socket: Output stream getting flushed");
            // Flushes the raw socket stream directly; an IOException is printed to standard output
            // and otherwise ignored.
            getSocket().getOutputStream().flush();
        } catch (IOException e) {
            System.out.println("Socket: IOexception " + e.getMessage());
        }
    }

}
