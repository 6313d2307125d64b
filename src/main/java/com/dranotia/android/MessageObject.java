/*
 * Bundles a JSON message with an integer handle and a date string; only the date string decides
 * equality and hashing.
 */
package com.dranotia.android;

import org.json.JSONObject;

/**
 * Wrapper class that holds the json message object and the handle.
 */
class MessageObject {
    private JSONObject jsonObject;
    /**
     * Stays Integer.MAX_VALUE unless the (JSONObject, int) constructor or setHandle sets it.
     */
    private int handle = Integer.MAX_VALUE;
    private String dateString = "";

    /**
     * Being private, this forces other classes to go through a constructor that takes a JSON
     * object.
     */
    private MessageObject() {
    }

    public MessageObject(JSONObject jsonObject, String dateString) {
        this.jsonObject = jsonObject;
        this.dateString = dateString;
    }

    public MessageObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public MessageObject(JSONObject jsonObject, int handle) {
        this.jsonObject = jsonObject;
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
     * Messages with the same date string are equal even when their JSON and handles differ;
     * objects built without a date string share the default and so are equal to one another in
     * sets and map keys.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MessageObject)) return false;
        MessageObject that = (MessageObject) o;
        return getDateString().equals(that.getDateString());
    }

    @Override
    public int hashCode() {
        return getDateString().hashCode();
    }

    @Override
    public String toString() {
        return "MessageObject{" +
            "jsonObject=" + jsonObject +
            ", handle=" + handle +
            ", dateString='" + dateString + '\'' +
            '}';
    }
}
