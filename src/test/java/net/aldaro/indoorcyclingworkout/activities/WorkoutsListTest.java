/*
 * Exercises WorkoutsList against the built-in workout tree that a fresh Database provides, whose
 * root lists 5 entries and whose custom folder lists 3 workouts. Tests find rows by their shown
 * name, click them, and then idle the main looper. They read the intents the list starts rather
 * than running those activities, except where a designer or importer must run to finish a step.
 * Position lookups always use the adapter currently shown, so every navigation changes what later
 * clicks resolve to.
 */
package net.aldaro.indoorcyclingworkout.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import net.aldaro.indoorcyclingworkout.ICW;
import net.aldaro.indoorcyclingworkout.R;
import net.aldaro.indoorcyclingworkout.data.Database;
import net.aldaro.indoorcyclingworkout.data.Folder;
import net.aldaro.indoorcyclingworkout.data.Profile;
import net.aldaro.indoorcyclingworkout.dialog.WorkoutPickerDialog;
import net.aldaro.indoorcyclingworkout.views.WorkoutListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * WorkoutsList as the user drives it: folders, the designer and ride buttons, adding, selecting to
 * delete and move, importing into the folder shown.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkoutsListTest {
	private ICW icw;
	private Database db;
	private File custom;
	private WorkoutsList list;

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
		custom = new File(db.getWorkoutsDir(), Database.WORKOUT_DIR_CUSTOM);
		list = Robolectric.buildActivity(WorkoutsList.class).setup().get();
	}

	private ListView listView() {
		return list.findViewById(R.id.workouts_list);
	}

	private WorkoutListAdapter adapter() {
		return (WorkoutListAdapter) listView().getAdapter();
	}

	/**
	 * Linear search of the current adapter by display name, where the first match wins. A name
	 * that is not listed fails the test with an AssertionError naming it.
	 */
	private int position(String name) {
		for (int i = 0; i < adapter().getCount(); i++) {
			if (adapter().getItem(i).getName().equals(name)) return i;
		}
		throw new AssertionError(name + " not listed");
	}

	private void click(String name) {
		// Idling runs whatever the click posted, such as a folder change or a started activity,
		// before the test inspects the list.
		listView().performItemClick(null, position(name), 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent next() {
		// Takes one recorded activity start off the list's shadow, or null when none is left.
		return shadowOf(list).getNextStartedActivity();
	}

	private void confirm(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void browsesOpensRidesAndGoesUp() {
		// The root shows 5 entries and the custom folder shows 3, its built-in workouts.
		assertEquals(5, adapter().getCount());
		click(icw.getString(R.string.builtin_dir_custom_ttl));
		assertEquals(3, adapter().getCount());

		String ftpTest = icw.getString(R.string.bw1_name);
		click(ftpTest);
		// Clicking a workout row opens the designer with that workout's id in the "i" extra.
		Intent designer = next();
		assertEquals(WorkoutDesigner.class.getName(), designer.getComponent().getClassName());
		assertEquals(Database.WORKOUT_ID_FTP_TEST, designer.getStringExtra("i"));

		// The ride button lives in each row's view, so the row is built through the adapter and
		// its button clicked; this opens RideSetup for the same id.
		adapter().getView(position(ftpTest), null, listView()).findViewById(R.id.list_item_workout_ride).performClick();
		Intent ride = next();
		assertEquals(RideSetup.class.getName(), ride.getComponent().getClassName());
		assertEquals(Database.WORKOUT_ID_FTP_TEST, ride.getStringExtra("i"));

		// Home goes up from the custom folder to the root, which shows its 5 entries again.
		shadowOf(list).clickMenuItem(android.R.id.home);
		assertEquals(5, adapter().getCount());

		// without pro, a pro workout shows the unlock dialog instead of opening
		click(db.getBuiltinWorkoutFolder(Database.WORKOUT_DIR_PRO).getName());
		click(db.getWorkoutById("cc601438-41c7-47c9-8556-1c4694abfa89").getName());
		assertNull(next());
		assertEquals(icw.getString(R.string.tr_fl_t5), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

	}

	@Test
	public void addsWorkoutsAndFoldersUpToTheFreeLimit() {
		// In the custom folder, Add Workout starts a designer with no workout id and the shown
		// folder's path in the "d" extra. Saving that designer makes the fourth custom workout.
		click(icw.getString(R.string.builtin_dir_custom_ttl));
		shadowOf(list).clickMenuItem(R.id.action_add_workout);
		Intent intent = next();
		assertNull(intent.getStringExtra("i"));
		assertEquals(custom.getAbsolutePath(), intent.getStringExtra("d"));
		WorkoutDesigner designer = Robolectric.buildActivity(WorkoutDesigner.class, intent).setup().get();
		shadowOf(designer).clickMenuItem(R.id.action_save);
		assertEquals(4, db.getCustomWorkoutsCount());

		// A folder made through the add-folder dialog appears in the list and opens empty.
		shadowOf(list).clickMenuItem(R.id.action_add_folder);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.dlg_workout_detail_name)).setText("Intervals");
		confirm(dialog);
		click("Intervals");
		assertEquals(0, adapter().getCount());

		// from five custom workouts, the free version asks for the unlock
		db.saveWorkout(db.newWorkout(custom));
		// Saving one more workout directly brings the count to 5, so Add Workout starts nothing
		// and shows the tr_fl_t3 dialog.
		shadowOf(list).clickMenuItem(R.id.action_add_workout);
		assertNull(next());
		assertEquals(icw.getString(R.string.tr_fl_t3), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void deletesAndMovesTheSelection() {
		// A Target folder inside the custom folder, created before the list shows that folder, is
		// the destination of the move below.
		Folder target = db.newWorkoutFolder(custom, null, "Target", "");
		db.saveWorkoutFolder(target);
		click(icw.getString(R.string.builtin_dir_custom_ttl));

		// Calling the long-click listener directly starts a selection holding the bw1_name
		// workout; the click that follows adds the bw2_name workout and opens nothing.
		listView().getOnItemLongClickListener().onItemLongClick(listView(), null, position(icw.getString(R.string.bw1_name)), 0);
		// while selecting, a tap selects too
		click(icw.getString(R.string.bw2_name));
		assertNull(next());
		// Delete asks for confirmation, and once confirmed both selected workouts' files are gone
		// from the custom folder.
		shadowOf(list).clickMenuItem(R.id.action_delete);
		confirm(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(db.getWorkoutFile(custom, Database.WORKOUT_ID_FTP_TEST).exists());
		assertFalse(db.getWorkoutFile(custom, Database.WORKOUT_ID_TWO_TWENTY_SST).exists());

		listView().getOnItemLongClickListener().onItemLongClick(listView(), null, position(icw.getString(R.string.bw3_name)), 0);
		// The bw3_name workout is selected and moved. Row 0 of the picker must be the Target
		// folder; confirming moves the file there, leaving only the Target folder in the custom
		// list, hence a count of 1.
		shadowOf(list).clickMenuItem(R.id.action_move);
		WorkoutPickerDialog picker = (WorkoutPickerDialog) ShadowDialog.getLatestDialog();
		((ListView) picker.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
		confirm(picker);
		assertTrue(db.getWorkoutFile(target.getDirectory(), Database.WORKOUT_ID_STRENGTH).exists());
		assertEquals(1, adapter().getCount());
	}

	@Test
	public void importsAPickedFileIntoTheFolderShown() throws Exception {
		// The folder is created and then opened, so Imports is the folder the list shows when the
		// import starts.
		Folder target = db.newWorkoutFolder(custom, null, "Imports", "");
		db.saveWorkoutFolder(target);
		click(icw.getString(R.string.builtin_dir_custom_ttl));
		click("Imports");

		shadowOf(list).clickMenuItem(R.id.action_import);
		Intent pick = next();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// The picked file is a copy of the built-in strength workout's file, handed back as the
		// GET_CONTENT result.
		File file = new File(icw.getCacheDir(), "picked.icw");
		Files.copy(db.getWorkoutFile(custom, Database.WORKOUT_ID_STRENGTH).toPath(), file.toPath());
		shadowOf(list).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

		Intent intent = next();
		assertEquals(ImportWorkout.class.getName(), intent.getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The list forwards the picked URI to ImportWorkout with the shown folder's path in "d",
		// so the import lands in Imports.
		assertEquals(target.getDirectory().getAbsolutePath(), intent.getStringExtra("d"));
		// This class's setUp does not set the inline executor, so it is set here to make the
		// import save before the check. The imported workout keeps the name bw3_name.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Robolectric.buildActivity(ImportWorkout.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(icw.getString(R.string.bw3_name), db.getWorkoutEntries(target.getDirectory(), false).get(0).getName());
	}
}
