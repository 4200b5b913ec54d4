// Stand-in for the FIT SDK (short names): the activity message, handed on to com.garmin.fit.ActivityMesg.
package com.b.a;

import com.garmin.fit.ActivityMesg;

public class d extends ActivityMesg {

	public void a(ai timestamp) {
		setTimestamp(timestamp);
	}

	public void a(int numSessions) {
		setNumSessions(numSessions);
	}

	public void a(c type) {
		setType(type.value);
	}
}
