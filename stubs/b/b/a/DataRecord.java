// Stand-in for the FIT SDK (readable names, used by DebugFit): a record message (com.garmin.fit.RecordMesg).
package b.b.a;

import com.garmin.fit.Mesg;
import com.garmin.fit.RecordMesg;

public class DataRecord extends RecordMesg {

	public DataRecord() {
	}

	DataRecord(Mesg mesg) {
		super(mesg);
	}

	/** The record's power in watts, 0 when it has none. */
	public int getValue() {
		Integer power = getPower();
		return power == null ? 0 : power;
	}
}
