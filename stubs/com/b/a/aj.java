// Stand-in for the FIT SDK (short names): the decoder, handed on to com.garmin.fit.Decode.
package com.b.a;

import com.garmin.fit.Decode;

import java.io.InputStream;

public class aj extends Decode {

	/** Decodes a whole FIT stream, handing every message to the broadcaster. */
	public void a(InputStream in, ce broadcaster) {
		read(in, broadcaster);
	}
}
