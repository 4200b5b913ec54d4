// Stand-in for the FIT SDK (short names): the file id message, handed on to com.garmin.fit.FileIdMesg.
package com.b.a;

import com.garmin.fit.FileIdMesg;

public class be extends FileIdMesg {

	public void a(int manufacturer) {
		setManufacturer(manufacturer);
	}

	public void a(ay type) {
		setType(type.value);
	}

	public void b(int product) {
		setProduct(product);
	}

	public void a(long serialNumber) {
		setSerialNumber(serialNumber);
	}

	public void a(ai timeCreated) {
		setTimeCreated(timeCreated);
	}
}
