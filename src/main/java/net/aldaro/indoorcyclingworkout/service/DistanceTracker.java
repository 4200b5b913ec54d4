package net.aldaro.indoorcyclingworkout.service;

/**
 * Tracks total and pause-excluded time. Distance only grows by steps of the reported distance that
 * are over 0 and under 1000.
 */
class DistanceTracker {
    private boolean active;
    private long startTime;          // date when time is actually started
    private long adjustedStart;      // date when the current workout part has started (adjusted so that it points to the actual time when the current workout has started if not paused)
    private long pausedAt;
    private long lastTimestamp;
    private long lastDistance;
    private int distance;

    public void reset() {
        startTime = 0;
        adjustedStart = 0;
        pausedAt = 0;
        lastTimestamp = 0;
        lastDistance = 0;
        distance = 0;
    }

    public void update(long totalDistance, long timestamp) {
        if(active) {
            // resume sets -1 so the first update only records its distance and distance covered
            // while paused is never counted.
            if(lastDistance==-1) {
                // first value received
            } else {
                long dt = totalDistance - lastDistance;
                if(dt > 0 && dt < 1000) {
                    distance += dt;
                }
                lastTimestamp = timestamp;
            }
            lastDistance = totalDistance;
        }
    }

    public void pause(long timestamp) {
        active = false;
        pausedAt = timestamp;
    }

    public void resume(long timestamp) {
        lastDistance = -1;
        active = true;
        // startTime 0 means never started; reset returns to that state.
        if(startTime == 0) {
            startTime = timestamp;
            adjustedStart = timestamp;
        } else {
            // Shifts by the pause length. Start 0, pause at 10000, resume at 15000: adjustedStart
            // 5000, so active time at 20000 is 15000.
            adjustedStart += timestamp - pausedAt;
        }
    }

    public int getTotalTime(long timestamp) {
        return (int)(timestamp - startTime);
    }

    public int getActiveTime(long timestamp) {
        return (int)(timestamp - adjustedStart);
    }

    public int getDistance() {
        return distance;
    }

    public double getAverageSpeed() {
        return distance*1000. / getActiveTime(lastTimestamp);
    }
}
