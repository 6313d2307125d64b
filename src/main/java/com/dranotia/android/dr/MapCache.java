/*
 * Keeps a merged JSON array of map objects and derives georeference records from it that map
 * coordinates onto UTM easting and northing. updateMapCache must run before setGeoRefRecords,
 * which reads the merged array; LocalCloud calls them in that order. For each map with an active
 * GeoRefParamsv2 entry, three reference points give map x, y and lat, lon. The lat, lon values are
 * converted to UTM, and an affine transform from x, y to easting, northing is solved from the
 * three pairs. Only records whose three points share one UTM zone and whose transform could be
 * computed are written to GeoRefCache.
 */
package com.dranotia.android.dr;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapCache {
    private static MapCache instance = null;
    private static GeoRefCache geoRefCache = GeoRefCache.getInstance();

    /**
     * Null until the first updateMapCache call, which adopts the caller's array object itself
     * rather than a copy.
     */
    private JSONArray mapCache;

    public static MapCache getInstance() {
        if (instance == null) {
            instance = new MapCache();
        }
        return instance;
    }
    /**
     * Later calls merge by id, compared case-insensitively. A matching entry is removed and the
     * new one appended, so updated maps move to the end; an unmatched map is appended.
     */
    public void updateMapCache(JSONArray jsonArray) {
        if (mapCache == null) {
            System.out.println("Map cache is null");
            mapCache = jsonArray;
            System.out.println(String.format(Locale.US,"Map cache is %s", mapCache.toString()));
        }
        else {
            System.out.println(String.format(Locale.US,"Map cache is %s", mapCache.toString()));
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject mapObject = (JSONObject) jsonArray.get(i);
                    boolean isMapObjectPresent = false;
                    for (int j = 0; j < mapCache.length(); j++) {
                        JSONObject mapCacheObject = (JSONObject) mapCache.get(j);
                        if (mapCacheObject.has("id") && mapObject.has("id")) {
                            if (mapCacheObject.getString("id").equalsIgnoreCase(mapObject.getString("id"))) {
                                // Remove the old map and add the new one
                                mapCache.remove(j);
                                mapCache.put(mapObject);
                                System.out.println(String.format(Locale.US,"Map Cache: Updating map for ID %s", mapObject.getString("id")));
                                isMapObjectPresent = true;
                            }
                        }
                    }
                    if (!isMapObjectPresent) {
                        mapCache.put(mapObject);
                        // An incoming map without an id is appended first, and then getString
                        // throws here; the catch below stops merging the remaining incoming maps,
                        // while those already merged stay.
                        System.out.println(String.format(Locale.US,"Map Cache: Adding map for ID %s", mapObject.getString("id")));
                    }
                }
            } catch (JSONException e) {
                System.out.println("JSONException in map caching");
            }
        }
    }

    /**
     * Each map is parsed in its own try, so a map lacking id, GeoRefParamsv2, active or any point
     * field is logged and skipped without affecting the others. A skipped map keeps whatever
     * record GeoRefCache already holds for it.
     */
    public void setGeoRefRecords() {
        if (mapCache != null) {
            for ( int i = 0 ; i < mapCache.length() ; i++ ) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = mapCache.getJSONObject(i);
                    if (jsonObject.getString("id") != null) {
                        String mapID = jsonObject.getString("id");
                        JSONObject jsonGeoRecord = jsonObject.getJSONObject("GeoRefParamsv2");
                        if (jsonGeoRecord != null) {
                            // Only consider the GeoRef record if it is set to active
                            Boolean isActive = jsonGeoRecord.getBoolean("active");
                            if (isActive) {
                                GeoRefV2Record geoRec = new GeoRefV2Record(mapID);
                                JSONObject jsonP1 = jsonGeoRecord.getJSONObject("p1");
                                JSONObject jsonP2 = jsonGeoRecord.getJSONObject("p2");
                                JSONObject jsonP3 = jsonGeoRecord.getJSONObject("p3");
                                geoRec.p1.x = jsonP1.getJSONObject("mist_xy").getDouble("x");
                                geoRec.p1.y = jsonP1.getJSONObject("mist_xy").getDouble("y");
                                // In lat_lon, x holds the latitude and y the longitude.
                                geoRec.p1.lat = jsonP1.getJSONObject("lat_lon").getDouble("x");
                                geoRec.p1.lon = jsonP1.getJSONObject("lat_lon").getDouble("y");
                                geoRec.p1.setUTMfromLatLon();
                                geoRec.p2.x = jsonP2.getJSONObject("mist_xy").getDouble("x");
                                geoRec.p2.y = jsonP2.getJSONObject("mist_xy").getDouble("y");
                                geoRec.p2.lat = jsonP2.getJSONObject("lat_lon").getDouble("x");
                                geoRec.p2.lon = jsonP2.getJSONObject("lat_lon").getDouble("y");
                                geoRec.p2.setUTMfromLatLon();
                                geoRec.p3.x = jsonP3.getJSONObject("mist_xy").getDouble("x");
                                geoRec.p3.y = jsonP3.getJSONObject("mist_xy").getDouble("y");
                                geoRec.p3.lat = jsonP3.getJSONObject("lat_lon").getDouble("x");
                                geoRec.p3.lon = jsonP3.getJSONObject("lat_lon").getDouble("y");
                                geoRec.p3.setUTMfromLatLon();
                                // All three points must share both the UTM zone number and letter,
                                // or no record is cached for the map.
                                Boolean zoneSameNumber = geoRec.p1.utmZoneNumber == geoRec.p2.utmZoneNumber &&
                                        geoRec.p2.utmZoneNumber == geoRec.p3.utmZoneNumber;
                                Boolean zoneSameLetter = geoRec.p1.utmZoneLetter == geoRec.p2.utmZoneLetter &&
                                        geoRec.p2.utmZoneLetter == geoRec.p3.utmZoneLetter;
                                Boolean zoneCheckOK = zoneSameNumber && zoneSameLetter;
                                if (zoneCheckOK) {
                                    geoRec.utmZoneNumber = geoRec.p1.utmZoneNumber;
                                    geoRec.utmZoneLetter = geoRec.p1.utmZoneLetter;
                                }

                                // Source points are the map x, y values and destination points
                                // their UTM easting, northing, in matching order.
                                Point2D src[] = {new Point2D(geoRec.p1.x, geoRec.p1.y), new Point2D(geoRec.p2.x, geoRec.p2.y), new Point2D(geoRec.p3.x, geoRec.p3.y)};
                                Point2D dst[] = {new Point2D(geoRec.p1.east, geoRec.p1.north), new Point2D(geoRec.p2.east, geoRec.p2.north), new Point2D(geoRec.p3.east, geoRec.p3.north)};

                                geoRec.transformMatrix = computeTransform(src, dst);
                                if (geoRec.transformMatrix == null) {
                                    System.out.println("GeoRefV2Record: Failed to compute transform matrix for mapID " + mapID);
                                }

                                if ( geoRec.transformMatrix != null && zoneCheckOK ) {
                                    GeoRefCache.getInstance().updateByMapId(mapID, geoRec);
                                    System.out.println("GeoRefV2Record: Updated cache for mapID " + mapID);
                                }
                            }
                        }
                    }
                }
                catch (JSONException e) {
                    System.out.println("JSON Extraction error. " + e.getMessage());
                }
            }
        }
    }

    //**************** Affine transform: points must be in the form x,y **************
    private static Matrix computeTransform(Point2D src[], Point2D dst[]) {
        // Scale points into a unit "square" matrix
        Matrix unitToSrc = computeNormTransform(src[0], src[1], src[2]);
        // Each matrix sends the unit corners (0,0), (1,0) and (0,1) to the three points, so
        // unitToDst times the inverse of unitToSrc sends each source point to its destination.
        Matrix unitToDst = computeNormTransform(dst[0], dst[1], dst[2]);
        Matrix srcToUnit = null;
        try {
            // Collinear source points make the determinant of unitToSrc zero. Any
            // ArithmeticException from inv3 returns null, which setGeoRefRecords logs and skips.
            srcToUnit = unitToSrc.inv3();
        } catch (ArithmeticException e ) {
            System.out.println("Inverting affine matrix: " + e.getMessage());
            return null;
        }
        // Multiplying by the identity leaves unitToDst unchanged.
        Matrix m1 = Matrix.identity(3);
        Matrix m2 = m1.mul(unitToDst);
        return m2.mul(srcToUnit);
    }

    // convert to "unit form" so that the 3 input points form a unit square
    private static Matrix computeNormTransform(Point2D o, Point2D u, Point2D v) {
        // The columns are u minus o, v minus o and o itself. For example, o (1,2), u (3,2) and v
        // (1,5) give rows 2 0 1 and 0 3 2, which send (1,0) to (3,2) and (0,1) to (1,5).
        double p00 = u.x - o.x;
        double p01 = v.x - o.x;
        double p02 = o.x;
        double p10 = u.y - o.y;
        double p11 = v.y - o.y;
        double p12 = o.y;
        double[][] m = {
                {p00,p01,p02},
                {p10,p11,p12},
                { 0.0, 0.0, 1.0}
        };
        return new Matrix(m);
    }

}
