// Stand-in for the FIT SDK (short names): the file type, handed on to com.garmin.fit.File.
package com.b.a;

import com.garmin.fit.File;

public enum ay {
	ACTIVITY(File.ACTIVITY);

	final File value;

	ay(File value) {
		this.value = value;
	}
}
