/*
 * Per-lap summary of a ride: durations, average and maximum heart rate, cadence, speed and power,
 * plus distance, work and TSS. All are plain bean properties, and work falls back to a value
 * computed from power and timer duration.
 */
package net.aldaro.indoorcyclingworkout.data;

public class Lap {
    private int elapsedDuration;
    private int timerDuration;
    private double averageHeartRate;
    private double averageCadence;
    private double averageSpeed;
    private double averagePower;
    private int distance;
    private int maxHeartRate;
    private int maxCadence;
    private int maxPower;
    private double maxSpeed;

    /**
     * Zero means work was not set, and getWork then derives it.
     */
    private int work;
    private int tss;

    public int getElapsedDuration() {
        return elapsedDuration;
    }

    public void setElapsedDuration(int elapsedDuration) {
        this.elapsedDuration = elapsedDuration;
    }

    public int getTimerDuration() {
        return timerDuration;
    }

    public void setTimerDuration(int timerDuration) {
        this.timerDuration = timerDuration;
    }

    public double getAverageCadence() {
        return averageCadence;
    }

    public void setAverageCadence(double averageCadence) {
        this.averageCadence = averageCadence;
    }

    public double getAverageSpeed() {
        return averageSpeed;
    }

    public void setAverageSpeed(double averageSpeed) {
        this.averageSpeed = averageSpeed;
    }

    public double getAveragePower() {
        return averagePower;
    }

    public void setAveragePower(double averagePower) {
        this.averagePower = averagePower;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public int getMaxCadence() {
        return maxCadence;
    }

    public void setMaxCadence(int maxCadence) {
        this.maxCadence = maxCadence;
    }

    public int getMaxPower() {
        return maxPower;
    }

    public void setMaxPower(int maxPower) {
        this.maxPower = maxPower;
    }

    public double getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(double maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public double getAverageHeartRate() {
        return averageHeartRate;
    }

    public void setAverageHeartRate(double averageHeartRate) {
        this.averageHeartRate = averageHeartRate;
    }

    public int getMaxHeartRate() {
        return maxHeartRate;
    }

    public void setMaxHeartRate(int maxHeartRate) {
        this.maxHeartRate = maxHeartRate;
    }

    public int getWork() {
        // When work is 0, the result is averagePower times timerDuration divided by 1000, rounded
        // by adding 0.5 before truncating. For example, 200.0 and 3600 give 720 + 0.5, which
        // truncates to 720, while 150.5 and 61 give 9.18, then 9.68, which truncates to 9. A
        // nonzero stored value is returned unchanged.
        return work == 0 ? (int) (0.5 + (averagePower * timerDuration / 1000)) : work;
    }

    public void setWork(int work) {
        this.work = work;
    }

    public int getTSS() {
        return tss;
    }

    public void setTSS(int tss) {
        this.tss = tss;
    }
}
