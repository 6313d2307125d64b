/*
 * Keeps one TLS WebSocket to a terminator host using the nv-websocket-client library,
 * authenticates the endpoint over it, then carries location, telemetry, REST and time traffic.
 * connect() builds the socket from the injected factory; onConnected checks the SSL session,
 * cipher, certificate issuer and server DN, then starts a two-step challenge–response (hello, then
 * auth reply) whose responses are computed with OCRA from the venue key. Every outgoing message is
 * one binary frame built by specialAssemble with a small header, and every incoming blob is
 * classified by WebSocketCommon in handleMessageBlob and routed to MistNVWebSocketListener or the
 * REST listener. setSocketFactory and setTrustManager must be called before connect(), and the
 * handshake fields (counter, QC, QS, RS, RC) are shared state between the hello that is sent and
 * the response that is checked.
 */
package com.dranotia.android;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;
import com.dranotia.android.logging.MistLog;
import com.neovisionaries.ws.client.ThreadType;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketCloseCode;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketOpcode;
import com.neovisionaries.ws.client.WebSocketState;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocket;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONException;
import org.json.JSONObject;

import static com.dranotia.android.MSTCentralManager.DEBUG;
import static com.dranotia.android.MSTCentralManager.ERROR;
import static com.dranotia.android.MSTCentralManager.tag;

/**
 * Registers itself as the socket's listener in createWebSocket, so every library callback for this
 * connection lands in the overrides below; most frame-level callbacks are left empty or only log.
 */
class MistNVWebSocketClient extends WebSocketAdapter {

    // REST Call Types - for flagging the type of message received
    protected static final String REST_SITES = "sites";
    /**
     * Like REST_SITES, these are the identifier strings passed to sendRestQuery; the REST handle
     * map stores them so the handle digit on a response can be turned back into the request type.
     */
    protected static final String REST_SITES_SEARCH = "sites_search";
    protected static final String REST_BEACONS = "beacons";
    protected static final String REST_MAPS = "maps";
    protected static final String REST_ZONES = "zones";
    protected static final String REST_VBEACONS = "vbeacons";
    protected static final String REST_SELF = "self";
    protected static final String REST_UPDATE_SELF = "update_self";
    protected static final String REST_RFDIAGS_START = "rfdiags_start";
    protected static final String REST_RFDIAGS_STOP = "rfdiags_stop";
    protected static final String REST_WIFI_RFDIAGS_START = "rfdiags_wifi_start";
    protected static final String REST_WIFI_RFDIAGS_STOP = "rfdiags_wifi_stop";
    protected static final String REST_ASSET_RFDIAGS_START = "rfdiags_asset_start";
    protected static final String REST_ASSET_RFDIAGS_STOP = "rfdiags_asset_stop";
    public static final String TAG = MistNVWebSocketClient.class.getSimpleName();
    /**
     * Passed to createSocket as the connection timeout, which the library reads in milliseconds,
     * so a connect attempt gives up after 900 ms.
     */
    static final int TIME_OUT = 900;
    /**
     * Static and volatile, so enabling packet logging through any instance changes it for every
     * client and the flag is visible across the library's reader and writer threads.
     */
    private static volatile boolean enabledPacketLogging;
    private MistCommonManager mistCommonManager;
    // Header Variables
    private int helloVersion = 2;
    private int helloSuite = 1;
    private String model = "sdk";
    private String firmware = "1.0";
    /**
     * Replaced in the constructor by the venue id, a dot and the device UUID with dashes removed.
     */
    private String id = "";
    /**
     * Integer code for the negotiated TLS cipher, filled in by onConnected before the hello is
     * sent because it is part of the hashed S strings.
     */
    private int cipherSuite = 0;
    // Counter Variables
    private long counter;
    /**
     * Holds the server's nextcounter value from the final auth message.
     */
    private long nextCounter;
    /**
     * Taken from Date.getTime() once the server response has matched, and sent in the auth reply's
     * nextdatetime_ns field.
     */
    private long nextDateTime;
    // Handle Variables
    protected int handleCounter = 0;
    private int telemetryHandleCounter = 0;
    private int appModifiedHandleCounter = 0;
    // Connection Variables
    private String host;
    private Context context;
    private String venueId;
    private String venuePassword;
    private WifiManager wifiManagerForWifiServiceInformation;
    /**
     * Mirrors the authed flag of the last final auth message.
     */
    private boolean authStatus;
    /**
     * Package-visible so other classes can set it; onPongFrame acts only while it equals
     * WEBSOCKET_PING.
     */
    NVMessageType messageType;
    private URI serverUri;
    private WebSocket websocket;
    private WebSocketFactory socketFactory;
    // Authentication Variables
    private MistTrustManager trustManager;
    /**
     * Captured from the trust manager in onConnected; its issuer feeds evaluateTrust and its
     * encoded form feeds getSVersion2.
     */
    private Certificate serverCertificate;
    /**
     * Starts false; once evaluateTrust sets it true, later onConnected calls on this instance skip
     * re-evaluation.
     */
    private boolean trust;
    /**
     * QC is the client challenge generated for each hello, QS the server challenge, RS the
     * server's response that is checked, and RC the client's response that is sent back.
     */
    private String QC;
    private String QS;
    private String RC;
    private String RS;
    private WebSocketFrame fragmentData;
    private MistNVRestAPIManagerListener mistNVRestApiQueryListener;
    private MistNVWebSocketListener mistNVWebSocketListener;
    // Rest Handler Variables
    private int RESTHandleCounter;
    /**
     * Maps each REST id to its identifier; a given identifier is entered once and its id reused on
     * every later query.
     */
    private HashMap<Integer, String> RESTHandlerToTypeMapping;
    /**
     * Reset whenever a hello or auth reply is built and after a successful pong, so the elapsed
     * times computed in handleMessageBlob count from the last message sent.
     */
    private Date startingDate;

