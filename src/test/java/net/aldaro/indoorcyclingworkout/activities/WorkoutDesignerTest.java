/*
 * Drives WorkoutDesigner the way a rider would, with touch events on its chart, menu clicks and
 * the buttons of the dialogs that follow, then checks what the Database holds afterwards. Each
 * test starts from the profile saved in setUp, opens the designer on a workout id, and uses the
 * helpers to tap, confirm a segment dialog or read which menu items are visible. The sharing tests
 * go one step further: the file offered through the registered FileProvider is opened by
 * ImportWorkout, and the imported copy is compared field by field. forgetPurchases runs after
 * every test, so the purchase recorded in the pro test does not unlock pro for the tests that
 * follow.
 */
package net.aldaro.indoorcyclingworkout.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import com.appcoins.billing.AppcoinsBilling;

import net.aldaro.indoorcyclingworkout.ICW;
import net.aldaro.indoorcyclingworkout.R;
import net.aldaro.indoorcyclingworkout.data.Database;
import net.aldaro.indoorcyclingworkout.data.Profile;
import net.aldaro.indoorcyclingworkout.data.Segment;
import net.aldaro.indoorcyclingworkout.data.Workout;
import net.aldaro.indoorcyclingworkout.service.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * WorkoutDesigner driven through its WorkoutView, menu and dialogs; its shared course files
 * (FileProvider) imported back by ImportWorkout.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkoutDesignerTest {
	/**
	 * Id of a workout in the built-in pro folder, which the designer shows read-only and locked
	 * while pro is not owned.
	 */
	private static final String PRO_WORKOUT_ID = "cc601438-41c7-47c9-8556-1c4694abfa89";

	private ICW icw;
	private Database db;
	private File custom;

	/**
	 * A current profile with an FTP of 250 W exists before any designer opens. The FileProvider is
	 * registered under the app's authority so the share URIs built in roundTrip can be queried,
	 * and AsyncTasks run inline on the calling thread so import work finishes before the
	 * assertions.
	 */
	@Before
	public void setUp() {
		icw = (ICW) RuntimeEnvironment.getApplication();
		db = icw.getDatabase();
		Profile p = db.newProfile();
		p.setName("Rider");
		p.setBodyWeight(70);
		p.setFTP(250);
		db.saveProfile(p);
		icw.setProfile(p);
		// Directory that the workouts made by these tests are created in.
		custom = new File(db.getWorkoutsDir(), Database.WORKOUT_DIR_CUSTOM);
		Robolectric.setupContentProvider(FileProvider.class, icw.getString(R.string.file_provider_authority));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/**
	 * Empties AppcoinsBilling's static purchase list, which would otherwise keep the pro unlock
	 * recorded by the pro test for later tests in the same JVM.
	 */
	@After
	public void forgetPurchases() {
		ReflectionHelpers.<List<String>>getStaticField(AppcoinsBilling.class, "owned").clear();
	}

	/**
	 * Puts the workout id in the "i" extra and takes the designer through create, start and
	 * resume, so its view and menu exist when the test continues.
	 */
	private WorkoutDesigner open(String id) {
		return Robolectric.buildActivity(WorkoutDesigner.class, new Intent().putExtra("i", id)).setup().get();
	}

	/**
	 * Builds a throwaway menu, lets the designer inflate it and then prepare it, and reads the
	 * item's visibility, so the result reflects what onPrepareOptionsMenu hides for the open
	 * workout. An id missing from the menu throws rather than returning false.
	 */
	private static boolean visible(WorkoutDesigner designer, int itemId) {
		Menu menu = new PopupMenu(designer, designer.getWindow().getDecorView()).getMenu();
		designer.onCreateOptionsMenu(menu);
		designer.onPrepareOptionsMenu(menu);
		return menu.findItem(itemId).isVisible();
	}

	/**
	 * Sends one event of a gesture at the given fraction of the view's width and at its vertical
	 * middle. All events of one gesture must share downTime, and each event is recycled once
	 * dispatched.
	 */
	private static void touch(View view, long downTime, int action, float fraction) {
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, view.getWidth() * fraction, view.getHeight() / 2f, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	// a tap at that fraction of the width, confirmed as a single tap
	private static void tap(View view, float fraction) {
		long downTime = SystemClock.uptimeMillis();
		touch(view, downTime, MotionEvent.ACTION_DOWN, fraction);
		touch(view, downTime, MotionEvent.ACTION_UP, fraction);
		// 500 ms is longer than the platform's double-tap timeout, so the pending single tap is
		// delivered instead of the detector waiting for a second tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/**
	 * Assumes the segment dialog is the latest dialog shown; it sets one picker and presses OK,
	 * which applies the change to the segment being edited.
	 */
	private static void confirmSegment(int pickerId, int value) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((NumberPicker) dialog.findViewById(pickerId)).setValue(value);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void editsAddsDeletesReordersSavesAndRides() {
		// Three 1-minute segments at 100, 200 and 300 W make 3:00 in all, so a tap at 1/6 of the
		// width lands at 0:30, inside the 100 W segment.
		Workout w = db.newWorkout(custom);
		for (int watts = 100; watts <= 300; watts += 100) {
			w.getSegments().add(new Segment("", new Segment.LengthDuration(60000), new Segment.TargetPower(watts)));
		}
		db.saveWorkout(w);
		WorkoutDesigner designer = open(w.getId());
		View view = designer.findViewById(R.id.workout_designer_view);

		tap(view, 1 / 6f);
		// The tap opened the first segment's dialog, and setting its minutes to 2 makes that
		// segment 2:00 long.
		confirmSegment(R.id.dialog_segment_detail_minute, 2);
		// added after the selected one, like it but 2:30 long
		shadowOf(designer).clickMenuItem(R.id.action_add_segment);
		// The new segment's dialog starts from the copied 2:00, so setting its seconds to 30 gives
		// 2:30 and a 6:30 workout. That puts 6/6.5 of the width at 6:00, inside the 300 W segment.
		confirmSegment(R.id.dialog_segment_detail_second, 30);

		// 100 W 2:00, 100 W 2:30, 200 W 1:00, 300 W 1:00: select the last one, delete it
		tap(view, 6 / 6.5f);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Cancelling the dialog that the tap opened leaves the 300 W segment selected. Deleting it
		// leaves 5:30 in all, with the 200 W segment spanning 4:30 to 5:30.
		shadowOf(designer).clickMenuItem(R.id.action_delete_segment);

		// long press on the 200 W segment and drag it to the front
		long downTime = SystemClock.uptimeMillis();
		// 5/5.5 of the width is 5:00, inside the 200 W segment. Holding for a second passes the
		// long-press timeout before the move, and the drop at 1 % of the width puts the segment
		// before the first one.
		touch(view, downTime, MotionEvent.ACTION_DOWN, 5 / 5.5f);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(view, downTime, MotionEvent.ACTION_MOVE, 0.01f);
		touch(view, downTime, MotionEvent.ACTION_UP, 0.01f);

		// Each expected row is target watts and then length in milliseconds, in the order the drag
		// left the segments.
		shadowOf(designer).clickMenuItem(R.id.action_save);
		List<Segment> saved = db.getWorkoutById(w.getId()).getSegments();
		assertEquals(3, saved.size());
		int[][] expected = {{200, 60000}, {100, 120000}, {100, 150000}};
		for (int i = 0; i < 3; i++) {
			assertEquals(new Segment.TargetPower(expected[i][0]), saved.get(i).getTarget());
			assertEquals(new Segment.LengthDuration(expected[i][1]), saved.get(i).getLength());
		}

		// Ride opens RideSetup with the same workout id in its "i" extra.
		shadowOf(designer).clickMenuItem(R.id.action_ride);
		Intent ride = shadowOf(designer).getNextStartedActivity();
		assertEquals(RideSetup.class.getName(), ride.getComponent().getClassName());
		assertEquals(w.getId(), ride.getStringExtra("i"));
	}

	// the text a picker shows in its field
	private static String shown(NumberPicker picker) {
		for (int i = 0; i < picker.getChildCount(); i++) {
			if (picker.getChildAt(i) instanceof EditText) {
				return ((EditText) picker.getChildAt(i)).getText().toString();
			}
		}
		return null;
	}

	/**
	 * NATIVE graphics mode is used so that measureText and the laid-out widths come from real
	 * rendering, which the fit check below depends on.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theSegmentDialogShowsItsTargetTypeAndHours() {
		WorkoutDesigner designer = open(Database.WORKOUT_ID_FTP_TEST);
		String[] types = icw.getResources().getStringArray(R.array.targets_type);
		// The same checks run with segment text edit mode off and then on. A tap at 2 % of the
		// width opens the first segment of the built-in FTP test workout.
		for (boolean textMode : new boolean[] {false, true}) {
			icw.setSegmentTextEditMode(textMode);
			tap(designer.findViewById(R.id.workout_designer_view), 0.02f);
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			Spinner spinner = dialog.findViewById(R.id.dialog_segment_detail_target_type);
			// Checks the type already selected and then position 1. Idling lets the spinner lay
			// out its new selected view before its width is read.
			for (int type : new int[] {spinner.getSelectedItemPosition(), 1}) {
				spinner.setSelection(type);
				shadowOf(Looper.getMainLooper()).idle();
				TextView selected = (TextView) spinner.getSelectedView();
				assertEquals(types[type], selected.getText().toString());
				// room is the width left for text inside the padding; the label must fit in it
				// unclipped, and the failure message names the mode and the room.
				float room = selected.getWidth() - selected.getTotalPaddingLeft() - selected.getTotalPaddingRight();
				assertTrue(textMode + " " + room, selected.getPaint().measureText(types[type]) <= room);
			}
			NumberPicker hour = dialog.findViewById(R.id.dialog_segment_detail_hour);
			// The hour picker pads to two digits, both for the initial 0 and after being set to 2.
			assertEquals("00", shown(hour));
			hour.setValue(2);
			assertEquals("02", shown(hour));
			// Cancelling closes the dialog, so the tap in the next mode opens a fresh one.
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		}
	}

	@Test
	public void detailsRefuseAnEmptyName() {
		// Edits the built-in FTP test workout. A name of only spaces is refused with a toast while
		// the dialog stays open; a real name closes the dialog and is stored once Save is pressed.
		WorkoutDesigner designer = open(Database.WORKOUT_ID_FTP_TEST);
		shadowOf(designer).clickMenuItem(R.id.action_details);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = dialog.findViewById(R.id.dlg_workout_detail_name);
		name.setText("  ");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(dialog.isShowing());
		assertEquals(icw.getString(R.string.workout_designer_empty_name), ShadowToast.getTextOfLatestToast());

		name.setText("Hills");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertFalse(dialog.isShowing());
		shadowOf(designer).clickMenuItem(R.id.action_save);
		assertEquals("Hills", db.getWorkoutById(Database.WORKOUT_ID_FTP_TEST).getName());
	}

	@Test
	public void aProWorkoutIsReadOnlyLockedAndItsCopyEditable() {
		// With no purchase, the pro workout opens read-only: editing items are hidden but Copy
		// remains, a tap on the chart opens no segment dialog, and the details dialog hides the
		// name field.
		WorkoutDesigner designer = open(PRO_WORKOUT_ID);
		assertFalse(visible(designer, R.id.action_add_segment));
		assertFalse(visible(designer, R.id.action_save));
		assertTrue(visible(designer, R.id.action_copy));
		tap(designer.findViewById(R.id.workout_designer_view), 0.5f);
		assertNull(ShadowDialog.getLatestDialog());
		shadowOf(designer).clickMenuItem(R.id.action_details);
		AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(View.GONE, details.findViewById(R.id.dlg_workout_detail_name).getVisibility());
		details.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertFalse(details.isShowing());

		// Riding it is refused as well: no activity starts, and the unlock dialog titled tr_fl_t5
		// appears instead.
		shadowOf(designer).clickMenuItem(R.id.action_ride);
		assertNull(shadowOf(designer).getNextStartedActivity());
		assertEquals(icw.getString(R.string.tr_fl_t5), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		// Recording the purchase, querying unlocks and idling until the result arrives makes pro
		// owned. Copy then opens a designer on a new id whose menu allows adding segments, and
		// whose workout sits under the custom folder.
		AppcoinsBilling.recordPurchase(icw.getString(R.string.iab_unlock_pro));
		icw.queryUnlocks(null);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(designer).clickMenuItem(R.id.action_copy);
		Intent intent = shadowOf(designer).getNextStartedActivity();
		assertNotEquals(PRO_WORKOUT_ID, intent.getStringExtra("i"));
		assertTrue(visible(Robolectric.buildActivity(WorkoutDesigner.class, intent).setup().get(), R.id.action_add_segment));
		assertTrue(db.isUnderCustomWorkoutFolder(db.getWorkoutById(intent.getStringExtra("i"))));
	}

	/**
	 * Opens ImportWorkout on the URI as a view intent, then idles the main looper so its posted
	 * work has completed before returning.
	 */
	private ImportWorkout importUri(Uri uri) {
		ImportWorkout activity = Robolectric.buildActivity(ImportWorkout.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	// shares a workout as the share dialog's item, imports the file back and compares
	private void roundTrip(int item, String extension, Segment.Target... targets) {
		Workout w = db.newWorkout(custom);
		w.setName("Course");
		w.setDescription("Steady");
		// Lengths of 5:00, 1:30 and 10:00 in milliseconds, each with its own comment, so that
		// order, lengths and comments are all checked after the import.
		int[] durations = {300000, 90000, 600000};
		for (int i = 0; i < 3; i++) {
			w.getSegments().add(new Segment("note " + i, new Segment.LengthDuration(durations[i]), targets[i]));
		}
		db.saveWorkout(w);
		WorkoutDesigner designer = open(w.getId());
		shadowOf(designer).clickMenuItem(R.id.action_share);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, item, item);
		// Picking a format starts a chooser whose EXTRA_INTENT holds the send intent. That
		// intent's EXTRA_STREAM is the FileProvider URI of the written file.
		Intent chooser = shadowOf(designer).getNextStartedActivity();
		Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
		// The display name the provider reports is the workout name plus the format's extension,
		// for example Course.erg for item 1.
		try (Cursor cursor = icw.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
			cursor.moveToFirst();
			assertEquals("Course." + extension, cursor.getString(0));
		}

		// ImportWorkout starts the next activity with the imported workout's id in "i". A
		// different id shows that a new workout was created rather than the source being reused.
		String id = shadowOf(importUri(uri)).getNextStartedActivity().getStringExtra("i");
		assertNotEquals(w.getId(), id);
		Workout back = db.getWorkoutById(id);
		assertEquals("Course", back.getName());
		assertEquals("Steady", back.getDescription());
		assertEquals(3, back.getSegments().size());
		for (int i = 0; i < 3; i++) {
			Segment s = back.getSegments().get(i);
			assertEquals("note " + i, s.getComment());
			assertEquals(new Segment.LengthDuration(durations[i]), s.getLength());
			assertEquals(targets[i], s.getTarget());
		}
	}

	@Test
	public void anErgCourseImportsBack() {
		// ERG courses carry absolute watts, so the targets are TargetPower values that must come
		// back unchanged.
		roundTrip(1, "erg", new Segment.TargetPower(150), new Segment.TargetPower(280), new Segment.TargetPower(120));
	}

	@Test
	public void anMrcCourseImportsBack() {
		// MRC courses carry percentages of FTP, so the targets here are TargetFTP values.
		roundTrip(2, "mrc", new Segment.TargetFTP(55), new Segment.TargetFTP(105), new Segment.TargetFTP(60));
	}

	@Test
	public void anyOtherFileFailsToImport() throws Exception {
		// A text file in no workout format: the importer shows the import_failed toast and starts
		// nothing.
		File file = new File(icw.getCacheDir(), "notes.txt");
		Files.write(file.toPath(), "just some notes\n".getBytes("UTF-8"));
		ImportWorkout activity = importUri(Uri.fromFile(file));
		assertEquals(icw.getString(R.string.import_failed), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
