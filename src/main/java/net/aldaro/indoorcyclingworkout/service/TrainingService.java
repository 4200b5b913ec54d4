/*
 * Runs one indoor cycling ride as a bound Android service. It connects the ANT+ heart rate,
 * cadence and fitness-equipment sensors named in the profile, feeds their samples into per-lap and
 * per-ride averagers and chart arrays, and writes a FIT activity file. A half-second tick, started
 * by resumeRecording, flushes the buffered FIT record, notifies listeners, detects segment changes
 * to close and open laps and send the new target to the trainer, and stops the ride when the
 * workout runs out. Callers must call setProfile and setWorkout before startRide. Sensor callbacks
 * are reposted to the service Handler before they touch ride state.
 */
package net.aldaro.indoorcyclingworkout.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.Toast;

import com.garmin.fit.Activity;
import com.garmin.fit.ActivityMesg;
import com.garmin.fit.DateTime;
import com.garmin.fit.DeviceInfoMesg;
import com.garmin.fit.FileEncoder;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.LapMesg;
import com.garmin.fit.LapTrigger;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.SessionMesg;
import com.garmin.fit.SessionTrigger;
import com.garmin.fit.Sport;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestStatus;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;

import net.aldaro.indoorcyclingworkout.ICW;
import net.aldaro.indoorcyclingworkout.R;
import net.aldaro.indoorcyclingworkout.activities.Ride;
import net.aldaro.indoorcyclingworkout.data.Database;
import net.aldaro.indoorcyclingworkout.data.DatedFloatArray;
import net.aldaro.indoorcyclingworkout.data.Lap;
import net.aldaro.indoorcyclingworkout.data.Profile;
import net.aldaro.indoorcyclingworkout.data.Segment;
import net.aldaro.indoorcyclingworkout.data.TimeSegment;
import net.aldaro.indoorcyclingworkout.data.Training;
import net.aldaro.indoorcyclingworkout.data.Units;
import net.aldaro.indoorcyclingworkout.data.Workout;

public class TrainingService extends Service {
	/**
	 * State of each ANT+ link: the connect methods set CONNECTING, a successful access sets
	 * CONNECTED, and a failed access or a DEAD or CLOSED device sets NOT_CONNECTED, which
	 * schedules a reconnect while a ride is RUNNING or PAUSED.
	 */
	public enum ConnectionState {
		NOT_CONNECTED, CONNECTING, CONNECTED
	}

	/**
	 * Moves from BEFORE_TO_START to RUNNING in startRide, between RUNNING and PAUSED in pauseRide
	 * and resumeRide, and to STOPPED in stopRide; startRide throws from any other state, so one
	 * service instance records at most one ride.
	 */
	public enum RideStatus {
		BEFORE_TO_START, RUNNING, PAUSED, STOPPED
	}

	/**
	 * Follows the trainer's reported equipment state and is separate from rideStatus: a change to
	 * PAUSED stops recording, and a change to PEDALING restarts it only while the ride is RUNNING.
	 */
	public enum PedalState {
		PEDALING, PAUSED
	}

	// receives ride, sensor and connection events
	public interface RideListener {
		/**
		 * Called from every tick and every pause with getElapsedTime(), which uses the same unit
		 * as segment starts and durations and which finishTraining divides by 1000 for the FIT
		 * session.
		 */
		void onTimeTick(int elapsedTime);
		void onTargetChanged(Segment.Target target);
		/**
		 * n is the latest sample or -1 when the trainer gave none; lap is the lap average rounded
		 * half up, max the lap maximum, and lapWork and work are the weighted sums divided by
		 * 1000.
		 */
		void onPowerChanged(int n, int lap, int max, int lapWork, int work);
		void onCadenceChanged(int n, int lap, int max);
		/**
		 * The lap value here comes from the lap DistanceTracker's average speed, while max comes
		 * from the LAP_SPEED averager.
		 */
		void onSpeedChanged(double n, double lap, double max);
		void onHeartRateChanged(int n, int lap, int max);
		void onDistanceChanged(int lap, int ride);
		/**
		 * Called only for access results other than SUCCESS, after the matching state has already
		 * been set to NOT_CONNECTED.
		 */
		void onAccessResult(RequestAccessResult requestAccessResult);

		void onTrainerStateChanged(ConnectionState state);
		void onHeartRateStateChanged(ConnectionState state);
		void onCadenceStateChanged(ConnectionState state);
		void onRideStatusChanged(RideStatus status);
		/**
		 * oldSegment is null on the first tick of a ride, and newSegment is null when the workout
		 * has run out and the ride is about to stop.
		 */
		void onSegmentChanged(Segment oldSegment, Segment newSegment);
	}

	/**
	 * Listeners are called in the order they were added; nothing filters duplicates, so a listener
	 * added twice gets each event twice until removed twice.
	 */
	private ArrayList<RideListener> listeners = new ArrayList<>(1);

	/**
	 * Lets a component bound in the same process get this service instance directly and call its
	 * public methods.
	 */
	public class LocalBinder extends Binder {
		public TrainingService getService() {
			return TrainingService.this;
		}
	}

	private final IBinder binder = new LocalBinder();

	private Database database;
	private Profile profile;
	private Workout workout;
	private Training training;
	/**
	 * Id of the workout passed to setWorkout; the working workout is edited during the ride, so
	 * the passed id is what startRide stores as the training's original workout.
	 */
	private String workoutId;
	/**
	 * Null before the first tick and after the workout ends; the tick compares it by identity with
	 * getSegmentAt to detect a segment change.
	 */
	private Segment currentSegment;
	/**
	 * Recording flag, separate from rideStatus: true before the ride and whenever pauseRecording
	 * has cancelled the tick, false while samples go to the chart arrays and the FIT buffer.
	 */
	private boolean paused;
	private PowerManager.WakeLock wakeLock;
	private Handler handler;
	private NotificationManager notificationManager;
	private RideStatus rideStatus;
	private PedalState pedalState;
	private DatedFloatArray heartRateData, powerData, cadenceData, speedData;
	/**
	 * Capacity of each chart array, 60 * 90 = 5400 entries.
	 */
	private final static int MAX_DATA_SIZE = 60 * 90; // 90min*60s
	/**
	 * Zero means not yet known; set from the first trainer data event to turn device timestamps
	 * into wall-clock milliseconds.
	 */
	private long clockOffset;
	/**
	 * Grows by 8 on each simulation step that runs while recording is not paused.
	 */
	private int simulatedDistance;
	/**
	 * currentTarget is what listeners see, including the interpolated value inside a ramp;
	 * pendingTarget is the value still waiting for the trainer to confirm and becomes null on
	 * SUCCESS.
	 */
	private Segment.Target currentTarget;
	private Segment.Target pendingTarget;
	private ConnectionState heartRateState, cadenceState, trainerState;
	// heart rate ant+ vars
	private AntPlusHeartRatePcc heartRatePcc;
	private PccReleaseHandle<AntPlusHeartRatePcc> heartRateReleaseHandle;
	/**
	 * Device id the heart rate link was opened for, or NO_DEVICE; the update method reconnects
	 * whenever it differs from the profile.
	 */
	private int heartRateDeviceId;
	// cadence ant+ vars
	private AntPlusBikeCadencePcc cadencePcc;
	private PccReleaseHandle<AntPlusBikeCadencePcc> cadenceReleaseHandle;
	private int cadenceDeviceId;
	// trainer ant+ vars
	private AntPlusFitnessEquipmentPcc trainerPcc;
	private PccReleaseHandle<AntPlusFitnessEquipmentPcc> trainerReleaseHandle;
	private int trainerDeviceId;
	/**
	 * Set to 3 by scheduleTarget and decremented before each retry, so a target is sent at most
	 * three times in all.
	 */
	private int targetRetriesLeft;