    /**
     * Stores the connection inputs and derives host, id and an initial counter, but opens nothing;
     * connect() creates and connects the socket. Example: venueId "v1" and UUID "ab-cd" give id
     * "v1.abcd".
     */
    public MistNVWebSocketClient(URI serverUri, MistNVWebSocketListener mistNVWebSocketListener, Context context, String venueId, String venuePassword, MistCommonManager mistCommonManager) {
        this.serverUri = serverUri;
        this.mistNVWebSocketListener = mistNVWebSocketListener;
        counter = new Date().getTime();

        host = serverUri.getHost();
        this.context = context;
        this.venueId = venueId;
        this.venuePassword = venuePassword;
        wifiManagerForWifiServiceInformation = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        trust = false;
        RESTHandlerToTypeMapping = new HashMap<Integer, String>();

        fragmentData = null;

        this.mistCommonManager = mistCommonManager;

        wifiManagerForWifiServiceInformation.getConnectionInfo();

        if (DEBUG) {
            MistLog.d(tag, isAndroidEmulator() ? "Emulator" : "Real Device");
        }

        // The id is sent in the hello and hashed into both S strings, so it must stay stable for
        // the whole handshake.
        id = this.venueId.concat(".").concat(MistIDGenerator.getMistUUID(context).replace("-", ""));

        if (DEBUG) {
            MistLog.d(tag, "venueId:" + this.venueId);
            MistLog.d(tag, "host:" + host);
            MistLog.d(tag, "id:" + id);
        }
    }

    /**
     * Requires setSocketFactory first, since createWebSocket reads the factory; the library's
     * connect() is synchronous and throws WebSocketException to the caller on failure, and
     * onConnected runs once the opening handshake succeeds.
     */
    public void connect() throws WebSocketException{
        createWebSocket();
        websocket.connect();
    }

    /**
     * Returns the raw socket underneath the library's WebSocket; onConnected needs it to reach the
     * SSL session.
     */
    private Socket getSocket(){
        return websocket.getSocket();
    }

    // WebSocketClient Functions

    public boolean isOpen() {
        // Before connect() has created the socket there is nothing to ask, so the connection is
        // reported as closed.
        if(websocket == null){
            return false;
        }
        return websocket.isOpen();
    }

    public void close(){
        // Does nothing when the socket was never created; the resulting disconnect is reported
        // later through onDisconnected.
        if(websocket != null){
            websocket.sendClose();
        }
    }

    public void setTrustManager(MistTrustManager trustManager) {
        this.trustManager = trustManager;
    }

    public void setRestApiQueryListener(MistNVRestAPIManagerListener mistNVRestApiQueryListener) {
        this.mistNVRestApiQueryListener = mistNVRestApiQueryListener;
    }

    protected void setEnabledPacketLogging(boolean enabled) {
        // Writes the static flag, so this affects every instance, not just this one.
        enabledPacketLogging = enabled;
    }

    protected boolean getEnabledPacketLogging() { return enabledPacketLogging; }

    public void setSocketFactory(WebSocketFactory socketFactory) {
        // Must be set before connect(); the factory decides how the TLS socket is built.
        this.socketFactory = socketFactory;
    }

