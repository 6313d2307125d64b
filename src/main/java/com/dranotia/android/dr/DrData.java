package com.dranotia.android.dr;

public class DrData {
    public int status;      // Estimator status
    public double speed;    // Estimated speed
    public double heading;  // Estimated heading
    public double magHeading;    // Estimated magnetic heading
    public double x;        // Location in System XY coords
    public double y;
    public double vx;       // Speed components in System XY coords
    public double vy;
    public double lat;      // Location in WGS84 coords
    public double lon;
    public double easting;  // Location in UTM coords
    public double northing;
    public int zoneNumber;
    public char zoneLetter;
    /**
     * Static, so one map ID is shared by every DrData instance, and the constructor never resets
     * it.
     */
    public static String mapId = new String("");  // Current map ID

    public DrData() {
        status = 0;
        speed = 0.0;
        heading = 0.0;
        magHeading = 0.0;
        x = 0.0;
        y = 0.0;
        vx = 0.0;
        vy = 0.0;
        lat = 0.0;
        lon = 0.0;
        easting = 0.0;
        northing = 0.0;
        zoneNumber = 0;
        zoneLetter = ' ';
    }

    public static double snapVelocity(double velocity) {
        // Round speed to the nearest quarter; slow speeds stay 0 ("unknown").

        double speed;

        // Set to "unknown"
        speed = 0.0;
        // Only speeds above 0.25 are snapped, so exactly 0.25 and all negatives give 0. Example:
        // 1.1 gives floor(4.9) / 4 = 1.0.
        if (velocity > 0.25)
            speed = Math.floor(velocity * 4.0 + 0.5) / 4.0;

        return speed;
    }

    public static double snapHeading(double heading) {
        // Round heading to the nearest multiple of 45 degrees; non-positive stays 0 ("unknown").

        double angle;

        // Set to "unknown"
        angle = 0.0;
        // A heading of exactly 0 counts as unknown.
        if (heading > 0.0) {
            // Example: 350 gives floor(8.28) * 45 = 360, so headings near north become 360 rather
            // than 0.
            angle = Math.floor(heading / 45.0 + 0.5) * 45.0;
        }

        return angle;
    }
}
