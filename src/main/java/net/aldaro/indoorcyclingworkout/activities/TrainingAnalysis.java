/*
 * Shows one recorded cycling training, with charts of its power, heart rate, cadence and speed
 * over the workout and a list of per-lap statistics. onCreate reads the training, its workout and
 * the profile from the database using the two intent extras, then wires the chart, cursor seek bar
 * and lap list to each other. The sample series are decoded from the training's FIT file on a
 * background task and handed to the chart once decoding succeeds. Segments of the workout and laps
 * of the training are matched by index throughout, so tapping a segment opens that lap's
 * statistics and picking a lap selects that segment. Uploads go through the shared upload dialogs,
 * and an auth screen is opened when a service reports that it is not authorized.
 */
package net.aldaro.indoorcyclingworkout.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garmin.fit.Decode;
import com.garmin.fit.MesgBroadcaster;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.RecordMesgListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import net.aldaro.indoorcyclingworkout.ICW;
import net.aldaro.indoorcyclingworkout.R;
import net.aldaro.indoorcyclingworkout.data.Database;
import net.aldaro.indoorcyclingworkout.data.DatedFloatArray;
import net.aldaro.indoorcyclingworkout.data.Lap;
import net.aldaro.indoorcyclingworkout.data.Profile;
import net.aldaro.indoorcyclingworkout.data.Segment;
import net.aldaro.indoorcyclingworkout.data.Training;
import net.aldaro.indoorcyclingworkout.data.Units;
import net.aldaro.indoorcyclingworkout.data.Util;
import net.aldaro.indoorcyclingworkout.data.Workout;
import net.aldaro.indoorcyclingworkout.service.FileProvider;
import net.aldaro.indoorcyclingworkout.strava.StravaAuth;
import net.aldaro.indoorcyclingworkout.trainingpeaks.TrainingPeaksAuth;
import net.aldaro.indoorcyclingworkout.views.WorkoutView;

public class TrainingAnalysis extends Activity {
    /**
     * CHARTS shows the chart group and LAPS shows the lap list; setMode switches between them and
     * the options menu offers only the mode not currently shown.
     */
    private enum ViewMode {CHARTS, LAPS }

    /**
     * Intent extra keys written by start and read in onCreate; both must be present for the
     * database lookups to find the training.
     */
    private static String EXTRA_PROFILE_ID = "i";
    private static String EXTRA_TRAINING_ID = "t";

    /**
     * Read by onPrepareOptionsMenu to decide which mode-switch item is visible.
     */
    private ViewMode mode;
    private boolean cursorShown;

    private Database database;
    private Training training;
    private Workout workout;
    private Profile profile;
    /**
     * Filled on the background thread in loadTrainingData and passed to workoutView only after
     * decoding returns true.
     */
    private DatedFloatArray powerData, heartRateData, cadenceData, speedData;

    private Units units;

    private View chartsGroup, lapsGroup;
    private WorkoutView workoutView, summaryWorkoutView;
    private View cursorGroup;
    private SeekBar cursorSeekBar;
    private ListView lapsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.overflowMenuHack(this);

        ICW app = ICW.from(this);
        database = app.getDatabase();
        units = app.getUnits();

        Intent intent= getIntent();
        String profileId = intent.getStringExtra(EXTRA_PROFILE_ID);
        String trainingId = intent.getStringExtra(EXTRA_TRAINING_ID);
        training = database.getTrainingById(profileId, trainingId);
        workout = database.getTrainingWorkout(training);
        profile = database.getProfileById(training.getProfileId());

        updateTitle();

        setContentView(R.layout.activity_trainings_analysis);

        chartsGroup = findViewById(R.id.training_group_charts);
        lapsGroup = findViewById(R.id.training_group_laps);

        workoutView = (WorkoutView) findViewById(R.id.training_workout);
        summaryWorkoutView = (WorkoutView) findViewById(R.id.training_workout_summary);
        cursorGroup = findViewById(R.id.training_cursor_group);
        cursorSeekBar = (SeekBar) findViewById(R.id.training_cursor);
        lapsList = (ListView) findViewById(R.id.training_laps_list);

