/*
 * Opens one TLS WebSocket connection to the host in hostUri and routes all outgoing traffic
 * through it. connectToMist builds a MistWebSocketClient and loads the CA store bundled for that
 * host. It wraps that store in a TLS socket factory, hands the client a fresh socket and then
 * calls connectBlocking; each caught checked exception is at most logged. Every send method first
 * stamps socket.messageType and then calls the matching client send, so it needs a prior
 * connectToMist, while disconnect, getSocketDetails and flushOutStream do nothing until then. The
 * alert and packet-logging flags are static, shared by all instances, and pushed to the current
 * client whenever they are set.
 */
package com.dranotia.android;

import android.content.Context;

import com.dranotia.android.logging.MistLog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

class MistWebSocketManager{
	private static final String TAG = "MistWebSocketManager";
	/**
	 * Replaced on each connectToMist call and null until the first one, so before that the
	 * unguarded send methods and getMessageType throw NullPointerException.
	 */
	private MistWebSocketClient socket;
	private MistWebSocketListener mistWebSocketListener;
	private MistCommonManager mistCommonManager;
	private String hostUri;
	private Runnable runnable;
	private String venueId;
	private String venuePassword;
	private Context context;
	/**
	 * Only copied into a client inside connectToMist, so it must be set before connecting to reach
	 * that connection's client.
	 */
	private MistRestApiManagerListener mistRestApiQueryListener;
	/**
	 * Static and volatile: one value for every instance, visible across threads, and outliving any
	 * single client so a client created later can be given it.
	 */
	private static volatile boolean shouldSendAlerts;
	private static volatile boolean enabledPacketLogging;

	public MistWebSocketManager(Context context, MistWebSocketListener mistWebSocketListener, String venueId, String venuePassword, String hostUri,MistCommonManager mistCommonManager){
		this.context = context;
		this.venueId = venueId;
		this.venuePassword = venuePassword;
		this.mistWebSocketListener =  mistWebSocketListener;
		this.mistCommonManager =  mistCommonManager;
		this.hostUri = hostUri;
	}

	public void setRestApiQueryListener(MistRestApiManagerListener listener){
		mistRestApiQueryListener = listener;
	}

