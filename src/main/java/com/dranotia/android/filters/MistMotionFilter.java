/*
 * Splits raw accelerometer samples into gravity and linear acceleration with a first-order
 * low-pass filter. The gravity estimate is kept between calls, so one instance must get one
 * sensor's samples in order.
 */
package com.dranotia.android.filters;

/**
 * Linear acceleration from raw accelerometer samples: a low-pass filter follows gravity, and
 * what is left after taking it away is the device's own acceleration.
 */
public class MistMotionFilter {
    /** Time constant of the gravity filter, in seconds. */
    private static final double TIME_CONSTANT_S = 0.18;
    /** Filter weight while the sample rate is still unknown (0 Hz). */
    private static final double DEFAULT_ALPHA = 0.8;

    private double[] gravity;

    /**
     * @param accXYZ raw X, Y, Z acceleration in m/s^2
     * @param sampleRateHz samples per second, 0 when not known yet
     * @return linear acceleration X, Y, Z; the first sample is taken as gravity, so it gives zeros
     */
    public synchronized double[] filter(double[] accXYZ, int sampleRateHz) {
        // At 50 Hz alpha is 0.18 / (0.18 + 0.02) = 0.9, so each sample moves gravity a tenth of
        // the way toward itself.
        double alpha = sampleRateHz > 0 ? TIME_CONSTANT_S / (TIME_CONSTANT_S + 1.0 / sampleRateHz) : DEFAULT_ALPHA;
        double[] linear = new double[3];
        if (gravity == null) {
            gravity = new double[] {accXYZ[0], accXYZ[1], accXYZ[2]};
        }
        for (int i = 0; i < 3; i++) {
            gravity[i] = alpha * gravity[i] + (1 - alpha) * accXYZ[i];
            linear[i] = accXYZ[i] - gravity[i];
        }
        return linear;
    }
}
