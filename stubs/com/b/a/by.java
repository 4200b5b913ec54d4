// Stand-in for the FIT SDK (short names): the lap trigger, handed on to com.garmin.fit.LapTrigger.
package com.b.a;

import com.garmin.fit.LapTrigger;

public enum by {
	TIME(LapTrigger.TIME);

	final LapTrigger value;

	by(LapTrigger value) {
		this.value = value;
	}
}
