// Stand-in for the FIT SDK (readable names, used by DebugFit): hands every decoded message to the listeners
// added, in the order they were added: all as Message, records as DataRecord, events as Event,
// laps, sessions and activities as Summary.
package b.b.a;

import com.garmin.fit.Mesg;
import com.garmin.fit.MesgListener;
import com.garmin.fit.MesgNum;

import java.util.ArrayList;
import java.util.List;

public class Broadcaster implements MesgListener {

	private final List<Object> listeners = new ArrayList<Object>();

	public Broadcaster(Decoder decoder) {
	}

	public void addListener(MessageListener listener) {
		listeners.add(listener);
	}

	public void addListener(RecordListener listener) {
		listeners.add(listener);
	}

	public void addListener(EventListener listener) {
		listeners.add(listener);
	}

	public void addListener(SummaryListener listener) {
		listeners.add(listener);
	}

	@Override
	public void onMesg(Mesg mesg) {
		int num = mesg.getNum();
		for (Object listener : listeners) {
			if (listener instanceof MessageListener) {
				((MessageListener) listener).onMessage(new Message(mesg));
			} else if (listener instanceof RecordListener && num == MesgNum.RECORD) {
				((RecordListener) listener).onRecord(new DataRecord(mesg));
			} else if (listener instanceof EventListener && num == MesgNum.EVENT) {
				((EventListener) listener).onEvent(new Event(mesg));
			} else if (listener instanceof SummaryListener && (num == MesgNum.LAP || num == MesgNum.SESSION || num == MesgNum.ACTIVITY)) {
				((SummaryListener) listener).onSummary(new Summary(mesg));
			}
		}
	}
}
