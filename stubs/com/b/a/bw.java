// Stand-in for the FIT SDK (short names): the lap message, handed on to com.garmin.fit.LapMesg.
package com.b.a;

import com.garmin.fit.LapMesg;

public class bw extends LapMesg {

	public void a(ai timestamp) {
		setTimestamp(timestamp);
	}

	public void a(int messageIndex) {
		setMessageIndex(messageIndex);
	}

	public void b(ai startTime) {
		setStartTime(startTime);
	}

	public void a(float totalElapsedTime) {
		setTotalElapsedTime(totalElapsedTime);
	}

	public void b(float totalTimerTime) {
		setTotalTimerTime(totalTimerTime);
	}

	public void c(float totalDistance) {
		setTotalDistance(totalDistance);
	}

	public void d(float avgSpeed) {
		setAvgSpeed(avgSpeed);
	}

	public void e(float maxSpeed) {
		setMaxSpeed(maxSpeed);
	}

	public void a(eb sport) {
		setSport(sport.value);
	}

	public void a(by lapTrigger) {
		setLapTrigger(lapTrigger.value);
	}

	public void a(short avgHeartRate) {
		setAvgHeartRate(avgHeartRate);
	}

	public void b(short maxHeartRate) {
		setMaxHeartRate(maxHeartRate);
	}

	public void c(short avgCadence) {
		setAvgCadence(avgCadence);
	}

	public void d(short maxCadence) {
		setMaxCadence(maxCadence);
	}

	public void b(int avgPower) {
		setAvgPower(avgPower);
	}

	public void c(int maxPower) {
		setMaxPower(maxPower);
	}
}
