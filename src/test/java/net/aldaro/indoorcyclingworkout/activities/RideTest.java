/*
 * Rides whole workouts through RideSetup, Ride and TrainingAnalysis against one real
 * TrainingService, advancing the main looper's clock as riding time. Helpers save a workout of
 * minute-long segments, start it the way the user does and fill the finishing dialog. Each test
 * then reads the service's power, status and elapsed time, the saved Training from a fresh
 * Database, and in one case the FIT file decoded by the FIT SDK. setUp registers the service's
 * binder for bindService before any activity is built, so every screen talks to the instance the
 * checks query.
 */
package net.aldaro.indoorcyclingworkout.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garmin.fit.Decode;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.Mesg;
import com.garmin.fit.MesgNum;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.SessionMesg;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.aldaro.indoorcyclingworkout.ICW;
import net.aldaro.indoorcyclingworkout.R;
import net.aldaro.indoorcyclingworkout.data.Database;
import net.aldaro.indoorcyclingworkout.data.Lap;
import net.aldaro.indoorcyclingworkout.data.Profile;
import net.aldaro.indoorcyclingworkout.data.Segment;
import net.aldaro.indoorcyclingworkout.data.Training;
import net.aldaro.indoorcyclingworkout.data.Workout;
import net.aldaro.indoorcyclingworkout.service.TrainingService;
import net.aldaro.indoorcyclingworkout.views.NumberPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * A ride from RideSetup to TrainingAnalysis, with the ANT+ stand-in's devices (heart rate 1,
 * trainer 2, cadence 3) or the service's own simulation. The activities bind the real service.
 * The looper's clock drives the ride: the service package is instrumented, so its
 * System.currentTimeMillis() is that clock, set an hour behind the wall clock that new Date()
 * still reads (a training's start and stop dates then come after its recorded times).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "net.aldaro.indoorcyclingworkout.service")
public class RideTest {
	private ICW app;
	private Database db;
	private Profile profile;
	/**
	 * The one service every activity binds; tests read power, status, elapsed time and the
	 * training straight from it.
	 */
	private TrainingService service;
	/**
	 * Kept from setUp so tearDown can put back the handler the service replaces.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;

	@Before
	public void setUp() {
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis() - 3_600_000);
		app = (ICW) RuntimeEnvironment.getApplication();
		db = app.getDatabase();
		profile = db.newProfile();
		profile.setName("Rider");
		profile.setFTP(250);
		profile.setDeviceHeartRate(1);
		profile.setDeviceTrainer(2);
		profile.setDeviceCadence(3);
		db.saveProfile(profile);
		app.setProfile(profile);
		// bindService hands the activities the binder of this real service
		service = Robolectric.buildService(TrainingService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TrainingService.class), service.onBind(null));
		// the analysis loads its FIT file in an AsyncTask: run it in place
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		// the service sets a process-wide handler that ends the process
		Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
	}

	/**
	 * The instrumented service reads the looper's clock as its time, so n seconds here are n
	 * seconds of riding and of posted ticks.
	 */
	private static void ride(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static Segment minutes(int minutes, Segment.Target target) {
		return new Segment(null, Segment.LengthDuration.from(0, minutes, 0), target);
	}

	private Workout saveWorkout(String description, Segment... segments) {
		// Workouts go into the built-in custom folder, and RideSetup then receives only the
		// workout's id.
		Workout w = db.newWorkout(db.getBuiltinWorkoutFolder(Database.WORKOUT_DIR_CUSTOM).getDirectory());
		w.setDescription(description);
		w.getSegments().addAll(Arrays.asList(segments));
		db.saveWorkout(w);
		return w;
	}

	private static Intent rideSetupIntent(String workoutId) {
		return new Intent(RuntimeEnvironment.getApplication(), RideSetup.class).putExtra("i", workoutId);
	}

	/** Starts the workout from RideSetup as the user does; returns the Ride screen. */
	private Ride startRide(Workout workout) {
		ActivityController<RideSetup> setup = Robolectric.buildActivity(RideSetup.class, rideSetupIntent(workout.getId())).setup();
		View start = setup.get().findViewById(R.id.ride_setup_start_port);
		assertTrue(start.isEnabled());
		start.performClick();
		Intent next = shadowOf(setup.get()).getNextStartedActivity();
		// RideSetup goes through pause, stop and destroy before Ride is built, as when the user
		// moves on, so its lifecycle has ended when the ride runs.
		setup.pause().stop().destroy();
		return Robolectric.buildActivity(Ride.class, next).setup().get();
	}

	private static AlertDialog finishDialog() {
		// Both the finishing dialog and the details editor are the latest dialog; requiring it to
		// be showing catches a stale one.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/** Fills the training's details dialog and saves. */
	private static void saveAs(AlertDialog dialog, String name, String description) {
		((EditText) dialog.findViewById(R.id.dlg_training_detail_name)).setText(name);
		((EditText) dialog.findViewById(R.id.dlg_training_detail_desc)).setText(description);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the work the save posts finish before the caller checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void tap(View view, float fraction) {
		// The touch lands at the given fraction of the view's width and at its vertical middle;
		// with two equal segments, 0.9 falls in the second.
		float x = view.getWidth() * fraction, y = view.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up event follows the down by 50 ms, well under a long press; ride(1) then lets the
		// view's reaction run.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		ride(1);
	}

	@Test
	public void rideSetupConnectsTheDevices() {
		Workout workout = saveWorkout("", minutes(1, new Segment.TargetPower(150)));
		// Only created and started, so the watcher is in place before resume, when the trainer
		// button's text starts changing.
		ActivityController<RideSetup> controller = Robolectric.buildActivity(RideSetup.class, rideSetupIntent(workout.getId())).create().start();
		RideSetup setup = controller.get();
		Button trainer = setup.findViewById(R.id.ride_setup_device_trainer);
		View start = setup.findViewById(R.id.ride_setup_start_port);
		List<String> states = new ArrayList<>();
		afterTextChanged(trainer, text -> {
			// Only changes of text are kept, so repeated writes of one state collapse into a
			// single entry.
			if (states.isEmpty() || !states.get(states.size() - 1).equals(text)) states.add(text);
		});

		controller.resume().visible();

		String connecting = setup.getString(R.string.ride_setup_device_connecting);
		String connected = setup.getString(R.string.ride_setup_device_connected);
		assertEquals(Arrays.asList(connecting, connected), states);
		assertTrue(start.isEnabled());
		for (int id : new int[] {R.id.ride_setup_device_heart_rate, R.id.ride_setup_device_cadence}) {
			assertEquals(connected, ((Button) setup.findViewById(id)).getText().toString());
		}

		// A null workout id opens a free ride, named so on the workout button.
		RideSetup freeRide = Robolectric.buildActivity(RideSetup.class, rideSetupIntent(null)).setup().get();
		assertEquals(freeRide.getString(R.string.ride_setup_free_ride), ((Button) freeRide.findViewById(R.id.ride_setup_workout_value)).getText().toString());
	}

	private static void afterTextChanged(TextView view, Consumer<String> then) {
		// Forwards each final text of the view to the consumer; the other two callbacks do
		// nothing.
		view.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
			@Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
			@Override public void afterTextChanged(Editable s) {
				then.accept(s.toString());
			}
		});
	}

	@Test
	public void aRideSimulationCanStartBeforeTheTrainerConnects() {
		Workout workout = saveWorkout("debug", minutes(1, new Segment.TargetPower(150)));
		ActivityController<RideSetup> controller = Robolectric.buildActivity(RideSetup.class, rideSetupIntent(workout.getId())).create().start();
		RideSetup setup = controller.get();
		Button trainer = setup.findViewById(R.id.ride_setup_device_trainer);
		View start = setup.findViewById(R.id.ride_setup_start_port);
		// taps before the service is bound do nothing
		trainer.performClick();
		start.performClick();
		assertNull(shadowOf(setup).getNextStartedActivity());

		// the start button, looked at once the screen has followed each trainer state
		Handler main = new Handler(Looper.getMainLooper());
		Map<String, Boolean> enabled = new LinkedHashMap<>();
		// Keyed by text, so a state shown twice keeps its last reading; the expected map has start
		// enabled already while connecting.
		afterTextChanged(trainer, text -> main.post(() -> enabled.put(text, start.isEnabled())));
		controller.resume();
		shadowOf(Looper.getMainLooper()).idle();
		Map<String, Boolean> expected = new LinkedHashMap<>();
		expected.put(setup.getString(R.string.ride_setup_device_connecting), true);
		expected.put(setup.getString(R.string.ride_setup_device_connected), true);
		assertEquals(expected, enabled);
	}

	@Test
	public void rideFollowsTheSegmentsAndSavesTheTraining() throws Exception {
		Workout workout = saveWorkout("", minutes(1, new Segment.TargetPower(150)),
				minutes(1, new Segment.TargetPowerRamp(100, 200)), minutes(1, new Segment.TargetFTP(80)),
				minutes(1, new Segment.TargetPower(120)));
		Ride ride = startRide(workout);
		TextView target = ride.findViewById(R.id.ride_target_value);

		// Trace: 0–60 s at 150 W, 60–120 s the ramp, 120–180 s at 80% of the FTP of 250, which is
		// 200 W. At 30 s the first segment runs, at 70 s and 100 s the ramp gives a rising power,
		// and at 125 s the third segment runs.
		ride(30);
		assertEquals("150W", target.getText().toString());
		assertEquals(150, service.getPower());
		ride(40);
		// the ramp: the trainer gets a rising target
		assertTrue(ShadowToast.getTextOfLatestToast().contains("100-200W"));
		int rampPower = service.getPower();
		ride(30);
		assertTrue(rampPower > 100 && service.getPower() > rampPower && service.getPower() <= 200);
		ride(25);
		assertEquals("80% / 200W", target.getText().toString());
		assertEquals(200, service.getPower());

		ride.findViewById(R.id.ride_pause).performClick();
		// Over 20 s of paused clock the elapsed time stays put, so later totals leave the pause
		// out.
		int elapsed = service.getElapsedTime();
		ride(20);
		assertEquals(TrainingService.RideStatus.PAUSED, service.getRideStatus());
		assertEquals(elapsed, service.getElapsedTime());
		ride.findViewById(R.id.ride_pause).performClick();
		assertEquals(TrainingService.RideStatus.RUNNING, service.getRideStatus());

		// +1% twice, applied a second after the last tap
		ride.findViewById(R.id.ride_target_inc).performClick();
		ride.findViewById(R.id.ride_target_inc).performClick();
		// The screen shows 82% of 250, that is 205 W, at once; the service only has it after the 3
		// s ridden next.
		assertEquals("82% / 205W", target.getText().toString());
		ride(3);
		assertEquals(205, service.getPower());

		// Skipping ends the 82% segment early and jumps to the last, 120 W segment.
		ride.findViewById(R.id.ride_next_segment).performClick();
		ride(3);
		assertEquals("120W", target.getText().toString());
		assertEquals(120, service.getPower());
		ride(20);

		ride.findViewById(R.id.ride_stop).performClick();
		// Stop first asks for confirmation; only the positive button stops the service.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(ride.getString(R.string.ride_confirm_stop), shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(TrainingService.RideStatus.STOPPED, service.getRideStatus());
		// Taken from the service before the details dialog saves it, for the ids used to read it
		// back.
		Training training = service.getTraining();
		saveAs(finishDialog(), "Morning intervals", "legs ok");
		assertTrue(ride.isFinishing());
		Intent analysis = shadowOf(ride).getNextStartedActivity();
		assertEquals(TrainingAnalysis.class.getName(), analysis.getComponent().getClassName());

		// what is on disk: the training, its laps (A, ramp, 80%, 82%, 120 W) and session totals
		Training saved = new Database(app).getTrainingById(profile.getId(), training.getId());
		assertEquals("Morning intervals", saved.getName());
		assertEquals("legs ok", saved.getDescription());
		assertEquals(5, saved.getLaps().size());
		Lap whole = saved.getSessionLap();
		// 125 s, 20 s paused, 3 s, then the 120 W segment for 23 s
		int ridden = saved.getDuration();
		// 125 + 3 + 23 s gives 151_000 ms, within 1.5 s. Distance is checked at 8 per ridden
		// second: 151_000 ms gives 1208, within 24.
		assertEquals(151_000, ridden, 1500);
		assertEquals(ridden, whole.getTimerDuration(), 1000);
		assertEquals(8 * ridden / 1000, whole.getDistance(), 24);
		assertTrue(whole.getAveragePower() > 120 && whole.getAveragePower() < 205);
		assertEquals(205, whole.getMaxPower());
		// Only the sum of the maximum heart rate and the maximum cadence is pinned, at 210.
		assertEquals(120 + 90, whole.getMaxHeartRate() + whole.getMaxCadence());

		// the FIT file, decoded by the FIT SDK itself
		List<Mesg> fit = new ArrayList<>();
		try (InputStream in = new FileInputStream(db.getTrainingDataFile(profile.getId(), training.getId()))) {
			// fit::add collects every decoded message in file order; read returns true only if the
			// whole file decoded.
			assertTrue(new Decode().read(in, fit::add));
		}
		assertEquals(com.garmin.fit.File.ACTIVITY, new FileIdMesg(of(fit, MesgNum.FILE_ID).get(0)).getType());
		List<Mesg> records = of(fit, MesgNum.RECORD);
		// More than 140 records for about 151 s of riding, roughly one a second; at least one
		// record holds the 205 W peak.
		assertTrue(records.size() > 140);
		assertTrue(records.stream().anyMatch(m -> Integer.valueOf(205).equals(new RecordMesg(m).getPower())));
		assertEquals(5, of(fit, MesgNum.LAP).size());
		SessionMesg session = new SessionMesg(of(fit, MesgNum.SESSION).get(0));
		assertEquals(Integer.valueOf(5), session.getNumLaps());
		// The session's timer time is in seconds, so the ridden milliseconds are divided by 1000
		// and compared within 1 s.
		assertEquals(ridden / 1000f, session.getTotalTimerTime(), 1);
	}

	private static List<Mesg> of(List<Mesg> fit, int num) {
		// Keeps the decoded messages of one global message number, in file order.
		return fit.stream().filter(m -> m.getNum() == num).collect(Collectors.toList());
	}

	@Test
	public void debugWorkoutRidesWithoutDevicesAndIsDiscarded() {
		// With no device set, the service rides its own simulation.
		profile.setDeviceHeartRate(Profile.NO_DEVICE);
		profile.setDeviceTrainer(Profile.NO_DEVICE);
		profile.setDeviceCadence(Profile.NO_DEVICE);
		db.saveProfile(profile);
		Workout workout = saveWorkout("a debug ride", minutes(1, new Segment.TargetPower(150)), minutes(1, new Segment.TargetFTP(60)));
		Ride ride = startRide(workout);

		// the ride ends by itself at the last segment
		ride(130);
		// 130 s passes the end of the two 60 s segments at 120 s; the second target is 60% of 250,
		// or 150 W, so the session average is at least 150.
		assertEquals(TrainingService.RideStatus.STOPPED, service.getRideStatus());
		Training training = service.getTraining();
		assertEquals(2, training.getLaps().size());
		assertTrue(training.getSessionLap().getAveragePower() >= 150);
		// Taken while the training still exists, to check afterwards that discarding removed its
		// folder.
		File folder = db.getTrainingDataFile(profile.getId(), training.getId()).getParentFile();

		// the negative button discards on its second tap only
		AlertDialog dialog = finishDialog();
		// The first tap only shows a warning toast and leaves the dialog and the files in place.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(ride.getString(R.string.ride_confirm_discard), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing() && folder.exists());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertFalse(dialog.isShowing() || folder.exists());
		assertTrue(ride.isFinishing());
	}

	@Test
	public void analysisReadsTheTrainingBackAndSharesIt() throws Exception {
		Workout workout = saveWorkout("", minutes(1, new Segment.TargetPower(150)), minutes(1, new Segment.TargetPower(200)));
		Ride ride = startRide(workout);
		// the next segment, tapped during the ride and set to 250 W in SegmentDetailsDialog
		ride(20);
		// At 20 s, 0.9 of the width lands in the second of the two equal minutes, the segment the
		// ride has not reached yet.
		tap(ride.findViewById(R.id.ride_workout), 0.9f);
		AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
		((NumberPicker) edit.findViewById(R.id.dialog_segment_detail_target_value)).setValue(50);
		edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ride(80);
		assertEquals(250, service.getPower());
		// At 130 s the second segment ended at 120 s and the ride stopped by itself, so the
		// finishing dialog is already showing.
		ride(30);
		Training training = service.getTraining();
		saveAs(finishDialog(), "Short ride", "");
		Intent intent = shadowOf(ride).getNextStartedActivity();
		TrainingAnalysis analysis = Robolectric.buildActivity(TrainingAnalysis.class, intent).setup().get();
		// The loading AsyncTask runs in place; idling delivers its result to the screen.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Short ride", analysis.getActionBar().getTitle().toString());
		ListView laps = analysis.findViewById(R.id.training_laps_list);
		assertEquals(2, laps.getAdapter().getCount());
		// The two segments make two lap rows, and the session sits in its own row outside the
		// list.
		assertEquals(analysis.getString(R.string.trainings_analysis_session), ((TextView) analysis.findViewById(R.id.training_session_lap).findViewById(R.id.list_item_lap_name)).getText().toString());
		assertFalse(ShadowToast.showedToast(analysis.getString(R.string.trainings_analysis_load_error)));

		// a tap on the second segment opens its lap
		tap(analysis.findViewById(R.id.training_workout), 0.75f);
		AlertDialog lapDialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Lap 2: 250W", ((TextView) lapDialog.findViewById(R.id.list_item_lap_name)).getText().toString());
		lapDialog.dismiss();

		// The cursor action swaps the workout summary out for the cursor group.
		shadowOf(analysis).clickMenuItem(R.id.action_cursor);
		assertEquals(View.VISIBLE, analysis.findViewById(R.id.training_cursor_group).getVisibility());
		assertEquals(View.GONE, analysis.findViewById(R.id.training_workout_summary).getVisibility());

		shadowOf(analysis).clickMenuItem(R.id.action_edit);
		saveAs(finishDialog(), "Renamed", "");
		assertEquals("Renamed", analysis.getActionBar().getTitle().toString());
		assertEquals("Renamed", new Database(app).getTrainingById(profile.getId(), training.getId()).getName());

		shadowOf(analysis).clickMenuItem(R.id.action_share);
		// Share starts a chooser whose EXTRA_INTENT is the send intent; its stream URI is then
		// queried and read through the content resolver.
		Intent chooser = shadowOf(analysis).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("application/vnd.ant.fit", send.getType());
		File data = db.getTrainingDataFile(profile.getId(), training.getId());
		// A two-column projection puts the display name at index 0 and the size at 1; the second
		// query, with no projection, must still give the size by name.
		try (Cursor cursor = app.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
			assertTrue(cursor.moveToFirst());
			assertTrue(cursor.getString(0).endsWith(" - Renamed.fit"));
			assertEquals(data.length(), cursor.getLong(1));
		}
		try (Cursor all = app.getContentResolver().query(uri, null, null, null, null)) {
			assertTrue(all.moveToFirst());
			assertEquals(data.length(), all.getLong(all.getColumnIndexOrThrow(OpenableColumns.SIZE)));
		}
		// left open: closing a ParcelFileDescriptor under Robolectric needs java.io opened to it
		InputStream in = app.getContentResolver().openInputStream(uri);
		// The shared stream must give exactly the bytes of the training's data file.
		assertArrayEquals(Files.readAllBytes(data.toPath()), in.readAllBytes());
	}

	@Test
	public void aSegmentNeverReachedOpensNoLap() {
		// a simulation, whose ticks keep to the half seconds from its start
		profile.setDeviceHeartRate(Profile.NO_DEVICE);
		profile.setDeviceTrainer(Profile.NO_DEVICE);
		profile.setDeviceCadence(Profile.NO_DEVICE);
		db.saveProfile(profile);
		// The first segment lasts 1_100 ms, and simulation ticks come at 0, 500, 1000 and 1500 ms.
		Workout workout = saveWorkout("debug", new Segment(null, new Segment.LengthDuration(1_100), new Segment.TargetPower(150)), minutes(1, new Segment.TargetPower(200)));
		Ride ride = startRide(workout);
		// stopped after the second segment began, before the tick that starts its lap
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_300 - service.getElapsedTime()));
		ride.findViewById(R.id.ride_stop).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog finish = finishDialog();
		saveAs(finish, "Cut short", "");
		TrainingAnalysis analysis = Robolectric.buildActivity(TrainingAnalysis.class, shadowOf(ride).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ((ListView) analysis.findViewById(R.id.training_laps_list)).getAdapter().getCount());

		// 0.95 of the width lies in the second segment, which has no lap, so no dialog opens and
		// the latest is still the finishing one.
		tap(analysis.findViewById(R.id.training_workout), 0.95f);
		assertEquals(finish, ShadowDialog.getLatestDialog());
	}
}
