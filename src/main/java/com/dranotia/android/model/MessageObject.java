package com.dranotia.android.model;

import org.json.JSONObject;

import java.util.Locale;

/**
 * Helper class for handling messages on MistClient.
 * A object is defined by its JSON object; its handle id; and any other
 * parameters needed to process the request.
 *
 */
public class MessageObject {

    private JSONObject jsonObject;
    /**
     * Stays MAX_VALUE when no handle is supplied at construction or set later.
     */
    private int handle = Integer.MAX_VALUE;
    private String dateString;


    private MessageObject() {

    }

    public MessageObject(JSONObject object, String dateString) {
        this.jsonObject = object;
        this.dateString = dateString;
    }

    public MessageObject(JSONObject object) {
        this.jsonObject = object;
    }

    public MessageObject(JSONObject object, int handle) {
        this.jsonObject = object;
        this.handle = handle;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public int getHandle() {
        return handle;
    }

    public void setHandle(int handle) {
        this.handle = handle;
    }

    public void setJsonObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public String getDateString() {
        return dateString;
    }

    public void setDateString(String dateString) {
        this.dateString = dateString;
    }


    /**
     * Equality depends only on dateString, ignoring case; the JSON object and the handle are not
     * compared. An object without a dateString equals only itself.
     */
    @Override
    public boolean equals(Object o)
    {
        return this == o || o instanceof MessageObject && this.dateString != null
                && this.dateString.equalsIgnoreCase(((MessageObject)o).getDateString());
    }

    @Override
    public int hashCode()
    {
        return dateString == null ? 0 : dateString.toLowerCase(Locale.ROOT).hashCode();
    }

    @Override
    public String toString()
    {

        return "DateString:"+ this.getDateString()+ " Handle:" +this.getHandle();
    }
}
