package com.dranotia.android;

import android.content.Context;
import android.os.AsyncTask;

import com.dranotia.android.logging.MistLog;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * AsyncTask that reads the AP-provided device information.
 * Retrieves the client MAC and stores it locally.
 */
public class MistDeviceInfoAsyncTask extends AsyncTask<String, Void, String>
{
    /**
     * Kept until onPostExecute, which uses it to store the client MAC.
     */
    private Context ctx;

    private static final String TAG = "MistDeviceInfoAsyncTask";
    /**
     * Names as they appear before the ':' in each line of the AP's reply.
     */
    private static final String AP_RESPONSE_AP_NAME_KEY = "AP Name";
    private static final String AP_RESPONSE_AP_MAC_KEY = "AP MAC";
    private static final String AP_RESPONSE_AP_MODEL_KEY = "AP Model";
    private static final String AP_RESPONSE_AP_FIRMWARE_KEY = "AP FW";
    private static final String AP_RESPONSE_CLIENT_IP_KEY = "Client IP";
    private static final String AP_RESPONSE_CLIENT_MAC_KEY = "Client MAC";
    private static final String AP_RESPONSE_CLIENT_USER_AGENT_KEY = "Client UA";


    /**
     * MistDeviceInfoAsyncTask constructor
     * @param ctx context used to store the fetched device info
     */
    public MistDeviceInfoAsyncTask(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Is executed within a background thread via a GET to the AP
     * @param urls the first entry is the URL to fetch
     * @return the response body, or null on failure
     */
    @Override
    protected String doInBackground(String... urls) {
        HttpResponse response;
        HttpEntity entity;
        int status;
        String responseString = null;

        try {
            // Only urls[0] is fetched, and at least one URL is required.
            HttpGet httpget = new HttpGet(urls[0]);
            HttpClient httpclient = new DefaultHttpClient();

            response = httpclient.execute(httpget);
            status = response.getStatusLine().getStatusCode();
            // Only status 200 yields a body; any other status returns null.
            if (status == HttpStatus.SC_OK) {
                if (MSTCentralManager.INFO) MistLog.i(TAG, "Successfully fetched device info from AP");
                entity = response.getEntity();
                responseString = EntityUtils.toString(entity);
            }
            else {
                if (MSTCentralManager.ERROR) MistLog.e(TAG, "Unsuccessfully HTTP GET of device info from AP: status code = " + status);
            }
         } catch (IOException ioe) {
            // Any IOException, including an unreachable host, is logged at info level and yields
            // null, since the AP info is optional.
            if (MSTCentralManager.INFO) MistLog.i(TAG, "The optional, additional AP info is not available (apinfo.example)");


        }
        return responseString;
    }

    /**
     * Is executed after the background thread completes, to parse the name/value lines
     * and store the client MAC address
     * @param s the response body
     */
    @Override
    protected void onPostExecute(String s) {
        // Runs on the main thread. Both a null from doInBackground and an empty body end here.
        if (s == null || s.equals("")) {
            if (MSTCentralManager.INFO) MistLog.i(TAG, "Invalid device info data returned by the AP; skipping");
            return;
        }

        // Splits on both LF and CRLF line endings.
        String[] lines = s.split("\\r?\\n");
        for (String nextLine: lines) {
            if (nextLine.equals(""))
                continue;

            // The line must split into a name and a value at its first colon; the value may hold
            // colons itself, as a MAC does. "Key:" has no value and is skipped.
            String[] tokens = nextLine.split(":", 2);
            if (tokens.length != 2 || tokens[1].isEmpty()) {
                if (MSTCentralManager.ERROR) MistLog.e(TAG, "ERROR:Unexpected AP response name/value pair for line '" + nextLine + "'");
                continue;
            }

            String tokenName = tokens[0].trim();
            String tokenValue = tokens[1].trim();

            // only the client MAC is used; the other known keys are ignored
            if (tokenName.equals(AP_RESPONSE_AP_NAME_KEY)) {
            }
            else if (tokenName.equals(AP_RESPONSE_AP_MAC_KEY)) {
            }
            else if (tokenName.equals(AP_RESPONSE_AP_MODEL_KEY)) {
            }
            else if (tokenName.equals(AP_RESPONSE_AP_FIRMWARE_KEY)) {
            }
            else if (tokenName.equals(AP_RESPONSE_CLIENT_IP_KEY)) {
            }
            else if (tokenName.equals(AP_RESPONSE_CLIENT_MAC_KEY)) {
                String macAddr = tokenValue.toLowerCase();
                if (MSTCentralManager.INFO) MistLog.i(TAG, "Locally storing client MAC address '" + macAddr + "' fetched from AP");
                // Saved through shared preferences. A later Client MAC line in the same reply
                // overwrites it.
                MistDeviceInfoManager.saveClientMAC(ctx, macAddr);
            }
            else if (tokenName.equals(AP_RESPONSE_CLIENT_USER_AGENT_KEY)) {
            }
        }
    }
}
