/*
 * Shows a full-screen browser over the workout folders below a root folder, listing each folder's
 * entries from the app Database. Tapping a folder opens it when Util allows it, and the up button
 * climbs toward the root. Outside select mode, tapping a workout reports it through
 * OnWorkoutPickListener and closes the dialog. In select mode, workouts do nothing and OK reports
 * the folder being shown. currentFolder is the state that showFolder updates and the click
 * handlers read.
 */
package net.aldaro.indoorcyclingworkout.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import net.aldaro.indoorcyclingworkout.ICW;
import net.aldaro.indoorcyclingworkout.R;
import net.aldaro.indoorcyclingworkout.data.Database;
import net.aldaro.indoorcyclingworkout.data.Folder;
import net.aldaro.indoorcyclingworkout.data.Util;
import net.aldaro.indoorcyclingworkout.data.Workout;
import net.aldaro.indoorcyclingworkout.data.WorkoutEntry;
import net.aldaro.indoorcyclingworkout.views.WorkoutListAdapter;

public class WorkoutPickerDialog extends AlertDialog implements DialogInterface.OnClickListener, View.OnClickListener, AdapterView.OnItemClickListener {

	public interface OnWorkoutPickListener {
		public void onFolderSelected(Folder folder);
		public void onWorkoutSelected(Workout workout);
	}

	private Database db;
	private OnWorkoutPickListener listener;
	/**
	 * Switches between picking a folder, with an OK button, and picking a workout.
	 */
	private boolean selectMode;
	private File currentFolder;
	private File rootFolder;

	private Button upButton;
	private TextView pathText;
	private ListView listView;
	private TextView emptyText;

	public WorkoutPickerDialog(Context context, File current_folder, File root_folder, boolean select_mode, OnWorkoutPickListener listener) {
		super(context);

		currentFolder = current_folder;
		rootFolder = root_folder;
		selectMode = select_mode;
		this.listener = listener;

		db = ICW.from(context).getDatabase();
	}

	/**
	 * setView and the buttons are set before super.onCreate, which builds the alert layout, and
	 * the first folder is listed before that too.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		View view = getLayoutInflater().inflate(R.layout.workout_picker_dialog, null);

		setView(view);

		upButton = (Button)view.findViewById(R.id.up);
		upButton.setText(R.string.folder_up);
		upButton.setOnClickListener(this);

		pathText = (TextView)view.findViewById(R.id.path);

		listView = (ListView)view.findViewById(android.R.id.list);
		listView.setOnItemClickListener(this);

		emptyText = (TextView)view.findViewById(R.id.empty);
		emptyText.setText(R.string.folder_empty);

		// Cancel goes through onClick with no action; the standard button handling closes the
		// dialog and the listener is not called.
		setButton(BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel), this);
		if(selectMode) {
			setButton(BUTTON_POSITIVE, getContext().getString(android.R.string.ok), this);
		}

		showFolder(currentFolder);

		super.onCreate(savedInstanceState);

		// force full screen
		Window w = getWindow();
		w.setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		ViewGroup vg = (ViewGroup) w.findViewById(android.R.id.content);
		View v = vg.getChildAt(0);
		v.getLayoutParams().width = ViewGroup.LayoutParams.FILL_PARENT;
		v.getLayoutParams().height = ViewGroup.LayoutParams.FILL_PARENT;
		v.requestLayout();
		vg.findViewById(android.R.id.custom).getLayoutParams().width = ViewGroup.LayoutParams.FILL_PARENT;
		vg.findViewById(android.R.id.custom).getLayoutParams().height = ViewGroup.LayoutParams.FILL_PARENT;
		vg.findViewById(android.R.id.custom).requestLayout();
	}

	/**
	 * Only OK acts: it reports the Folder record for the current directory, which the database may
	 * return as null.
	 */
	public void onClick(DialogInterface dialog, int which) {
		if(which == BUTTON_POSITIVE) {
			listener.onFolderSelected(db.getWorkoutFolder(currentFolder));
			dismiss();
		}
	}

	/**
	 * Compares canonical paths so the root is recognized however it was written; if either path
	 * cannot be resolved, both become empty, match each other, and the button does nothing.
	 */
	public void onClick(View v) {
		if(v.getId() == R.id.up) {
			String currentPath;
			String rootPath;
			try {
				currentPath = currentFolder.getCanonicalPath();
				rootPath = rootFolder.getCanonicalPath();
			} catch (IOException e) {
				currentPath = "";
				rootPath = "";
			}
			if(!currentPath.equals(rootPath)) {
				File parent = currentFolder.getParentFile();
				if(parent != null) {
					showFolder(parent);
				}
			}
		}
	}

	/**
	 * Folders the user may not view are ignored, and any entry that is not a folder is treated as
	 * a Workout.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		WorkoutEntry entry = (WorkoutEntry) parent.getAdapter().getItem(position);
		if(entry instanceof Folder) {
			Folder f = (Folder) entry;
			if(Util.canViewFolder(getContext(), f)) {
				showFolder(f.getDirectory());
			}
		} else {
			if(!selectMode) {
				listener.onWorkoutSelected((Workout) entry);
				dismiss();
			}
		}
	}

	/**
	 * Every navigation passes through here, so the adapter, path label, empty hint and up button
	 * state all change together.
	 */
	private void showFolder(File newFolder) {
		currentFolder = newFolder;
		ArrayList<WorkoutEntry> workouts = db.getWorkoutEntries(newFolder, selectMode);
		WorkoutListAdapter adapter = new WorkoutListAdapter(getContext(), workouts, null);
		listView.setAdapter(adapter);
		Folder folder = db.getWorkoutFolder(currentFolder);
		pathText.setText(folder == null ? "" : folder.getName());
		// The empty hint appears only outside select mode.
		emptyText.setVisibility(selectMode || workouts.size() != 0 ? View.GONE : View.VISIBLE);
		// Compares abstract paths, unlike the canonical check in onClick, so the enabled state
		// depends on how both files were given.
		upButton.setEnabled(currentFolder.compareTo(rootFolder) != 0);
	}
}
