// Stand-in for Google Analytics (play-services): hands out trackers that record nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	/** Makes a tracker from an xml configuration resource. */
	public Tracker newTracker(int configResId) {
		return new Tracker();
	}
}
