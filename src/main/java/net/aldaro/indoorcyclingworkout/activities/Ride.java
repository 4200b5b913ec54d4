/*
 * Runs the live screen of an indoor ride driven by TrainingService. onCreate binds to the service,
 * and the binding arrives asynchronously. Once connected, the activity registers mRideListener and
 * refreshRide copies a snapshot of the current state into the views. From then on the listener
 * pushes ticks, sensor values, segment changes and status changes into the indicators and the two
 * workout charts. Target clicks are collected in mPendingTarget and sent one second after the last
 * click. When the ride stops, a dialog saves or discards the training, may upload it, and then
 * opens the analysis screen.
 */
package net.aldaro.indoorcyclingworkout.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

import java.util.ArrayList;

import net.aldaro.indoorcyclingworkout.ICW;
import net.aldaro.indoorcyclingworkout.R;
import net.aldaro.indoorcyclingworkout.data.Segment;
import net.aldaro.indoorcyclingworkout.data.Training;
import net.aldaro.indoorcyclingworkout.data.Units;
import net.aldaro.indoorcyclingworkout.data.Workout;
import net.aldaro.indoorcyclingworkout.dialog.SegmentDetailsDialog;
import net.aldaro.indoorcyclingworkout.service.TrainingService;
import net.aldaro.indoorcyclingworkout.strava.StravaAuth;
import net.aldaro.indoorcyclingworkout.trainingpeaks.TrainingPeaksAuth;
import net.aldaro.indoorcyclingworkout.views.RideIndicatorView;
import net.aldaro.indoorcyclingworkout.views.WorkoutView;

/**
 * Every button uses this activity as its click listener, and onClick tells them apart by comparing
 * view identity.
 */
public class Ride extends Activity implements View.OnClickListener {
	private Units mUnits;
	/**
	 * When true, the lap time shows time elapsed in the current segment; when false, it shows the
	 * time remaining, in parentheses. Tapping the time group toggles it and stores the choice in
	 * ICW.
	 */
	private boolean mCountUp;
	/**
	 * Set on touch down and cleared 10 s after touch up; while it is set, ticks do not recenter
	 * the chart.
	 */
	private boolean userScrolling;

	/**
	 * Null until onServiceConnected; the disconnect and unbind paths do not clear it.
	 */
	private TrainingService mTrainingService;
	/**
	 * True from onServiceConnected until an unbind or disconnect; onDestroy uses it to decide
	 * whether to unbind.
	 */
	private boolean mServiceBound = false;

	private Workout mWorkout;
	/**
	 * Read from the profile in refreshRide and used to turn percentage targets into watts.
	 */
	private int mFTP;

	private RideIndicatorView mPowerIndicator;
	private RideIndicatorView mCadenceIndicator;
	private RideIndicatorView mWorkIndicator;
	private RideIndicatorView mDistanceIndicator;
	private RideIndicatorView mSpeedIndicator;
	private RideIndicatorView mHeartRateIndicator;
	private View mTimeGroup;
	private TextView mLapTime;
	private TextView mTotalTime;
	private TextView mComment;

	private WorkoutView mWorkoutView;
	private WorkoutView mWorkoutSummaryView;

	private View mTargetGroup;
	private TextView mTargetLabel;
	private TextView mTargetValue;
	private View mTargetInc;
	private View mTargetDec;
	private View mNextSegment;
	private ImageButton mPause;
	private View mStop;

	/**
	 * Identity of the segment behind the open edit dialog, so onSegmentChanged can close the
	 * dialog when that segment ends; both fields return to null when the dialog is confirmed or
	 * cancelled.
	 */
	private Segment mEditedSegment;
	private Dialog mEditDialog;

