/*
 * Gson-serialised container that groups the Client, Backend and Offset estimate sets under those
 * JSON keys.
 */
package com.dranotia.android.dr;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LocationEstimates {

    /**
     * LocalCloud fills Client with the device's snapped and raw estimates, and fills Backend and
     * Offset with placeholders that carry only Q.
     */
    @SerializedName("Client")
    @Expose
    private PointType client;
    @SerializedName("Backend")
    @Expose
    private PointType backend;
    @SerializedName("Offset")
    @Expose
    private Offset offset;

    public PointType getClient() {
        return client;
    }

    public void setClient(PointType pointType) {
        this.client = pointType;
    }

    public PointType getBackend() {
        return backend;
    }

    public void setBackend(PointType backend) {
        this.backend = backend;
    }

    public Offset getOffset() {
        return offset;
    }

    public void setOffset(Offset offset) {
        this.offset = offset;
    }

}