	// indexes 0-3 track the current lap, indexes 4-7 the whole ride
	private static final int LAP_POWER = 0;
	private static final int LAP_CADENCE = 1;
	private static final int LAP_SPEED = 2;
	private static final int LAP_HEART_RATE = 3;
	private static final int RIDE_POWER = 4;
	private static final int RIDE_CADENCE = 5;
	private static final int RIDE_SPEED = 6;
	private static final int RIDE_HEART_RATE = 7;
	/**
	 * Eight averagers addressed by the constants above; the four lap ones are reset by startLap,
	 * the ride ones never.
	 */
	private ValueAverager[] trackers;
	/**
	 * lapTracker is reset at each lap start, while rideTracker runs across the whole ride and
	 * gives the distance written to the FIT records.
	 */
	private DistanceTracker lapTracker;
	private DistanceTracker rideTracker;
	/**
	 * Wall-clock milliseconds at the last startLap, written as the lap start time in closeLap.
	 */
	private long lapStartTime;
	/**
	 * Null until startRide creates it; the sample handlers and the tick skip FIT output while it
	 * is null.
	 */
	private FileEncoder fileWriter;
	/**
	 * Holds the latest power, cadence, speed, distance and heart rate; after each write the next
	 * buffer is built from it, so fields a sensor did not update carry into the next record.
	 */
	private RecordMesg sampleBuffer;
	private Units units;

