// Stand-in for the FIT SDK (short names): the session message, handed on to com.garmin.fit.SessionMesg.
package com.b.a;

import com.garmin.fit.SessionMesg;

public class ds extends SessionMesg {

	public void a(ai timestamp) {
		setTimestamp(timestamp);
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

	public void a(eb sport) {
		setSport(sport.value);
	}

	public void a(int firstLapIndex) {
		setFirstLapIndex(firstLapIndex);
	}

	public void b(int numLaps) {
		setNumLaps(numLaps);
	}

	public void a(du trigger) {
		setTrigger(trigger.value);
	}
}
