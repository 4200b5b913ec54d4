/*
 * Lets the rider choose a profile and a workout, shows the connection state of the profile's heart
 * rate monitor, trainer and cadence sensor, and starts the ride. In onResume the activity starts
 * and binds to TrainingService. It registers a listener that repaints the three device buttons
 * whenever their states change, and it pushes the chosen profile and workout into the service
 * while bound. The profile, the workout and the serviceBound flag are shared by every callback,
 * and each service call here is guarded by serviceBound. If the service already has a ride under
 * way, or the rider presses start, control passes to the Ride activity and this one finishes.
 */
package net.aldaro.indoorcyclingworkout.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

import java.io.File;
import java.util.List;

import net.aldaro.indoorcyclingworkout.ICW;
import net.aldaro.indoorcyclingworkout.R;
import net.aldaro.indoorcyclingworkout.ant.AntAccessHelper;
import net.aldaro.indoorcyclingworkout.data.Database;
import net.aldaro.indoorcyclingworkout.data.Folder;
import net.aldaro.indoorcyclingworkout.data.Profile;
import net.aldaro.indoorcyclingworkout.data.Segment;
import net.aldaro.indoorcyclingworkout.data.Util;
import net.aldaro.indoorcyclingworkout.data.Workout;
import net.aldaro.indoorcyclingworkout.dialog.WorkoutPickerDialog;
import net.aldaro.indoorcyclingworkout.service.TrainingService;

public class RideSetup extends Activity implements View.OnClickListener {
    /**
     * The profile currently chosen in the spinner; its device ids decide each device button's
     * label and whether a click on that button does anything.
     */
    private Profile profile;
    /**
     * Stays null until the setWorkout call at the end of onCreate, which is the only place it is
     * assigned.
     */
    private Workout workout;

    private Spinner profileSpinner;
    private Button workoutButton;
    private Button heartRateButton;
    private Button trainerButton;
    private Button cadenceButton;
    private Button startPortButton;
    private Button startLandButton;
    private View editProfileView;
    private View editWorkoutView;
    private View troubleshootView;

    /**
     * Only meaningful while serviceBound is true; it is set in onServiceConnected.
     */
    private TrainingService trainingService;
    private boolean serviceBound = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ICW icw = ICW.from(this);
        profile = icw.getProfile();

        Database database = icw.getDatabase();
        // A null id, as sent by launch(context, null), selects a free ride instead of a stored
        // workout.
        String workoutId = getIntent().getStringExtra("i");
        // This local shadows the field; the field receives its value only through setWorkout at
        // the end of onCreate.
        Workout workout;
        if(workoutId == null) { // request a free ride
            // The free ride is built in memory in the custom workouts folder under the fixed
            // free-ride id, with two segments that both target power 120; only the first carries a
            // name, the hint text.
            workout = database.newWorkout(database.getBuiltinWorkoutFolder(Database.WORKOUT_DIR_CUSTOM).getDirectory(), Database.WORKOUT_ID_FREE_RIDE);
            workout.setName(getString(R.string.ride_setup_free_ride));
            List<Segment> segments = workout.getSegments();
            segments.add(new Segment(getString(R.string.ride_setup_free_ride_hint), Segment.LengthDuration.from(0, 5, 0), new Segment.TargetPower(120)));
            segments.add(new Segment(null, Segment.LengthDuration.from(0, 55, 0), new Segment.TargetPower(120)));
        } else {
            workout = database.getWorkoutById(workoutId);
           }

        setContentView(R.layout.activity_ride_setup);

        profileSpinner = (Spinner) findViewById(R.id.ride_setup_profile_value);
        workoutButton = (Button) findViewById(R.id.ride_setup_workout_value);

        heartRateButton = (Button) findViewById(R.id.ride_setup_device_heart_rate);
        trainerButton = (Button) findViewById(R.id.ride_setup_device_trainer);
        cadenceButton = (Button) findViewById(R.id.ride_setup_device_cadence);

        startPortButton = (Button) findViewById(R.id.ride_setup_start_port);
        startLandButton = (Button) findViewById(R.id.ride_setup_start_land);

        editProfileView = findViewById(R.id.ride_setup_edit_profile);
        editWorkoutView = findViewById(R.id.ride_setup_edit_workout);
        troubleshootView = findViewById(R.id.ride_setup_troubleshoot);

        
        heartRateButton.setOnClickListener(this);
        trainerButton.setOnClickListener(this);
        cadenceButton.setOnClickListener(this);
        startPortButton.setOnClickListener(this);
        startLandButton.setOnClickListener(this);
        editProfileView.setOnClickListener(this);
        editWorkoutView.setOnClickListener(this);
        troubleshootView.setOnClickListener(this);

