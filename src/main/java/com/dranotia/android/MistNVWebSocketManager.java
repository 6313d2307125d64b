/*
 * Builds and owns one WebSocket client for a venue, and passes outgoing payloads to it.
 * connectToMist closes any open client and creates a new one. It then loads a BKS trust store
 * picked by host URI from raw resources, builds TLSv1.2 socket settings limited to a fixed cipher
 * list, applies the system HTTPS proxy only on Wi-Fi, and connects. Connection failures reach the
 * listener as status strings, not exceptions. Each send method sets the shared client's
 * messageType before calling the matching client send, so connectToMist has to run first; only
 * sendRest, sendFullRest, setEnabledPacketLogging and disconnect check for a null client.
 */
package com.dranotia.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.dranotia.android.logging.MistLog;
import com.neovisionaries.ws.client.ProxySettings;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

/**
* Manager that handles the connection and communication with the Mist Cloud.
*/
class MistNVWebSocketManager {
    /**
     * Log tag for this class's log calls; its text comes from the client class's simple name, so
     * entries carry the client's name.
     */
    public static final String TAG = MistNVWebSocketClient.class.getSimpleName();

    private Context context;
    private MistNVWebSocketListener mistNVWebSocketListener;
    /**
     * Kept so each client created by connectToMist is handed this listener at creation.
     */
    private MistNVRestAPIManagerListener mistNVRestApiQueryListener;
    /**
     * Current client; connectToMist replaces it, and every send method reads it.
     */
    private MistNVWebSocketClient socketClient;
    private String venueId;
    private String venuePassword;
    private String hostUri;
    private MistCommonManager mistCommonManager;

    /**
     * Keystore type and password that setupTrustManagers uses to open the raw-resource trust
     * store.
     */
    final String STORETYPE = "BKS";
    final String STOREPASSWORD = "mistsystem";

    /**
     * Static and volatile, so the flag is shared by all manager instances and a write is visible
     * across threads.
     */
    private static volatile boolean enabledPacketLogging = false;

    /**
     * Construct a MistNVWebSocketManager with the Mist venue information.
     *
     * @param context Application Context
     * @param mistNVWebSocketListener MistNVWebSocketClient's Listener
     * @param venueId Site ID
     * @param venuePassword Site Password
     * @param hostUri Host Uri
     * @param mistcommonManager MistCommonManager
     */
    public MistNVWebSocketManager(Context context, MistNVWebSocketListener mistNVWebSocketListener, String venueId, String venuePassword, String hostUri, MistCommonManager mistcommonManager){
        // Only stores the values; nothing connects until connectToMist is called.
        this.context = context;
        this.venueId = venueId;
        this.venuePassword = venuePassword;
        this.mistNVWebSocketListener = mistNVWebSocketListener;
        this.mistCommonManager = mistcommonManager;
        this.hostUri = hostUri;
    }

    /**
     * Has no effect on a client that already exists; the listener is passed on only when
     * connectToMist creates a client.
     */
    public void setRestApiQueryListener(MistNVRestAPIManagerListener mistNVRestApiQueryListener){
        this.mistNVRestApiQueryListener = mistNVRestApiQueryListener;
    }

