// Stand-in for the ANT+ plugin library: the answer to a request sent to a device (always SUCCESS
// here).
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum RequestStatus {
	SUCCESS, FAIL_DEVICE_TRANSMISSION_LOST
}