        // Must run after the start buttons are looked up, since it hides one of them.
        applyOrientation(getResources().getConfiguration().orientation);

        final List<Profile> profiles = database.getProfiles();

        ArrayAdapter<Profile> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, profiles);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        profileSpinner.setAdapter(adapter);
        profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Profile newProfile = profiles.get(position);
                // Profiles are compared by reference, so reselecting the same object does nothing;
                // otherwise the new profile is checked for missing devices, saved through ICW and
                // handed to the service if it is bound.
                if(newProfile != profile) {
                    profile = newProfile;
                    checkDevices();
                    icw.setProfile(profile);
                    if(serviceBound) trainingService.setProfile(profile);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        // Preselects the current profile, then checkDevices runs once; a later selection event for
        // that same object is ignored by the reference check above.
        profileSpinner.setSelection(profiles.indexOf(profile));
        checkDevices();

        // With fewer than two profiles there is nothing to choose, so the whole profile group is
        // hidden.
        if(profiles.size() < 2) {
        	findViewById(R.id.ride_setup_profile_group).setVisibility(View.GONE);
        }

        workoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
            File directory = database.getWorkoutsDir();
		    // The picker is rooted at the workouts directory and opens there; folder selections
		    // are ignored.
		    new WorkoutPickerDialog(RideSetup.this, directory, directory, false, new WorkoutPickerDialog.OnWorkoutPickListener() {
                @Override
                public void onWorkoutSelected(Workout workout) {
                    // Only a workout that Util.canViewWorkout accepts replaces the current one.
                    if(Util.canViewWorkout(RideSetup.this, workout)) {
                        setWorkout(workout);
                    }
                }
                @Override
                public void onFolderSelected(Folder folder) {}
            }).show();
			}
		});

        // The service is not bound yet at this point, so it receives the workout later, in
        // syncWithService.
        setWorkout(workout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = new Intent(this, TrainingService.class);
        // Starting the service before binding keeps it alive after unbindService, which is why
        // onPause stops it explicitly when no ride has begun.
        startService(intent);
        bindService(intent, serviceConnection, Context.BIND_ABOVE_CLIENT);

        ICW.trackActivity(this);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            TrainingService.LocalBinder binder = (TrainingService.LocalBinder)service;
            trainingService = binder.getService();
            serviceBound = true;
            // The listener is registered before syncWithService reads the current states, so the
            // buttons are correct even before the first state-change event arrives.
            trainingService.addListener(trainingListener);
            syncWithService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            trainingService.removeListener(trainingListener);
        }
    };

    /**
     * Before a ride only the connection states and the ANT access result matter here, so the ride
     * data callbacks are left empty.
     */
    private TrainingService.RideListener trainingListener = new TrainingService.RideListener() {
        @Override
        public void onAccessResult(RequestAccessResult result) {
            // AntAccessHelper is given this activity along with the access result, so it can react
            // on screen.
            AntAccessHelper.handleAccessResult(RideSetup.this, result);
        }

        @Override
        public void onTrainerStateChanged(TrainingService.ConnectionState connectionState) {
            updateTrainerStatus(connectionState);
        }

        @Override
        public void onCadenceStateChanged(TrainingService.ConnectionState connectionState) {
            updateCadenceStatus(connectionState);
        }

        @Override
        public void onHeartRateStateChanged(TrainingService.ConnectionState connectionState) {
            updateHeartRateStatus(connectionState);
        }

        @Override
        public void onSpeedChanged(double current, double average, double maximum) {}

        @Override
        public void onTimeTick(int elapsedTime) {}

        @Override
        public void onDistanceChanged(int current, int total) {}

        @Override
        public void onHeartRateChanged(int current, int average, int maximum) {}

        @Override
        public void onPowerChanged(int current, int average, int maximum, int lapWork, int totalWork) {}

        @Override
        public void onCadenceChanged(int current, int average, int maximum) {}

        @Override
        public void onTargetChanged(Segment.Target target) {}

        @Override
        public void onSegmentChanged(Segment previous, Segment current) {}

        @Override
        public void onRideStatusChanged(TrainingService.RideStatus rideStatus) {}
    };

    @Override
    protected void onPause() {
        super.onPause();

        if(serviceBound) {
            // Unbinding happens on every pause, so the listener is removed first to keep device
            // updates from reaching a hidden activity.
            trainingService.removeListener(trainingListener);
            unbindService(serviceConnection);
            // The status is read through the kept reference after unbinding; if no ride has begun
            // the service is stopped, otherwise it keeps running for the Ride activity.
            if(trainingService.getRideStatus() == TrainingService.RideStatus.BEFORE_TO_START) {
                Intent intent = new Intent(this, TrainingService.class);
                stopService(intent);
            }
            serviceBound = false;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Swaps the visible start button when the orientation changes while this instance stays
        // alive.
        applyOrientation(newConfig.orientation);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The home action simply finishes, returning to the previous screen.
		if (id == android.R.id.home) {
			finish();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
	}

    /**
     * Passing null as workoutId opens the free ride set up in onCreate.
     */
    public static void launch(Context context, String workoutId) {
        Intent intent = new Intent(context, RideSetup.class);
        intent.putExtra("i", workoutId);
        context.startActivity(intent);
    }

    private void syncWithService() {
        if(trainingService.getRideStatus() != TrainingService.RideStatus.BEFORE_TO_START) {
            // the service already started, go to the ride activity
            Intent rideIntent = new Intent(this, Ride.class);
            startActivity(rideIntent);
            finish();
        } else {
            // the service is not started, initialize the values that need to be stored in it
            trainingService.setProfile(profile);
            // Reading the three states here paints the device buttons once after binding; after
            // that the listener keeps them current.
            trainingService.setWorkout(workout);
            updateHeartRateStatus(trainingService.getHeartRateState());
            updateTrainerStatus(trainingService.getTrainerState());
            updateCadenceStatus(trainingService.getCadenceState());
        }
    }

    private void setWorkout(Workout workout) {
        // On the first call the field is null; later calls compare ids, so picking a workout with
        // the id already shown changes nothing, even if it is a different object.
        if(this.workout == null || !workout.getId().equals(this.workout.getId())) {
            this.workout = workout;
            workoutButton.setText(this.workout.getName());

            if (serviceBound) {
                trainingService.setWorkout(this.workout);
            }

            // A ride simulation enables both start buttons at once; otherwise updateTrainerStatus
            // decides them from the trainer state, which can only be read while bound.
            if (workout.isRideSimulation()) {
                // update the UI now
                startPortButton.setEnabled(true);
                startLandButton.setEnabled(true);
            } else if(serviceBound) {
                // refresh the status now
                updateTrainerStatus(trainingService.getTrainerState());
            }
        }
    }

    /**
     * Maps a state to a string resource id for the button label; any state not listed yields 0.
     */
    private int getStatusText(TrainingService.ConnectionState connectionState) {
        switch(connectionState) {
            case CONNECTING:
                return R.string.ride_setup_device_connecting;
            case CONNECTED:
                return R.string.ride_setup_device_connected;
            case NOT_CONNECTED:
                return R.string.ride_setup_device_search_again;
        }
        return 0;
    }

    /**
     * Opaque ARGB text colours: blue while connecting, green when connected and red when not; any
     * other state yields 0.
     */
    private int getStatusColor(TrainingService.ConnectionState connectionState) {
        switch(connectionState) {
            case CONNECTING:
                return 0xff0000a0;
            case CONNECTED:
                return 0xff00a000;
            case NOT_CONNECTED:
                return 0xffa00000;
        }
        return 0;
    }

    private void updateHeartRateStatus(TrainingService.ConnectionState connectionState) {
        // A device id of NO_DEVICE means the profile has no heart rate monitor.
        if(profile.getDeviceHeartRate() == Profile.NO_DEVICE) {
            heartRateButton.setText(R.string.ride_setup_device_none);
            // The same red that getStatusColor uses for NOT_CONNECTED.
            heartRateButton.setTextColor(0xffa00000);
        } else {
            heartRateButton.setText(getStatusText(connectionState));
            heartRateButton.setTextColor(getStatusColor(connectionState));
        }
    }

    private void updateTrainerStatus(TrainingService.ConnectionState connectionState) {
        // Without a trainer, starting is allowed only for a ride simulation, whatever the
        // connection state.
        if(profile.getDeviceTrainer() == Profile.NO_DEVICE) {
            trainerButton.setText(R.string.ride_setup_device_none);
            trainerButton.setTextColor(0xffa00000);
            // a ride simulation needs no trainer
            startPortButton.setEnabled(workout.isRideSimulation());
            startLandButton.setEnabled(workout.isRideSimulation());
        } else {
            trainerButton.setText(getStatusText(connectionState));
            trainerButton.setTextColor(getStatusColor(connectionState));
            // Both start buttons are enabled only while the trainer is CONNECTED, or for a ride
            // simulation, which needs no trainer.
            startPortButton.setEnabled(connectionState == TrainingService.ConnectionState.CONNECTED || workout.isRideSimulation());
            startLandButton.setEnabled(connectionState == TrainingService.ConnectionState.CONNECTED || workout.isRideSimulation());
        }
    }

    private void updateCadenceStatus(TrainingService.ConnectionState connectionState) {
        // Same pattern as the heart rate button, but the cadence state has no effect on the start
        // buttons.
        if(profile.getDeviceCadence() == Profile.NO_DEVICE) {
            cadenceButton.setText(R.string.ride_setup_device_none);
            cadenceButton.setTextColor(0xffa00000);
        } else {
            cadenceButton.setText(getStatusText(connectionState));
            cadenceButton.setTextColor(getStatusColor(connectionState));
        }
    }

    /**
     * Exactly one start button is visible at a time: the landscape one in landscape, the portrait
     * one otherwise; both lead to the same start branch in onClick.
     */
    private void applyOrientation(int orientation) {
        if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
            startPortButton.setVisibility(View.GONE);
            startLandButton.setVisibility(View.VISIBLE);
        } else {
            startPortButton.setVisibility(View.VISIBLE);
            startLandButton.setVisibility(View.GONE);
        }
    }

    /**
     * Warns when a profile is selected: a missing heart rate monitor gets a long toast, and a
     * missing trainer gets a dialog that must be dismissed; the none label set here is applied
     * again, with its colour, by the update methods.
     */
    private void checkDevices() {
        if (profile.getDeviceHeartRate() == Profile.NO_DEVICE) {
            Toast.makeText(this, R.string.ride_setup_no_heart_rate, Toast.LENGTH_LONG).show();
            heartRateButton.setText(R.string.ride_setup_device_none);
        }

        if (profile.getDeviceTrainer() == Profile.NO_DEVICE) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.ride_setup_no_trainer)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            trainerButton.setText(R.string.ride_setup_device_none);
        }
    }

	@Override
	public void onClick(View v) {
        if(v == heartRateButton) {
            // Device buttons work as a retry: the service is asked to reconnect only when it is
            // bound, the profile has that device and its state is NOT_CONNECTED, so clicks while
            // connecting or connected are ignored.
            if(serviceBound && profile.getDeviceHeartRate() != Profile.NO_DEVICE && trainingService.getHeartRateState() == TrainingService.ConnectionState.NOT_CONNECTED) {
                trainingService.updateHeartRateConnection();
            }
        } else if(v == trainerButton) {
            if(serviceBound && profile.getDeviceTrainer() != Profile.NO_DEVICE && trainingService.getTrainerState() == TrainingService.ConnectionState.NOT_CONNECTED) {
                trainingService.updateTrainerConnection();
            }
        } else if(v == cadenceButton) {
            if(serviceBound && profile.getDeviceCadence() != Profile.NO_DEVICE && trainingService.getCadenceState() == TrainingService.ConnectionState.NOT_CONNECTED) {
                trainingService.updateCadenceConnection();
            }
        } else if(serviceBound && (v == startPortButton || v == startLandButton)) {
            // A workout with no segments cannot be ridden, so a short toast is shown instead.
            if(workout.getSegments().size() == 0) {
                Toast.makeText(this, R.string.rest_workout, Toast.LENGTH_SHORT).show();
            } else {
                ICW.trackAction(this, "Ride");
                // The ride is started in the service before the Ride activity opens, and this
                // activity finishes so that Back does not return to setup.
                trainingService.startRide();
                Intent rideIntent = new Intent(this, Ride.class);
                startActivity(rideIntent);
                finish();
            }
        } else if(v == editProfileView) {
            ProfileEditor.launch(this, profile.getId());
        } else if(v == editWorkoutView) {
            // The free ride exists only in memory under its fixed id, so it is not opened in the
            // designer.
            if(!workout.getId().equals(Database.WORKOUT_ID_FREE_RIDE)) {
                WorkoutDesigner.start(this, workout.getId(), workout.getDirectory());
            }
        } else if(v == troubleshootView) {
            AppDialogs.showTroubleshootDialog(this);
        }
	}
}
