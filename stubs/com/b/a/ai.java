// Stand-in for the FIT SDK (short names): a FIT date-time, handed on to com.garmin.fit.DateTime.
package com.b.a;

import com.garmin.fit.DateTime;

import java.util.Date;

public class ai extends DateTime {

	public ai(Date date) {
		super(date);
	}

	public ai(DateTime dateTime) {
		super(dateTime);
	}

	public Date b() {
		return getDate();
	}
}
