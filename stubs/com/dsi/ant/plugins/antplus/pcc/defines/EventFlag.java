// Stand-in for the ANT+ plugin library: flags of a data event (the simulated devices send none).
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum EventFlag {
}