    /**
     * Attempts to connect the WebSocket to the Mist Cloud.
     */
    public synchronized void connectToMist()  {
        // The old socket is closed before the field is overwritten, so it is not left open and
        // unreferenced.
        if (socketClient != null && socketClient.isOpen()) {
            socketClient.close();
        }
        try {
            // A malformed hostUri throws URISyntaxException here, before socketClient changes, so
            // the catch below then reports with the previous client.
            socketClient = new MistNVWebSocketClient(new URI(hostUri), mistNVWebSocketListener, context, venueId, venuePassword, mistCommonManager);
            // Must come after the client is created, because setupTrustManagers also registers its
            // trust manager on socketClient.
            TrustManager[] trustManagers = setupTrustManagers();

            socketClient.setRestApiQueryListener(mistNVRestApiQueryListener);
            // The factory needs the trust managers just built and the client's host for the proxy
            // decision.
            socketClient.setSocketFactory(getWebSocketFactory(trustManagers));

            //Connect to web socket
            mistNVWebSocketListener.onConnectionStatus(socketClient, "Attempt to connect...");
            Log.d(TAG, "Proxy: WebSocket connecting ... : "+socketClient.toString());
            // Failure here throws WebSocketException, handled by the second catch.
            socketClient.connect();
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | URISyntaxException | IOException | KeyManagementException e) {
            // Errors are not rethrown; the caller learns of a failed setup only through this
            // status string, and only when a listener is set.
            if (mistNVWebSocketListener != null) {
                Log.d(TAG, "Proxy: WebSocket Unable to connect: "+e.getLocalizedMessage());
                mistNVWebSocketListener.onConnectionStatus(socketClient, "Unable to connect: " + e.getLocalizedMessage());
            }
        } catch (WebSocketException e) {
            // Same report as above, for failures raised by the connect call itself.
            if (mistNVWebSocketListener != null) {
                Log.d(TAG, "Proxy: WebSocket Unable to connect: "+e.getLocalizedMessage());
                mistNVWebSocketListener.onConnectionStatus(socketClient, "Unable to connect: " + e.getLocalizedMessage());
            }
        }
    }
    /**
     * Setup the Socket Manager's TrustManager.
     *
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     */
    private TrustManager[] setupTrustManagers() throws KeyStoreException, NoSuchAlgorithmException,
            CertificateException, IOException {

        // The platform default algorithm; the factory built with it checks chains against the
        // loaded store.
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        KeyStore trustStore = KeyStore.getInstance(STORETYPE);
        // try-with-resources closes the resource stream once load returns; a store that does not
        // match STORETYPE or the password makes load throw IOException or CertificateException.
        try (InputStream caInput = getCAForHostURL(hostUri)) {
            trustStore.load(caInput, STOREPASSWORD.toCharArray());
        }

        //Create TrustManagerFactory with the specified TrustManagers
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(trustStore);

        // The custom trust manager gets the same store and is registered on the client as well as
        // placed in the returned array.
        MistTrustManager mistTrustManager = new MistTrustManager();
        mistTrustManager.setTrustStore(trustStore);
        socketClient.setTrustManager(mistTrustManager);

        //the factory's trust managers from index 1 on, with MistTrustManager as the last entry
        TrustManager[] factoryTrustManagers = tmf.getTrustManagers();
        // One slot longer than the factory's output so the custom manager fits last; for example a
        // factory array of length 2 gives length 3, with index 1 copied and index 2 the custom
        // manager.
        TrustManager[] trustManagers = new TrustManager[factoryTrustManagers.length + 1];
        for (int i = 1; i < factoryTrustManagers.length; i++) {
            trustManagers[i] = factoryTrustManagers[i];
        }
        trustManagers[factoryTrustManagers.length]=mistTrustManager;
        return trustManagers;
    }