	private Runnable clearScrollFlagRunnable = new Runnable() {
		@Override
		public void run() {
			userScrolling = false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the screen on for the whole ride.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		hideSystemUi();

		ICW app = ICW.from(this);
		mUnits = app.getUnits();
		mCountUp = app.isDisplayTimeElapsed();

		setContentView(R.layout.activity_ride);

		mPowerIndicator = (RideIndicatorView) findViewById(R.id.ride_indicator_power);
		mCadenceIndicator = (RideIndicatorView) findViewById(R.id.ride_indicator_cadence);
		mWorkIndicator = (RideIndicatorView) findViewById(R.id.ride_indicator_work);
		mDistanceIndicator = (RideIndicatorView) findViewById(R.id.ride_indicator_distance);
		mSpeedIndicator = (RideIndicatorView) findViewById(R.id.ride_indicator_speed);
		mHeartRateIndicator = (RideIndicatorView) findViewById(R.id.ride_indicator_heart_rate);
		mTimeGroup = findViewById(R.id.ride_indicator_time_group);
		mLapTime = (TextView) findViewById(R.id.ride_indicator_lap_time);
		mTotalTime = (TextView) findViewById(R.id.ride_indicator_total_time);
		mComment = (TextView) findViewById(R.id.ride_comment);

		mWorkoutView = (WorkoutView) findViewById(R.id.ride_workout);
		mWorkoutSummaryView = (WorkoutView) findViewById(R.id.ride_workout_summary);

		mTargetGroup = findViewById(R.id.ride_target_group);
		mTargetLabel = (TextView) findViewById(R.id.ride_target_label);
		mTargetValue = (TextView) findViewById(R.id.ride_target_value);
		mTargetInc = findViewById(R.id.ride_target_inc);
		mTargetDec = findViewById(R.id.ride_target_dec);
		mNextSegment = findViewById(R.id.ride_next_segment);
		mPause = (ImageButton) findViewById(R.id.ride_pause);
		mStop = findViewById(R.id.ride_stop);

		mWorkoutView.setListener(new WorkoutView.WorkoutListener() {
			@Override
			public void onSegmentTapped(Segment segment) {
				// Only segments that have not ended yet can be edited; with elapsed time 650 s, a
				// segment ending at 600 s is ignored.
				if(segment!=null && mWorkout.getSegmentEnd(segment)>mTrainingService.getElapsedTime()) {
					editSegment(segment);
				}
			}

			@Override
			public boolean onSegmentLongPressed(Segment segment) {
				// Returning true consumes the long press, and nothing else happens.
				return true;
			}

			@Override
			public void onSegmentDoubleTapped(Segment segment) {
				mWorkoutView.setHorizontalScaleMode(WorkoutView.HorizontalScale.FULL_SCALE);
			}

			@Override
			public void onRangeChanged(int from, int to) {
			}

			@Override public void onTouchDown() {
				userScrolling = true;
				// Cancels a pending clear from an earlier touch-up, so an old timer cannot end the
				// scroll state in the middle of a new drag.
				mWorkoutView.removeCallbacks(clearScrollFlagRunnable);
			}
			@Override public void onTouchUp() {
				// Automatic centering resumes 10000 ms after the finger lifts, unless another
				// touch comes first.
				mWorkoutView.postDelayed(clearScrollFlagRunnable, 10000);
			}
			@Override
			public void onSegmentsReordered() {}
		});

		mTargetGroup.setOnClickListener(this);
		mTargetInc.setOnClickListener(this);
		mTargetDec.setOnClickListener(this);
		mNextSegment.setOnClickListener(this);
		mPause.setOnClickListener(this);
		mStop.setOnClickListener(this);
		mTimeGroup.setOnClickListener(this);

		Intent intent = new Intent(this, TrainingService.class);
		// Binding by itself does not call onStartCommand; the service arrives later in
		// mServiceConnection.
		bindService(intent, mServiceConnection, Context.BIND_ABOVE_CLIENT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if(mServiceBound) {
			mTrainingService.removeListener(mRideListener);
			unbindService(mServiceConnection);
			// Stops the service only when the activity is really finishing and the ride is
			// stopped, so a recreated activity or a running ride leaves it alone.
			if(isFinishing() && mTrainingService.getRideStatus()== TrainingService.RideStatus.STOPPED) {
				Intent intent = new Intent(this, TrainingService.class);
				stopService(intent);
			}
			mServiceBound = false;
		} else if(mTrainingService == null) {
			// destroyed before the service connected: the bind from onCreate is still there
			unbindService(mServiceConnection);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		ICW.trackActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// An adjustment still waiting in mApplyTarget is not sent to the service once the activity
		// pauses.
		mTargetGroup.removeCallbacks(mApplyTarget);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes 1 and 2 match the StravaAuth and TrainingPeaksAuth launches in
		// uploadTraining. On success the upload is retried for that service only; otherwise the
		// flow goes straight to analysis.
		if(requestCode==1) {
			if(resultCode==RESULT_OK) {
				uploadTraining(true, false);
			} else {
				openAnalysis();
			}
		} else if(requestCode==2) {
			if(resultCode==RESULT_OK) {
				uploadTraining(false, true);
			} else {
				openAnalysis();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				navigateUpTo(new Intent(this, Main.class));
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast works only because the binder is TrainingService's local binder in the same
			// process.
			TrainingService.LocalBinder binder = (TrainingService.LocalBinder) service;
			mTrainingService = binder.getService();
			mServiceBound = true;
			// The listener is added before the snapshot in refreshRide, so updates that follow it
			// are not lost.
			mTrainingService.addListener(mRideListener);
			refreshRide();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mServiceBound = false;
			mTrainingService.removeListener(mRideListener);
		}
	};

	/**
	 * The four connection and access callbacks are empty; only ride data and status reach the
	 * views.
	 */
	private TrainingService.RideListener mRideListener = new TrainingService.RideListener() {
		@Override
		public void onAccessResult(RequestAccessResult result) {
		}

		@Override
		public void onTrainerStateChanged(TrainingService.ConnectionState connectionState) {
		}

		@Override
		public void onCadenceStateChanged(TrainingService.ConnectionState connectionState) {
		}

		@Override
		public void onHeartRateStateChanged(TrainingService.ConnectionState connectionState) {
		}

		@Override
		public void onTimeTick(int elapsedTime) {
			updateTime(elapsedTime);
			// The summary chart highlights the part already ridden, from 0 to the elapsed time.
			mWorkoutSummaryView.setSelectionRange(0,elapsedTime);
			mWorkoutView.refreshSeries();
			// The cursor shows ride averages taken from the service on each tick.
			mWorkoutView.setCursorValues((float) mTrainingService.getAverageHeartRate(), (float) mTrainingService.getAveragePower(), (float) mTrainingService.getAverageCadence(), (float) mTrainingService.getAverageSpeed());
			if(!userScrolling) {
				mWorkoutView.centerOnTime(elapsedTime);
			}
		}

		@Override
		public void onSegmentChanged(Segment previous, Segment current) {
			selectSegment(current);
			// Closes the editor if the segment being edited just ended, compared by identity.
			if(mEditDialog!=null && mEditedSegment==previous) {
				mEditDialog.dismiss();
			}
			// Clicks queued for the old segment are dropped; selectSegment has already cleared
			// mPendingTarget.
			mTargetGroup.removeCallbacks(mApplyTarget);
		}

		@Override
		public void onTargetChanged(Segment.Target target) {
			updateTargetDisplay(target);
		}

		@Override
		public void onHeartRateChanged(int current, int average, int maximum) {
			// The zone string from the profile goes in the secondary slot under the instant value.
			String heartRateZone = mTrainingService.getProfile().getHeartRateZone(current);
			mHeartRateIndicator.setInstantPrimary(current);
			mHeartRateIndicator.setInstantSecondary(heartRateZone);
			mHeartRateIndicator.setAverage(average);
			mHeartRateIndicator.setMaximum(maximum);
		}

		@Override
		public void onSpeedChanged(double current, double average, double maximum) {
			mSpeedIndicator.setInstantPrimary(current);
			mSpeedIndicator.setAverage(average);
			mSpeedIndicator.setMaximum(maximum);
		}

		@Override
		public void onPowerChanged(int current, int average, int maximum, int lapWork, int totalWork) {
			String powerZone = mTrainingService.getProfile().getPowerZone(current);
			mPowerIndicator.setInstantPrimary(current);
			mPowerIndicator.setInstantSecondary(powerZone);
			mPowerIndicator.setAverage(average);
			mPowerIndicator.setMaximum(maximum);
			// Lap work takes the primary slot and total work takes the maximum slot of the work
			// indicator.
			mWorkIndicator.setInstantPrimary(lapWork);
			mWorkIndicator.setMaximum(totalWork);
		}

		@Override
		public void onCadenceChanged(int current, int average, int maximum) {
			mCadenceIndicator.setInstantPrimary(current);
			mCadenceIndicator.setAverage(average);
			mCadenceIndicator.setMaximum(maximum);
		}

		@Override
		public void onDistanceChanged(int current, int total) {
			// As in refreshRide, which uses getLapDistance, the primary slot holds the lap value
			// and the maximum slot holds the total.
			mDistanceIndicator.setInstantPrimary(current);
			mDistanceIndicator.setMaximum(total);
		}

		@Override
		public void onRideStatusChanged(TrainingService.RideStatus newState) {
			Ride.this.onStateChanged(newState);
		}
	};

	private void refreshRide() {
		// mWorkout must be set before updateTime, which reads segment bounds from it.
		mWorkout = mTrainingService.getWorkout();

		// If the service has not started the ride, there is nothing to show, so the activity shows
		// a message and finishes.
		if(mTrainingService.getRideStatus() == TrainingService.RideStatus.BEFORE_TO_START) {
			new AlertDialog.Builder(this)
					.setMessage(R.string.canceled)
					.setPositiveButton(android.R.string.ok, null)
					.create()
					.show();
			finish();
			return;
		}

		updateTime(mTrainingService.getElapsedTime());

		// Only instant values are restored here; averages and maxima come with the next change
		// callbacks.
		mPowerIndicator.setInstantPrimary(mTrainingService.getPower());
		mCadenceIndicator.setInstantPrimary(mTrainingService.getCadence());
		mWorkIndicator.setInstantPrimary(mTrainingService.getLapWork());
		mDistanceIndicator.setInstantPrimary(mTrainingService.getLapDistance());
		mSpeedIndicator.setInstantPrimary(mTrainingService.getSpeed());
		mHeartRateIndicator.setInstantPrimary(mTrainingService.getHeartRate());

		mFTP = mTrainingService.getProfile().getFTP();

		mWorkoutView.setFTP(mFTP);
		mWorkoutView.setWorkout(mWorkout);
		mWorkoutView.setSeries(mTrainingService.getHeartRateData(), mTrainingService.getPowerData(), mTrainingService.getCadenceData(), mTrainingService.getSpeedData());

		mWorkoutSummaryView.setFTP(mFTP);
		mWorkoutSummaryView.setWorkout(mWorkout);

		// Brings the pause icon and next-segment button in line with the service status; a STOPPED
		// status also opens the finish dialog.
		onStateChanged(mTrainingService.getRideStatus());

		// Selecting last also sets the target display and clears any pending target.
		selectSegment(mTrainingService.getCurrentSegment());
	}

	/**
	 * For example, with a segment from 300 s to 600 s and elapsed time 420 s, count-up formats 120
	 * s and count-down formats 180 s inside parentheses. The total label reads elapsed time /
	 * workout duration.
	 */
	private void updateTime(int elapsedTime) {
		String timeHms;
		if(mCountUp) {
			int segmentStart = mWorkout.getSegmentStart(mTrainingService.getCurrentSegment());
			timeHms = Segment.LengthDuration.format(elapsedTime-segmentStart);
		} else {
			int segmentEnd = mWorkout.getSegmentEnd(mTrainingService.getCurrentSegment());
			timeHms = Segment.LengthDuration.format(segmentEnd - elapsedTime);
			timeHms = '(' + timeHms + ')';
		}

		mLapTime.setText(timeHms);

		String total = Segment.LengthDuration.format(elapsedTime) + " / " + Segment.LengthDuration.format(mWorkout.getTotalDuration());
		mTotalTime.setText(total);
	}

	private void selectSegment(Segment segment) {
		// The comment label changes only when the selection changes; for a null segment it keeps
		// its last text and visibility.
		if(segment!=mWorkoutView.getSelectedSegment()) {
			mWorkoutView.setSelectedSegment(segment);
			if(segment!=null) {
				String comment = segment.getComment();
				if(comment==null) {
					mComment.setVisibility(View.GONE);
				} else {
					mComment.setVisibility(View.VISIBLE);
					mComment.setText(comment);
				}
			}
		}

		updateTargetDisplay(segment==null?null:segment.getTarget());

		// Clears the pending adjustment, so the next click starts again from the new segment's
		// target.
		mPendingTarget = null;
	}

	/**
	 * Ramps show only their starting value. FTP targets use integer division, so 75% of an FTP of
	 * 250 shows "75% / 187W" (18750 / 100). Both FTP branches keep the default label.
	 */
	private void updateTargetDisplay(Segment.Target target) {
		int label = R.string.ride_target_ftp;
		String value;

		if(target==null) {
			label = R.string.ride_no_target;
			value = "-";
		} else if(target instanceof Segment.TargetPower) {
			value = ((Segment.TargetPower) target).power + "W";
			label = R.string.ride_target_power;
		} else if(target instanceof Segment.TargetPowerRamp) {
			value = ((Segment.TargetPowerRamp) target).powerFrom + "W";
			label = R.string.ride_target_power;
		} else if(target instanceof Segment.TargetGrade) {
			value = ((Segment.TargetGrade) target).grade + "%";
			label = R.string.ride_target_grade;
		} else if(target instanceof Segment.TargetGradeRamp) {
			value = ((Segment.TargetGradeRamp) target).gradeFrom + "%";
			label = R.string.ride_target_grade;
		} else if(target instanceof Segment.TargetFTP) {
			Segment.TargetFTP targetFTP = (Segment.TargetFTP) target;
			value = targetFTP.ftp + "% / " + (targetFTP.ftp *mFTP /100) + "W";
		} else if(target instanceof Segment.TargetFTPRamp) {
			Segment.TargetFTPRamp targetFTPRamp = (Segment.TargetFTPRamp) target;
			value = targetFTPRamp.ftpFrom + "% / " + (targetFTPRamp.ftpFrom *mFTP /100) + "W";
		} else {
			// Any other target type sets label 0 and value null.
			label = 0;
			value = null;
		}

		mTargetLabel.setText(label);
		mTargetValue.setText(value);
	}

	/**
	 * A copy of the current target that is being adjusted; it is null when no adjustment is
	 * pending.
	 */
	private Segment.Target mPendingTarget;
	/**
	 * Sends the pending target to the service, clears it, and redraws both charts.
	 */
	private Runnable mApplyTarget = new Runnable() {
		@Override
		public void run() {
			mTrainingService.setTarget(mPendingTarget);
			mPendingTarget = null;
			mWorkoutView.updateWorkout();
			mWorkoutSummaryView.updateWorkout();
		}
	};

	@Override
	public void onClick(View v) {
		// a tap before the service connects has nothing to act on
		if(mTrainingService == null) return;
		if(v==mTargetGroup) {
			// Tapping the target area opens the editor for the current segment.
			editSegment(mTrainingService.getCurrentSegment());
		} else if(v==mTargetDec || v==mTargetInc) {
			int delta = v==mTargetDec ? -1 : 1;
			if(mPendingTarget==null) {
				// The first click copies the segment's target, so the segment is untouched until
				// the apply runs. For ramps, the start value is replaced by the target the service
				// applies now; the cast assumes that target is the matching non-ramp type.
				mPendingTarget = mTrainingService.getCurrentSegment().getTarget().copy();
				if(mPendingTarget instanceof Segment.TargetPowerRamp) {
					((Segment.TargetPowerRamp) mPendingTarget).powerFrom = ((Segment.TargetPower)mTrainingService.getCurrentTarget()).power;
				} else if(mPendingTarget instanceof Segment.TargetGradeRamp) {
					((Segment.TargetGradeRamp) mPendingTarget).gradeFrom = ((Segment.TargetGrade)mTrainingService.getCurrentTarget()).grade;
				} else if(mPendingTarget instanceof Segment.TargetFTPRamp) {
					((Segment.TargetFTPRamp) mPendingTarget).ftpFrom = ((Segment.TargetFTP)mTrainingService.getCurrentTarget()).ftp;
				}
			}

			if(mPendingTarget instanceof Segment.TargetPower) {
				// Power moves in steps of 5 W. The guard is power >= 5 when lowering and power >=
				// -5 when raising, so 3 W is not lowered.
				int step = 5 * delta;
				Segment.TargetPower t = (Segment.TargetPower) mPendingTarget;
				if(t.power>=-step) {
					t.power += step;
				}
			} else if(mPendingTarget instanceof Segment.TargetPowerRamp) {
				int step = 5 * delta;
				Segment.TargetPowerRamp t = (Segment.TargetPowerRamp) mPendingTarget;
				// Each end of the ramp is checked and moved on its own, so one end can move while
				// the other stays.
				if(t.powerFrom>=-step) {
					t.powerFrom += step;
				}
				if(t.powerTo>=-step) {
					t.powerTo += step;
				}
			} else if(mPendingTarget instanceof Segment.TargetGrade) {
				// Grade moves in steps of 0.5. Lowering needs grade >= 0.5, and raising needs
				// grade >= -0.5, so a grade of -2 is not raised.
				float step = 0.5f*delta;
				Segment.TargetGrade t = (Segment.TargetGrade) mPendingTarget;
				if(t.grade>=-step) {
					t.grade += step;
				}
			} else if(mPendingTarget instanceof Segment.TargetGradeRamp) {
				Segment.TargetGradeRamp t = (Segment.TargetGradeRamp) mPendingTarget;
				float step = 0.5f*delta;
				if(t.gradeFrom>=-step) {
					t.gradeFrom += step;
				}
				if(t.gradeTo>=-step) {
					t.gradeTo += step;
				}
			} else if(mPendingTarget instanceof Segment.TargetFTP) {
				Segment.TargetFTP t = (Segment.TargetFTP) mPendingTarget;
				// FTP targets move by one percentage point, with the same guard rule as power.
				int step = 1*delta;
				if(t.ftp>=-step) {
					t.ftp += step;
				}
			} else if(mPendingTarget instanceof Segment.TargetFTPRamp) {
				Segment.TargetFTPRamp t = (Segment.TargetFTPRamp) mPendingTarget;
				int step = 1*delta;
				if(t.ftpFrom>=-step) {
					t.ftpFrom += step;
				}
				if(t.ftpTo>=-step) {
					t.ftpTo += step;
				}
			}

			// The label shows the pending value at once, before the service receives it.
			updateTargetDisplay(mPendingTarget);

			// the pending target is applied one second after the last click
			mTargetGroup.removeCallbacks(mApplyTarget);
			// Each click restarts the delay, so five quick clicks lead to one setTarget call. The
			// runnable is posted on mTargetGroup, so the removals in onPause and onSegmentChanged
			// reach the same queue.
			mTargetGroup.postDelayed(mApplyTarget, 1000);

		} else if(v==mNextSegment) {
			// After refreshSegment, both charts and the time labels are redrawn from the service.
			mTrainingService.refreshSegment();
			mWorkoutView.updateWorkout();
			mWorkoutSummaryView.updateWorkout();
			updateTime(mTrainingService.getElapsedTime());
		} else if(v==mPause) {
			// Any status other than RUNNING resumes.
			if(mTrainingService.getRideStatus()== TrainingService.RideStatus.RUNNING) {
				mTrainingService.pauseRide();
			} else {
				mTrainingService.resumeRide();
			}
		} else if(v==mStop) {
			if(mTrainingService.getRideStatus() == TrainingService.RideStatus.STOPPED) {
				// The ride is already stopped: the activity unregisters, unbinds and stops the
				// service itself, and sets mServiceBound to false so onDestroy does not unbind
				// again. The finish dialog still uses the mTrainingService reference.
				mTrainingService.removeListener(mRideListener);
				unbindService(mServiceConnection);
				Intent intent = new Intent(this, TrainingService.class);
				stopService(intent);
				mServiceBound = false;

				showFinishDialog();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.ride_confirm_stop);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// stopRide reports STOPPED through onRideStatusChanged, and onStateChanged
						// then opens the finish dialog.
						mTrainingService.stopRide();
					}
				});
				builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// Restores immersive mode after the user backs out of stopping.
						hideSystemUi();
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						hideSystemUi();
					}
				});
				builder.create().show();
			}
		} else if(v==mTimeGroup){
			mCountUp = !mCountUp;
			updateTime(mTrainingService.getElapsedTime());

			// Saves the mode, so the next ride starts in it.
			ICW.from(this).setDisplayTimeElapsed(mCountUp);
		}
	}

	private void onStateChanged(TrainingService.RideStatus newState) {
		switch(newState) {
			// Before the start there is nothing to change; in STOPPED the next-segment button
			// keeps its last enabled state.
			case BEFORE_TO_START:
				break;
			case RUNNING:
				mPause.setImageResource(R.drawable.ic_pause_black_48dp);
				mNextSegment.setEnabled(true);
				break;
			case PAUSED:
				mPause.setImageResource(R.drawable.ic_play_arrow_black_48dp);
				mNextSegment.setEnabled(false);
				break;
			case STOPPED:
				mPause.setImageResource(R.drawable.ic_play_arrow_black_48dp);
				showFinishDialog();
				break;
		}
	}

	private void showFinishDialog() {
		// Final, so the save and discard callbacks can use the same training object.
		final Training training = mTrainingService.getTraining();

		AppDialogs.TrainingDetailsListener listener = new AppDialogs.TrainingDetailsListener() {
			@Override
			public void onSave() {
				ICW app = ICW.from(Ride.this);
				// the service saved it before this dialog: keep the name and description
				app.getDatabase().saveTraining(training);
				boolean stravaAutoUpload = app.isStravaAutoUpload();
				boolean trainingPeaksAutoUpload = app.isTrainingPeaksAutoUpload();
				// Auto-upload settings decide whether to upload before analysis; analysis opens
				// after the upload completes.
				if(stravaAutoUpload || trainingPeaksAutoUpload) {
					uploadTraining(stravaAutoUpload, trainingPeaksAutoUpload);
				} else {
					openAnalysis();
				}
			}

			@Override
			public void onDiscard() {
				ICW app = ICW.from(Ride.this);
				// Discarding deletes the training and closes the screen without opening analysis.
				app.getDatabase().deleteTraining(training);
				finish();
			}
		};

		AppDialogs.showTrainingDetailsDialog(this, training, true, listener);
	}

	private void editSegment(Segment s) {
		final Segment originalSegment = s;
		// The dialog edits a copy, and the original is changed only on confirm.
		Segment modifiedSegment = new Segment(s);

		// for the current segment, ramps start from the target currently applied
		if(s==mTrainingService.getCurrentSegment()) {
			Segment.Target t = modifiedSegment.getTarget();
			Segment.Target rt = mTrainingService.getCurrentTarget();
			if(t instanceof Segment.TargetFTPRamp) {
				((Segment.TargetFTPRamp) t).ftpFrom = ((Segment.TargetFTP)rt).ftp;
			} else if(t instanceof Segment.TargetPowerRamp) {
				((Segment.TargetPowerRamp) t).powerFrom = ((Segment.TargetPower)rt).power;
			} else if(t instanceof Segment.TargetGradeRamp) {
				((Segment.TargetGradeRamp) t).gradeFrom = ((Segment.TargetGrade)rt).grade;
			}
		}

		mEditedSegment = originalSegment;

		mEditDialog = new SegmentDetailsDialog(this, null, modifiedSegment, false, new SegmentDetailsDialog.OnSegmentActionListener() {
			@Override
			public void onSegmentConfirmed(Segment edited, boolean restart) {
				// The running segment is updated through the service. Any other segment gets the
				// new length and target written in place, and the views are then redrawn from the
				// workout.
				if(originalSegment==mTrainingService.getCurrentSegment()) {
					mTrainingService.updateSegment(edited);
				} else {
					originalSegment.setLength(edited.getLength());
					originalSegment.setTarget(edited.getTarget());
				}
				mWorkoutView.updateWorkout();
				mWorkoutSummaryView.updateWorkout();
				updateTime(mTrainingService.getElapsedTime());

				mEditDialog = null;
				mEditedSegment = null;

				hideSystemUi();
			}

			@Override
			public void onSegmentCancelled() {
				mEditDialog = null;
				mEditedSegment = null;
				hideSystemUi();
			}
		});
		mEditDialog.show();
	}

	private void hideSystemUi() {
		int flags = 0;
		// API 19 and above use sticky immersive mode with layout flags. Older versions only hide
		// the navigation bar and enter full screen.
		if(Build.VERSION.SDK_INT >= 19) {
			flags = 0 | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		} else {
			flags = 0 | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_FULLSCREEN;
		}

		getWindow().getDecorView().setSystemUiVisibility(flags);
	}

	private void openAnalysis() {
		// The training is read before finish, and the analysis screen is opened with its profile
		// and training ids.
		Training training = mTrainingService.getTraining();
		finish();
		TrainingAnalysis.start(this, training.getProfileId(), training.getId());
	}

	private void uploadTraining(boolean strava, boolean trainingPeaks) {
		Training training = mTrainingService.getTraining();
		AppDialogs.UploadListener uploadListener = new AppDialogs.UploadListener() {
			@Override
			public void onComplete() {
				openAnalysis();
			}

			@Override
			public void onUnauthorized(boolean strava, boolean trainingPeaks) {
				// Only one authorization runs at a time, the first service taking priority. Its
				// request code lets onActivityResult retry the upload for that service alone.
				if(strava) {
					Intent intent = new Intent(Ride.this, StravaAuth.class);
					startActivityForResult(intent, 1);
				} else if(trainingPeaks) {
					Intent intent = new Intent(Ride.this, TrainingPeaksAuth.class);
					startActivityForResult(intent, 2);
				}
			}
		};

		// The upload helper takes a list, so the single training is wrapped in a list of one.
		ArrayList<Training> trainings = new ArrayList<>(1);
		trainings.add(training);
		AppDialogs.uploadTrainings(this, trainings, strava, trainingPeaks, uploadListener);
	}
}
