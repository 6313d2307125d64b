package com.dranotia.android.logging;

import android.util.Log;

import com.dranotia.android.MistTimeUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * A loggging event is what MistLog reports. This helper class helps to convert the
 * log message to and from JSON.
 *
 */
public class MistLogEvent {
    private final static String TAG = "MistLogEvent";
    public String timestamp;
    public String level;
    public String tag;
    public String msg;

    public MistLogEvent(String level,
                        String tag,
                        String msg) {
        Date now = new Date();
        // The timestamp is fixed when the object is built, not when it is serialized.
        this.timestamp = MistTimeUtils.DateToISO8601(now);
        this.level = level;
        this.tag = tag;
        this.msg = msg;
    }

    /**
     * Rebuilds an event from the string produced by toJSON. On a parse failure, fields read before
     * the failing key keep their values and the rest stay empty. For example, with "msg" missing,
     * level and tag are filled, while msg and timestamp are "".
     */
    public MistLogEvent(String event) {
        JSONObject jObj = null;
        String levelAux="";
        String tagAux="";
        String msgAux="";
        String timestampAux="";
        try {
            jObj = new JSONObject(event);
            levelAux = jObj.getString("level");
            tagAux = jObj.getString("tag");
            msgAux = jObj.getString("msg");
            timestampAux = jObj.getString("timestamp");
        }catch (JSONException e) {
            Log.e(TAG, "Cannot convert JSON string into object: "+event);
            e.printStackTrace();
        }
        this.timestamp = timestampAux;
        this.level = levelAux;
        this.tag = tagAux;
        this.msg = msgAux;
    }


    /**
     * Accessor for timestamp property on MistLogEvent class
     *
     * @return timestamp
     */
    public String getTimestamp() {
        return this.timestamp;
    }


    /**
     * Accessor for level property on MistLogEvent class
     *
     * @return level
     */
    public String getLevel() {
        return this.level;
    }

    /**
     * Accessor for tag property on MistLogEvent class
     *
     * @return tag
     */
    public String getTag() {
        return this.tag;
    }

    /**
     * Accessor for msg property on MistLogEvent class
     *
     * @return msg
     */
    public String getMsg() {
        return this.msg;
    }

    /**
     * Returns a JSON representation of this object
     *
     * @return JSON representation of this object
     */
    public JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();
        try {
            // org.json drops a key whose value is null, so null fields are left out of the output.
            obj.put("level", this.level);
            obj.put("tag", this.tag);
            obj.put("msg", this.msg);
            obj.put("timestamp", this.timestamp);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return obj;
    }

    /**
     * Returns a String-JSON representation of this object
     *
     * @return JSON-String representation of this object
     */
    public String toJSON() {
        JSONObject obj = toJSONObject();
        return obj.toString();
    }
}
