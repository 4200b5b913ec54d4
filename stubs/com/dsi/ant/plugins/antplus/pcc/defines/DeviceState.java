// Stand-in for the ANT+ plugin library: the state of a connected device (TRACKING once access is
// granted; the app checks DEAD and CLOSED).
package com.dsi.ant.plugins.antplus.pcc.defines;

/**
 * The real enum has more states, such as SEARCHING, which this stub never reports.
 */
public enum DeviceState {
	DEAD, CLOSED, TRACKING
}
