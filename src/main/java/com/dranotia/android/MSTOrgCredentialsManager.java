package com.dranotia.android;

import android.app.Application;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.dranotia.android.http.HttpHandler;
import com.dranotia.android.http.Request;
import com.dranotia.android.http.Response;
import com.dranotia.android.http.UrlConnectionHttpHandler;
import com.dranotia.android.logging.MistLog;

import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * This will be used for fetching/enrolling orgSecrets and orgId.
 * Flow Enroll Device: Enroll Device with a secret Token --> WebService provides the org secret.
 * The secret token is placed in the REST URL and the device identifier is posted in the body.
 */
public class MSTOrgCredentialsManager {

    /**
     * Full class name, not the simple name, is used as the log tag.
     */
    private String TAG = getClass().getName();

    /**
     * Application context
     */
    private Application application;

    /**
     * Callback listener for getting secret notifications
     */
    private MSTOrgCredentialsCallback mstOrgCredentialsCallback;

    /**
     * Cloud hosts keyed by environment type (first character of the token)
     */

    private final static Map<String, String> envHost;

    static {
        // Keyed by the first character of the enrollment token. "S" and "D" resolve to the same
        // host.
        Map<String, String> aMap = new HashMap<String, String>();
        aMap.put("P", "api.production.example");
        aMap.put("S", "api.staging.example");
        aMap.put("D", "api.staging.example");
        envHost = Collections.unmodifiableMap(aMap);
    }

    public MSTOrgCredentialsManager(Application application, MSTOrgCredentialsCallback mstOrgCredentialsCallback) {
        this.application = application;
        this.mstOrgCredentialsCallback = mstOrgCredentialsCallback;
    }

    /*
     * Fetch Secret from enroll device passing a token using an API call
     * */

    public void enrollDeviceWithToken(String token) {
        // A null or empty token returns without any request or callback.
        if(TextUtils.isEmpty(token)) {
            return;
        }

        // getCloudHost returns null for an unmapped first character, and String.format then writes
        // "null" as the host.
        String envType = String.valueOf(token.charAt(0));
        String cloudHost = getCloudHost(envType);
        // %1s and %2s are minimum widths, not argument indexes. A one-character token is therefore
        // left-padded to two characters with a space.
        String message = String.format("https://%1s/api/v1/mobile/verify/%2s", cloudHost, token);

        MistLog.v(TAG, "Enrolling device with secret token");
        // AsyncTask runs postMessage on a worker thread and onPostExecute, and so the callback, on
        // the main thread.
        new HttpAsyncTask().execute(message, envType);
    }

    /**
     * This AsyncTask provides the server call to hit a rest API call with needed Auth params
     */
    private class HttpAsyncTask extends AsyncTask<String, Void, String[]> {

        /**
         * Call the API layer with the device identifier.
         *
         * @param strings params containing [0] message-REST URL
         *                                  [1] environment type
         * @return the response body and the environment type
         */
        @Override
        protected String[] doInBackground(String... strings) {
            // postMessage catches every exception and always returns two elements, so
            // onPostExecute can index s[0] and s[1].
            return postMessage(strings, mstOrgCredentialsCallback);
        }

        /**
         * Called once we receive the response from an API call
         *
         * @param s response of the API call
         */
        @Override
        protected void onPostExecute(String[] s) {
            try {
                // Checked in order: full credentials, then a "details" field, else the raw body
                // becomes the details. s[1] is always passed along.
                JSONObject jsonObject = new JSONObject(s[0]);
                if (jsonObject.has("secret") && jsonObject.has("org_id") && jsonObject.has("name")) {
                    mstOrgCredentialsCallback.onReceivedSecret(jsonObject.getString("name"), jsonObject.getString("org_id"),
                            jsonObject.getString("secret"), null, s[1]);
                } else if (jsonObject.has("details")) {
                    mstOrgCredentialsCallback.onReceivedSecret(null, null, null, jsonObject.optString("details"), s[1]);
                } else {
                    mstOrgCredentialsCallback.onReceivedSecret(null, null, null, s[0], s[1]);
                }
            } catch (JSONException e) {
                // Reached when the body is not JSON, for example an HTML error page.
                mstOrgCredentialsCallback.onReceivedSecret(null, null, null, "JSONException while Parsing Response", s[1]);
            }
        }
    }

    /**
     * Actually send the POST request to the API layer
     *
     * @param strings            REST URL and environment type
     * @param callbackToActivity credentials callback
     * @return Response
     */
    private String[] postMessage(String[] strings, MSTOrgCredentialsCallback callbackToActivity) {
        String[] result = new String[2];
        try {
            HashMap<String, String> postKey = new HashMap<>();
            postKey.put("device_id", MistIDGenerator.getMistUUID(application.getApplicationContext()));
            JSONObject jsonObject = new JSONObject(postKey);

            URL mUrl = new URL(strings[0]);
            // The body is {"device_id": ...}, encoded with the default charset, which is UTF-8 on
            // Android.
            Request request = new Request(mUrl, "POST", jsonObject.toString().getBytes(), null);
            HttpHandler httpHandler = new UrlConnectionHttpHandler();
            Response response = httpHandler.execute(request);

            if (response.isSuccess()) {
                result[0] = response.body;
                result[1] = strings[1];
            } else {
                // A synthetic JSON body sends failures through the "details" branch of
                // onPostExecute.
                result[0] = "{\"details\" : \"Request failed\"}";
                result[1] = strings[1];
            }

        } catch (Exception e) {
            // Covers malformed URLs as well as network errors. Either way the result is still a
            // two-element array.
            result[0] = "{\"details\" : \"Exception while creating request,might be invalid token\"}";
            result[1] = strings[1];
        }
        return result;
    }

    /**
     * Returns null for any key not in envHost.
     */
    private static String getCloudHost(String environment) {
        return envHost.get(environment);
    }
}
