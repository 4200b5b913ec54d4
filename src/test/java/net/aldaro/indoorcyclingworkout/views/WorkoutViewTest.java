/*
 * Checks WorkoutView's gesture callbacks and cursor drawing. The view is inflated inside real
 * layouts on a plain Activity, given an FTP of 250 and the three-segment workout, and every
 * listener callback is recorded as a string in events. The touch helper turns minutes into x
 * positions across the 6-minute width, and drawnTexts renders the view to a bitmap canvas to read
 * back which strings were drawn.
 */
package net.aldaro.indoorcyclingworkout.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.aldaro.indoorcyclingworkout.R;
import net.aldaro.indoorcyclingworkout.data.DatedFloatArray;
import net.aldaro.indoorcyclingworkout.data.Segment;
import net.aldaro.indoorcyclingworkout.data.Workout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

/**
 * The chart as the layouts hold it: the ride's chart for touches, the analysis chart for the
 * cursor. The workout has three 2-minute segments a, b, c, all shown at once.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkoutViewTest {
	/**
	 * Each segment lasts 2:00, so a covers minutes 0 to 2, b 2 to 4 and c 4 to 6.
	 */
	private final Segment a = segment("a", 150), b = segment("b", 250), c = segment("c", 180);
	private final Workout workout = new Workout();
	private final List<String> events = new ArrayList<>();
	/**
	 * Returned by the listener on a long press; while true, the test expects a drag to leave the
	 * order unchanged.
	 */
	private boolean consumeLongPress;
	/**
	 * Shared by all events of one gesture: it is set on ACTION_DOWN and reused for that gesture's
	 * moves and its up.
	 */
	private long downTime;

	private static Segment segment(String comment, int watts) {
		return new Segment(comment, new Segment.LengthDuration(120000), new Segment.TargetPower(watts));
	}

	private WorkoutView show(int layout, int id) {
		// A fresh mutable list each time, so a drag can reorder it in place and the test can
		// compare it afterwards.
		workout.setSegments(new ArrayList<>(Arrays.asList(a, b, c)));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setContentView(layout);
		WorkoutView view = activity.findViewById(id);
		view.setFTP(250);
		view.setWorkout(workout);
		view.setListener(new WorkoutView.WorkoutListener() {
			@Override public void onSegmentTapped(Segment s) { events.add("tap " + s.getComment()); }
			@Override public boolean onSegmentLongPressed(Segment s) { events.add("long " + s.getComment()); return consumeLongPress; }
			@Override public void onSegmentDoubleTapped(Segment s) { events.add("double " + s.getComment()); }
			@Override public void onRangeChanged(int from, int to) { events.add("range"); }
			@Override public void onTouchDown() { events.add("down"); }
			@Override public void onTouchUp() { events.add("up"); }
			@Override public void onSegmentsReordered() { events.add("reordered"); }
		});
		// Idling lets layout run, so the view has a width before touches map minutes to x.
		shadowOf(Looper.getMainLooper()).idle();
		return view;
	}

	// x of a time in minutes, the 6 minutes of the workout spanning the view
	private void touch(WorkoutView view, int action, double minutes) {
		if (action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis();
		// For example, 3 minutes maps to half the width, inside b.
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, (float) (view.getWidth() * minutes / 6), view.getHeight() / 2f, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	private void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void tapReportsTheSegmentUnderIt() {
		WorkoutView view = show(R.layout.activity_ride, R.id.ride_workout);
		touch(view, MotionEvent.ACTION_DOWN, 3);
		touch(view, MotionEvent.ACTION_UP, 3);
		// Waiting past the double-tap timeout lets the single tap be reported: down and up come
		// first, then the tap on b at 3:00.
		idle(ViewConfiguration.getDoubleTapTimeout() + 50);
		assertEquals(Arrays.asList("down", "up", "tap b"), events);
	}

	@Test
	public void longPressDragReordersUnlessConsumed() {
		WorkoutView view = show(R.layout.activity_ride, R.id.ride_workout);
		// In the first round the listener consumes the long press on a at 1:00, so the drag does
		// nothing. In the second it does not, and the drop at 5:42, inside c, moves a after c;
		// reordered is reported before up.
		for (boolean consume : new boolean[] {true, false}) {
			consumeLongPress = consume;
			touch(view, MotionEvent.ACTION_DOWN, 1);
			idle(ViewConfiguration.getLongPressTimeout() + 50);
			touch(view, MotionEvent.ACTION_MOVE, 3.5);
			touch(view, MotionEvent.ACTION_MOVE, 5.7);
			touch(view, MotionEvent.ACTION_UP, 5.7);
		}
		assertEquals(Arrays.asList("down", "long a", "up", "down", "long a", "reordered", "up"), events);
		assertEquals(Arrays.asList(b, c, a), workout.getSegments());
	}

	@Test
	public void cursorValuesFollowThePositionOverTheSeries() {
		WorkoutView view = show(R.layout.activity_trainings_analysis, R.id.training_workout);
		// Both series have a point at 0 and one at 5:00, which is 300000 ms.
		DatedFloatArray power = new DatedFloatArray(2), heartRate = new DatedFloatArray(2);
		power.add(0, 123);
		power.add(300000, 234);
		heartRate.add(0, 131);
		heartRate.add(300000, 142);
		view.setDataSeries(power, heartRate, null, null);
		// With the cursor shown and no position set yet, the values given here are drawn,
		// including 97 and 111.
		view.setCursorValues(97, 111, 87, 8);
		view.setShowCursor(true);
		assertTrue(drawnTexts(view).containsAll(Arrays.asList("97", "111")));
		// 10 % and 90 % of the 6 minutes shown: 0:36 and 5:24, either side of the points at 5:00
		view.setCursorPosition(10);
		assertTrue(drawnTexts(view).containsAll(Arrays.asList("131", "123")));
		// At 5:24 the points from 5:00, 142 and 234, are drawn, and the 111 given earlier is no
		// longer among the texts.
		view.setCursorPosition(90);
		List<String> texts = drawnTexts(view);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("142", "234")) && !texts.contains("111"));
	}

	private static List<String> drawnTexts(WorkoutView view) {
		// The canvas takes the view's laid-out size. ShadowCanvas records every drawText call, and
		// its history is read back in the order the texts were drawn.
		Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		ShadowCanvas shadow = shadowOf(canvas);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
			texts.add(shadow.getDrawnTextEvent(i).text);
		}
		return texts;
	}
}
