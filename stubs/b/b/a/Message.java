// Stand-in for the FIT SDK (readable names, used by DebugFit): any decoded message (com.garmin.fit.Mesg);
// getName() gives its FIT name, e.g. "lap".
package b.b.a;

import com.garmin.fit.Mesg;

public class Message extends Mesg {

	Message(Mesg mesg) {
		super(mesg);
	}
}
