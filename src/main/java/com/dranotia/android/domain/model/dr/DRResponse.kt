/*
 * Assembles the Gson response body from one DRMetaData sample. Parameters and client estimates
 * come from the sample. The backend and offset estimates start as empty Estimates, each with a new
 * Q.
 */
package com.dranotia.android.domain.model.dr

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class DRResponse(drParams: DRParams, locationEstimates: LocationEstimates) {
    @SerializedName("DrParams")
    @Expose
    var drParams: DRParams? = drParams

    @SerializedName("LocationEstimates")
    @Expose
    var locationEstimates: LocationEstimates? = locationEstimates

    companion object {
        fun createWith(drMetaData: DRMetaData): DRResponse {
            // NOTE: drParams and speed & angle values are set directly from DRMetaData values
            val drParams: DRParams = DRParams.createWith(drMetaData)

            // The client's snapped and raw estimates are both built by Estimate factories from the
            // same sample.
            val drSnapped = Estimate.createDRSnapped(drMetaData)

            val drRaw = Estimate.createDRRaw(drMetaData)

            val client = PointType()
            client.raw = drRaw
            client.snapped = drSnapped

            // Backend estimates keep their defaults apart from a fresh Q each, so the backend and
            // client objects share no state.
            val leSnapped = Estimate()
            leSnapped.q = Q()

            val leRaw = Estimate()
            leRaw.q = Q()

            val backend = PointType()
            backend.raw = leRaw
            backend.snapped = leSnapped

            val offsetRaw = Estimate()
            offsetRaw.q = Q()

            // The offset gets only a raw estimate here, with its own new Q.
            val offset = Offset()
            offset.raw = offsetRaw

            val locationEstimates = LocationEstimates()
            locationEstimates.client = client
            locationEstimates.backend = backend
            locationEstimates.offset = offset

            return DRResponse(drParams, locationEstimates)
        }
    }
}
