/*
 * Keeps a time-weighted average, the maximum, and the last value of a stream of samples. Samples
 * only count while the averager is active, which resume and pause switch. The time a paused
 * stretch lasts never enters the average, because resume resets the reference time.
 */
package net.aldaro.indoorcyclingworkout.service;

class ValueAverager {
    private boolean active;
    private double weightedSum;  // weighted by time
    private double durationSum;  // total amount of time contributed in the weighted sum
    /**
     * Double.MIN_VALUE is the smallest positive double, so samples at or below it never become the
     * max.
     */
    private double max = Double.MIN_VALUE;
    private double last;
    private long lastTime;

    public void reset() {
        weightedSum = 0;
        durationSum = 0;
        max = Double.MIN_VALUE;
        last = 0;
        lastTime = 0;
    }

    public double getAverage() {
        return durationSum == 0 ? 0 : weightedSum / durationSum;
    }

    public double getWeightedSum() {
        return weightedSum;
    }

    public double getMax() {
        return max;
    }

    public double getLast() {
        return last;
    }

    public void addSample(double value, long now) {
        if(active) {
            if (value > max) {
                max = value;
            }

            if(lastTime == 0) {
                // that's the first sample
            } else {
                long dt = now - lastTime;
                // Each value is weighted by the time since the previous sample. For example, after
                // resume(1000), a sample of 200 at 3000 adds 400000 to the sum and 2000 to the
                // duration, giving an average of 200.
                weightedSum += value * dt;
                durationSum += dt;
            }
        }
        // These two are updated even while paused, so getLast keeps following the stream.
        lastTime = now;
        last = value;
    }

    void pause() {
        active = false;
    }

    public void resume(long timestamp) {
        lastTime = timestamp;
        active = true;
    }
}
