/*
 * Binds a mixed list of folders and workouts to two row layouts and highlights selected rows
 * through SelectableArrayAdapter. A folder row shows its name, an optional description and an icon
 * chosen by whether Database places the folder's directory under the custom workout folder. A
 * workout row shows its name, its total duration, a WorkoutView given the workout and the FTP read
 * at construction, and a ride button. The ride button appears only when a listener was supplied; a
 * click reads the workout from the button's tag and passes it to that listener.
 */
package net.aldaro.indoorcyclingworkout.views;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.aldaro.indoorcyclingworkout.ICW;
import net.aldaro.indoorcyclingworkout.R;
import net.aldaro.indoorcyclingworkout.data.Database;
import net.aldaro.indoorcyclingworkout.data.Folder;
import net.aldaro.indoorcyclingworkout.data.Segment;
import net.aldaro.indoorcyclingworkout.data.Workout;
import net.aldaro.indoorcyclingworkout.data.WorkoutEntry;

public class WorkoutListAdapter extends SelectableArrayAdapter<WorkoutEntry> implements View.OnClickListener {
    private OnWorkoutClickListener listener;
    private int ftp;
    private Database database;
    private boolean clickable;

    public interface OnWorkoutClickListener {
        public void onWorkoutSelected(Workout workout);
    }

    @Override
    public int getItemViewType(int position) {
        // Folders are type 0 and workouts type 1, so the list only hands getView a convertView
        // inflated from the matching layout. getViewTypeCount must stay 2 to cover both types.
        return getItem(position) instanceof Folder ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    public WorkoutListAdapter(Context context, List<WorkoutEntry> objects, OnWorkoutClickListener listener) {
        // Resource id 0 goes unused because getView inflates its own layouts.
        super(context, 0, objects);
        this.listener = listener;
        clickable = listener != null;
        // FTP is read once here, so workout rows keep that value for this adapter's lifetime.
        ftp = ICW.from(context).getProfile().getFTP();
        database = ICW.from(context).getDatabase();
    }

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WorkoutEntry workoutEntry = getItem(position);
        boolean isFolder = workoutEntry instanceof Folder;
        View v = convertView;

        if (v==null) {
            int layout = isFolder ? R.layout.list_item_folder : R.layout.list_item_workout;
            v = LayoutInflater.from(getContext()).inflate(layout, parent, false);
        }

        if (isFolder) {
            Folder folder = (Folder) workoutEntry;
            TextView text1View = (TextView)v.findViewById(android.R.id.text1);
            text1View.setText(folder.getName());

            TextView text2View = (TextView)v.findViewById(android.R.id.text2);
            String description = folder.getDescription();
            // A null or empty description collapses the second line instead of leaving a blank
            // gap.
            text2View.setVisibility(description == null || description.length() == 0 ? View.GONE : View.VISIBLE);
            text2View.setText(description);

            int icon = database.isUnderCustomWorkoutFolder(folder.getDirectory()) ? R.drawable.ic_folder_user : R.drawable.ic_folder_komcoaching;
            ((ImageView)v.findViewById(android.R.id.icon)).setImageResource(icon);
        } else {
            Workout workout = (Workout) workoutEntry;
            TextView nameView = (TextView) v.findViewById(R.id.list_item_workout_name);
            nameView.setText(workout.getName());
            TextView durationView = (TextView) v.findViewById(R.id.list_item_workout_duration);
            durationView.setText(Segment.LengthDuration.format(workout.getTotalDuration()));
            View rideButton = v.findViewById(R.id.list_item_workout_ride);
            if (clickable) {
                // The tag and listener are set again on every bind because a recycled row may
                // still carry an earlier workout.
                rideButton.setTag(workout);
                rideButton.setOnClickListener(this);
                rideButton.setVisibility(View.VISIBLE);
            } else {
                rideButton.setVisibility(View.GONE);
            }
            WorkoutView workoutView = (WorkoutView) v.findViewById(R.id.list_item_workout_view);
            workoutView.setWorkout(workout);
            workoutView.setFTP(ftp);
        }

        // Transparent clears a highlight left on a recycled row.
        v.findViewById(R.id.list_item_background).setBackgroundColor(isSelected(position) ? getSelectionColor() : Color.TRANSPARENT);

        return v;
    }

    @Override
    public void onClick(View v) {
        Workout workout = (Workout) v.getTag();
        listener.onWorkoutSelected(workout);
    }
}