    // use the correct Certificate for each host URL
    protected InputStream getCAForHostURL(String hostUrl){
        // Picks the CA resource by exact string match on the whole URI, so a URI that differs in
        // any character, such as an added or dropped port, falls to the default. Each case looks
        // up the resource id by name at runtime through getIdentifier, and two cases share the
        // staging resource.
        InputStream is = null;
        switch(hostUrl){
            case "wss://client-terminator.mistsys.net:443/ws":
                is = context.getResources().openRawResource(context.getResources().getIdentifier("client_production_ca_cert","raw",context.getPackageName()));
                break;
            case "wss://client-terminator-staging.mistsys.net:443/ws":
                is = context.getResources().openRawResource(context.getResources().getIdentifier("client_staging_ca_cert","raw",context.getPackageName()));
                break;
            case "wss://client-terminator-kalam.mist.zone:443/ws":
                is = context.getResources().openRawResource(context.getResources().getIdentifier("client_kalam_ca_cert","raw",context.getPackageName()));
                break;
            case "wss://client-terminator.gc1.dranotia.com/ws":
                is = context.getResources().openRawResource(context.getResources().getIdentifier("client_googleproduction_ca_cert","raw",context.getPackageName()));
                break;
            case "wss://client-terminator.gc1.mistsys.com/ws":
                is = context.getResources().openRawResource(context.getResources().getIdentifier("client_googlestaging_ca_cert","raw",context.getPackageName()));
                break;
            case "wss://client-terminator-dev.mistsys.net:443/ws":
                is = context.getResources().openRawResource(context.getResources().getIdentifier("client_staging_ca_cert","raw",context.getPackageName()));
                break;
            case "wss://client-terminator.eu.dranotia.com:443/ws":
                is = context.getResources().openRawResource(context.getResources().getIdentifier("client_eu_ca_cert", "raw", context.getPackageName()));
                break;
            case "wss://client-terminator.ac2.dranotia.com:443/ws":
                is= context.getResources().openRawResource(context.getResources().getIdentifier("cacerts_ac2","raw",context.getPackageName()));
                break;
            case "wss://client-terminator.gc2.dranotia.com:443/ws":
                is= context.getResources().openRawResource(context.getResources().getIdentifier("client_cacerts_gc2_canada","raw",context.getPackageName()));
                break;
            case "wss://client-terminator.us.mist-federal.com/ws":
                is= context.getResources().openRawResource(context.getResources().getIdentifier("client_cacerts_usgov_production","raw",context.getPackageName()));
                break;
            case "wss://client-terminator.staging.mist-federal.com/ws":
                is= context.getResources().openRawResource(context.getResources().getIdentifier("client_cacerts_usgov_staging","raw",context.getPackageName()));
                break;
            case "wss://client-terminator.ac5.dranotia.com/ws":
                is= context.getResources().openRawResource(context.getResources().getIdentifier("client_cacerts_ac5_au","raw",context.getPackageName()));
                break;
            //default to the US production certificate
            default:
                is = context.getResources().openRawResource(context.getResources().getIdentifier("client_production_ca_cert","raw",context.getPackageName()));
        }
        // A name that does not resolve gives id 0, and openRawResource then throws
        // Resources.NotFoundException instead of returning null.
        return is;
    }

    /**
     * Setup the Socket Manager's WebSocketFactory.  If the phone is set up to use a proxy, then
     *      the WebSocketFactory will be set to use that proxy.
     *
     * @return WebSocketFactory
     * @throws NoSuchAlgorithmException
     * @throws KeyManagementException
     */
    private WebSocketFactory getWebSocketFactory(TrustManager[] trustManagers) throws NoSuchAlgorithmException, KeyManagementException {
        WebSocketFactory factory = new WebSocketFactory();
        // Host and port come from JVM system properties rather than from a per-network Android
        // proxy setting.
        String proxyHost = System.getProperty("https.proxyHost");
        String proxyPort_ = System.getProperty("https.proxyPort");

        // A missing port becomes -1, which fails the proxyPort > -1 test below, so no proxy is
        // set; a non-numeric value makes parseInt throw NumberFormatException.
        if (proxyPort_ == null) proxyPort_ = "-1";
        int proxyPort = Integer.parseInt(proxyPort_);
        // A proxy is set only when all three tests pass; for example port 8080 with the device on
        // mobile data (type 0, not TYPE_WIFI) takes the no-proxy branch.
        if ((Utils.isValidHostForProxy(socketClient.getHost())) && (proxyPort > -1) && getConnectionType(context) == ConnectivityManager.TYPE_WIFI) {

            ProxySettings settings = factory.getProxySettings();
            settings.setHost(proxyHost);
            settings.setPort(proxyPort);
            Log.d(TAG, "MarvisSDK: Proxy: setProxy( " + proxyHost + " : " + proxyPort + " )");

        } else {
            Log.d(TAG, "MarvisSDK: Proxy: set no proxy");

            // Do not use a proxy.
        }

        // TLS settings are applied whether or not a proxy was set.
        factory.setSSLSocketFactory(getSocketFactory(trustManagers));

        return factory;
    }

    /**
     * Get the connection type, from the Android Connectivity Manager.
     * @param context Android Context
     * @return 1 for WiFi, 0 for Mobile, -1 otherwise
     */
    static int getConnectionType(Context context) {
        // Returns ConnectivityManager type constants, so Wi-Fi is 1 and mobile is 0.
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network falls through to the final -1.
        NetworkInfo activeNetwork = cm != null ? cm.getActiveNetworkInfo():null;

        if (activeNetwork != null && activeNetwork.isConnected() && // connected to the internet
                activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
            return ConnectivityManager.TYPE_MOBILE;

        } else if (activeNetwork != null && activeNetwork.isConnected() && // connected to the internet
                activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            return ConnectivityManager.TYPE_WIFI;
        } else if (activeNetwork != null && activeNetwork.isConnected()) {
            return -1;
        }
        return -1;
    }

