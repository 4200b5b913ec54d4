/*
 * User profile holding body and bike weight, heart-rate bounds, FTP, wheel circumference and the
 * chosen sensor devices, with helpers that map a heart rate or power reading to a zone label. The
 * device fields hold NO_DEVICE until set.
 */
package net.aldaro.indoorcyclingworkout.data;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class Profile {
    /**
     * Marker for an unassigned device slot; all three device fields start with it.
     */
    public final static int NO_DEVICE = -1;

    private String id;
    private String name;
    private double bodyWeight;
    private double bikeWeight;
    private int heartRateMin;
    private int heartRateMax;
    private int ftp;
    private DeviceType deviceCadenceType;
    private int wheelCircumference = 2096;

    private int deviceHeartRate = NO_DEVICE;
    private int deviceTrainer = NO_DEVICE;
    private int deviceCadence = NO_DEVICE;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getBodyWeight() {
        return bodyWeight;
    }

    public void setBodyWeight(double bodyWeight) {
        this.bodyWeight = bodyWeight;
    }

    public double getBikeWeight() {
        return bikeWeight;
    }

    public void setBikeWeight(double bikeWeight) {
        this.bikeWeight = bikeWeight;
    }

    public int getWheelCircumference() {
        return wheelCircumference;
    }

    public void setWheelCircumference(int wheelCircumference) {
        this.wheelCircumference = wheelCircumference;
    }

    public int getHeartRateMin() {
        return heartRateMin;
    }

    public void setHeartRateMin(int hrMin) {
        this.heartRateMin = hrMin;
    }

    public int getHeartRateMax() {
        return heartRateMax;
    }

    public void setHeartRateMax(int hrMax) {
        this.heartRateMax = hrMax;
    }

    public int getFTP() {
        return ftp;
    }

    public void setFTP(int ftp) {
        this.ftp = ftp;
    }

    public int getDeviceHeartRate() {
        return deviceHeartRate;
    }

    public void setDeviceHeartRate(int deviceHeartRate) {
        this.deviceHeartRate = deviceHeartRate;
    }

    public int getDeviceTrainer() {
        return deviceTrainer;
    }

    public void setDeviceTrainer(int deviceTrainer) {
        this.deviceTrainer = deviceTrainer;
    }

    public int getDeviceCadence() {
        return deviceCadence;
    }

    public void setDeviceCadence(int deviceCadence) {
        this.deviceCadence = deviceCadence;
    }

    public DeviceType getDeviceCadenceType() {
        return deviceCadenceType;
    }

    public void setDeviceCadenceType(DeviceType deviceCadenceType) {
        this.deviceCadenceType = deviceCadenceType;
    }

    @JsonIgnore
    public String getHeartRateZone(int heartRate) {
        int min = heartRateMin;
        int max = heartRateMax;
        // Position of heartRate within min..max as a fraction, with the cast making the division
        // floating-point. For example, min 60, max 180 and heart rate 150 give 90/120 = 0.75,
        // which fails < 0.75 and lands in Z3. Readings below min give Z1, and above max Z6. If min
        // equals max, the ratio is infinite or NaN and the result is Z6.
        float ratio = (float) (heartRate - min) / (max - min);

        return ratio < 0.65f ? "Z1" : ratio < 0.75f ? "Z2" : ratio < 0.82f ? "Z3" : ratio < 0.89f ? "Z4" : ratio < 0.94f ? "Z5" : "Z6";
    }

    public String getPowerZone(int power) {
        // Fraction of FTP: 200 with ftp 250 gives 0.8, which is Z3. A ratio equal to a bound goes
        // to the higher zone, so 90 with ftp 100 is Z4. With ftp 0 the ratio is infinite or NaN,
        // and both fall through to Z7.
        float ratio = (float) power / ftp;
        return ratio < 0.55f ? "Z1" : ratio < 0.75f ? "Z2" : ratio < 0.9f ? "Z3" : ratio < 1.05f ? "Z4" : ratio < 1.20f ? "Z5" : ratio < 2.20f ? "Z6" : "Z7";
    }

    @Override
    public String toString() {
        return name;
    }
}
