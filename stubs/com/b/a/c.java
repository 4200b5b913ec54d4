// Stand-in for the FIT SDK (short names): the activity type, handed on to com.garmin.fit.Activity.
package com.b.a;

import com.garmin.fit.Activity;

public enum c {
	MANUAL(Activity.MANUAL);

	final Activity value;

	c(Activity value) {
		this.value = value;
	}
}