    private SSLSocketFactory getSocketFactory(TrustManager[] trustManagers) throws NoSuchAlgorithmException, KeyManagementException {
        // The protocol is fixed to TLSv1.2; passing null key managers and random source makes init
        // use the providers' defaults.
        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
        sslContext.init(null, trustManagers, null);
        SSLSocketFactory factory = sslContext.getSocketFactory();

        // wraps the context's factory so that created sockets only enable the Mist cipher suites
        return new SSLSocketFactory() {
            // Default and supported lists are the same cipher list, so callers see only those
            // suites.
            @Override
            public String[] getDefaultCipherSuites() {
                return MistSSLCipherSuite.getCipherSuites();
            }

            @Override
            public String[] getSupportedCipherSuites() {
                return MistSSLCipherSuite.getCipherSuites();
            }

            @Override
            public Socket createSocket() throws IOException {
                // The cast holds because an SSLContext socket factory creates SSLSocket objects;
                // the suites are restricted before the socket connects.
                Socket s = factory.createSocket();
                String[] cipherSuites = getDefaultCipherSuites();
                ((SSLSocket)s).setEnabledCipherSuites(cipherSuites);
                return s;
            }

            @Override
            public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
                // Layered form: wraps an existing socket in TLS and limits its suites the same way
                // as the unconnected form.
                Socket st = factory.createSocket(s, host, port, autoClose);
                String[] cipherSuites = getDefaultCipherSuites();
                ((SSLSocket)st).setEnabledCipherSuites(cipherSuites);
                return st;
            }

            @Override
            public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
                throw null;
            }

