// Stand-in for the FIT SDK (readable names, used by DebugFit): an event message (com.garmin.fit.EventMesg).
package b.b.a;

import com.garmin.fit.EventMesg;
import com.garmin.fit.Mesg;

public class Event extends EventMesg {

	Event(Mesg mesg) {
		super(mesg);
	}
}
