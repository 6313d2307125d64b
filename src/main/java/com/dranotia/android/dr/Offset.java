/*
 * Gson-serialised holder of one Raw estimate, which LocalCloud fills with a placeholder carrying
 * only Q.
 */
package com.dranotia.android.dr;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Offset {

    @SerializedName("Raw")
    @Expose
    private Estimate raw;

    public Estimate getRaw() {
        return raw;
    }

    public void setRaw(Estimate raw) {
        this.raw = raw;
    }

}
