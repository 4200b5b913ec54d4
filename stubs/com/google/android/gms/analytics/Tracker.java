// Stand-in for Google Analytics (play-services): a tracker that records nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

	/** Sets the screen name. */
	public void setScreenName(String screenName) {
	}

	/** Sends a hit. */
	public void send(Map<String, String> hit) {
	}
}
