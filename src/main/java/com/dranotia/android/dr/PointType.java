/*
 * Gson-serialised pair of Snapped and Raw estimates; LocalCloud fills both with dead-reckoned
 * values for the client and with placeholders carrying only Q for the backend.
 */
package com.dranotia.android.dr;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PointType {

    @SerializedName("Snapped")
    @Expose
    private Estimate snapped;
    @SerializedName("Raw")
    @Expose
    private Estimate raw;

    public Estimate getSnapped() {
        return snapped;
    }

    public void setSnapped(Estimate snapped) {
        this.snapped = snapped;
    }

    public Estimate getRaw() {
        return raw;
    }

    public void setRaw(Estimate raw) {
        this.raw = raw;
    }

}
