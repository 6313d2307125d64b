/*
 * Gson maps a JSON object with keys "Present", "Speed", "SpeedSd", "Angle" and "AngleSd" onto
 * these private fields, and plain getters and setters expose them with no checks or conversion.
 */
package com.dranotia.android.dr;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DrParams {
    @SerializedName("Present")
    @Expose
    private boolean present;
    @SerializedName("Speed")
    @Expose
    private double speed;
    @SerializedName("SpeedSd")
    @Expose
    private double speedSd;
    @SerializedName("Angle")
    @Expose
    private double angle;
    @SerializedName("AngleSd")
    @Expose
    private double angleSd;

    /**
     * Gson calls this no-argument constructor before filling fields, so a JSON object that omits
     * "Present" yields true, while omitted numeric keys stay 0.0.
     */
    public DrParams() {
        present = true;
        speed = 0.0;
        speedSd = 0.0;
        angle = 0.0;
        angleSd = 0.0;
    }

    /**
     * 
     * @return
     *     The Present
     */
    public boolean isPresent() {
        return present;
    }

    /**
     * 
     * @param present
     *     The Present
     */
    public void setPresent(boolean present) {
        this.present = present;
    }

    /**
     * 
     * @return
     *     The Speed
     */
    public double getSpeed() {
        return speed;
    }

    /**
     * 
     * @param speed
     *     The Speed
     */
    public void setSpeed(double speed) {
        this.speed = speed;
    }

    /**
     * 
     * @return
     *     The SpeedSd
     */
    public double getSpeedSd() {
        return speedSd;
    }

    /**
     * 
     * @param speedSd
     *     The SpeedSd
     */
    public void setSpeedSd(double speedSd) {
        this.speedSd = speedSd;
    }

    /**
     * 
     * @return
     *     The Angle
     */
    public double getAngle() {
        return angle;
    }

    /**
     * 
     * @param angle
     *     The Angle
     */
    public void setAngle(double angle) {
        // No normalisation is applied, so any angle value is stored exactly as given.
        this.angle = angle;
    }

    /**
     * 
     * @return
     *     The AngleSd
     */
    public double getAngleSd() {
        return angleSd;
    }

    /**
     * 
     * @param angleSd
     *     The AngleSd
     */
    public void setAngleSd(double angleSd) {
        this.angleSd = angleSd;
    }

}