	@Override
	public void onCreate() {
		super.onCreate();

		// The no-argument Handler uses the looper of the thread running onCreate; every sensor
		// callback, retry and tick is posted here.
		handler = new Handler();
		ICW app = ICW.from(this);
		database = app.getDatabase();

		units = app.getUnits();

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Starting every device id at NO_DEVICE makes the first setProfile see a mismatch for each
		// configured device and connect it.
		heartRateDeviceId = Profile.NO_DEVICE;
		heartRateState = ConnectionState.NOT_CONNECTED;
		cadenceDeviceId = Profile.NO_DEVICE;
		cadenceState = ConnectionState.NOT_CONNECTED;
		trainerDeviceId = Profile.NO_DEVICE;
		trainerState = ConnectionState.NOT_CONNECTED;
		// Starting PAUSED makes the first IN_USE report from the trainer count as a change to
		// PEDALING.
		pedalState = PedalState.PAUSED;

		trackers = new ValueAverager[8];
		for (int i = 0; i < 8; i++) {
			trackers[i] = new ValueAverager();
		}
		lapTracker = new DistanceTracker();
		rideTracker = new DistanceTracker();

		heartRateData = new DatedFloatArray(MAX_DATA_SIZE);
		powerData = new DatedFloatArray(MAX_DATA_SIZE);
		cadenceData = new DatedFloatArray(MAX_DATA_SIZE);
		speedData = new DatedFloatArray(MAX_DATA_SIZE);

		// With paused true, sample handlers update the averagers but leave the chart arrays and
		// the FIT buffer alone until startRide resumes recording.
		rideStatus = RideStatus.BEFORE_TO_START;
		paused = true;

		// Installed for the whole process, so an uncaught exception on any thread lands here: it
		// builds a report with build, device and package data plus the stack trace, opens a
		// chooser to send it by mail, then ends the process.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				e.printStackTrace();
				String report = "";

				try {
					Writer result = new StringWriter(1000);
					result.write("This is a bug report. Please include as many details regarding the crash, such as steps to reproduce it or when the bug appeared, every little hint helps a lot. Thank you!\n\n");
					try {
						result.write("Android " + Build.VERSION.RELEASE + " " + Build.VERSION.CODENAME + " " + Build.VERSION.SDK_INT + " / " + Build.MODEL + " " + Build.PRODUCT + "\n\n");
						// If the package lookup fails, the version line is skipped but the stack
						// trace is still written.
						PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
						result.write(getPackageName() + " v" + info.versionName + " - " + info.versionCode + "\n");
					} catch (PackageManager.NameNotFoundException ignored) {
					}
					e.printStackTrace(new PrintWriter(result));
					result.write("\n\n");
					report = result.toString();
				} catch (IOException ignored) {
				}

				// The version is looked up again for the subject and stays empty if the lookup
				// fails.
				String appVersion = "";
				try {
					PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
					appVersion = info.versionName + " - " + info.versionCode;
				} catch (PackageManager.NameNotFoundException ignored) {
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
				// FLAG_ACTIVITY_NEW_TASK is needed because the chooser is started from a Service
				// context, not from an Activity.
				sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"bugreport@mail.example"});
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "ICW bug report - " + appVersion);
				sendIntent.putExtra(Intent.EXTRA_TEXT, report);
				sendIntent.setType("message/rfc822");
				startActivity(Intent.createChooser(sendIntent, "ICW bug report"));

				// Exits with status 1 so the process does not keep running after the crash.
				System.exit(1);
			}
		});
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopRide();
		if (workout.isRideSimulation()) {
			handler.removeCallbacks(simulationRunnable);
		}
		cancelNotification();
		releaseHeartRate();
		releaseTrainer();
		releaseCadence();
	}

	public void addListener(RideListener rideListener) {
		listeners.add(rideListener);
	}

	public void removeListener(RideListener rideListener) {
		listeners.remove(rideListener);
	}

	public void setProfile(Profile profile) {
		// Each update method compares the stored device id with the profile, so setting a profile
		// with the same devices does nothing while a changed id closes the old link and opens the
		// new one.
		this.profile = profile;
		updateHeartRateConnection();
		updateTrainerConnection();
		updateCadenceConnection();
	}

	public Profile getProfile() {
		return profile;
	}

	/**
	 * Rides on the workout returned by database.newWorkout(originalWorkout); that is the object
	 * the splits and the truncation at stop edit and that finishTraining saves.
	 */
	public void setWorkout(Workout originalWorkout) {
		workout = database.newWorkout(originalWorkout);
		workout.setName(originalWorkout.getName());
		workoutId = originalWorkout.getId();

		if (workout.isRideSimulation()) {
			simulatedDistance = 0;
			// Removing pending callbacks first keeps a second setWorkout from starting a second
			// simulation loop beside the first.
			handler.removeCallbacks(simulationRunnable);
			simulationRunnable.run();
		}
	}

	public Workout getWorkout() {
		return workout;
	}

	public Training getTraining() {
		return training;
	}

	/**
	 * Needs the profile and workout set; holds a partial wake lock until stopRide, creates the
	 * training and the FIT file with its FileId and DeviceInfo messages before any record, then
	 * starts recording; it returns true or throws.
	 */
	public boolean startRide() {
		if (rideStatus != RideStatus.BEFORE_TO_START) {
			throw new RuntimeException("bad ride status " + rideStatus);
		}

		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ICW");
		wakeLock.acquire();

		training = database.newTraining(profile.getId());
		training.setName(workout.getName());
		training.setDescription(workout.getDescription());
		training.setOriginalWorkoutId(workoutId);

		int versionCode = 0;

		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException ignored) {
		}

		DateTime now = new DateTime(new Date());

		// The parent folders are created so FileEncoder can create the file; the result of mkdirs
		// is not checked.
		File trainingDataFile = database.getTrainingDataFile(training.getProfileId(), training.getId());
		//noinspection ResultOfMethodCallIgnored
		trainingDataFile.getParentFile().mkdirs();
		fileWriter = new FileEncoder(trainingDataFile);

		FileIdMesg fileId = new FileIdMesg();
		fileId.setManufacturer(7955);
		fileId.setType(com.garmin.fit.File.ACTIVITY);
		fileId.setProduct(1);
		fileId.setSerialNumber(1L);
		fileId.setTimeCreated(now);
		fileWriter.write(fileId);

		DeviceInfoMesg deviceInfo = new DeviceInfoMesg();
		deviceInfo.setTimestamp(now);
		deviceInfo.setManufacturer(7955);
		deviceInfo.setProduct(1);
		deviceInfo.setSerialNumber(1L);
		// The software version is the package versionCode as a float, or 0 when the lookup failed.
		deviceInfo.setSoftwareVersion((float) versionCode);
		deviceInfo.setDeviceIndex((short) 0);
		deviceInfo.setDeviceType((short) 1);
		fileWriter.write(deviceInfo);

		sampleBuffer = new RecordMesg();

		// The status must be RUNNING before resumeRecording runs the first tick, because
		// targetRampRunnable only sends a ramp target while the ride is RUNNING.
		rideStatus = RideStatus.RUNNING;
		resumeRecording();

		for (RideListener listener : listeners) {
			listener.onRideStatusChanged(rideStatus);
		}
		return true;
	}

	public void stopRide() {
		// The early return lets the tick, onDestroy and the user all call this; only the first
		// call on a started ride does the work.
		if (rideStatus != RideStatus.RUNNING && rideStatus != RideStatus.PAUSED) {
			return;
		}
		// Pausing first freezes the time segments, averagers and distance trackers at one instant,
		// so the final lap and the session lap agree.
		if (!paused) {
			pauseRecording();
		}
		rideStatus = RideStatus.STOPPED;
		for (RideListener listener : listeners) {
			listener.onRideStatusChanged(rideStatus);
		}

		// Writes the lap for the segment in progress, including a partly ridden one.
		closeLap();

		long now = now();
		Lap lap = new Lap();
		lap.setTimerDuration(rideTracker.getActiveTime(now));
		lap.setElapsedDuration(rideTracker.getTotalTime(now));
		lap.setDistance(rideTracker.getDistance());
		lap.setWork(getWork());
		lap.setMaxHeartRate((int) trackers[RIDE_HEART_RATE].getMax());
		lap.setMaxCadence((int) trackers[RIDE_CADENCE].getMax());
		lap.setMaxPower((int) trackers[RIDE_POWER].getMax());
		lap.setMaxSpeed(trackers[RIDE_SPEED].getMax());
		lap.setAverageSpeed(rideTracker.getAverageSpeed());
		lap.setAverageHeartRate(trackers[RIDE_HEART_RATE].getAverage());
		lap.setAverageCadence(trackers[RIDE_CADENCE].getAverage());
		lap.setAveragePower(trackers[RIDE_POWER].getAverage());
		lap.setTSS(toTss(lap.getWork()));

		training.setSessionLap(lap);

		int elapsedTime = getElapsedTime();
		ArrayList<Segment> segments = workout.getSegments();
		// Walks the segments from the end, dropping those that start after the elapsed time and
		// cutting the one in progress to its ridden part; with starts 0, 300 and 600 and a stop at
		// 450, the third is removed and the second becomes 150 long.
		for (int i = segments.size() - 1; i >= 0; i--) {
			Segment s = segments.get(i);
			int ss = workout.getSegmentStart(s);
			if (ss > elapsedTime) {
				segments.remove(i);
			} else {
				s.setLength(new Segment.LengthDuration(elapsedTime - ss));
				break;
			}
		}

		cancelNotification();

		// Sets the trainer back to 0 W power; this also cancels any ramp loop and pending retry of
		// the last segment.
		applyTarget(new Segment.TargetPower(0));

		finishTraining();

		// Only reached for a started ride, so the lock taken in startRide is always held here.
		wakeLock.release();
	}

	/**
	 * Only acts from RUNNING; pauseRecording is skipped when the rider had already stopped
	 * pedaling and recording was paused.
	 */
	public void pauseRide() {
		if (rideStatus == RideStatus.RUNNING) {
			rideStatus = RideStatus.PAUSED;
			if (!paused) {
				pauseRecording();
			}
			for (RideListener listener : listeners) {
				listener.onRideStatusChanged(rideStatus);
			}
		}
	}

	/**
	 * Recording restarts only if the trainer reports pedaling or the ride is simulated; otherwise
	 * the next IN_USE report from the trainer resumes it.
	 */
	public void resumeRide() {
		if (rideStatus == RideStatus.PAUSED) {
			rideStatus = RideStatus.RUNNING;
			if (pedalState == PedalState.PEDALING || workout.isRideSimulation()) {
				resumeRecording();
			}
			for (RideListener listener : listeners) {
				listener.onRideStatusChanged(rideStatus);
			}
		}
	}

	/**
	 * Ends the current segment now by setting its duration to the time already spent in it, then
	 * reruns the tick so getSegmentAt moves on to the next segment.
	 */
	public void refreshSegment() {
		// if we are at the end of the ride, there is no current segment, or it is too early
		if (currentSegment == null) {
			return;
		}

		int time = getElapsedTime() - workout.getSegmentStart(currentSegment);
		// Every segment length is treated as a LengthDuration here, as in the other methods of
		// this class.
		Segment.LengthDuration ld = (Segment.LengthDuration)currentSegment.getLength();
		ld.duration = time;

		// While paused the tick is not running, so the change is picked up when recording resumes.
		if (!paused) {
			handler.removeCallbacks(tickRunnable);
			tickRunnable.run();
		}
	}

	/**
	 * Applies an edited copy of the current segment: a new length with the same target replaces
	 * the length, while a new target splits the segment at the current time.
	 */
	public void updateSegment(Segment editSegment) {
		Segment.Target newTarget = editSegment.getTarget().copy();
		int newDuration = ((Segment.LengthDuration)editSegment.getLength()).duration;

		boolean lengthIsIdentical = currentSegment.getLength().equals(editSegment.getLength());
		boolean targetIsIdentical = currentSegment.getTarget().equals(newTarget);
		if (lengthIsIdentical && targetIsIdentical) {
			return;
		}

		if (targetIsIdentical) {
			// same target, simply change the length of current segment
			currentSegment.setLength(editSegment.getLength());
		} else {
			// target has changed, split current segment and insert a new segment having editSegment length

			// refresh length then split segments
			int time = getElapsedTime() - workout.getSegmentStart(currentSegment);

			// sanity check: truncate length if in the past
			if (newDuration < time) {
				newDuration = time;
			}
			newDuration -= time;

			splitCurrentSegment(newTarget, newDuration);
		}
	}

	/**
	 * Keeps the end time of the current segment: with the segment ending at 900 and 500 elapsed,
	 * it is cut to its ridden part and a 400-long segment with the new target follows; an equal
	 * target changes nothing.
	 */
	public void setTarget(Segment.Target newTarget) {
		if (!currentSegment.getTarget().equals(newTarget)) {
			int duration = workout.getSegmentEnd(currentSegment) - getElapsedTime();
			splitCurrentSegment(newTarget, duration);
		}
	}

	/**
	 * Cuts the current segment at the current time, inserts a segment with the given target and
	 * duration right after it, and reruns the tick so the inserted segment becomes current, which
	 * closes the lap and applies its target.
	 */
	private void splitCurrentSegment(Segment.Target newTarget, int duration) {
		int time = getElapsedTime() - workout.getSegmentStart(currentSegment);
		currentSegment.setLength(new Segment.LengthDuration(time));

		// if we are splitting a ramp, set the end target to the current target
		Segment.Target initialTarget = currentSegment.getTarget();
		// A cut ramp keeps its start value but ends at the value interpolation has reached, held
		// in currentTarget as the matching flat type that computeRampTarget builds for each ramp
		// type.
		if (initialTarget.isRamp()) {
			if (initialTarget instanceof Segment.TargetFTPRamp) {
				((Segment.TargetFTPRamp) initialTarget).ftpTo = ((Segment.TargetFTP)currentTarget).ftp;
			} else if (initialTarget instanceof Segment.TargetPowerRamp) {
				((Segment.TargetPowerRamp) initialTarget).powerTo = ((Segment.TargetPower)currentTarget).power;
			} else if (initialTarget instanceof Segment.TargetGradeRamp) {
				((Segment.TargetGradeRamp) initialTarget).gradeTo = ((Segment.TargetGrade)currentTarget).grade;
			}
		}

		// A duration of zero or less inserts nothing, so the next tick moves to the segment that
		// followed.
		if (duration > 0) {
			Segment newSegment = new Segment(currentSegment.getComment(), new Segment.LengthDuration(
					duration), newTarget);
			ArrayList<Segment> segments = workout.getSegments();
			int index = segments.indexOf(currentSegment);
			segments.add(index + 1, newSegment);
		}

		if (!paused) {
			handler.removeCallbacks(tickRunnable);
			tickRunnable.run();
		}
	}

	/**
	 * Each run flushes the FIT record if a sample changed, sends the time tick, follows segment
	 * changes, refreshes the notification and reposts itself after 500 ms while a segment remains;
	 * direct callers remove pending runs first so only one loop exists.
	 */
	private Runnable tickRunnable = new Runnable() {
		@Override
		public void run() {
			if (fileWriter != null && dirty) {
				// The record gets the time it is written, not the time of its samples.
				sampleBuffer.setTimestamp(new DateTime(new Date(now())));
				fileWriter.write(sampleBuffer);
				sampleBuffer = new RecordMesg(sampleBuffer);
				dirty = false;
			}
			notifyTimeListeners();
			// may change during a segment: targets
			Segment newSegment = workout.getSegmentAt(getElapsedTime());
			if (newSegment != currentSegment) {
				// The first segment has no lap to close, because resumeRecording already opened
				// one with startLap.
				boolean isRideStarting = currentSegment == null;
				Segment oldSegment = currentSegment;
				currentSegment = newSegment;
				for (RideListener listener : listeners) {
					listener.onSegmentChanged(oldSegment, currentSegment);
				}
				if (currentSegment == null) {
					Toast.makeText(TrainingService.this, R.string.training_done, Toast.LENGTH_LONG).show();
					// getSegmentAt returned null, so the tick is not posted again below.
					stopRide();
				} else {
					if (!isRideStarting) {
						closeLap();
					}
					startLap();
					// closeLap paused the lap tracker, so it is resumed after the reset to count
					// the new lap from now.
					lapTracker.resume(now());
					Segment.Target target = currentSegment.getTarget();
					applyTarget(target);
					String interval = formatTargetLabel(target, ((Segment.LengthDuration) currentSegment.getLength()).duration);
					String toastMsg = getString(R.string.toast_interval, interval);
					Toast.makeText(TrainingService.this, toastMsg, Toast.LENGTH_LONG).show();
				}
			}
			// After stopRide has cancelled the notification, this posts the finished notification
			// showing the total workout duration.
			updateNotification();
			if (currentSegment != null) {
				handler.postDelayed(tickRunnable, 500);
			}
		}
	};

	private long now() {
		return System.currentTimeMillis();
	}

	/**
	 * Needs an open time segment from resumeRecording; closes it at now, cancels the tick and
	 * pauses every tracker at the same now, then sends one time tick and a paused notification.
	 */
	private void pauseRecording() {
		paused = true;
		final long now = now();
		ArrayList<TimeSegment> timeSegments = training.getTimeSegments();
		timeSegments.get(timeSegments.size() - 1).end = now;
		handler.removeCallbacks(tickRunnable);
		for (ValueAverager tracker : trackers) {
			tracker.pause();
		}
		lapTracker.pause(now);
		rideTracker.pause(now);
		notifyTimeListeners();
		updateNotification();
	}

	private void resumeRecording() {
		// currentSegment is null only before the first tick, so the first lap gets its start time
		// and reset averagers here.
		if (currentSegment == null) {
			startLap();
		}
		paused = false;
		long now = now();
		ArrayList<TimeSegment> timeSegments = training.getTimeSegments();
		// Opens a time segment whose end pauseRecording fills in later.
		timeSegments.add(new TimeSegment(now, 0));
		for (ValueAverager tracker : trackers) {
			tracker.resume(now);
		}
		lapTracker.resume(now);
		rideTracker.resume(now);
		// Running the tick at once sends the time tick, opens the first segment if needed, and
		// starts the 500 ms loop.
		tickRunnable.run();
	}

	/**
	 * Resets only the four lap averagers and the lap distance tracker; the ride values keep
	 * counting.
	 */
	private void startLap() {
		lapStartTime = now();
		trackers[LAP_POWER].reset();
		trackers[LAP_CADENCE].reset();
		trackers[LAP_SPEED].reset();
		trackers[LAP_HEART_RATE].reset();
		lapTracker.reset();
	}

	/**
	 * Builds a Lap from the lap trackers, appends it to the training and writes a LapMesg whose
	 * index is its position; durations go from milliseconds to seconds by dividing by 1000. Needs
	 * the FIT writer, so it only runs during a ride.
	 */
	private void closeLap() {
		long now = now();
		lapTracker.pause(now);
		Lap lap = new Lap();
		lap.setTimerDuration(lapTracker.getActiveTime(now));
		lap.setElapsedDuration(lapTracker.getTotalTime(now));
		lap.setDistance(lapTracker.getDistance());
		lap.setWork(getLapWork());
		lap.setMaxHeartRate((int) trackers[LAP_HEART_RATE].getMax());
		lap.setMaxCadence((int) trackers[LAP_CADENCE].getMax());
		lap.setMaxPower((int) trackers[LAP_POWER].getMax());
		lap.setMaxSpeed(trackers[LAP_SPEED].getMax());
		lap.setAverageSpeed(lapTracker.getAverageSpeed());
		lap.setAverageHeartRate(trackers[LAP_HEART_RATE].getAverage());
		lap.setAverageCadence(trackers[LAP_CADENCE].getAverage());
		lap.setAveragePower(trackers[LAP_POWER].getAverage());
		lap.setTSS(toTss(lap.getWork()));

		ArrayList<Lap> laps = training.getLaps();
		laps.add(lap);

		LapMesg lapMessage = new LapMesg();
		lapMessage.setTimestamp(new DateTime(new Date()));
		lapMessage.setMessageIndex(laps.size() - 1);
		lapMessage.setStartTime(new DateTime(new Date(lapStartTime)));
		lapMessage.setTotalElapsedTime(lap.getElapsedDuration() / 1000.0f);
		lapMessage.setTotalTimerTime(lap.getTimerDuration() / 1000.0f);
		lapMessage.setSport(Sport.CYCLING);
		lapMessage.setLapTrigger(LapTrigger.TIME);
		lapMessage.setAvgHeartRate((short) lap.getAverageHeartRate());
		lapMessage.setMaxHeartRate((short) lap.getMaxHeartRate());
		lapMessage.setAvgSpeed((float) lap.getAverageSpeed());
		lapMessage.setMaxSpeed((float) lap.getMaxSpeed());
		lapMessage.setAvgPower((int) lap.getAveragePower());
		lapMessage.setMaxPower(lap.getMaxPower());
		lapMessage.setAvgCadence((short) lap.getAverageCadence());
		lapMessage.setMaxCadence((short) lap.getMaxCadence());
		lapMessage.setTotalDistance((float) lap.getDistance());

		fileWriter.write(lapMessage);
	}

	/**
	 * Depends on the training created in startRide, so it is only valid once a ride has started.
	 */
	public int getElapsedTime() {
		return (int) training.getRelativeTime(now());
	}

	/**
	 * Set by the sample handlers when they change sampleBuffer while recording, cleared after the
	 * tick writes the record.
	 */
	private boolean dirty;

	@SuppressLint("StringFormatInvalid")
	private String formatTargetLabel(Segment.Target target, int duration) {
		String formatDuration = Segment.LengthDuration.format(duration);
		String label = null;
		if (target instanceof Segment.TargetFTP) {
			label = getString(R.string.format_interval_ftp, ((Segment.TargetFTP) target).ftp, formatDuration);
		} else if (target instanceof Segment.TargetFTPRamp) {
			label = getString(R.string.format_interval_ftp_ramp, ((Segment.TargetFTPRamp) target).ftpFrom, ((Segment.TargetFTPRamp) target).ftpTo, formatDuration);
		} else if (target instanceof Segment.TargetPower) {
			label = getString(R.string.format_interval_power, ((Segment.TargetPower) target).power, formatDuration);
		} else if (target instanceof Segment.TargetPowerRamp) {
			label = getString(R.string.format_interval_power_ramp, ((Segment.TargetPowerRamp) target).powerFrom, ((Segment.TargetPowerRamp) target).powerTo, formatDuration);
		} else if (target instanceof Segment.TargetGrade) {
			label = getString(R.string.format_interval_grade, String.valueOf(((Segment.TargetGrade) target).grade), formatDuration);
		} else if (target instanceof Segment.TargetGradeRamp) {
			label = getString(R.string.format_interval_grade_ramp, String.valueOf(((Segment.TargetGradeRamp) target).gradeFrom), String.valueOf(((Segment.TargetGradeRamp) target).gradeTo), formatDuration);
		}
		return label;
	}

	private void notifyTimeListeners() {
		int elapsed = getElapsedTime();
		for (RideListener listener : listeners) {
			listener.onTimeTick(elapsed);
		}
	}

	/**
	 * With recorded time above zero, saves the training and the workout and completes the FIT file
	 * with any pending record and the Session and Activity messages; otherwise it closes the
	 * writer and deletes the file, so a ride stopped before any time counted leaves no data file.
	 */
	private void finishTraining() {
		Date stopTime = new Date();
		training.setDateStop(stopTime);

		if (getElapsedTime() > 0) {
			// save training
			database.saveTraining(training);
			database.saveTrainingWorkout(training, workout);

			if (fileWriter != null) {
				if (dirty) {
					sampleBuffer.setTimestamp(new DateTime(new Date(now())));
					fileWriter.write(sampleBuffer);
				}

				SessionMesg sessionMessage = new SessionMesg();
				sessionMessage.setTimestamp(new DateTime(stopTime));
				sessionMessage.setStartTime(new DateTime(training.getDateStart()));
				// Elapsed time is the wall-clock span from start to stop, while timer time is the
				// recorded time only.
				sessionMessage.setTotalElapsedTime((training.getDateStop().getTime() - training.getDateStart().getTime()) / 1000f);
				sessionMessage.setTotalTimerTime(getElapsedTime() / 1000f);
				sessionMessage.setSport(Sport.CYCLING);
				sessionMessage.setFirstLapIndex(0);
				sessionMessage.setNumLaps(training.getLaps().size());
				sessionMessage.setTrigger(SessionTrigger.ACTIVITY_END);
				fileWriter.write(sessionMessage);

				ActivityMesg activityMessage = new ActivityMesg();
				activityMessage.setTimestamp(new DateTime(stopTime));
				activityMessage.setNumSessions(1);
				activityMessage.setType(Activity.MANUAL);
				fileWriter.write(activityMessage);

				fileWriter.close();
			}
		} else {
			if (fileWriter != null) {
				fileWriter.close();
			}
			File trainingDataFile = database.getTrainingDataFile(training.getProfileId(), training.getId());
			trainingDataFile.delete();
		}
	}

	/**
	 * Tapping the notification opens Ride with its parent back stack; the text shows the finished
	 * total, the paused elapsed time, or the current target with live power, heart rate, speed and
	 * cadence.
	 */
	private void updateNotification() {
		String contentTitle, contentText;
		TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
		taskStackBuilder.addParentStack(Ride.class);
		Intent intent = new Intent(this, Ride.class);
		taskStackBuilder.addNextIntent(intent);
		PendingIntent resultPendingIntent = taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

		if (currentSegment == null) {
			contentTitle = getString(R.string.training_done);
			contentText = Segment.LengthDuration.format(workout.getTotalDuration());
		} else if (paused) {
			contentTitle = getString(R.string.notif_paused_title);
			contentText = getString(R.string.notif_paused_content, Segment.LengthDuration.format(getElapsedTime()), Segment.LengthDuration.format(workout.getTotalDuration()));
		} else {
			int segmentRemaining = workout.getSegmentEnd(currentSegment) - getElapsedTime();
			contentTitle = formatTargetLabel(currentSegment.getTarget(), segmentRemaining);
			contentText = getString(R.string.notif_running_content, String.valueOf(getPower()), String.valueOf(getHeartRate()), units.formatSpeed(getSpeed()) + " " + getString(units == Units.METRIC ? R.string.unit_kmh : R.string.unit_mph), String.valueOf(getCadence()));
		}
		Notification notification = new Notification.Builder(this)
				.setContentTitle(contentTitle)
				.setContentText(contentText)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
				.setContentIntent(resultPendingIntent)
				.build();
		// A fixed id makes each call replace the previous notification and lets cancelNotification
		// remove it.
		notificationManager.notify(R.string.app_name, notification);
	}

	private void cancelNotification() {
		notificationManager.cancel(R.string.app_name);
	}

	/**
	 * Once a second while the workout is simulated, feeds fake samples through the same handlers
	 * as the sensors: heart rate 60 to 189, power 150 to 249 and cadence 90 to 99.
	 */
	private Runnable simulationRunnable = new Runnable() {
		@Override
		public void run() {
			double speed;
			if (paused) {
				speed = 0;
			} else {
				// 8m every sec = 28.8 km/h
				simulatedDistance += 8;
				speed = 8;
			}

			onSpeedSample(new DateTime(new Date()), simulatedDistance, speed);

			onHeartRateSample(60 + (int) (Math.random() * 130));

			onPowerSample(150 + (int) (Math.random() * 100));

			onCadenceSample(90 + (int) (Math.random() * 10));

			handler.postDelayed(simulationRunnable, 1000);
		}
	};

	public Segment getCurrentSegment() {
		return currentSegment;
	}

	public ConnectionState getHeartRateState() {
		return heartRateState;
	}

	public ConnectionState getTrainerState() {
		return trainerState;
	}

	public ConnectionState getCadenceState() {
		return cadenceState;
	}

	public RideStatus getRideStatus() {
		return rideStatus;
	}

	/**
	 * The getters below return the latest sample from the ride averagers, cast to int where the
	 * listener values are ints.
	 */
	public int getHeartRate() {
		return (int) trackers[RIDE_HEART_RATE].getLast();
	}

	public double getSpeed() {
		return trackers[RIDE_SPEED].getLast();
	}

	public int getCadence() {
		return (int) trackers[RIDE_CADENCE].getLast();
	}

	public int getPower() {
		return (int) trackers[RIDE_POWER].getLast();
	}

	public int getLapDistance() {
		return lapTracker.getDistance();
	}

	/**
	 * The weighted sum is divided by 1000 and truncated, so 1,234,567 gives 1234.
	 */
	public int getLapWork() {
		return (int) (trackers[LAP_POWER].getWeightedSum() / 1_000);
	}

	public int getWork() {
		return (int) (trackers[RIDE_POWER].getWeightedSum() / 1_000);
	}

	/**
	 * Integer arithmetic: 720000 of work at an FTP of 200 gives 100 * 720000 / 720000 = 100.
	 */
	private int toTss(int work) {
		return 100 * work / (profile.getFTP() * 3600);
	}

	public double getAverageHeartRate() {
		return trackers[RIDE_HEART_RATE].getAverage();
	}

	public double getAveragePower() {
		return trackers[RIDE_POWER].getAverage();
	}

	public double getAverageCadence() {
		return trackers[RIDE_CADENCE].getAverage();
	}

	public double getAverageSpeed() {
		return trackers[RIDE_SPEED].getAverage();
	}

	public DatedFloatArray getHeartRateData() {
		return heartRateData;
	}

	public DatedFloatArray getPowerData() {
		return powerData;
	}

	public DatedFloatArray getCadenceData() {
		return cadenceData;
	}

	public DatedFloatArray getSpeedData() {
		return speedData;
	}

	// ant+ management

	public void updateHeartRateConnection() {
		// A change of device in the profile, or a reset to NO_DEVICE after a lost connection,
		// triggers a reconnect.
		if (heartRateDeviceId != profile.getDeviceHeartRate()) {
			// Unsubscribes the data event before closing the old handle, so a late event from the
			// old device does not arrive after the switch.
			if (heartRateReleaseHandle != null) {
				if (heartRatePcc != null) {
					heartRatePcc.subscribeHeartRateDataEvent(null);
				}
				heartRateReleaseHandle.close();
				heartRateReleaseHandle = null;
			}
			heartRateDeviceId = profile.getDeviceHeartRate();
			if (heartRateDeviceId != Profile.NO_DEVICE) {
				connectHeartRate();
			}
		}
	}

	public void updateTrainerConnection() {
		// Same pattern as heart rate: clear both trainer subscriptions, close the handle and
		// connect the profile's trainer if one is set.
		if (trainerDeviceId != profile.getDeviceTrainer()) {
			if (trainerReleaseHandle != null) {
				if (trainerPcc != null) {
					AntPlusFitnessEquipmentPcc.TrainerMethods trainerMethods = trainerPcc.getTrainerMethods();
					trainerMethods.subscribeCalculatedTrainerPowerEvent(null);
					trainerMethods.subscribeRawTrainerDataEvent(null);
				}
				trainerReleaseHandle.close();
				trainerReleaseHandle = null;
			}
			trainerDeviceId = profile.getDeviceTrainer();
			if (trainerDeviceId != Profile.NO_DEVICE) {
				connectTrainer();
			}
		}
	}

	public void updateCadenceConnection() {
		// Same pattern as heart rate, for the cadence sensor.
		if (cadenceDeviceId != profile.getDeviceCadence()) {
			if (cadenceReleaseHandle != null) {
				if (cadencePcc != null) {
					cadencePcc.subscribeCalculatedCadenceEvent(null);
				}
				cadenceReleaseHandle.close();
				cadenceReleaseHandle = null;
			}
			cadenceDeviceId = profile.getDeviceCadence();
			if (cadenceDeviceId != Profile.NO_DEVICE) {
				connectCadence();
			}
		}
	}

	private void setHeartRateState(ConnectionState state) {
		heartRateState = state;
		for (RideListener l : listeners) {
			l.onHeartRateStateChanged(heartRateState);
		}
		// Resetting the id to NO_DEVICE makes updateHeartRateConnection see a mismatch with the
		// profile and reconnect. Retries only happen during a ride.
		if (heartRateState == ConnectionState.NOT_CONNECTED) {
			heartRateDeviceId = Profile.NO_DEVICE;
			// we lost the connection, try to reconnect in 2 seconds
			if (rideStatus == RideStatus.RUNNING || rideStatus == RideStatus.PAUSED) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// The status is checked again when the retry runs, so a ride stopped
						// within the 2 s does not reconnect.
						if (rideStatus == RideStatus.RUNNING || rideStatus == RideStatus.PAUSED) {
							updateHeartRateConnection();
						}
					}
				}, 2_000);
			}
		}
	}

	/**
	 * Same reconnect rule as heart rate: NOT_CONNECTED clears the id and, during a ride, retries
	 * after 2 s.
	 */
	private void setTrainerState(ConnectionState state) {
		trainerState = state;
		for (RideListener l : listeners) {
			l.onTrainerStateChanged(trainerState);
		}
		if (trainerState == ConnectionState.NOT_CONNECTED) {
			trainerDeviceId = Profile.NO_DEVICE;
			// we lost the connection, try to reconnect in 2 seconds
			if (rideStatus == RideStatus.RUNNING || rideStatus == RideStatus.PAUSED) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (rideStatus == RideStatus.RUNNING || rideStatus == RideStatus.PAUSED) {
							updateTrainerConnection();
						}
					}
				}, 2_000);
			}
		}
	}

	/**
	 * Same reconnect rule as heart rate, for the cadence sensor.
	 */
	private void setCadenceState(ConnectionState state) {
		cadenceState = state;
		for (RideListener l : listeners) {
			l.onCadenceStateChanged(cadenceState);
		}
		if (cadenceState == ConnectionState.NOT_CONNECTED) {
			cadenceDeviceId = Profile.NO_DEVICE;
			// we lost the connection, try to reconnect in 2 seconds
			if (rideStatus == RideStatus.RUNNING || rideStatus == RideStatus.PAUSED) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (rideStatus == RideStatus.RUNNING || rideStatus == RideStatus.PAUSED) {
							updateCadenceConnection();
						}
					}
				}, 2_000);
			}
		}
	}

	/**
	 * Clearing the id as well as the handle lets a later setProfile connect again.
	 */
	private void releaseHeartRate() {
		if (heartRateReleaseHandle != null) {
			heartRateReleaseHandle.close();
			heartRateReleaseHandle = null;
			heartRateDeviceId = Profile.NO_DEVICE;
		}
	}

	private void releaseTrainer() {
		if (trainerReleaseHandle != null) {
			trainerReleaseHandle.close();
			trainerReleaseHandle = null;
			trainerDeviceId = Profile.NO_DEVICE;
		}
	}

	private void releaseCadence() {
		if (cadenceReleaseHandle != null) {
			cadenceReleaseHandle.close();
			cadenceReleaseHandle = null;
			cadenceDeviceId = Profile.NO_DEVICE;
		}
	}

	/**
	 * The state is set to CONNECTING before the request; the result arrives through
	 * heartRateAccessReceiver.
	 */
	private void connectHeartRate() {
		setHeartRateState(ConnectionState.CONNECTING);
		heartRateReleaseHandle = AntPlusHeartRatePcc.requestAccess(this, profile.getDeviceHeartRate(), 0, heartRateAccessReceiver, heartRateStateReceiver);
	}

	private void connectCadence() {
		setCadenceState(ConnectionState.CONNECTING);
		// The boolean asks for a combined speed and cadence sensor when the profile stores that
		// device type.
		cadenceReleaseHandle = AntPlusBikeCadencePcc.requestAccess(this, profile.getDeviceCadence(), 0, profile.getDeviceCadenceType() == DeviceType.BIKE_SPDCAD, cadenceAccessReceiver, cadenceStateReceiver);
	}

	private void connectTrainer() {
		setTrainerState(ConnectionState.CONNECTING);
		// The equipment state receiver passed here is what drives pedalState and automatic pause.
		trainerReleaseHandle = AntPlusFitnessEquipmentPcc.requestNewOpenAccess(this, profile.getDeviceTrainer(), 0, trainerAccessReceiver, trainerStateReceiver, equipmentStateReceiver);
	}

	// heart rate sensor
	AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc> heartRateAccessReceiver = new AntPluginPcc.IPluginAccessResultReceiver() {
		@Override
		public void onResultReceived(AntPluginPcc pcc, RequestAccessResult result, DeviceState dst) {
			handleHeartRateAccess((AntPlusHeartRatePcc) pcc, result, dst);
		}

		@SuppressWarnings("unchecked")
		public void handleHeartRateAccess(final AntPlusHeartRatePcc pcc, final RequestAccessResult accessResult, DeviceState deviceState) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					switch (accessResult) {
					case SUCCESS:
						heartRatePcc = pcc;
						heartRatePcc.subscribeHeartRateDataEvent(heartRateDataReceiver);
						setHeartRateState(ConnectionState.CONNECTED);
						break;
					default:
						setHeartRateState(ConnectionState.NOT_CONNECTED);
						for (RideListener listener : listeners) {
							listener.onAccessResult(accessResult);
						}

						if (heartRateReleaseHandle != null) {
							heartRateReleaseHandle.close();
							heartRateReleaseHandle = null;
						}
						break;
					}
				}
			});
		}
	};

	AntPluginPcc.IDeviceStateChangeReceiver heartRateStateReceiver = new AntPluginPcc.IDeviceStateChangeReceiver() {
		@Override
		public void onDeviceStateChange(final DeviceState deviceState) {
			// Only DEAD and CLOSED count as a lost link; every other device state is ignored.
			if (deviceState == DeviceState.DEAD || deviceState == DeviceState.CLOSED) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						setHeartRateState(ConnectionState.NOT_CONNECTED);
					}
				});
			}
		}
	};

	AntPlusHeartRatePcc.IHeartRateDataReceiver heartRateDataReceiver = new AntPlusHeartRatePcc.IHeartRateDataReceiver() {
		@Override
		public void onNewHeartRateData(long timestamp, EnumSet<EventFlag> eventFlags, final int heartRate, long heartBeatCount, BigDecimal heartBeatEventTime, final AntPlusHeartRatePcc.DataState dataState) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					int hr;
					// Any data state other than live or initial becomes -1, which
					// onHeartRateSample drops entirely.
					if (dataState == AntPlusHeartRatePcc.DataState.LIVE_DATA || dataState == AntPlusHeartRatePcc.DataState.INITIAL_VALUE) {
						hr = heartRate;
					} else {
						hr = -1;
					}
					onHeartRateSample(hr);
				}
			});
		}
	};

	// cadence sensor
	AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeCadencePcc> cadenceAccessReceiver = new AntPluginPcc.IPluginAccessResultReceiver() {
		@Override
		public void onResultReceived(AntPluginPcc pcc, RequestAccessResult result, DeviceState dst) {
			handleCadenceAccess((AntPlusBikeCadencePcc) pcc, result, dst);
		}

		@SuppressWarnings("unchecked")
		public void handleCadenceAccess(final AntPlusBikeCadencePcc pcc, final RequestAccessResult accessResult, DeviceState deviceState) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					switch (accessResult) {
					case SUCCESS:
						cadencePcc = pcc;
						cadencePcc.subscribeCalculatedCadenceEvent(cadenceReceiver);
						setCadenceState(ConnectionState.CONNECTED);
						break;
					default:
						setCadenceState(ConnectionState.NOT_CONNECTED);
						for (RideListener listener : listeners) {
							listener.onAccessResult(accessResult);
						}

						if (cadenceReleaseHandle != null) {
							cadenceReleaseHandle.close();
							cadenceReleaseHandle = null;
						}
						break;
					}
				}
			});
		}
	};

	AntPluginPcc.IDeviceStateChangeReceiver cadenceStateReceiver = new AntPluginPcc.IDeviceStateChangeReceiver() {
		@Override
		public void onDeviceStateChange(final DeviceState deviceState) {
			if (deviceState == DeviceState.DEAD || deviceState == DeviceState.CLOSED) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						setCadenceState(ConnectionState.NOT_CONNECTED);
					}
				});
			}
		}
	};

	AntPlusBikeCadencePcc.ICalculatedCadenceReceiver cadenceReceiver = new AntPlusBikeCadencePcc.ICalculatedCadenceReceiver() {
		@Override
		public void onNewCalculatedCadence(long timestamp, EnumSet<EventFlag> eventFlags, final BigDecimal cadence) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// intValue drops the fraction of the calculated cadence.
					onCadenceSample(cadence.intValue());
				}
			});
		}
	};

	// trainer
	private AntPluginPcc.IPluginAccessResultReceiver<AntPlusFitnessEquipmentPcc> trainerAccessReceiver = new AntPluginPcc.IPluginAccessResultReceiver() {
		@Override
		public void onResultReceived(AntPluginPcc pcc, RequestAccessResult result, DeviceState dst) {
			handleTrainerAccess((AntPlusFitnessEquipmentPcc) pcc, result, dst);
		}

		@SuppressWarnings("unchecked")
		public void handleTrainerAccess(final AntPlusFitnessEquipmentPcc pcc, final RequestAccessResult accessResult, DeviceState deviceState) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					switch (accessResult) {
					case SUCCESS:
						trainerPcc = pcc;
						// Subscribes to general data for speed and distance, calculated power, and
						// raw data for cadence, then sends the rider setup.
						trainerPcc.subscribeGeneralFitnessEquipmentDataEvent(trainerDataReceiver);
						AntPlusFitnessEquipmentPcc.TrainerMethods trainerMethods = trainerPcc.getTrainerMethods();
						trainerMethods.subscribeCalculatedTrainerPowerEvent(trainerPowerReceiver);
						trainerMethods.subscribeRawTrainerDataEvent(rawTrainerReceiver);

						AntPlusFitnessEquipmentPcc.UserConfiguration userConfig = new AntPlusFitnessEquipmentPcc.UserConfiguration();
						userConfig.bicycleWeight = new BigDecimal(profile.getBikeWeight());
						userConfig.userWeight = new BigDecimal(profile.getBodyWeight());
						// The circumference is divided by 1000·π, so 2100 gives a diameter of
						// about 0.668.
						userConfig.bicycleWheelDiameter = new BigDecimal(profile.getWheelCircumference() / (1000 * Math.PI));
						// When this request finishes, userConfigFinishedReceiver sends the current
						// target.
						trainerPcc.requestSetUserConfiguration(userConfig, userConfigFinishedReceiver);

						setTrainerState(ConnectionState.CONNECTED);
						break;
					default:
						setTrainerState(ConnectionState.NOT_CONNECTED);
						for (RideListener listener : listeners) {
							listener.onAccessResult(accessResult);
						}

						if (trainerReleaseHandle != null) {
							trainerReleaseHandle.close();
							trainerReleaseHandle = null;
						}
						break;
					}
				}
			});
		}
	};

	private AntPluginPcc.IDeviceStateChangeReceiver trainerStateReceiver = new AntPluginPcc.IDeviceStateChangeReceiver() {
		@Override
		public void onDeviceStateChange(final DeviceState deviceState) {
			if (deviceState == DeviceState.DEAD || deviceState == DeviceState.CLOSED) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						setTrainerState(ConnectionState.NOT_CONNECTED);
					}
				});
			}
		}
	};

	/**
	 * Only TRAINER events are used; repeated states are dropped, IN_USE means pedaling, and every
	 * other state means the rider stopped.
	 */
	private AntPlusFitnessEquipmentPcc.IFitnessEquipmentStateReceiver equipmentStateReceiver = new AntPlusFitnessEquipmentPcc.IFitnessEquipmentStateReceiver() {
		// don't care if the initial state is wrong (this way we will force a
		// change when receiving the very first event)
		private AntPlusFitnessEquipmentPcc.EquipmentState lastState;

		@Override
		public void onNewFitnessEquipmentState(long timestamp, EnumSet<EventFlag> eventFlags, AntPlusFitnessEquipmentPcc.EquipmentType equipmentType, final AntPlusFitnessEquipmentPcc.EquipmentState equipmentState) {
			if (equipmentType == AntPlusFitnessEquipmentPcc.EquipmentType.TRAINER) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (lastState != equipmentState) {
							lastState = equipmentState;
							// pause record if we stop pedalling
							if (equipmentState == AntPlusFitnessEquipmentPcc.EquipmentState.IN_USE) {
								if (pedalState == PedalState.PAUSED) {
									pedalState = PedalState.PEDALING;
									// Pedaling again resumes recording only if the user has not
									// paused the ride, and only if recording is paused (startRide records
									// before the first pedal stroke).
									if (rideStatus == RideStatus.RUNNING && paused) {
										resumeRecording();
									}
								}
							} else {
								if (pedalState == PedalState.PEDALING) {
									pedalState = PedalState.PAUSED;
									if (!paused) {
										pauseRecording();
									}
								}
							}
						}
					}
				});
			}
		}
	};

	AntPlusFitnessEquipmentPcc.IGeneralFitnessEquipmentDataReceiver trainerDataReceiver = new AntPlusFitnessEquipmentPcc.IGeneralFitnessEquipmentDataReceiver() {
		@Override
		public void onNewGeneralFitnessEquipmentData(long timestamp, EnumSet<EventFlag> eventFlags, BigDecimal elapsedTime, final long distanceTraveled, final BigDecimal currentSpeed, boolean virtualSpeed, int heartRate, AntPlusFitnessEquipmentPcc.HeartRateDataSource hrSource) {
			// Computed once, on the plugin's thread, from the first event; later device timestamps
			// are shifted by the same offset.
			if (clockOffset == 0) {
				// compute clock difference with device
				clockOffset = System.currentTimeMillis() - timestamp;
			}
			final DateTime time = new DateTime(new Date(clockOffset + timestamp));
			handler.post(new Runnable() {
				@Override
				public void run() {
					onSpeedSample(time, distanceTraveled, currentSpeed.doubleValue());
				}
			});
		}
	};

	AntPlusFitnessEquipmentPcc.ICalculatedTrainerPowerReceiver trainerPowerReceiver = new AntPlusFitnessEquipmentPcc.ICalculatedTrainerPowerReceiver() {
		@Override
		public void onNewCalculatedTrainerPower(long timestamp, EnumSet<EventFlag> eventFlags, AntPlusFitnessEquipmentPcc.TrainerDataSource trainerDataSource, final BigDecimal power) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					onPowerSample(power.intValue());
				}
			});
		}
	};

	AntPlusFitnessEquipmentPcc.IRawTrainerDataReceiver rawTrainerReceiver = new AntPlusFitnessEquipmentPcc.IRawTrainerDataReceiver() {
		@Override
		public void onNewRawTrainerData(long timestamp, EnumSet<EventFlag> eventFlags, long updateEventCount, final int instantaneousCadence, int accumulatedPower, long instantaneousPower) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Raw trainer cadence is used only when no cadence sensor handle exists, that
					// is while none is configured or after a failed access.
					if (cadenceReleaseHandle == null) {
						onCadenceSample(instantaneousCadence);
					}
				}
			});
		}
	};

	/**
	 * Whatever the request status, after 1 s re-sends the current segment's target, or 0 W before
	 * the first segment, so a newly connected trainer gets the right load.
	 */
	AntPlusCommonPcc.IRequestFinishedReceiver userConfigFinishedReceiver = new AntPlusCommonPcc.IRequestFinishedReceiver() {
		@Override
		public void onNewRequestFinished(final RequestStatus requestStatus) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Segment.Target target;
					if (currentSegment != null) {
						target = currentSegment.getTarget();
					} else {
						target = new Segment.TargetPower(0);
					}
					applyTarget(target);
				}
			}, 1000);
		}
	};

	/**
	 * SUCCESS clears the pending target; a lost transmission retries after 4 s; any other failure
	 * leaves the target pending without a retry.
	 */
	AntPlusCommonPcc.IRequestFinishedReceiver targetFinishedReceiver = new AntPlusCommonPcc.IRequestFinishedReceiver() {
		@Override
		public void onNewRequestFinished(final RequestStatus status) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (status == RequestStatus.SUCCESS) {
						pendingTarget = null;
					} else if (status == RequestStatus.FAIL_DEVICE_TRANSMISSION_LOST) {
						handler.removeCallbacks(targetRetryRunnable);
						handler.postDelayed(targetRetryRunnable, 4_000);
					}
				}
			});
		}
	};

	/**
	 * With three sends allowed, the first retry drops the count to 2 and sends, the second to 1
	 * and sends, and the third reaches 0 and shows the failure toast instead.
	 */
	private Runnable targetRetryRunnable = new Runnable() {
		@Override
		public void run() {
			if (pendingTarget != null) {
				targetRetriesLeft--;
				if (targetRetriesLeft > 0) {
					sendPendingTarget();
				} else {
					Toast.makeText(TrainingService.this, "set target failed", Toast.LENGTH_LONG).show();
				}
			}
		}
	};

	/**
	 * Every 2 s recomputes the ramp value and sends it only when it changed and the ride is
	 * RUNNING, so a paused ride keeps its last target; it reposts itself until applyTarget removes
	 * it.
	 */
	private Runnable targetRampRunnable = new Runnable() {
		@Override
		public void run() {
			Segment.Target target = computeRampTarget();
			if (!target.equals(currentTarget) && rideStatus == RideStatus.RUNNING) {
				currentTarget = target;
				for (RideListener listener : listeners) {
					listener.onTargetChanged(currentTarget);
				}
				scheduleTarget(target);
			}
			handler.postDelayed(targetRampRunnable, 2_000);
		}
	};

	/**
	 * Cancels the ramp loop and retries of the previous target first; a ramp starts the loop at
	 * once, a flat target becomes current and is sent.
	 */
	private void applyTarget(Segment.Target target) {
		handler.removeCallbacks(targetRampRunnable);
		handler.removeCallbacks(targetRetryRunnable);
		if (target.isRamp()) {
			targetRampRunnable.run();
		} else {
			currentTarget = target;
			scheduleTarget(target);
		}
	}

	/**
	 * Any retry of an older target is cancelled so it cannot overwrite this one.
	 */
	private void scheduleTarget(Segment.Target target) {
		handler.removeCallbacks(targetRetryRunnable);
		pendingTarget = target;
		targetRetriesLeft = 3;
		sendPendingTarget();
	}

	/**
	 * Linear interpolation over the segment: an FTP ramp from 50 to 100 over 600 at time 150 gives
	 * 50 + 150 * 50 / 600 = 62.5, rounded to 63; grades are rounded to the nearest 0.5.
	 */
	private Segment.Target computeRampTarget() {
		int rampStartTime = workout.getSegmentStart(currentSegment);
		int rampTime = getElapsedTime() - rampStartTime;
		int rampDuration = ((Segment.LengthDuration)currentSegment.getLength()).duration;
		Segment.Target t = currentSegment.getTarget();
		Segment.Target newTarget;
		if (t instanceof Segment.TargetFTPRamp) {
			Segment.TargetFTPRamp r = (Segment.TargetFTPRamp) t;
			int newFtp = Math.round((r.ftpFrom + ((float)rampTime * (r.ftpTo-r.ftpFrom) / rampDuration)));
			newTarget = new Segment.TargetFTP(newFtp);
		} else if (t instanceof Segment.TargetPowerRamp) {
			Segment.TargetPowerRamp r = (Segment.TargetPowerRamp) t;
			int newPower = Math.round((r.powerFrom + ((float)rampTime * (r.powerTo-r.powerFrom) / rampDuration)));
			newTarget = new Segment.TargetPower(newPower);
		} else if (t instanceof Segment.TargetGradeRamp) {
			Segment.TargetGradeRamp r = (Segment.TargetGradeRamp) t;
			double newGrade = Math.round((r.gradeFrom + (rampTime * (r.gradeTo-r.gradeFrom) / rampDuration)) * 2) / 2.0;
			newTarget = new Segment.TargetGrade(newGrade);
		} else {
			throw new RuntimeException("unhandled target type");
		}

		return newTarget;
	}

	public Segment.Target getCurrentTarget() {
		return currentTarget;
	}

	/**
	 * Does nothing until the trainer is connected; userConfigFinishedReceiver sends the target
	 * after connecting. An FTP target becomes watts with integer division, so 75 of a 240 FTP
	 * gives 180; a grade is sent as track resistance.
	 */
	private void sendPendingTarget() {
		if (trainerPcc != null && pendingTarget != null) {
			if (pendingTarget instanceof Segment.TargetFTP) {
				Segment.TargetFTP ft = (Segment.TargetFTP) pendingTarget;
				BigDecimal bp = new BigDecimal(ft.ftp * profile.getFTP() / 100);
				trainerPcc.getTrainerMethods().requestSetTargetPower(bp, targetFinishedReceiver);
			} else if (pendingTarget instanceof Segment.TargetPower) {
				Segment.TargetPower pt = (Segment.TargetPower) pendingTarget;
				BigDecimal bp = new BigDecimal(pt.power);
				trainerPcc.getTrainerMethods().requestSetTargetPower(bp, targetFinishedReceiver);
			} else if (pendingTarget instanceof Segment.TargetGrade) {
				Segment.TargetGrade gt = (Segment.TargetGrade) pendingTarget;
				BigDecimal bp = new BigDecimal(gt.grade);
				trainerPcc.getTrainerMethods().requestSetTrackResistance(bp, null, targetFinishedReceiver);
			}
		}
	}

	// new data handling

	private void onPowerSample(int v) {
		if (v != -1) {
			long now = now();
			trackers[LAP_POWER].addSample(v, now);
			trackers[RIDE_POWER].addSample(v, now);

			if (!paused) {
				powerData.add(getElapsedTime(), v);

				if (fileWriter != null) {
					sampleBuffer.setPower(v);
					dirty = true;
				}
			}
		}
		for (RideListener listener : listeners) {
			// Adding 0.5 before the int cast rounds a non-negative average half up, so 180.5 shows
			// as 181.
			listener.onPowerChanged(v, (int) (trackers[LAP_POWER].getAverage() + 0.5), (int) trackers[LAP_POWER].getMax(), getLapWork(), getWork());
		}
	}

	private void onCadenceSample(int v) {
		if (v != -1) {
			long now = now();
			trackers[LAP_CADENCE].addSample(v, now);
			trackers[RIDE_CADENCE].addSample(v, now);

			if (!paused) {
				cadenceData.add(getElapsedTime(), v);
				if (fileWriter != null) {
					sampleBuffer.setCadence((short) v);
					dirty = true;
				}
			}
		}
		for (RideListener listener : listeners) {
			listener.onCadenceChanged(v, (int) (trackers[LAP_CADENCE].getAverage() + 0.5), (int) trackers[LAP_CADENCE].getMax());
		}
	}

	/**
	 * Speed and distance can each be -1 independently; the FIT record stores the ride tracker's
	 * distance rather than the raw device value.
	 */
	private void onSpeedSample(DateTime time, long distance, double speed) {
		long now = now();
		if (speed != -1) {
			trackers[LAP_SPEED].addSample(speed, now);
			trackers[RIDE_SPEED].addSample(speed, now);
		}
		if (distance != -1) {
			lapTracker.update(distance, now);
			rideTracker.update(distance, now);
		}
		int distanceRide = rideTracker.getDistance();
		for (RideListener listener : listeners) {
			listener.onSpeedChanged(speed, lapTracker.getAverageSpeed(), trackers[LAP_SPEED].getMax());
			listener.onDistanceChanged(lapTracker.getDistance(), distanceRide);
		}
		if (!paused) {
			if (speed != -1) {
				speedData.add(getElapsedTime(), (float) speed);
			}

			if (fileWriter != null) {
				sampleBuffer.setDistance((float)distanceRide);
				if (speed != -1) {
					sampleBuffer.setSpeed((float) speed);
				}
				dirty = true;
			}
		}
	}

	/**
	 * Unlike power and cadence, listeners are not called for a -1 heart rate.
	 */
	private void onHeartRateSample(int v) {
		if (v != -1) {
			long now = now();
			trackers[LAP_HEART_RATE].addSample(v, now);
			trackers[RIDE_HEART_RATE].addSample(v, now);

			if (!paused) {
				heartRateData.add(getElapsedTime(), v);
				if (fileWriter != null) {
					sampleBuffer.setHeartRate((short) v);
					dirty = true;
				}
			}
			for (RideListener listener : listeners) {
				listener.onHeartRateChanged(v, (int) (trackers[LAP_HEART_RATE].getAverage() + 0.5), (int) trackers[LAP_HEART_RATE].getMax());
			}
		}
	}
}
