// Stand-in for the FIT SDK (short names): the device info message, handed on to com.garmin.fit.DeviceInfoMesg.
package com.b.a;

import com.garmin.fit.DeviceInfoMesg;

public class ak extends DeviceInfoMesg {

	public void a(ai timestamp) {
		setTimestamp(timestamp);
	}

	public void a(int manufacturer) {
		setManufacturer(manufacturer);
	}

	public void b(int product) {
		setProduct(product);
	}

	public void a(long serialNumber) {
		setSerialNumber(serialNumber);
	}

	public void a(float softwareVersion) {
		setSoftwareVersion(softwareVersion);
	}

	public void a(short deviceIndex) {
		setDeviceIndex(deviceIndex);
	}

	public void b(short deviceType) {
		setDeviceType(deviceType);
	}
}