    private void createWebSocket(){
        // Only builds a socket when none exists yet; the added protocol is sent as the WebSocket
        // subprotocol in the opening handshake. If createSocket throws IOException the trace is
        // printed and websocket stays null.
        if(websocket == null){
            try {
                String uri = serverUri.toString();
                websocket = socketFactory.createSocket(uri, TIME_OUT);
                websocket.addProtocol("mist-ep-v0");
                websocket.addListener(this);
            }catch(IOException ex){
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
        Log.d(TAG, "WebSocket Adapter - onConnected()");

        if(!(getSocket() instanceof SSLSocket)){
            mistNVWebSocketListener.onError(new Exception("Cannot establish SSL connection. Socket is not SSL. "));
            return;
        }

        if(trustManager == null){
            mistNVWebSocketListener.onError(new Exception("Cannot establish SSL connection. Trust Manager is not defined. "));
            return;
        }

        // The cast is valid only because the instanceof check above returned early for any non-SSL
        // socket.
        SSLSocket sslSocket = (SSLSocket) getSocket();
        String cipher = sslSocket.getSession().getCipherSuite();

        try
        {
            // Must succeed before the hello, because cipherSuite is part of the hashed S strings;
            // an unmapped cipher aborts the connection.
            this.cipherSuite = MistSSLCipherSuite.getCipher(cipher);
        }
        catch(Exception e)
        {
            mistNVWebSocketListener.onError(new Exception("Cannot establish SSL connection. Invalid certificate. " + e));
            return;
        }

        if (DEBUG) { MistLog.d(tag, "cipher = " + cipher); }
        if (DEBUG) { MistLog.d(tag, "cipher int = " + cipher); }

        // The trust manager must have recorded the peer certificate during the TLS handshake,
        // since evaluateTrust and getSVersion2 both read this value.
        serverCertificate = trustManager.getServerCertificate();

        // Trust is evaluated once per instance; an exception from evaluateTrust, such as an
        // unsupported host, aborts the connection before the trust flag is tested.
        if(!trust){
            try{
                evaluateTrust();
            } catch (Exception ex){
                mistNVWebSocketListener.onError(new Exception("Cannot establish SSL connection. Cannot evaluate trust. " + ex));
                return;
            }
        }

        if(!trust){
            mistNVWebSocketListener.onError(new Exception("Cannot establish SSL connection. Trust is invalid. "));
            return;
        }

        // Verifies org name and host against the server's DN
        String serverDnInfo = trustManager.getServerDNInformation().toLowerCase();

        if (DEBUG) { MistLog.d(tag, "trust evaluation = " + trust); }
        if (DEBUG) { MistLog.d(tag, "Server DN Info = " + serverDnInfo); }
        if (DEBUG) { MistLog.d(tag, "Host name = " + host); }

        // The DN was lowercased, so the organization check is case-insensitive; MSTEnv.isValidHost
        // must also accept the DN for this host, and only then is the hello auth message sent.
        if(serverDnInfo.contains("mist systems") && MSTEnv.isValidHost(serverDnInfo, host)){
            Log.d (TAG, "Proxy: OnOpen - socket address: " + sslSocket.getRemoteSocketAddress().toString());
            if (DEBUG) { MistLog.d(tag, "Trusted Server"); }
            mistNVWebSocketListener.onConnectionStatus(this, "Connection Opened");
            sendHelloAuth();
        } else {
            mistNVWebSocketListener.onError(new Exception("Cannot establish SSL connection. Invalid server ND info. " + serverDnInfo));
        }

    }

    @Override
    public void onPongFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
        Log.d(TAG, "WebSocket Adapter - onPongFrame()");
        if(messageType == NVMessageType.WEBSOCKET_PING) {
            if(frame.getOpcode() == WebSocketOpcode.PONG && frame.getPayload().length > 0 ) {
                mistNVWebSocketListener.onConnectionStatus(this, "Ping Websocket Successful");
                try {
                    mistNVWebSocketListener.onConnectionStatus(this, "Pong Response: " + new String(frame.getPayload(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                messageType = NVMessageType.EP_TERM_PING;
                startingDate = new Date();
                sendHelloAuth();
            } else {
                mistNVWebSocketListener.onConnectionStatus(this, "Ping Websocket Unsuccessful");
                messageType = NVMessageType.CONNECTION_ERROR;
                mistNVWebSocketListener.onDisconnected(this, 999, "Ping Websocket Unsuccessful");
            }
        }
    }

    @Override
    public void onTextMessage(WebSocket websocket, byte[] data) throws Exception {
        Log.d(TAG, "WebSocket Adapter - onTextMessage(byte)");
        ByteBuffer blob = ByteBuffer.wrap(data);
        if (DEBUG) { MistLog.d(tag, "WebsocketMessage: Blob1: " + blob); }
        handleMessageBlob(blob);
    }

    @Override
    public void onTextMessage(WebSocket websocket, String text) throws Exception {
        Log.d(TAG, "WebSocket Adapter - onTextMessage(string): ");
        if (DEBUG) { MistLog.d(tag, "WebsocketMessage: onTextMessage: "); }
        mistNVWebSocketListener.onMessage(this, text);
    }

    @Override
    public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
        Log.d(TAG, "WebSocket Adapter - onDisconnected()");
        // A lost connection has no close frame from either side.
        WebSocketFrame closeFrame = clientCloseFrame != null ? clientCloseFrame : serverCloseFrame;
        int closeCode = closeFrame != null ? closeFrame.getCloseCode() : WebSocketCloseCode.ABNORMAL;
        String closeReason = closeFrame != null ? closeFrame.getCloseReason() : null;
        if (DEBUG) { MistLog.d(tag, "Disconnected code: " + closeCode + " reason: " + closeReason + " remote: " + (closedByServer ? "yes" : "no")); }
        mistNVWebSocketListener.onDisconnected(this, closeCode, closeReason);
        messageType = NVMessageType.CONNECTION_CLOSED;
    }

    @Override
    public void onStateChanged(WebSocket websocket, WebSocketState newState) throws Exception {
    }

    @Override
    public void onConnectError(WebSocket websocket, WebSocketException exception) throws Exception {
        Log.d(TAG, "WebSocket Adapter - onConnectError() getLocalizedMessage: " + exception.getLocalizedMessage());
    }

    @Override
    public void onError(WebSocket websocket, WebSocketException cause) throws Exception {
        Log.d(TAG, "WebSocket Adapter - on Error(): " + cause.getMessage());
        mistNVWebSocketListener.onError(cause);
        if(DEBUG) { MistLog.d(tag, "onError: " + cause.getMessage()); }
    }

    @Override
    public void onFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
    }

    @Override
    public void onContinuationFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
    }

    @Override
    public void onTextFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
    }

    @Override
    public void onBinaryFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
    }

