/*
 * Posts JSON messages to the webhook targets held in three static fields: an alert with a
 * type-dependent bot name and emoji, a heartbeat, and connection or disconnection statistics. Each
 * method builds a string map, wraps it in a JSONObject and sends it as a POST body through
 * UrlConnectionHttpHandler, then logs the status code or the exception message. The alert and
 * heartbeat methods run the request on the caller's thread, while the two stats methods start a
 * new Thread on each call and return at once.
 */
package com.dranotia.android;

import android.util.Log;

import com.dranotia.android.http.HttpHandler;
import com.dranotia.android.http.Request;
import com.dranotia.android.http.Response;
import com.dranotia.android.http.UrlConnectionHttpHandler;

import java.net.URL;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Basic mechanism to send slack alerts to sdk-alerts channel
 */

public class MistAlertMechanism {

    /**
     * These are public and non-final, so any code can replace a target; each method reads its
     * field only when it builds the URL.
     */
    public static String kHeartBeat = "https://hooks.slack.com/services/HEARTBEAT_WEBHOOK_PATH";
    public static String kAlert = "https://hooks.slack.com/services/ALERT_WEBHOOK_PATH";
    public static String kConnectionStats = "https://hooks.slack.com/services/CONNECTION_STATS_WEBHOOK_PATH";

    public static final String TAG = MistAlertMechanism.class.getSimpleName();

    public static void sendSlackAlert(String alert, String mistId, String alertType){
          try {
              String botName = "alertbot";
              String emoji;
              // Matching ignores case, so "clear" selects clearbot, "msg" or "Message" selects
              // msgbot, and any other type keeps alertbot with the default emoji; a null alertType
              // throws here, and only the catch log records it.
              if (alertType.toUpperCase().equalsIgnoreCase("CLEAR")) {
                  emoji = ":innocent:";
                  botName = "clearbot";
              } else if (alertType.toUpperCase().equalsIgnoreCase("MESSAGE") || alertType.toUpperCase().equalsIgnoreCase("MSG")) {
                  emoji = ":envelope:";
                  botName = "msgbot";
              } else
                  emoji = ":glitch_crab:";

              HashMap<String, String> postKey = new HashMap<>();
              postKey.put("channel", "#sdk-alerts");
              postKey.put("username", botName);
              postKey.put("icon_emoji", emoji);
              // The text joins type, id and alert with the Date's default string at send time; for
              // example, alertType MSG, mistId m1 and alert up give "MSG from m1: up at " followed
              // by that string.
              postKey.put("text", String.format("%s from %s: %s at %s", alertType, mistId, alert, new Date()));

              JSONObject jsonObject = new JSONObject(postKey);

              URL url = new URL(kAlert);

              Request request = new Request(url, "POST", jsonObject.toString().getBytes(), null);
              HttpHandler httpHandler = new UrlConnectionHttpHandler();
              Response response = httpHandler.execute(request);
              Log.i(TAG, "sendSlackAlert" + response.statusCode);
          } catch (Exception ex) {
              Log.e(TAG, "sendSlackAlert" + ex.getMessage());
          }

    }

    public static void sendHeartBeatwithMistID(String mistID){
        try {
            HashMap<String, String> postKey = new HashMap<>();
            Date currentTimeStamp = new Date();
            postKey.put("channel", "#sdk-heart-beat");
            postKey.put("username", mistID);
            postKey.put("text", String.format("%s I'm Alive", currentTimeStamp));

            JSONObject jsonObject = new JSONObject(postKey);

            URL url = new URL(kHeartBeat);

            Request request = new Request(url, "POST", jsonObject.toString().getBytes(), null);
            HttpHandler httpHandler = new UrlConnectionHttpHandler();
            Response response = httpHandler.execute(request);
            Log.i(TAG, "sendHeartBeatwithMistID" + response.statusCode);
        } catch (Exception ex) {
            Log.e(TAG, "sendHeartBeatwithMistID" + ex.getMessage());
        }

    }

    /**
     * The parameters are final so the anonymous Runnable can capture them; the map is only read on
     * the new thread, so changes the caller makes before then may show up in the posted text.
     */
    public static void sendConnectionStats(final HashMap<String, String> connectionStats, final String mistID) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, String> postKey = new HashMap<>();
                    postKey.put("channel", "#sdk-connection-stats");
                    postKey.put("username", mistID);
                    postKey.put("icon_emoji", ":electric_plug:");
                    postKey.put("text", connectionStats.toString());

                    JSONObject jsonObject = new JSONObject(postKey);

                    URL url = new URL(kConnectionStats);

                    Request request = new Request(url, "POST", jsonObject.toString().getBytes(), null);
                    HttpHandler httpHandler = new UrlConnectionHttpHandler();
                    Response response = httpHandler.execute(request);
                    Log.i(TAG, "sendConnectionStats: " + response.statusCode);
                } catch (Exception ex) {
                    Log.e(TAG, "sendConnectionStats" + ex.getMessage());
                }
            }
        }).start();
    }


    /**
     * The raw HashMap is printed through toString whatever it holds, and the username gets a -DISC
     * suffix, so m1 becomes m1-DISC, which sets it apart from stats posts sent to the same target.
     */
    public static void sendDisconnection(final HashMap disconnection, final String mistId){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    HashMap<String, String> postKey = new HashMap<>();
                    postKey.put("channel", "#sdk-connection-stats");
                    postKey.put("username", String.format("%s-DISC", mistId));
                    postKey.put("icon_emoji", ":no_entry_sign:");
                    postKey.put("text", disconnection.toString());

                    JSONObject jsonObject = new JSONObject(postKey);

                    URL url = new URL(kConnectionStats);

                    Request request = new Request(url, "POST", jsonObject.toString().getBytes(), null);
                    HttpHandler httpHandler = new UrlConnectionHttpHandler();
                    Response response = httpHandler.execute(request);
                    Log.i(TAG, "sendDisconnection" + response.statusCode);
                } catch (Exception ex) {
                    Log.e(TAG, "sendDisconnection" + ex.getMessage());
                }
            }
        }).start();

    }
}
