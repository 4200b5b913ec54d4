// Stand-in for the FIT SDK (short names): the sport, handed on to com.garmin.fit.Sport.
package com.b.a;

import com.garmin.fit.Sport;

public enum eb {
	CYCLING(Sport.CYCLING);

	final Sport value;

	eb(Sport value) {
		this.value = value;
	}
}