	/**
	 * Synchronized so two concurrent calls cannot interleave building and replacing socket. The
	 * client is assigned before the trust store is loaded, so if a later step throws, socket still
	 * holds that unconnected client.
	 */
	public synchronized void connectToMist() {
		socket = null;
		String STORETYPE = "BKS";

		String KEYSTORE = "clientstore.bks";
		String STOREPASSWORD = "STORE_PASSWORD";
		String KEYPASSWORD = "KEY_PASSWORD";

		try {
			MistTrustManager trustManager = new MistTrustManager();
			socket = new MistWebSocketClient(new URI(hostUri), trustManager, mistWebSocketListener,context,venueId, venuePassword,mistCommonManager);
			socket.setIfShouldSendAlerts(getIfShouldSendAlerts());
			socket.setRestApiQueryListener(mistRestApiQueryListener);


			// The bundled raw resource is read as a BKS keystore, opened with the store password
			// when it is loaded below.
			KeyStore trustStore = KeyStore.getInstance(STORETYPE);
			CertificateFactory.getInstance("X.509");
			InputStream caInput;

			// Pick the CA certificate bundled for the selected host
			switch (hostUri) {
				case "wss://terminator-prod.vendor.example:443/ws":
					// getIdentifier returns 0 when no raw resource has that name, and
					// openRawResource then throws Resources.NotFoundException, which is unchecked
					// and not among the catches below.
					caInput = context.getResources().openRawResource(context.getResources().getIdentifier("client_production_ca_cert",  "raw", context.getPackageName()));
					break;
				case "wss://terminator-test.vendor.example:443/ws":
					caInput = context.getResources().openRawResource(context.getResources().getIdentifier("client_kalam_ca_cert",   "raw", context.getPackageName()));
					break;
				case "wss://terminator-staging.vendor.example:443/ws":
					caInput = context.getResources().openRawResource(context.getResources().getIdentifier("client_staging_ca_cert",   "raw", context.getPackageName()));
					break;
				case "wss://terminator-dev.vendor.example:443/ws":
					caInput = context.getResources().openRawResource(context.getResources().getIdentifier("client_staging_ca_cert",   "raw", context.getPackageName()));
					break;
				// Any hostUri not equal to one of the four cases falls back to the production
				// certificate; the dev host shares the staging certificate.
				default:
					caInput = context.getResources().openRawResource(context.getResources().getIdentifier("client_production_ca_cert",   "raw", context.getPackageName()));
					break;
			}

			// The finally closes the resource stream whether or not load succeeds; a malformed
			// store or a wrong password surfaces as IOException or CertificateException and ends
			// this connect attempt.
			try {
				trustStore.load(caInput, STOREPASSWORD.toCharArray());
			} finally {
				caInput.close();
			}

			String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
			final TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
			tmf.init(trustStore);
			// The same store seeds both MistTrustManager and the platform factory, so both check
			// the server against the bundled CA.
			trustManager.setTrustStore(trustStore);
			TrustManager[] arrayTrustManager = tmf.getTrustManagers();
			// The array is one longer than the factory's: MistTrustManager sits at index 0 and the
			// default managers are shifted up by one, so one default manager gives
			// [MistTrustManager, default]. SSLContext.init uses only the first manager of each
			// type, so this order decides which one applies when types coincide.
			TrustManager[] arrayTrustMgrs = new TrustManager[arrayTrustManager.length+1];
			arrayTrustMgrs[0] = trustManager;
			for (int i=1; i<arrayTrustManager.length+1 ; i++){
				arrayTrustMgrs[i] = arrayTrustManager[i-1];
			}

			SSLContext sslContext = SSLContext.getInstance("TLS");
			// Null key managers means no client certificate is offered; a null SecureRandom
			// selects the default source.
			sslContext.init(null, arrayTrustMgrs, null);

			SSLSocketFactory factory = sslContext.getSocketFactory();
			// Hands the client an unconnected SSL socket from the TLS context built above.
			socket.setSocket(factory.createSocket());
			// The listener is told of the attempt before connectBlocking runs, while the lock on
			// this manager is still held.
			mistWebSocketListener.onConnectionStatus(socket, "Attempting Connection");
			socket.connectBlocking();
		} catch (KeyStoreException e) {
			// In every catch the method returns normally and the exception object itself is not
			// logged, so the caller gets no result telling it the connection failed.
			if(MSTCentralManager.ERROR)
				MistLog.e(TAG, "KeyStoreException in connecting");
		} catch (NoSuchAlgorithmException e) {
			if(MSTCentralManager.ERROR)
				MistLog.e(TAG, "NoSuchAlgorithmException in connecting");
		} catch (CertificateException e) {
			if(MSTCentralManager.ERROR)
				MistLog.e(TAG, "CertificateException in connecting");
		} catch (FileNotFoundException e) {
			if(MSTCentralManager.ERROR)
				MistLog.e(TAG, "FileNotFoundException in connecting");
		} catch (IOException e) {
			if(MSTCentralManager.ERROR)
				MistLog.e(TAG, "IOException in connecting");
		} catch (KeyManagementException e) {
			if(MSTCentralManager.ERROR)
				MistLog.e(TAG, "KeyManagementException in connecting");
		} catch (URISyntaxException e) {
			if(MSTCentralManager.ERROR)
				MistLog.e(TAG, "URISyntaxException in connecting");
		} catch (InterruptedException e) {
			if(MSTCentralManager.ERROR)
				MistLog.e(TAG, "InterruptedException in connecting");
		}

	}

	/**
	 * messageType lives on the shared client, so getMessageType reports the type of whichever send
	 * ran last. seqNum, websocketNum and dateString are passed through unchanged.
	 */
	protected void send(JSONObject message, long seqNum, long websocketNum, String dateString) {
		socket.messageType = MessageType.EP_TERM_DATA;
		String msgStr = message.toString();
		socket.sendRequestData(msgStr, seqNum, websocketNum, dateString);
		if(MSTCentralManager.DEBUG)
			MistLog.d(TAG, "Sending Web-Socket Message: " + msgStr);
	}

