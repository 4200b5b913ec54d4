/*
 * Checks that DebugFit, once created, logs the messages of a FIT file. The test writes a small
 * file with the FIT encoder and builds the activity, whose setup reads and logs it. It then
 * compares the log lines under the tag "XXX" in order. The finally block removes only what the
 * test created.
 */
package net.aldaro.indoorcyclingworkout.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garmin.fit.ActivityMesg;
import com.garmin.fit.Event;
import com.garmin.fit.EventMesg;
import com.garmin.fit.FileEncoder;
import com.garmin.fit.LapMesg;
import com.garmin.fit.Mesg;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.SessionMesg;

import java.io.File;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * DebugFit reads the fixed path /sdcard/input.fit, which under Robolectric is on the machine's own
 * file system: the test writes the file there.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugFitTest {

	@Test
	public void logsWhatInputFitHolds() {
		File sdcard = new File("/sdcard");
		// mkdir returns false when /sdcard already exists; the flag makes the cleanup delete the
		// folder only if this test made it.
		boolean made = sdcard.mkdir();
		assertTrue("/sdcard cannot be written here", sdcard.canWrite());
		File input = new File(sdcard, "input.fit");
		try {
			FileEncoder encoder = new FileEncoder(input);
			EventMesg event = new EventMesg();
			event.setEvent(Event.TIMER);
			// a record is logged only above 50 W
			for (Mesg mesg : new Mesg[] {record(200), record(40), event, new LapMesg(), new SessionMesg(), new ActivityMesg()}) {
				encoder.write(mesg);
			}
			encoder.close();

			// setup runs onCreate, where the file is read, so the logs exist when it returns.
			Robolectric.buildActivity(DebugFit.class).setup();

			// One record line for the two records written, since the 40 W record stays under the
			// limit; message order follows the order the records were written.
			assertEquals(Arrays.asList("record / RecordMesg", "event / EventMesg", "lap", "session / SessionMesg", "activity"),
					ShadowLog.getLogsForTag("XXX").stream().map(log -> log.msg).collect(Collectors.toList()));
		} finally {
			input.delete();
			if (made) {
				sdcard.delete();
			}
		}
	}

	/**
	 * A record with only its power set, enough for the power check in the log.
	 */
	private static RecordMesg record(int power) {
		RecordMesg record = new RecordMesg();
		record.setPower(power);
		return record;
	}
}