        workoutView.setListener(new WorkoutView.WorkoutListener() {
            @Override public void onSegmentTapped(Segment s) {
                workoutView.setSelectedSegment(s);
                // Segments and laps share indices, so the segment's index in the workout is used
                // as the lap index. s is null when the selection is cleared, and a segment with no
                // lap (a ride stopped before its lap began) opens no dialog either.
                if (s!=null) {
                    int index = workout.getSegments().indexOf(s);
                    if (index < training.getLaps().size()) showLapDialog(index);
                }
            }
            @Override public void onSegmentDoubleTapped(Segment s) {
            }
            // A long press scrolls the lap list to the lap with the segment's index and switches
            // to the list, returning true to mark the gesture as handled.
            @Override public boolean onSegmentLongPressed(Segment s) {
                int index = workout.getSegments().indexOf(s);
                lapsList.setSelection(index);
                setMode(ViewMode.LAPS);
                return true;
            }
            @Override public void onSegmentsReordered() {
            }
            @Override public void onRangeChanged(int fromX, int toX) {
                // Keeps the small summary chart showing the same range the main chart is zoomed
                // to.
                summaryWorkoutView.setSelectionRange(fromX, toX);
            }
            @Override public void onTouchDown() {
            }
            @Override public void onTouchUp() {
            }
        });
        cursorSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // The seek bar's progress is passed straight to the chart as the cursor position; the
            // chart decides how to place it.
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                workoutView.setCursorPosition(progress);
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {            }
            @Override public void onStopTrackingTouch(SeekBar seekBar) {            }
        });

        // The adapter uses the training's lap list directly, so row position i is lap i and also
        // segment i of the workout.
        List<Lap> laps = training.getLaps();
        LapAdapter adapter = new LapAdapter(this, laps);
        lapsList.setAdapter(adapter);

        lapsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Selecting a lap row selects the segment at the same index and returns to the
                // charts so the selection is visible.
                Segment segment = workout.getSegments().get(i);
                workoutView.setSelectedSegment(segment);
                setMode(ViewMode.CHARTS);
            }
        });

        // FTP comes from the profile found with the profile id from the intent, and both charts
        // use it.
        Profile profile = database.getProfileById(profileId);
        int ftp = profile.getFTP();

        workoutView.setWorkout(workout);
        workoutView.setFTP(ftp);
        summaryWorkoutView.setWorkout(workout);
        summaryWorkoutView.setFTP(ftp);

        // -1 tells bindLapView to label this view as the whole session rather than a numbered lap.
        bindLapView(findViewById(R.id.training_session_lap), training.getSessionLap(), -1);

        // Starts in chart mode with the cursor hidden, so the summary chart is visible until the
        // user turns the cursor on.
        setMode(ViewMode.CHARTS);
        setCursorShown(false);

        loadTrainingData();
    }

    @Override
    protected void onResume() {
        super.onResume();

        ICW.trackActivity(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.activity_training_analysis, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Only the item that switches to the other mode is shown; setMode calls
        // invalidateOptionsMenu so this runs again after each switch.
        menu.findItem(R.id.action_mode_laps).setVisible(mode == ViewMode.CHARTS);
        menu.findItem(R.id.action_mode_charts).setVisible(mode == ViewMode.LAPS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home closes the screen and falls through to the final return true; the default case
            // returns false so unhandled items reach the framework.
            case android.R.id.home: finish(); break;

            case R.id.action_cursor: {
                setCursorShown(!cursorShown);
                return true;
            }

            case R.id.action_edit: {
                // The edit dialog changes the training in place; only on save is it written to the
                // database and the action-bar title refreshed with the possibly new name.
                AppDialogs.showTrainingDetailsDialog(this, training, false, new AppDialogs.TrainingDetailsListener() {
                    @Override public void onSave() {
                        database.saveTraining(training);
                        updateTitle();
                    }
                    @Override public void onDiscard() {
                    }
                });
                return true;
            }

            case R.id.action_strava: {
                uploadTraining(true, false);
                return true;
            }

            case R.id.action_training_peaks: {
                uploadTraining(false, true);
                return true;
            }

            case R.id.action_share: {
                ICW.trackAction(this, "ShareFitFile");

                // Shares the training's data file through a content URI from FileProvider, with a
                // subject built from the training name and its start date in long date and short
                // time format.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                Uri uri = FileProvider.getTrainingUri(this, training);

                String dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(training.getDateStart());
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.training_send_fit_file_subject, training.getName(), dateFormat));
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.training_send_fit_file_text));
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                sendIntent.setType(FileProvider.getMimeType(uri));
                startActivity(Intent.createChooser(sendIntent, getString(R.string.training_send_fit_file_chooser)));
                return true;
            }

            case R.id.action_mode_charts : {
                setMode(ViewMode.CHARTS);
                return true;
            }

            case R.id.action_mode_laps : {
                setMode(ViewMode.LAPS);
                return true;
            }

            default: return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 1 and 2 are the ones used in onUnauthorized for Strava and TrainingPeaks
        // auth; after a successful auth the upload to that same service is retried.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                uploadTraining(true, false);
            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                uploadTraining(false, true);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Entry point for other screens: packs both ids into the intent that onCreate expects.
     */
    public static void start(Context context, String profileId, String trainingId) {
        Intent intent = new Intent(context, TrainingAnalysis.class);
        intent.putExtra(EXTRA_PROFILE_ID, profileId);
        intent.putExtra(EXTRA_TRAINING_ID, trainingId);
        context.startActivity(intent);
    }

    @SuppressLint("StaticFieldLeak")
    private void loadTrainingData() {
        // Until the samples load, the cursor readouts are seeded with the session lap's averages;
        // this is skipped when there is no session lap.
        Lap lap = training.getSessionLap();
        if (lap!=null) {
            workoutView.setCursorValues((float)lap.getAverageHeartRate(), (float)lap.getAveragePower(), (float)lap.getAverageCadence(), (float)lap.getAverageSpeed());
        }

        new AsyncTask<Void, Integer, Boolean>() {
            private ProgressDialog progressDialog;
            // The handler is created in the AsyncTask initializer, so it is bound to the thread
            // that builds the task, which here is the UI thread inside onCreate.
            private Handler handler = new Handler();
            private int progressValue;
            private int totalPoints;
            private Runnable showDialogRunnable = new Runnable() {
                @Override
                public void run() {
                    // The delayed check shows the dialog only if loading has not yet reached 20
                    // percent, so a load that is already mostly done 300 ms after starting never
                    // flashes a dialog.
                    if (progressValue < 20) {
                        progressDialog.show();
                    }
                }
            };

            @Override
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(TrainingAnalysis.this);
                progressDialog.setCancelable(false);
                // only show the progress dialog if loading does not finish quickly
                handler.postDelayed(showDialogRunnable, 300);
            }

            @Override
            protected Boolean doInBackground(Void... voids) {
                // Each array starts with capacity 60 * 60 * 3 / 2 = 5400 entries.
                powerData = new DatedFloatArray(60 * 60 * 3 / 2);
                heartRateData = new DatedFloatArray(60 * 60 * 3 / 2);
                cadenceData = new DatedFloatArray(60 * 60 * 3 / 2);
                speedData = new DatedFloatArray(60 * 60 * 3 / 2);

                // Without time segments, the total is the wall-clock span from start to stop in
                // milliseconds, matching how t is computed below; with segments, both use the
                // training's own duration and relative time, so progress percentages stay on one
                // scale.
                if (training.getTimeSegments() == null) {
                    totalPoints = (int) (training.getDateStop().getTime() - training.getDateStart().getTime());
                } else {
                    totalPoints = training.getDuration();
                }

                FileInputStream fis = null;
                try {
                    File data = database.getTrainingDataFile(training.getProfileId(), training.getId());
                    fis = new FileInputStream(data);

                    Decode parser = new Decode();
                    MesgBroadcaster fitListener = new MesgBroadcaster(parser);
                    fitListener.addListener(new RecordMesgListener() {
                        int count = 0;
                        @Override
                        public void onMesg(RecordMesg value) {
                            // Each record's timestamp becomes t on the same scale as totalPoints;
                            // for example, a record 30000 ms after start in a 120000 ms training
                            // gives t = 30000.
                            long time = value.getTimestamp().getDate().getTime();
                            int t;
                            if (training.getTimeSegments() == null) {
                                t = (int) (time - training.getDateStart().getTime());
                            } else {
                                t = (int) training.getRelativeTime(time);
                            }

                            // A field missing from a record is skipped, so each series holds only
                            // the times where that value was recorded and the series can differ in
                            // length.
                            Integer power = value.getPower();
                            if (power != null) {
                                powerData.add(t, power);
                            }
                            Short heartRate = value.getHeartRate();
                            if (heartRate != null) {
                                heartRateData.add(t, heartRate);
                            }
                            Short cadence = value.getCadence();
                            if (cadence != null) {
                                cadenceData.add(t, cadence);
                            }
                            Float speed = value.getSpeed();
                            if (speed != null) {
                                speedData.add(t, speed);
                            }
                            // Progress is published on the first record and every 60th after it;
                            // with t = 30000 and totalPoints = 120000 that is 30000 * 100 / 120000
                            // = 25 percent.
                            if (count % 60 == 0) {
                                publishProgress(t * 100 / totalPoints);
                            }
                            count++;
                        }
                    });

                    // Decoding is synchronous: read returns after every record has gone through
                    // the listener, so 100 is published only after all samples are added.
                    parser.read(new BufferedInputStream(fis), fitListener);
                    publishProgress(100);
                    return true;
                } catch (Exception e) {
                    return false;
                } finally {
                    // The stream is closed on both success and failure; a failure to close is
                    // ignored because the result is already decided.
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // progressValue is kept even while the dialog is hidden, because the delayed
                // runnable reads it to decide whether to show the dialog at all.
                progressValue = values[0];
                if (progressDialog.isShowing()) {
                    progressDialog.setMessage(getString(R.string.trainings_analysis_loading, progressValue));
                }
            }

            @Override
            protected void onPostExecute(Boolean done) {
                // If the dialog never appeared, the pending show is cancelled so it cannot pop up
                // after loading has already finished.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                } else {
                    handler.removeCallbacks(showDialogRunnable);
                }

                if (done) {
                    workoutView.setDataSeries(powerData, heartRateData, cadenceData, speedData);
                } else {
                    Toast.makeText(TrainingAnalysis.this, R.string.trainings_analysis_load_error, Toast.LENGTH_LONG).show();
                }
            }
        }.execute((Void)null);
    }

    private void updateTitle() {
        getActionBar().setTitle(training.getName());
    }

    public void setMode(ViewMode mode) {
        // INVISIBLE rather than GONE keeps the hidden group's layout space, so the two groups can
        // overlap in the layout.
        this.mode = mode;
        switch (this.mode) {
            case CHARTS:
                chartsGroup.setVisibility(View.VISIBLE);
                lapsGroup.setVisibility(View.INVISIBLE);
                break;
            case LAPS:
                chartsGroup.setVisibility(View.INVISIBLE);
                lapsGroup.setVisibility(View.VISIBLE);
                break;
        }

        invalidateOptionsMenu();
    }

    /**
     * The cursor controls and the summary chart take turns: showing one hides the other with GONE,
     * and the chart is told to draw or drop its cursor line.
     */
    private void setCursorShown(boolean show) {
        cursorShown = show;

        if (show) {
            cursorGroup.setVisibility(View.VISIBLE);
            summaryWorkoutView.setVisibility(View.GONE);
        } else {
            cursorGroup.setVisibility(View.GONE);
            summaryWorkoutView.setVisibility(View.VISIBLE);
        }
        workoutView.setShowCursor(show);
    }

    /**
     * Fills one lap layout from a Lap; i is the lap's index, which also picks the workout segment
     * whose target names the lap, or -1 for the session total. Used both for list rows and for the
     * tap dialog.
     */
    private void bindLapView(View view, Lap lap, int i) {
        String lapName;
        if (i==-1) {
            lapName = getString(R.string.trainings_analysis_session);
        } else {
            Segment.Target target = workout.getSegments().get(i).getTarget();
            // Lap numbers shown to the user start at 1, so index 0 is labelled lap 1 with segment
            // 0's target.
            lapName = getString(R.string.trainings_analysis_lap_no, i+1, target.format(TrainingAnalysis.this));
        }

        ((TextView) view.findViewById(R.id.list_item_lap_name)).setText(lapName);
        ((TextView) view.findViewById(R.id.list_item_lap_duration)).setText(Segment.LengthDuration.format(lap.getTimerDuration()));

        // The distance label takes its unit name from the current unit setting: km for metric, mi
        // otherwise.
        String distance = getString(R.string.list_item_lap_distance, units.formatDistance(lap.getDistance())) + " " + getString(units == Units.METRIC ? R.string.unit_km : R.string.unit_mi);
        String work = getString(R.string.list_item_lap_work, units.formatWork(lap.getWork()));
        String tss = getString(R.string.list_item_lap_tss, String.valueOf(lap.getTSS()));
        ((TextView) view.findViewById(R.id.list_item_lap_distance)).setText(distance);
        ((TextView) view.findViewById(R.id.list_item_lap_work)).setText(work);
        ((TextView) view.findViewById(R.id.list_item_lap_tss)).setText(tss);

        double avgPower = lap.getAveragePower();
        // Zone lookups take an int, so the value is rounded half up; an average of 199.6 W becomes
        // 200 and 199.4 becomes 199. The displayed number is formatted from the unrounded value.
        int iAvgPower = (int) (avgPower + 0.5);
        ((TextView) view.findViewById(R.id.list_item_lap_avg_power_zone)).setText(profile.getPowerZone(iAvgPower));
        ((TextView) view.findViewById(R.id.list_item_lap_avg_power_value)).setText(units.formatPower(avgPower));

        double maxPower = lap.getMaxPower();
        int iMaxPower = (int) (maxPower + 0.5);
        ((TextView) view.findViewById(R.id.list_item_lap_max_power_zone)).setText(profile.getPowerZone(iMaxPower));
        ((TextView) view.findViewById(R.id.list_item_lap_max_power_value)).setText(units.formatPower(maxPower));

        double avgHeartRate = lap.getAverageHeartRate();
        int iAvgHeartRate = (int) (avgHeartRate + 0.5);
        ((TextView) view.findViewById(R.id.list_item_lap_avg_hr_zone)).setText(profile.getHeartRateZone(iAvgHeartRate));
        ((TextView) view.findViewById(R.id.list_item_lap_avg_hr_value)).setText(units.formatHeartRate(avgHeartRate));

        double maxHeartRate = lap.getMaxHeartRate();
        int iMaxHeartRate = (int) (maxHeartRate + 0.5);
        ((TextView) view.findViewById(R.id.list_item_lap_max_hr_zone)).setText(profile.getHeartRateZone(iMaxHeartRate));
        ((TextView) view.findViewById(R.id.list_item_lap_max_hr_value)).setText(units.formatHeartRate(maxHeartRate));

        ((TextView) view.findViewById(R.id.list_item_lap_avg_cadence)).setText(units.formatCadence(lap.getAverageCadence()));
        ((TextView) view.findViewById(R.id.list_item_lap_max_cadence)).setText(units.formatCadence(lap.getMaxCadence()));

        ((TextView) view.findViewById(R.id.list_item_lap_header_speed)).setText(getString(R.string.ride_ind_speed) + " (" + getString(units == Units.METRIC ? R.string.unit_kmh : R.string.unit_mph) + ")");
        ((TextView) view.findViewById(R.id.list_item_lap_avg_speed)).setText(units.formatSpeed(lap.getAverageSpeed()));
        ((TextView) view.findViewById(R.id.list_item_lap_max_speed)).setText(units.formatSpeed(lap.getMaxSpeed()));
    }

    /**
     * The same lap layout as the list rows is inflated for the dialog; the OK button has no
     * listener, so it only dismisses.
     */
    private void showLapDialog(int i) {
        List<Lap> laps = training.getLaps();
        Lap lap = laps.get(i);

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.list_item_lap, null);

        bindLapView(view, lap, i);

        dialog.setView(view);
        dialog.setPositiveButton(android.R.string.ok, null);
        dialog.create().show();
    }

    private void uploadTraining(boolean strava, boolean trainingPeaks) {
        // The shared upload dialog takes a list, so the single training is wrapped in a
        // one-element list.
        ArrayList<Training> list = new ArrayList<>(1);
        list.add(training);
        AppDialogs.uploadTrainings(this, list, strava, trainingPeaks, new AppDialogs.UploadListener() {
            @Override public void onComplete() {

            }

            // Only one auth screen is started: when both services are unauthorized, Strava is
            // asked first and the result in onActivityResult retries only the Strava upload.
            @Override public void onUnauthorized(boolean strava, boolean trainingPeaks) {
                if (strava) {
                    startActivityForResult(new Intent(TrainingAnalysis.this, StravaAuth.class), 1);
                } else if (trainingPeaks) {
                    startActivityForResult(new Intent(TrainingAnalysis.this, TrainingPeaksAuth.class), 2);
                }
            }
        });
    }

    /**
     * The resource id 0 passed to the superclass is never used for inflation, because getView
     * inflates the lap layout itself.
     */
    private class LapAdapter extends ArrayAdapter<Lap> {
        public LapAdapter(Context context, List<Lap> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Recycled row views are reused and only rebound, so every field of the row must be
            // set by bindLapView each time.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.list_item_lap, null);
            }

            Lap lap = getItem(position);

            bindLapView(view, lap, position);

            return view;
        }
    }
}
