// Stand-in for the ANT+ plugin library: the answer to an access request (always SUCCESS here).
package com.dsi.ant.plugins.antplus.pcc.defines;

/**
 * The real enum adds failure results, such as USER_CANCELLED, that the app never gets here.
 */
public enum RequestAccessResult {
	SUCCESS
}
