/*
 * Gson binds a JSON object to this class, mapping the "DrParams" key to a DrParams object and
 * "LocationEstimates" to a LocationEstimates object; setters allow building one by hand.
 */
package com.dranotia.android.dr;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DRResponse {
    /**
     * Either field stays null when its key is missing from the JSON.
     */
    @SerializedName("DrParams")
    @Expose
    private DrParams drParams;
    @SerializedName("LocationEstimates")
    @Expose
    private LocationEstimates locationEstimates;

    public DrParams getDrParams() {
        return drParams;
    }

    public void setDrParams(DrParams drParams) {
        this.drParams = drParams;
    }

    public LocationEstimates getLocationEstimates() {
        return locationEstimates;
    }

    public void setLocationEstimates(LocationEstimates locationEstimates) {
        this.locationEstimates = locationEstimates;
    }

}
