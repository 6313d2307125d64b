/*
 * Recognizes the two supported notification kinds in incoming JSON text. getNotification parses
 * the string and returns the object only when it has a "message" key and isVBNotification or
 * isZoneNotification matches its "type" ("zone-event-vb" or "zones-events"). Anything else,
 * including malformed JSON, yields null.
 */
package com.dranotia.android;

import com.dranotia.android.logging.MistLog;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationCommon {

    public static boolean isZoneNotification(JSONObject mistNotificationObject){
        try {
            if(!mistNotificationObject.has("type"))
                return false;

            boolean isZoneNotification = false;

            // equals compares the stored Object with the string, so a non-string type such as a
            // number counts as no match.
            if(mistNotificationObject.get("type").equals("zones-events")) {
                isZoneNotification = true;
            }

            return isZoneNotification;

        } catch (JSONException e) {
            MistLog.d(MSTCentralManager.tag, "JSON Exception in isZoneNotification");
            return false;
        }

    }

    public static boolean isVBNotification(JSONObject mistNotificationObject) {
        try {
            if (!mistNotificationObject.has("type"))
                return false;

            boolean isVbNotification = false;

            if (mistNotificationObject.get("type").equals("zone-event-vb")) {
                isVbNotification = true;
            }

            return isVbNotification;
        } catch (JSONException e)
        {
            MistLog.d(MSTCentralManager.tag, "JSON Exception in isVBNotification");
            return false;
        }
    }

    public static JSONObject getNotification(String message){

        JSONObject mistNotificationObject = null;

        try {
            mistNotificationObject = new JSONObject(message);

            // A matching type without a "message" key is still rejected; that key's value is never
            // examined.
            if(!mistNotificationObject.has("message"))
                return null;
            if(isVBNotification(mistNotificationObject) ||
                    isZoneNotification(mistNotificationObject)){
                return mistNotificationObject;
            }
            else
            {
                //notification not supported
                MistLog.d(MSTCentralManager.tag, "Not a VB or Zone notification message");
                return null;
            }
        } catch (JSONException e) {
            MistLog.e(MSTCentralManager.tag, "JSON Exception in isVBNotification");
            return null;
        }

    }
}
