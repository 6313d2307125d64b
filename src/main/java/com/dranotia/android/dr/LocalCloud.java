/*
 * Turns a sensor input JSON into a dead-reckoning position estimate by calling the native DrLib,
 * and reports it as a JSON tree of location estimates. A single lazily created instance keeps
 * several pieces of state between calls: the LE anchor (map id, x, y) set by updateDrFromLe or
 * storeEpResponse, the velocity fed back into each native call, and the websocket connection
 * state. While connected, getDrEstimates offsets the native displacement from the LE anchor at
 * scale 1.0. While disconnected, it advances the anchor itself from the snapped heading and speed.
 * The first disconnect after a connected state applies the stored SVD heading to the native
 * library and switches the native scale to the SVD scale. Positions are then georeferenced through
 * GeoRefCache, which storeMapInfo fills via MapCache.
 */
package com.dranotia.android.dr;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.dranotia.android.jni.DrLib;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalCloud {
    /**
     * Created on the first getInstance call; the constructor initialises DrLib, so that happens
     * once per instance created.
     */
    private static LocalCloud instance = null;

    /**
     * Shared map store that storeMapInfo merges into before rebuilding the GeoRefCache records.
     */
    private static MapCache mapCache = MapCache.getInstance();

    /**
     * Added in degrees to the averaged compass reading before the result is normalised to 0..360.
     */
    private double magDeclination = -13.0;

    /**
     * LE anchor: the map id and position last supplied by updateDrFromLe; while disconnected,
     * getDrEstimates moves leX and leY itself, so they accumulate dead-reckoned steps.
     */
    private String  leMapId = "";
    private double  leX = 0, leY = 0;
    /**
     * Scale passed to the native estimate; it is reset to 1.0 on every connected call and set to
     * SVDScale by onDisconnect.
     */
    private double  DRScale = 1.0;
    private boolean isSVDValid = false;
    private double  SVDScale = 1.0;
    private double  SVDHeading = 0;
    private double  DRHeading = 0;
    /**
     * Velocity returned by the previous native estimate and passed into the next one; it is zeroed
     * whenever an estimate fails.
     */
    private double  vX = 0, vY = 0;


    private boolean isWebsocketConnected = true;
    /**
     * Previous connection state, kept so onDisconnect runs only on a connected-to-disconnected
     * edge; both flags start true.
     */
    private boolean webSocketPrevState = true;

    private LocalCloud() {
        DrLib.init();
     }

    /**
     * Wraps by one turn only: -10 becomes 350 and 370 becomes 10, but an input more than one turn
     * outside 0..360, such as 725, comes back still out of range.
     */
    private double Norm360(double heading) {
        if (heading < 0) {
            heading += 360;
        } else {
            if (heading >= 360) {
                heading -= 360;
            }
        }
        return heading;
    }

    public boolean storeSiteDevices(JSONArray jsonArray) {
        if (jsonArray.length() > 0) {
            return true;
        }
        return false;
    }

    /**
     * For an empty array, returns false and leaves the caches untouched; otherwise merges the maps
     * by id and rebuilds the georeference records from the merged set.
     */
    public boolean storeMapInfo(JSONArray jsonArray) {
        if (jsonArray.length() > 0) {
            mapCache.updateMapCache(jsonArray);
            mapCache.setGeoRefRecords();
            return true;
        }
        return false;
    }

    public void setUseLE(boolean useLE) {

    }

    public void insert(@NonNull JSONObject record) {
        // TODO nothing for now
    }

    /**
     * Only a non-empty MapName replaces the current map id; an empty object or a missing name
     * keeps it.
     */
    public void storeEpResponse(JSONObject jsonObject, long RTT) {
        if (jsonObject.length() > 0) {
            String MapName = jsonObject.optString("MapName");
            if (MapName.length() > 0) {
                leMapId = MapName;
            }
        }
    }

    public boolean detectMotion() {
        boolean isAdaptScale = false;
        return isAdaptScale;
    }

    public String getMapId(JSONObject jsonObject) {
        return leMapId;
    }

    /**
     * Copying mapId throws NullPointerException for null. x and y become the anchor that
     * getDrEstimates offsets from, and the SVD values are read only by onDisconnect.
     */
    public void updateDrFromLe(double x, double y,
                               String mapId,
                               boolean isSVDValid,
                               double SVDHeading,
                               double scale) {
        leMapId = new String(mapId);
        leX = x;
        leY = y;
        this.isSVDValid = isSVDValid;
        this.SVDHeading = SVDHeading;
        this.SVDScale = scale;
    }

    /**
     * Averages headings on the unit circle so wrap-around works: for 350 and 10 the sines sum to 0
     * and the cosines to about 1.97, so atan2 yields 0 degrees rather than the arithmetic 180.
     * Empty input returns 0.
     */
    private static double calculateCircularMean(double[] angles) {
        if (angles.length == 0) {
            return 0.0; // Handle empty array gracefully
        }
        double sinSum = 0.0;
        double cosSum = 0.0;

        for (double angle : angles) {
            // Project each angle onto the unit circle using trigonometric functions
            double radianAngle = Math.toRadians(angle);
            sinSum += Math.sin(radianAngle);
            cosSum += Math.cos(radianAngle);
        }

        // Calculate mean using projected sums
        double meanSin = sinSum / angles.length;
        double meanCos = cosSum / angles.length;

        // Mean angle in radians
        double circularMean = Math.atan2(meanSin, meanCos);
        // atan2 returns -pi..pi; shifting negative values keeps the result in 0..360 degrees.
        if (circularMean < 0) {
            circularMean += 2 * Math.PI; // Adjust for negative values
        }

        return Math.toDegrees(circularMean);
    }

    /**
     * The snapped client values use DrData's snapped speed and heading, and the raw ones use the
     * unsnapped speed and the magnetometer heading. The backend and offset entries carry only the
     * shared Q object. The tree is serialised with Gson and reparsed, so the JSON keys come from
     * the SerializedName annotations.
     */
    private JSONObject buildDRJson(DrData drData) throws JSONException {
        DRResponse drResponse = new DRResponse();
        DrParams drParams = new DrParams();
        drParams.setSpeed(drData.speed);
        // The speed spread is a fixed 20 percent of speed, e.g. 0.3 for a speed of 1.5.
        drParams.setSpeedSd(0.2 * drData.speed);// TODO
        drParams.setAngle(drData.heading);
        drParams.setAngleSd(15.0);// TODO
        drResponse.setDrParams(drParams);

        Q qual99 = new Q();

        Estimate drSnapped = new Estimate();
        drSnapped.setMapId(DrData.mapId);
        drSnapped.setX(drData.x);
        drSnapped.setY(drData.y);
        drSnapped.setSpeed(DrData.snapVelocity(drData.speed));
        drSnapped.setHeading(DrData.snapHeading(drData.heading));
        drSnapped.setQ(qual99);
        drSnapped.setLat(drData.lat);
        drSnapped.setLon(drData.lon);
        drSnapped.setU(0.0); //TODO
        drSnapped.setV(0.0); //TODO

        Estimate drRaw = new Estimate();
        drRaw.setMapId(DrData.mapId);
        drRaw.setX(drData.x);
        drRaw.setY(drData.y);
        drRaw.setSpeed(drData.speed);
        drRaw.setHeading(drData.magHeading); // This is true heading determined by magnetometer
        drRaw.setQ(qual99);
        drRaw.setLat(drData.lat);
        drRaw.setLon(drData.lon);
        drRaw.setU(0.0); //TODO
        drRaw.setV(0.0); //TODO

        PointType client = new PointType();
        client.setRaw(drRaw);
        client.setSnapped(drSnapped);

        // Dummy fields for "backend" in DRIMU JSON
        Estimate leSnapped = new Estimate();
        leSnapped.setQ(qual99);

        Estimate leRaw = new Estimate();
        leRaw.setQ(qual99);

        PointType backend = new PointType();
        backend.setSnapped(leSnapped);
        backend.setRaw(leRaw);

        // Dummy fields for "offset" in DRIMU JSON
        Offset offset = new Offset();
        Estimate offsetRaw = new Estimate();
        offsetRaw.setQ(qual99);
        offset.setRaw(offsetRaw);

        LocationEstimates locationEstimates = new LocationEstimates();
        locationEstimates.setClient(client);
        locationEstimates.setBackend(backend);
        locationEstimates.setOffset(offset);

        drResponse.setLocationEstimates(locationEstimates);
        return new JSONObject(new Gson().toJson(drResponse)); // DRIMU format
    }

    /**
     * The input needs a Compass array, or getJSONArray throws JSONException; the whole input is
     * also passed to the native library as a string.
     */
    public JSONObject getDrEstimates(JSONObject jsonObject) throws JSONException {

        DrData drData = new DrData();  // use class as a tuple

        // average multiple magetometer readings
        JSONArray Compass = jsonObject.getJSONArray("Compass");
        int len = Compass.length();
        double magHeading = 0; // exact magnetic heading, not to be confused with "northHeading", which is TN
        if (len > 0) {
            double[] angles = new double[len];
            for (int index = 0; index < len; index++) {
                JSONObject CompassItem = Compass.getJSONObject(index);
                // A compass item without a magnetic value contributes -1 degrees to the mean.
                double mh = CompassItem.optDouble("magnetic", -1);
                angles[index] = mh;
            }
            magHeading = calculateCircularMean(angles);
        }
        // With no compass items the heading starts at 0, so it becomes just the declination,
        // normalised.
        magHeading += magDeclination;
        magHeading = Norm360(magHeading);

        drData.magHeading = magHeading;


        String drInput = jsonObject.toString();

        if (isWebsocketConnected) {
            // when websocket connected, scale is always 1.0
            DRScale = 1.0;
        }

        // Result slots are 0 status, 1 heading, 2 speed, 3 and 4 x and y, and 5 and 6 velocity;
        // the current vX and vY are passed in before being overwritten below.
        double[] drResult = DrLib.getDrEstimate(drInput, DRScale, -1, leX, leY, vX, vY);

        int drStatus = (int) drResult[0];
        drData.status = drStatus;


        double drHeading = 0;
        double drSpeed = 0;
        // A failed estimate moves nothing, so a connected position stays at the LE anchor.
        double drX = 0;
        double drY = 0;
        // Reset before the status check, so a failed estimate leaves zero velocity for the next
        // call.
        vX = 0;
        vY = 0;

        // status 0 means the DR estimate is valid
        if (drStatus == 0) {
            drHeading = drResult[1];
            drHeading = Norm360(drHeading);
            drSpeed = drResult[2];
            drX = drResult[3];
            drY = drResult[4];
            vX = drResult[5];
            vY = drResult[6];
        }

        drData.heading = drHeading;
        DRHeading = drHeading;
        drData.vx = vX;
        drData.vy = vY;
        drData.speed = drSpeed;

        // DrData.mapId is static, so buildDRJson and the GeoRefCache lookup both read the id set
        // here.
        DrData.mapId = leMapId;

        // Example: leX 10, leY 5, drX 2 and drY 3 give (8, 8); a failed estimate gives (10, 5).
        if (isWebsocketConnected) {
            // when websocket is working, position is corrected
            // to be (x, y) from LE. When coming here,
            // leX, leY has been updated correspondingly
            drData.x = leX - drX;
            drData.y = leY + drY;
            System.out.printf("[LocalCloud-DR+] drHead:%.1f,  magHead: %.1f, drSpeed: %.1f, vx: %.1f, vy: %.1f drX: %.1f drY: %.1f %n"
                    , drHeading, magHeading, drSpeed, vX, vY, drX, drY);
        }

        // when websocket is not connected, DR tracks position and heading by itself
        if (!isWebsocketConnected && drStatus == 0) {
            // Moves the anchor one step: if snapping gives heading 0 and speed 1, then dx is 1 and
            // dy is 0, so leX drops by 1. Because leX and leY are updated, steps add up across
            // calls until updateDrFromLe resets them. A failed estimate while disconnected assigns
            // no x or y.
            double headingToUse = DrData.snapHeading(drHeading);
            double velocityToUse = DrData.snapVelocity(drSpeed);
            double dx = velocityToUse *
                    Math.cos(headingToUse * Math.PI / 180.0);
            double dy = velocityToUse *
                    Math.sin(headingToUse * Math.PI / 180.0);
            double scale = 1.0;
            leX -= scale * dx;
            leY += scale * dy;
            drData.x = leX;
            drData.y = leY;

            System.out.printf("[LocalCloud-DR-] drHead: %.1f, drHead(snap): %.1f, magHead: %.1f, drSpeed: %.1f, dx: %.1f dy %.1f %n"
                    , drHeading, headingToUse, magHeading, drSpeed, dx, dy);
        }

        // calculate (lat, lon) and UTM
        GeoRefCache grc = GeoRefCache.getInstance();

        // An unknown map id leaves lat, lon, UTM and zone unset here; the estimate is still built
        // and returned.
        GeoRefV2Record gr = grc.getByMapId(DrData.mapId);
        if (gr == null) {
            System.out.printf("[LocalCloud] getDrEstimates() - mapId %s not found in GeoRefCache%n",DrData.mapId);
        } else {
            GeoPoint2D p = new GeoPoint2D(drData.x, drData.y);

            p.setUTMfromXY(gr);

            drData.lat = p.lat;
            drData.lon = p.lon;
            drData.easting = p.east;
            drData.northing = p.north;
            drData.zoneLetter = p.utmZoneLetter;
            drData.zoneNumber = p.utmZoneNumber;
        }


        return buildDRJson(drData);
    }

    /**
     * Turns the stored SVD heading into a gyro correction: an SVDHeading of 30 becomes -30, is
     * normalised to 330, and is snapped before DrLib.adjustHeading. The scale switch takes effect
     * because getDrEstimates forces 1.0 only while connected.
     */
    private void onDisconnect() {
        System.out.printf("[LocalCloud] onDisconnect - Websocket disconnected, try applying SVD correction to gyro heading %n");
        if (! isSVDValid) {
            System.out.printf("[LocalCloud] onDisconnect - SVD is not valid, cannot apply SVD correction to gyro heading %n");
            return;
        }
        System.out.printf("[LocalCloud-DR] onDisconnect - SVDHead = %.1f => Gyro (last DRHeading=%.1f) %n"
        ,SVDHeading, DRHeading );

        System.out.printf("[LocalCloud-DR] onDisconnect - SVDScale = %.1f %n",SVDScale);

        // apply SVD heading to the DR

        DrLib.adjustHeading(DrData.snapHeading(Norm360(-SVDHeading)));

        // apply SVD scale
        DRScale = SVDScale;
    }

    /**
     * Creates the single instance lazily on the first call.
     */
    public static LocalCloud getInstance() {
        if (instance == null) {
            instance = new LocalCloud();
        }
        return instance;
    }

    public void setConnectionStatus(boolean connectionStatus) {
        isWebsocketConnected = connectionStatus;
        // Parses as (!connectionStatus) == true, so this branch is the disconnected case.
        if (! connectionStatus == true ) {
            if (webSocketPrevState)
            {
                onDisconnect();
                webSocketPrevState = false;
            }
        } else {
            // connected
            webSocketPrevState = true;
        }

    }

    // DR version number
    public String getDRVersion() {
        return "DR-2023-09-27-FINALE";
    }

}
