// Stand-in for the FIT SDK (readable names, used by DebugFit): a lap, session or activity message
// (com.garmin.fit.Mesg).
package b.b.a;

import com.garmin.fit.Mesg;

public class Summary extends Mesg {

	Summary(Mesg mesg) {
		super(mesg);
	}
}