    @Override
    public void onCloseFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
    }

    @Override
    public void onPingFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
    }

    @Override
    public void onBinaryMessage(WebSocket websocket, byte[] binary) throws Exception {
        ByteBuffer blob = ByteBuffer.wrap(binary);
        if (DEBUG) { MistLog.d(tag, "WebsocketMessage: Blob1: " + blob); }
        handleMessageBlob(blob);
    }

    @Override
    public void onSendingFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
    }

    @Override
    public void onFrameSent(WebSocket websocket, WebSocketFrame frame) throws Exception {
    }

    @Override
    public void onFrameUnsent(WebSocket websocket, WebSocketFrame frame) throws Exception {
        Log.d(TAG, "WebSocket Adapter - onFrameUnsent() toString: " + frame.toString());
    }

    @Override
    public void onFrameError(WebSocket websocket, WebSocketException cause, WebSocketFrame frame) throws Exception {
        Log.d(TAG, "WebSocket Adapter - onFrameError() toString: " + frame.toString());
    }

    @Override
    public void onMessageError(WebSocket websocket, WebSocketException cause, List<WebSocketFrame> frames) throws Exception {
        Log.d(TAG, "WebSocket Adapter - onFrameError() count: " + frames.size());
    }

    @Override
    public void onMessageDecompressionError(WebSocket websocket, WebSocketException cause, byte[] compressed) throws Exception {
        Log.d(TAG, "WebSocket Adapter - onMessageDecompressionError() cause: " + cause.getLocalizedMessage());
    }

    @Override
    public void onTextMessageError(WebSocket websocket, WebSocketException cause, byte[] data) throws Exception {
        Log.d(TAG, "WebSocket Adapter - onTextMessageError() cause: " + cause.getLocalizedMessage());
    }

    @Override
    public void onSendError(WebSocket websocket, WebSocketException cause, WebSocketFrame frame) throws Exception {
        Log.d(TAG, "WebSocket Adapter - onSendError() cause: " + cause.getLocalizedMessage());
    }

    @Override
    public void onUnexpectedError(WebSocket websocket, WebSocketException cause) throws Exception {
        Log.d(TAG, "WebSocket Adapter - onUnexpectedError() cause: " + cause.getLocalizedMessage());
    }

    @Override
    public void handleCallbackError(WebSocket websocket, Throwable cause) throws Exception {
        Log.d(TAG, "WebSocket Adapter - handleCallbackError() cause: " + cause.getLocalizedMessage());
    }

    @Override
    public void onSendingHandshake(WebSocket websocket, String requestLine, List<String[]> headers) throws Exception {
    }

    @Override
    public void onThreadCreated(WebSocket websocket, ThreadType threadType, Thread thread) throws Exception {
    }

    @Override
    public void onThreadStarted(WebSocket websocket, ThreadType threadType, Thread thread) throws Exception {
    }

    @Override
    public void onThreadStopping(WebSocket websocket, ThreadType threadType, Thread thread) throws Exception {
    }

    // Websocket Public Function Calls - Location Requests

    // Send Location Request
    protected void sendRequestData(String text, long seqNum, long websocketNum,  String dateStringFromRequestObject)
    {
        // Location request: the handle is pre-incremented and wrapped to 1..127, so after 127 the
        // next call gets 128 and is reset to 1. The handle and send time are recorded as
        // unanswered before the frame goes out, so even a fast response finds its entry; packet
        // logging then appends one tab-separated line with the timestamps and sequence number.
        String routingRule = "ep-req";
        char version = 1;
        handleCounter++;
        if(handleCounter < 1 || handleCounter > 127)
        {
            handleCounter = 1;
        }
        int h = handleCounter;
        char sla = 2;
        WebSocketFrame frameData = specialAssemble(routingRule, version, sla, h, text);
        mistNVWebSocketListener.onConnectionStatus(this, "Sending Location Request#" + h);
        if(mistCommonManager != null){
            mistCommonManager.setUnansweredRequest(h, System.currentTimeMillis(), seqNum, websocketNum, false, dateStringFromRequestObject);
        }

        websocket.sendFrame(frameData);
        if (getEnabledPacketLogging()) {
            Utils.saveLogInFile("packet_timestamp.txt", Utils.getDateString() + "\t" + dateStringFromRequestObject + "\t\t" + seqNum, "WebSocket Client Timestamp\t Message|MessageObject Timestamp\t Seq Number");
        }
    }


    protected void sendRequestData(byte[] text, long seqNum, long websocketNum, String dateStringFromRequestObject)
    {
        String routingRule = "ep-req";
        char version = 1;
        handleCounter++;
        if(handleCounter < 1 || handleCounter > 127)
        {
            handleCounter = 1;
        }
        int h = handleCounter;
        char sla = 2;
        WebSocketFrame frameData = specialAssemble(routingRule, version, sla, h, text);
        mistNVWebSocketListener.onConnectionStatus(this, "Sending Location Request#" + h);
        if(mistCommonManager != null){
            mistCommonManager.setUnansweredRequest(h, System.currentTimeMillis(), seqNum, websocketNum, false, dateStringFromRequestObject);
        }

        websocket.sendFrame(frameData);
        if (getEnabledPacketLogging()) {
            Utils.saveLogInFile("packet_timestamp.txt", Utils.getDateString() + "\t" + dateStringFromRequestObject + "\t\t" + seqNum, "WebSocket Client Timestamp\t Message|MessageObject Timestamp\t Seq Number");
        }
    }

    protected void sendRequestData(byte[] text, long seqNum, long websocketNum, boolean retry, long oldTime, String dateStringFromRequestObject)
    {
        String routingRule = "ep-req";
        char version = 1;
        handleCounter++;
        if(handleCounter < 1 || handleCounter > 127)
        {
            handleCounter = 1;
        }
        int h = handleCounter;
        char sla = 2;
        WebSocketFrame frameData = specialAssemble(routingRule, version, sla, h, text);
        if(retry){
            mistNVWebSocketListener.onConnectionStatus(this, "Resending Location Request#" + h);
        } else {
            mistNVWebSocketListener.onConnectionStatus(this, "Sending Location Request#" + h);
        }
        if(mistCommonManager != null){
            if(!retry){
                mistCommonManager.setUnansweredRequest(h, System.currentTimeMillis(), seqNum, websocketNum, false, dateStringFromRequestObject);
            } else {
                mistCommonManager.setUnansweredRequest(h, oldTime, seqNum, websocketNum, true, dateStringFromRequestObject);
            }
        }

        websocket.sendFrame(frameData);
        if (getEnabledPacketLogging()) {
            Utils.saveLogInFile("packet_timestamp.txt", Utils.getDateString() + "\t" + dateStringFromRequestObject + "\t\t" + seqNum, "WebSocket Client Timestamp\t Message|MessageObject Timestamp\t Seq Number");
        }
    }

    // Websocket Public Function Calls - Telemetry Loggers
    protected void sendAppModifiedData(String text) {
        // App-modified telemetry uses its own 1..127 handle counter and records nothing as
        // unanswered, so no response is matched against it.
        String routingRule = "ep-telemetry";
        char version = 1;
        appModifiedHandleCounter++;
        if(appModifiedHandleCounter < 1 || appModifiedHandleCounter > 127)
        {
            appModifiedHandleCounter = 1;
        }
        int h = appModifiedHandleCounter;
        char sla = 2;
        WebSocketFrame frameData = specialAssemble(routingRule, version, sla, h, text);
        mistNVWebSocketListener.onConnectionStatus(this, "Sending App Modified Information#" + h);
        websocket.sendFrame(frameData);
    }

    protected void sendAppModifiedData(byte[] text) {
        // Byte variant of the method above; it advances the same appModifiedHandleCounter.
        String routingRule = "ep-telemetry";
        char version = 1;
        appModifiedHandleCounter++;
        if(appModifiedHandleCounter < 1 || appModifiedHandleCounter > 127)
        {
            appModifiedHandleCounter = 1;
        }
        int h = appModifiedHandleCounter;
        char sla = 2;
        WebSocketFrame frameData = specialAssemble(routingRule, version, sla, h, text);
        mistNVWebSocketListener.onConnectionStatus(this, "Sending App Modified Information#" + h);
        websocket.sendFrame(frameData);
    }

    protected void sendTelemetryData(String text) {
        // Telemetry shares the routing rule with app-modified data but keeps its own handle
        // counter and is likewise not tracked for a response.
        String routingRule = "ep-telemetry";
        char version = 1;
        telemetryHandleCounter++;
        if(telemetryHandleCounter < 1 || telemetryHandleCounter > 127)
        {
            telemetryHandleCounter = 1;
        }
        int h = telemetryHandleCounter;
        char sla = 2;
        WebSocketFrame frameData = specialAssemble(routingRule, version, sla, h, text);
        mistNVWebSocketListener.onConnectionStatus(this, "Sending Telemetry Information#" + h);
        websocket.sendFrame(frameData);
    }

    // Public Function Call Rest
    protected void sendRestQuery(String text, String identifier)
    {
        // Debug-only dump of the REST id map, printed just for map queries.
        if (identifier.equalsIgnoreCase(REST_MAPS) && DEBUG)
        {
            MistLog.d(tag, "ep-rest map counter = " + RESTHandleCounter);
            for (Integer key : RESTHandlerToTypeMapping.keySet())
            {
                MistLog.d(tag, "ep-rest map = " + key + " " + RESTHandlerToTypeMapping.get(key));
            }
        }

        int jsonIdentifier = 0;

        // Reuses the id already assigned to this identifier, otherwise assigns the next one.
        // Example: the first "sites" query gets id 0 and handle byte '0' (48), then "maps" gets id
        // 1 and handle '1' (49); a later "sites" query reuses 0.
        if(RESTHandlerToTypeMapping.containsValue(identifier))
        {
            for (Map.Entry<Integer, String> entry : RESTHandlerToTypeMapping.entrySet())
            {
                if (entry.getValue().equals(identifier))
                {
                    jsonIdentifier = entry.getKey();
                }
            }
        }
        else
        {
            RESTHandlerToTypeMapping.put(RESTHandleCounter, identifier);
            jsonIdentifier = RESTHandleCounter;
            RESTHandleCounter++;
        }

        // The handle is the character code of the id; getHandle reverses this by subtracting '0'
        // from the character after "ep-rest", so id 10 goes out as ':' and decodes back to 10.
        int h = '0' + jsonIdentifier;

        String routingRule = "ep-rest";
        char version = 1;
        char sla = 2;
        WebSocketFrame frameData = specialAssemble(routingRule, version, sla, h, text);
        byte[] b = frameData.getPayload();
        if (DEBUG) { MistLog.d(tag, "Sending rest = " + new String(b, Charset.forName("UTF-8"))); }
        mistNVWebSocketListener.onConnectionStatus(this, "Sending Rest Query");
        websocket.sendFrame(frameData);
    }

    // Same as sendRestQuery, but takes the request as a JSONObject
    protected void sendFullRestQuery(JSONObject jsonRequest, String identifier)
    {
        // Same id lookup and assignment as sendRestQuery, so both methods share one id space and
        // one map.
        int jsonIdentifier = 0;

        if(RESTHandlerToTypeMapping.containsValue(identifier))
        {
            for (Map.Entry<Integer, String> entry : RESTHandlerToTypeMapping.entrySet())
            {
                if (entry.getValue().equals(identifier))
                {
                    jsonIdentifier = entry.getKey();
                }
            }
        }
        else
        {
            RESTHandlerToTypeMapping.put(RESTHandleCounter, identifier);
            jsonIdentifier = RESTHandleCounter;
            RESTHandleCounter++;
        }

        String routingRule = "ep-rest";
        char version = 1;
        int h = '0' + jsonIdentifier;
        char sla = 2;
        // org.json escapes forward slashes as \/ in toString(); undoing that sends paths with
        // plain slashes.
        String requestString = jsonRequest.toString().replace("\\/", "/");
        if (DEBUG) { MistLog.d(tag, "requestString: " + requestString); }
        WebSocketFrame frameData = specialAssemble(routingRule, version, sla, h, requestString);
        byte[] b = frameData.getPayload();
        if (DEBUG) { MistLog.d(tag, "Sending rest = " + new String(b, Charset.forName("UTF-8"))); }
        mistNVWebSocketListener.onConnectionStatus(this, "Sending Rest Query");
        websocket.sendFrame(frameData);
    }

    protected void sendGetTime() {
        // Fixed handle 1 and a fixed text body; the answer comes back as a time blob and is passed
        // to onReceivedTime.
        String routingRule = "get-time";
        char version = 1;
        int h = 1;
        char sla = 2;
        String text = "Get Current Time";
        WebSocketFrame frameData = specialAssemble(routingRule, version, sla, h, text);
        frameData.getPayload();
        websocket.sendFrame(frameData);
    }


    protected void disconnect(){
        // Sends close code 1000, normal closure, and does nothing if no socket was ever created.
        if (websocket != null) {
            websocket.sendClose(1000);
        }
    }

    /**
     * Chooses the reference certificate in the keystore by host alias and throws for any host not
     * listed, which onConnected reports as a failed trust evaluation. Each comma-separated
     * component of the reference certificate's issuer DN must occur as a substring of the server
     * certificate's issuer DN. Example: reference "CN=A,O=B" passes against "CN=A,O=B,C=US" but
     * fails against "CN=X,O=B" at the first token.
     */
    private void evaluateTrust() throws Exception {

        X509Certificate server = (X509Certificate)serverCertificate;
        KeyStore keystore = trustManager.getKeyStore();
        X509Certificate client;

        String hostNameEnv = this.host;

        switch (hostNameEnv)
        {
            case "client-terminator.mistsys.net":
            case "client-terminator.gc1.dranotia.com":
            case "client-terminator.ac2.dranotia.com":
            case "client-terminator.gc2.dranotia.com":
            case "client-terminator.us.mist-federal.com":
            case "client-terminator.ac5.dranotia.com":
                client = (X509Certificate)keystore.getCertificate("production");
                break;
            case "client-terminator-kalam.mist.zone":
                client = (X509Certificate)keystore.getCertificate("kalam");
                break;
            case "client-terminator-staging.mistsys.net":
            case "client-terminator.gc1.mistsys.com":
            case "client-terminator-dev.mistsys.net":
            case "client-terminator.staging.mist-federal.com":
                client = (X509Certificate)keystore.getCertificate("staging");
                break;
            case "client-terminator.eu.dranotia.com":
                client = (X509Certificate)keystore.getCertificate("eu");
                break;
            default:
                throw new Exception("Environment certificate not supported");
        }

        // Tokenizes server's Issuer X500 Principal and evaluates trust.
        String serverIssuerDN = server.getIssuerX500Principal().getName();
        String[] tokens = client.getIssuerX500Principal().getName().split(",");
        // Starts true and turns false at the first missing token, so a reference DN with no
        // components would leave trust true.
        trust = true;

        for(String token: tokens) {
            if(!serverIssuerDN.contains(token)){
                trust = false;
                break;
            }
        }
    }

    /**
     * The checks run in a fixed order, the hello response before the final auth reply and the
     * generic JSON fallback last, so a blob is handled by the first test it passes. Any exception
     * is caught and logged here, so a malformed message never reaches the library's callback error
     * handler.
     */
    private void handleMessageBlob(ByteBuffer blob) {
        try {
            if (DEBUG) {
                MistLog.d(tag, "Message Subject: " +
                        (WebSocketCommon.isPong(blob) ? "Pong" :
                                (WebSocketCommon.isAuth(blob) ? "Auth" :
                                        (WebSocketCommon.isLocationReq(blob) ? "Location Req" : (WebSocketCommon.isRestCall(blob) ? "Rest" : "Not determined")))));
                MistLog.d(tag, "WebsocketMessage: Received: " + getInformation(blob));
            }

            // Blob Handling
            if (WebSocketCommon.isAuth(blob) && WebSocketCommon.isHelloResponse(blob)) {
                JSONObject jsonObject = WebSocketCommon.getMessageJSON(blob);
                long currentDate = new Date().getTime();
                double firstAuthResponse = (currentDate - startingDate.getTime());
                long dateTime_ns = 0;

                try {
                    RS = jsonObject.getString("RS");
                    QS = jsonObject.getString("QS");
                    dateTime_ns = jsonObject.getLong("datetime_ns");
                } catch (JSONException e) {
                    if (ERROR) {
                        MistLog.e(tag, "JSONException in handleMessage in RS/QS extraction " + e.getMessage());
                    }
                }

                if(RS==null || QS==null || dateTime_ns <= 0 || RS.length()<=0 || QS.length()<=0)
                {
                    mistNVWebSocketListener.onDisconnected(this,977, "Server Failed to Respond");
                    long backoff_ms = jsonObject.optLong("backoff_ms");
                    mistNVWebSocketListener.socketConnectionBackOff(backoff_ms, MistNVWebSocketListener.MistBackOffReason.ServerOverloaded);
                } else {
                    String key = null;

                    // A password of at least 32 hex-encoded bytes is the key itself, otherwise its SHA-256 hash is used
                    int passwordLength = venuePassword.length()/2;
                    // The password is assumed hex, so half its length is its byte count. Example:
                    // a 64-character password gives 32 and is used as the key as-is, while a
                    // 20-character one gives 10 and is replaced by its 64-character SHA-256 hex
                    // digest.
                    if(passwordLength >= 32)
                    {
                        key = venuePassword;
                    }
                    else
                    {
                        key = getSHA256Hash(venuePassword);
                    }

                    // The expected server response hashes the SERVER S string with the challenges
                    // ordered QC then QS; the client response below swaps them to QS then QC and
                    // uses the CLIENT string, so each response is tied to its direction.
                    String sServer = getSVersion2(helloVersion, id, model, firmware, helloSuite, serverCertificate, cipherSuite, "SERVER");
                    String serverChallengeResponse = "";
                    try {
                        // If OCRA throws, the expected value stays empty and cannot equal the
                        // non-empty RS checked above, so the connection fails on the client side.
                        serverChallengeResponse = OCRA.generateOCRA("", key, counter, QC, QS, "", getSHA256Hash(sServer),dateTime_ns);
                    } catch (Exception e) {
                        if (ERROR) {
                            MistLog.e(tag, "Exception in handleMessage in RS calculation " + e.getMessage());
                        }
                    }

                    // Case-insensitive, so hex digits in either case compare equal.
                    if (RS.equalsIgnoreCase(serverChallengeResponse)) {
                        String sClient = "";
                        nextDateTime = new Date().getTime();
                        sClient = getSVersion2(helloVersion, id, model, firmware, helloSuite, serverCertificate, cipherSuite, "CLIENT");
                        try {
                            RC = OCRA.generateOCRA("", key, counter, QS, QC, "", getSHA256Hash(sClient), dateTime_ns);
                            // Spaces are stripped from RC before it goes into the reply.
                            RC = RC.replace(" ", "");
                        } catch (Exception e) {
                            if (ERROR) {
                                MistLog.e(tag, "Exception in handleMessage in RC calculations " + e.getMessage());
                            }
                        }
                        mistNVWebSocketListener.onConnectionStatus(this, "Keyhash values matched");
                        sendAuthReply();
                    } else {
                        // Code 999 plus an AuthorizationFailure status tells the listener the
                        // server's proof did not match.
                        mistNVWebSocketListener.onDisconnected(this, 999, "Auth Failed on Client Side");
                        mistNVWebSocketListener.socketConnectionClosedWithAuthStatus(MistNVWebSocketListener.MistConnectionClosedWithAuthStatus.AuthorizationFailure);
                    }
                }
            } else if (WebSocketCommon.isAuth(blob) && !WebSocketCommon.isHelloResponse(blob)) {
                // Final auth message: if authed or nextcounter is missing, authed stays false and
                // the failure path below runs.
                JSONObject jsonObject = WebSocketCommon.getMessageJSON(blob);
                long currentDate = new Date().getTime();
                double secondAuthResponse = (currentDate - startingDate.getTime());
                boolean authed = false;

                try {
                    authed = jsonObject.getBoolean("authed");
                    nextCounter = jsonObject.getLong("nextcounter");
                } catch (JSONException e) {
                    if (ERROR) {
                        MistLog.e(tag, "JSONException in handleMessage isAuth " + e.getMessage());
                    }
                }

                authStatus = authed;

                if (authed) {
                    mistNVWebSocketListener.onConnectionStatus(this, "Connected Successfully");
                    mistNVWebSocketListener.onConnected(this);  //AUTH SUCCESS
                } else {
                    mistNVWebSocketListener.onDisconnected(this, 999, "Auth Failed on Server Side");
                    mistNVWebSocketListener.socketConnectionClosedWithAuthStatus(MistNVWebSocketListener.MistConnectionClosedWithAuthStatus.AuthorizationFailure);
                }
            } else if (WebSocketCommon.isLocationReq(blob)) {
                // The response handle is forwarded with the JSON so the caller can pair it with
                // the request recorded in sendRequestData.
                int h = WebSocketCommon.getResponseHandle();
                JSONObject jsonObject = WebSocketCommon.getMessageJSON(blob);
                mistNVWebSocketListener.onLocationResponse(this, jsonObject.toString(), h);
            } else if (WebSocketCommon.isNotificationMessage(blob)) {
                JSONObject jsonObject = WebSocketCommon.getMessageJSON(blob);
                mistNVWebSocketListener.onNotificationMessage(this, jsonObject.toString());
            } else if (WebSocketCommon.isRestCall(blob)) {
                // The handle digit is turned back into the identifier that sendRestQuery stored;
                // an unknown handle yields a null type. The local messageType hides the field of
                // the same name.
                Integer h = getHandle(blob);
                String messageType = RESTHandlerToTypeMapping.get(h);
                String message = WebSocketCommon.getMessage(blob);

                mistNVRestApiQueryListener.onRestResponse(this, message, messageType);
            } else if (WebSocketCommon.isTime(blob)) {
                String message = WebSocketCommon.getMessage(blob);
                mistNVWebSocketListener.onReceivedTime(this, message);
            } else if (WebSocketCommon.isClosing(blob)) {
                // An unauthenticated-endpoint close maps to AuthorizationFailure, any other close
                // reason to AuthorizationUnknown; both report code 999 and include the reason
                // text.
                if (WebSocketCommon.isUnauthenticated(blob)) {
                    Log.e(TAG, "closing-because Unauthenticated ep");
                    mistNVWebSocketListener.onDisconnected(this, 999, "closing-because Unauthenticated ep");
                    mistNVWebSocketListener.socketConnectionClosedWithAuthStatus(MistNVWebSocketListener.MistConnectionClosedWithAuthStatus.AuthorizationFailure);
                } else {
                    Log.e(TAG, "closing-because " + WebSocketCommon.getMessage(blob));
                    mistNVWebSocketListener.onDisconnected(this, 999, "closing-because " + WebSocketCommon.getMessage(blob));
                    mistNVWebSocketListener.socketConnectionClosedWithAuthStatus(MistNVWebSocketListener.MistConnectionClosedWithAuthStatus.AuthorizationUnknown);
                }
            } else {
                // Anything unclassified is parsed as JSON and passed to the generic onMessage.
                JSONObject jsonObject = WebSocketCommon.getMessageJSON(blob);
                mistNVWebSocketListener.onMessage(this, jsonObject.toString());
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
        }
    }

    private Integer getHandle(ByteBuffer blob)
    {
        // Decodes the whole backing array, keeps the first "ep-rest" plus the one character after
        // it, removes the rule and returns that character minus '0'. Example: "...ep-rest1{...}"
        // becomes "ep-rest1", then "1", then 1.
        byte[] message = blob.array();
        String routingRule = "ep-rest";
        String str = "";
        try {
            str = new String(message, "UTF8");
        }catch(UnsupportedEncodingException e)
        {
            if(ERROR){
                MistLog.e(tag,"UnsupportedEncodingException in getHandle: " + e.getMessage());
            }
        }
        str = str.substring(str.indexOf(routingRule),str.indexOf(routingRule)+routingRule.length()+1);
        str = str.replaceAll(routingRule,"");
        if(DEBUG)
        {
            MistLog.d(tag,"ep-rest Handle Received: " + str);
        }
        return str.charAt(0) - '0';
    }

    private String getInformation(ByteBuffer blob) {
        // Used only for the debug log of the raw message; decodes the full backing array as UTF-8.
        byte[] message = blob.array();
        return new String(message, Charset.forName("UTF-8"));
    }

    public String getSHA256Hash(String data) {
        // Guava's HashCode.toString() gives lowercase hex, so the result is always 64 characters,
        // the form compared against key lengths and fed to OCRA.
        return Hashing.sha256().
                hashString(data, Charsets.UTF_8).toString();
    }

    /**
     * Builds the comma-separated string whose SHA-256 enters OCRA; the certificate is its DER
     * encoding in lowercase hex. Both sides must build the exact same text, so spacing, field
     * order and the START/END markers cannot change independently of the server.
     */
    public String getSVersion2(int version, String id, String model, String firmware, int suite, Certificate serverCertificate, int cipherSuite, String entity)
    {
        byte[] certs = null;
        try {
            certs = serverCertificate.getEncoded();
        } catch (CertificateEncodingException e) {
            if (ERROR) {
                MistLog.e(tag, "CertificateEncodingException in getSVersion2: " + e.getMessage());
            }
        }
        String certsToHex = new String(Hex.encodeHex(certs));
        return "START, Version " + version + ", ID " + id + ", Model " + model + ", Firmware " + firmware + ", Suite " + suite + ", Cert " + certsToHex + ", CipherSuite " + cipherSuite + ", Entity " + entity + ", END";
    }

    private JSONObject helloMessage(int version, int suite, String model, String firmware, String id, long counter, String QC) {
        // Building the hello resets startingDate, so elapsed times are measured from this point.
        JSONObject obj = new JSONObject();
        try {
            startingDate = new Date();
            obj.put("version", version);
            obj.put("suite", suite);
            obj.put("model", model);
            obj.put("firmware", firmware);
            obj.put("id", id);
            obj.put("counter", counter);
            obj.put("QC", QC);
        } catch (JSONException e) {
            if (ERROR) {
                MistLog.e(tag, "JSONException in helloMessage: " + e.getMessage());
            }
        }
        return obj;
    }

    private JSONObject AuthReply(int version, long nextDateTime, boolean authed, String RC) {
        // Also resets startingDate; authed and RC come from the caller, and sendAuthReply always
        // passes true.
        JSONObject obj = new JSONObject();
        try {
            startingDate = new Date();
            obj.put("version", version);
            obj.put("nextdatetime_ns", nextDateTime);
            obj.put("authed", authed);
            obj.put("RC", RC);
        } catch (JSONException e) {
            if (ERROR) {
                MistLog.e(tag, "JSONException in AuthReply: " + e.getMessage());
            }
        }
        return obj;
    }

    /**
     * Frame layout: byte 0 version, byte 1 sla, byte 2 routing-rule length, then the rule bytes,
     * one handle byte (low 8 bits of h) and the UTF-8 text. Example for "ep-auth" with handle 0:
     * 1, 2, 7, the seven rule bytes, 0, then the JSON. The length byte counts chars, which equals
     * bytes for these ASCII rules.
     */
    private WebSocketFrame specialAssemble(String routingRule, char version, char sla, int h, String text) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream( );
        outputStream.write((byte)version);
        outputStream.write((byte)sla);
        outputStream.write((byte)routingRule.length());
        try {
            outputStream.write(routingRule.getBytes("UTF8"));
            outputStream.write((byte)h);
            outputStream.write(text.getBytes("UTF8"));
        } catch (UnsupportedEncodingException e) { if (ERROR) { MistLog.e(tag, "UnsupportedEncodingException in specialAssemble: " + e.getMessage()); }
        } catch (IOException e) { if (ERROR) { MistLog.e(tag, "IOException in specialAssemble: " + e.getMessage()); } }
        byte[] payload = outputStream.toByteArray();
        // Sent as a single binary frame with FIN set, so the receiver always gets the whole
        // message in one frame.
        WebSocketFrame frameData = WebSocketFrame.createBinaryFrame(payload);
        frameData.setFin(true);
        return frameData;
    }

    private WebSocketFrame specialAssemble(String routingRule, char version, char sla, int h, byte[] text) {

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream( );
        outputStream.write((byte)version);
        outputStream.write((byte)sla);
        outputStream.write((byte)routingRule.length());
        try {
            outputStream.write(routingRule.getBytes("UTF8"));
            outputStream.write((byte)h);
        } catch (UnsupportedEncodingException e) { if (ERROR) { MistLog.e(tag, "UnsupportedEncodingException in specialAssemble: " + e.getMessage()); }
        } catch (IOException e) { if (ERROR) { MistLog.e(tag, "IOException in specialAssemble: " + e.getMessage()); } }

        // Simply combine frame and text
        byte[] payloadPartA = outputStream.toByteArray();
        byte[] payload = new byte[payloadPartA.length+text.length];

        for( int i = 0; i < payloadPartA.length ; i++)
        {
            payload[i] = payloadPartA[i];
        }
        for( int i = 0; i < text.length ; i++)
        {
            payload[payloadPartA.length + i] = text[i];
        }

        WebSocketFrame frameData = WebSocketFrame.createBinaryFrame(payload);
        frameData.setFin(true);
        return frameData;
    }

    /**
     * Refreshes counter and generates a new QC before building the hello; both are kept in fields
     * because handleMessageBlob reuses them to check the server's response and compute RC. Auth
     * messages always use handle 0.
     */
    private void sendHelloAuth() {
        String routingRule = "ep-auth";
        char version = 1;
        int h = 0;
        char sla = 2;
        updateCounter();
        QC = getChallenge();
        String text = helloMessage(helloVersion, helloSuite, model, firmware, id, counter, QC).toString();
        WebSocketFrame frameData = specialAssemble(routingRule, version, sla, h, text);
        mistNVWebSocketListener.onConnectionStatus(this, "Sending Hello Auth Message");
        websocket.sendFrame(frameData);
    }

    /**
     * Sends the RC and nextDateTime that handleMessageBlob stored just before calling this, with
     * authed hard-coded to true.
     */
    private void sendAuthReply() {
        String routingRule = "ep-auth";
        char version = 1;
        int h = 0;
        char sla = 2;
        String text = AuthReply(helloVersion, nextDateTime, true, RC).toString();
        WebSocketFrame frameData = specialAssemble(routingRule, version, sla, h, text);
        mistNVWebSocketListener.onConnectionStatus(this, "Sending Auth Reply Message");
        websocket.sendFrame(frameData);
    }

    //Counter must be milliseconds since January 1, 1970
    private void updateCounter() {
        // Called only from sendHelloAuth, so the value sent in the hello is the one later fed to
        // OCRA.
        counter = new Date().getTime();
    }

    /**
     * Picks 43 characters uniformly from a 62-character alphabet with a fresh SecureRandom and
     * appends "=", giving a 44-character challenge.
     */
    private String getChallenge() {
        String str = "";
        String AlphaNumericString = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXZY0123456789";
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < 43; i++) {
            int index = random.nextInt(AlphaNumericString.length());
            char token = AlphaNumericString.charAt(index);
            str = str.concat(String.valueOf(token));
        }
        str = str.concat("=");
        return str;
    }

    /**
     * Classifies by Build.PRODUCT only: "sdk" exactly, or containing "_sdk" or "sdk_"; a null
     * product counts as a real device, and the model is logged but not tested.
     */
    public static boolean isAndroidEmulator() {
        String model = Build.MODEL;
        if (DEBUG) {
            MistLog.d(tag, "model=" + model);
        }
        String product = Build.PRODUCT;
        if (DEBUG) {
            MistLog.d(tag, "product=" + product);
        }
        boolean isEmulator = false;
        if (product != null) {
            isEmulator = (product.equals("sdk") || product.contains("_sdk") || product.contains("sdk_"));
        }
        if (DEBUG) {
            MistLog.d(tag, "isEmulator=" + isEmulator);
        }
        return isEmulator;
    }

    /**
     * The host comes from the server URI in the constructor; it selects the trust alias and is
     * checked against the server DN.
     */
    public String getHost() {
        return host;
    }

}
