package net.aldaro.indoorcyclingworkout.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import net.aldaro.indoorcyclingworkout.ICW;
import net.aldaro.indoorcyclingworkout.R;
import net.aldaro.indoorcyclingworkout.data.Database;
import net.aldaro.indoorcyclingworkout.data.Segment;
import net.aldaro.indoorcyclingworkout.data.Util;
import net.aldaro.indoorcyclingworkout.data.Workout;
import net.aldaro.indoorcyclingworkout.dialog.SegmentDetailsDialog;
import net.aldaro.indoorcyclingworkout.views.WorkoutView;

/**
 * Edits a workout's segments, name and description. A workout outside the custom folder is
 * read-only; a copy of it can be made in the custom folder. A null workout id makes a new workout
 * in the directory given.
 */
public class WorkoutDesigner extends Activity implements WorkoutView.WorkoutListener, SegmentDetailsDialog.OnSegmentActionListener {

	private Database database;
	private Workout workout;
	private boolean readOnly;
	private WorkoutView workoutView;

	public static void start(Context context, String workoutId, File directory) {
		Intent intent = new Intent(context, WorkoutDesigner.class);
		intent.putExtra("i", workoutId);
		intent.putExtra("d", directory.getAbsolutePath());
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.overflowMenuHack(this);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		ICW icw = ICW.from(this);
		database = icw.getDatabase();
		String workoutId = getIntent().getStringExtra("i");
		if (workoutId == null) {
			workout = database.newWorkout(new File(getIntent().getStringExtra("d")));
			// the course files written from it need a description
			workout.setDescription("");
		} else {
			workout = database.getWorkoutById(workoutId);
		}
		readOnly = Util.isProOrPlanWorkout(this, workout);
		setTitle(workout.getName());

		setContentView(R.layout.activity_workout_designer);

		workoutView = (WorkoutView) findViewById(R.id.workout_designer_view);
		workoutView.setWorkout(workout);
		workoutView.setFTP(icw.getProfile().getFTP());
		workoutView.setListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ICW.trackActivity(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_workout_designer, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.action_add_segment).setVisible(!readOnly);
		menu.findItem(R.id.action_delete_segment).setVisible(!readOnly);
		menu.findItem(R.id.action_save).setVisible(!readOnly);
		menu.findItem(R.id.action_share).setVisible(!readOnly);
		menu.findItem(R.id.action_copy).setVisible(readOnly);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.action_ride:
				if (Util.canViewWorkout(this, workout)) {
					// the ride reads the workout from its file
					if (!readOnly) database.saveWorkout(workout);
					RideSetup.launch(this, workout.getId());
				}
				break;
			case R.id.action_add_segment:
				new SegmentDetailsDialog(this, null, workoutView.getSelectedSegment(), true, this).show();
				break;
			case R.id.action_delete_segment:
				workout.getSegments().remove(workoutView.getSelectedSegment());
				workoutView.setSelectedSegment(null);
				workoutView.updateWorkout();
				break;
			case R.id.action_details:
				AppDialogs.showWorkoutDetailsDialog(this, workout, readOnly, new AppDialogs.WorkoutDetailsValidator() {
					@Override
					public String validate(String name, String description) {
						if (readOnly) return null;
						if (name.length() == 0) return getString(R.string.workout_designer_empty_name);
						workout.setName(name);
						workout.setDescription(description);
						setTitle(name);
						return null;
					}
				});
				break;
			case R.id.action_save:
				database.saveWorkout(workout);
				Toast.makeText(this, R.string.workout_designer_saved, Toast.LENGTH_SHORT).show();
				break;
			case R.id.action_share:
				// the shared files are made from the saved workout
				database.saveWorkout(workout);
				AppDialogs.showShareWorkoutDialog(this, workout);
				break;
			case R.id.action_copy:
				copyWorkout();
				break;
			default: return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private void copyWorkout() {
		if (!Util.canViewWorkout(this, workout) || !Util.canAddCustomWorkout(this)) return;
		Workout copy = database.newWorkout(workout);
		copy.setDirectory(new File(database.getWorkoutsDir(), Database.WORKOUT_DIR_CUSTOM));
		database.saveWorkout(copy);
		start(this, copy.getId(), copy.getDirectory());
		finish();
	}

	@Override
	public void onSegmentTapped(Segment segment) {
		workoutView.setSelectedSegment(segment);
		if (segment != null && !readOnly) {
			new SegmentDetailsDialog(this, segment, null, true, this).show();
		}
	}

	@Override
	public boolean onSegmentLongPressed(Segment segment) {
		// false lets the view drag the segment to a new place
		return readOnly;
	}

	@Override
	public void onSegmentDoubleTapped(Segment segment) {
	}

	@Override
	public void onRangeChanged(int from, int to) {
	}

	@Override
	public void onTouchDown() {
	}

	@Override
	public void onTouchUp() {
	}

	@Override
	public void onSegmentsReordered() {
	}

	@Override
	public void onSegmentConfirmed(Segment segment, boolean create) {
		if (create) {
			// after the selected segment, or at the end when none is selected
			ArrayList<Segment> segments = workout.getSegments();
			Segment selected = workoutView.getSelectedSegment();
			segments.add(selected == null ? segments.size() : segments.indexOf(selected) + 1, segment);
			workoutView.setSelectedSegment(segment);
		}
		workoutView.updateWorkout();
	}

	@Override
	public void onSegmentCancelled() {
	}
}
