// Stand-in for the FIT SDK (short names): the file encoder, handed on to com.garmin.fit.FileEncoder.
package com.b.a;

import com.garmin.fit.FileEncoder;
import com.garmin.fit.Mesg;

import java.io.File;

public class bd extends FileEncoder {

	public bd(File file) {
		super(file);
	}

	/** Writes one message. */
	public void b(Mesg mesg) {
		write(mesg);
	}

	/** Writes the CRC and closes the file. */
	public void a() {
		close();
	}
}
