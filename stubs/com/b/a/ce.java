// Stand-in for the FIT SDK (short names): the message broadcaster, handed on to com.garmin.fit.MesgBroadcaster.
package com.b.a;

import com.garmin.fit.MesgBroadcaster;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.RecordMesgListener;

public class ce extends MesgBroadcaster {

	public ce(aj decode) {
		super(decode);
	}

	public void a(final dd listener) {
		addListener(new RecordMesgListener() {
			@Override
			public void onMesg(RecordMesg mesg) {
				listener.a(new dc(mesg));
			}
		});
	}
}
