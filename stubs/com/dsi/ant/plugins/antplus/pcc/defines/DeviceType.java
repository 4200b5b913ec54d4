// Stand-in for the ANT+ plugin library: the device types the app searches for and stores.
// The simulated search (pccbase.MultiDeviceSearch) finds one device of each type asked for,
// numbered ordinal() + 1: HEARTRATE 1, FITNESS_EQUIPMENT 2, BIKE_CADENCE 3, BIKE_SPDCAD 4.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum DeviceType {
	HEARTRATE, FITNESS_EQUIPMENT, BIKE_CADENCE, BIKE_SPDCAD
}
