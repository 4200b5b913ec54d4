// Stand-in for the FIT SDK (short names): the session trigger, handed on to com.garmin.fit.SessionTrigger.
package com.b.a;

import com.garmin.fit.SessionTrigger;

public enum du {
	ACTIVITY_END(SessionTrigger.ACTIVITY_END);

	final SessionTrigger value;

	du(SessionTrigger value) {
		this.value = value;
	}
}
