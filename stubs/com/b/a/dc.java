// Stand-in for the FIT SDK (short names): the record message, handed on to com.garmin.fit.RecordMesg.
package com.b.a;

import com.garmin.fit.Mesg;
import com.garmin.fit.RecordMesg;

public class dc extends RecordMesg {

	public dc() {
	}

	/** Copies all fields of the given message. */
	public dc(Mesg mesg) {
		super(mesg);
	}

	public void a(ai timestamp) {
		setTimestamp(timestamp);
	}

	public void a(int power) {
		setPower(power);
	}

	public void a(short heartRate) {
		setHeartRate(heartRate);
	}

	public void b(short cadence) {
		setCadence(cadence);
	}

	public void a(float distance) {
		setDistance(distance);
	}

	public void b(float speed) {
		setSpeed(speed);
	}

	public ai a() {
		return new ai(getTimestamp());
	}

	/** The power, or null. */
	public Short b() {
		Integer power = getPower();
		return power == null ? null : power.shortValue();
	}

	public Short c() {
		return getCadence();
	}

	public Float d() {
		return getSpeed();
	}

	/** The heart rate, or null. */
	public Integer e() {
		Short heartRate = getHeartRate();
		return heartRate == null ? null : heartRate.intValue();
	}
}