	//Send compressed data as a byte array
	protected void sendCompressedData(byte[] message, long seqNum, long websocketNum, String dateString) {
		socket.messageType = MessageType.EP_TERM_DATA;
		String msgStr = null;
		try {
			msgStr=new String(message, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			if(MSTCentralManager.ERROR)
				MistLog.e(MSTCentralManager.tag, "UnsupportedEncodingException in sendCompressedData byte array version: "+e.getMessage());
		}
		// The original byte array, not a decoded string, is what the client receives.
		socket.sendRequestData(message, seqNum, websocketNum, dateString);
		if(MSTCentralManager.DEBUG)
			MistLog.d(TAG, "Sending Web-Socket Message: " + message);
	}

	//Send compressed data as a byte array, with retry information
	protected void sendCompressedData(byte[] message, long seqNum, long websocketNum, boolean isRetry, long milliseconds, String dateString) {
		socket.messageType = MessageType.EP_TERM_DATA;
		String msgStr = null;
		try {
			msgStr=new String(message, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			if(MSTCentralManager.ERROR)
				MistLog.e(MSTCentralManager.tag, "UnsupportedEncodingException in sendCompressedData byte array version: "+e.getMessage());
		}
		// Same path as the overload above, with isRetry and milliseconds passed through untouched.
		socket.sendRequestData(message, seqNum, websocketNum, isRetry, milliseconds, dateString);
		if(MSTCentralManager.DEBUG)
			MistLog.d(TAG, "Sending Web-Socket Message: " + message);
	}

	protected void sendAppModifiedLocation(JSONObject message) {
		socket.messageType = MessageType.EP_APP_MODIFIED_LOCATION;
		// The JSON form is serialized with toString; the byte[] overload below hands its bytes
		// over directly.
		socket.sendAppModifiedData(message.toString());
		if(MSTCentralManager.DEBUG)
			MistLog.d(TAG, "Sending App modified Location: " + message);
	}

	protected void sendAppModifiedLocation(byte[] message) {
		socket.messageType = MessageType.EP_APP_MODIFIED_LOCATION;
		socket.sendAppModifiedData(message);
		if(MSTCentralManager.DEBUG)
			MistLog.d(TAG, "Sending App modified Location: " + message);
	}

	/**
	 * sendLogs, sendMetrics and sendTelemetry behave identically: all three tag the message
	 * EP_TERM_TELEMETRY and call sendTelemetryData with the serialized JSON.
	 */
	protected void sendLogs(JSONObject message) {
		socket.messageType = MessageType.EP_TERM_TELEMETRY;
		socket.sendTelemetryData(message.toString());
	}

	protected void sendMetrics(JSONObject message) {
		socket.messageType = MessageType.EP_TERM_TELEMETRY;
		socket.sendTelemetryData(message.toString());
	}

	protected void sendTelemetry(JSONObject message) {
		socket.messageType = MessageType.EP_TERM_TELEMETRY;
		socket.sendTelemetryData(message.toString());
	}

	/**
	 * sendRest takes a prebuilt string while sendFullRest passes the JSONObject itself; both carry
	 * opId to the client unchanged.
	 */
	protected void sendRest(String message, String opId) {
		socket.messageType = MessageType.EP_TERM_REST;
		socket.sendRestQuery(message, opId);
	}

	protected void sendFullRest(JSONObject message, String opId) {
		socket.messageType = MessageType.EP_TERM_REST;
		socket.sendFullRestQuery(message, opId);
	}

	protected void sendHealthCheckPing(){
		socket.messageType = MessageType.HEALTH_CHECK_PING;
		socket.sendHealthCheckPing();
	}

	protected void sendTimeRequest() {
		socket.messageType = MessageType.EP_TERM_TIME;
		socket.sendGetTime();
	}

	/**
	 * Stores the flag statically first, so a client created later by connectToMist is also given
	 * it, then updates the current client if there is one.
	 */
	protected void setIfShouldSendAlerts(final boolean shouldSendAlerts){
		MistWebSocketManager.shouldSendAlerts = shouldSendAlerts;
		if(socket!=null){
			socket.setIfShouldSendAlerts(shouldSendAlerts);
		}
	}

	protected boolean getIfShouldSendAlerts(){
		return shouldSendAlerts;
	}

	/**
	 * The static value reaches a client only here, and only if a client already exists.
	 */
	protected void setEnabledPacketLogging(final boolean enabledPacketLogging){
		MistWebSocketManager.enabledPacketLogging = enabledPacketLogging;
		if(socket!=null){
			socket.setEnabledPacketLogging(enabledPacketLogging);
		}
	}

	protected boolean getEnabledPacketLogging(){
		return enabledPacketLogging;
	}

	/**
	 * Returns the type stamped by the most recent send; throws NullPointerException before the
	 * first connectToMist.
	 */
	protected MessageType getMessageType(){
		return  socket.messageType;
	}

	/**
	 * Closes the client but keeps the reference, so later sends still go to the closed client
	 * until connectToMist replaces it.
	 */
	protected void disconnect(){
		if (socket != null)
			socket.close();
	}
	protected void getSocketDetails(){
		if (socket != null)
			socket.getSocketInfo();
	}
	protected void flushOutStream(){
		if (socket != null)
			socket.flushOutputStream();
	}
}
