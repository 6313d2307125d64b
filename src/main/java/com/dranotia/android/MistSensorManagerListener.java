/*
 * Delivers each sensor type through its own callback, with the value array and the time it was
 * read. The heading and altitude callbacks carry no time.
 */
package com.dranotia.android;

/**
 * Callbacks from MistSensorManager with sensor values and the time they were read.
 */
public interface MistSensorManagerListener {

    void didUpdateRawAcceleration(float[] values, double timeUpdated);

    void didUpdateGravity(float[] values, double timeUpdated);

    void didUpdateMagneticField(float[] values, double timeUpdated);

    void didUpdateGyroscope(float[] values, double timeUpdated);

    void didUpdateUncalibratedGyroscope(float[] values, double timeUpdated);

    void didUpdateGameRotationVector(float[] values, double timeUpdated);

    void didUpdateGeomagneticRotationVector(float[] values, double timeUpdated);

    void didUpdateRotationVector(float[] values, double timeUpdated);

    /**
     * Passes an accuracy int and a geomagnetic array along with the heading.
     */
    void didUpdateHeading(double heading, int accuracy, float[] geomagnetic);

    void didUpdateAltitude(float pressure, float altitude);
}