            @Override
            public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
                return null;
            }

            @Override
            public Socket createSocket(InetAddress host, int port) throws IOException {
                return null;
            }

            @Override
            public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
                return null;
            }
        };
    }

    /**
     * Send the message data to the Mist Cloud.
     * @param message Data to send to the Mist Cloud
     */
    protected void send(JSONObject message,long seq, long recordedTime,String date) {
        // messageType is set on the shared client before each send, so getMessageType reports the
        // kind of the latest send call.
        this.socketClient.messageType = NVMessageType.EP_TERM_DATA;
        String data = message.toString();
        this.socketClient.sendRequestData(data, seq, recordedTime,date);
        if(MSTCentralManager.DEBUG) {
            MistLog.d(TAG, "Sending Web-Socket Message: " + data);
        }
    }



    /**
     * The byte array is passed to the client as is; the UTF-8 decode does not change what is sent.
     */
    protected void sendCompressedData(byte[] message,long seq,long recordedTime,String date){
        this.socketClient.messageType = NVMessageType.EP_TERM_DATA;
        String data=null;
        try {
            data=new String(message, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            if(MSTCentralManager.ERROR) {
                MistLog.e(MSTCentralManager.tag,"UnsupportedEncodingException in sendCompressedData byte array version: "+e.getMessage());
            }
        }
        this.socketClient.sendRequestData(message, seq, recordedTime,date);
        if(MSTCentralManager.DEBUG) {
            MistLog.d(TAG, "Sending Web-Socket Message: " + message);
        }
    }

    /**
     * Same as the overload above, but also passes the retry flag and milliseconds through to the
     * client.
     */
    protected void sendCompressedData(byte [] message,long seq,long recordedTime,boolean isRetry,long milliseconds,String date){
        this.socketClient.messageType = NVMessageType.EP_TERM_DATA;
        String data=null;
        try {
            data=new String(message, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            if(MSTCentralManager.ERROR) {
                MistLog.e(MSTCentralManager.tag,"UnsupportedEncodingException in sendCompressedData byte array version: "+e.getMessage());
            }
        }
        this.socketClient.sendRequestData(message, seq, recordedTime,isRetry,milliseconds,date);
        if(MSTCentralManager.DEBUG) {
            MistLog.d(TAG, "Sending Web-Socket Message: " + message);
        }
    }

    /**
     * Send the App Modified Location data to the Mist Cloud.
     * @param message App Modified Location Data to send to the Mist Cloud
     *                This is the location data sent by the app for tagging on the map
     */
    protected void sendAppModifiedLocation(JSONObject message) {
        // JSON form: the object is serialised to a string before sending; the overload below sends
        // raw bytes.
        this.socketClient.messageType = NVMessageType.EP_APP_MODIFIED_LOCATION;
        this.socketClient.sendAppModifiedData(message.toString());
        if(MSTCentralManager.DEBUG) {
            MistLog.d(TAG, "Sending App modified Location: " + message);
        }
    }
    protected void sendAppModifiedLocation(final byte [] message) {
        this.socketClient.messageType = NVMessageType.EP_APP_MODIFIED_LOCATION;
        this.socketClient.sendAppModifiedData(message);
        if(MSTCentralManager.DEBUG) {
            MistLog.d(TAG, "Sending App modified Location: " + message);
        }
    }
    /**
     * Send the Log information, to the Mist Cloud.
     * @param message Logs to send to the Mist Cloud
     */
    protected void sendLogs(JSONObject message) {
        // Logs, metrics and telemetry all use EP_TERM_TELEMETRY and the same client call, so the
        // server receives them with the same message type.
        this.socketClient.messageType = NVMessageType.EP_TERM_TELEMETRY;
        this.socketClient.sendTelemetryData(message.toString());
    }

    /**
     * Send the Metrics information, to the Mist Cloud.
     * @param message Metrics to send to the Mist Cloud
     */
    protected void sendMetrics(JSONObject message) {
        this.socketClient.messageType = NVMessageType.EP_TERM_TELEMETRY;
        this.socketClient.sendTelemetryData(message.toString());
    }
    /**
     * Send the Telemetry information, to the Mist Cloud.
     * @param message Telemetry to send to the Mist Cloud
     */
    protected void sendTelemetry(JSONObject message) {
        this.socketClient.messageType = NVMessageType.EP_TERM_TELEMETRY;
        this.socketClient.sendTelemetryData(message.toString());
    }

    /**
     * Send the REST query, to the Mist Cloud.
     * @param queryString Query to send to the Mist Cloud
     */

    protected void sendRest(String queryString,String api) {
        // Unlike most senders, both REST senders check for a missing client and log an error
        // instead of throwing.
        if(socketClient!=null) {
            this.socketClient.messageType = NVMessageType.EP_TERM_REST;
            this.socketClient.sendRestQuery(queryString,api);
        }else{
            Log.e(TAG,"SDK is not started, Please make sure to call start and wait for onMapUpdated callback");
        }
    }

    /**
     * Sends the whole JSON object rather than a prepared query string, under the same REST message
     * type.
     */
    protected void sendFullRest(JSONObject queryObj, String api) {
        if(socketClient!=null) {
            this.socketClient.messageType = NVMessageType.EP_TERM_REST;
            this.socketClient.sendFullRestQuery(queryObj,api);
        }else{
            Log.e(TAG,"SDK is not started, Please make sure to call start and wait for onMapUpdated callback");
        }
    }

    /**
     * Sends the query to get the system time.
     */
    protected void sendTimeRequest() {
        // Sets the time message type, then asks the client to send its time request.
        this.socketClient.messageType = NVMessageType.EP_TERM_TIME;
        this.socketClient.sendGetTime();
    }

    /**
     * @param enabled True enables and False disables packet logging in the WebSocket server.
     */
    protected void setEnabledPacketLogging(boolean enabled){
        // The static flag is updated even when no client exists; an existing client is updated
        // directly.
        enabledPacketLogging = enabled;
        if(socketClient != null)
            socketClient.setEnabledPacketLogging(enabled);

    }

    protected boolean getEnabledPacketLogging() {
        return enabledPacketLogging;
    }

    /**
     * Returns whatever the latest send set on the current client.
     */
    protected NVMessageType getMessageType() {
        return this.socketClient.messageType;
    }

    /**
     * Disconnects the client from the WebSocket Server.
     */
    protected void disconnect() {
        // Does nothing before the first connectToMist; the client object is kept, and the next
        // connectToMist replaces it.
        if (this.socketClient != null)
            this.socketClient.disconnect();
    }
}
