/*
 * Shows one workout folder at a time, starting from the database's workouts directory, and lets
 * the user go into subfolders and back up to that root. Every change of listing goes through
 * showFolder, which rebuilds the adapter from database.getWorkoutEntries, sets the title and asks
 * for the menu to be rebuilt. currentFolder is the state that every action reads. A long press
 * starts a selection, but only under the custom workout folder; while anything is selected, taps
 * toggle entries and the menu swaps add and import for delete and move. The folder is reloaded
 * after each edit and on onRestart, so changes made in other screens also show.
 */
package net.aldaro.indoorcyclingworkout.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

import net.aldaro.indoorcyclingworkout.ICW;
import net.aldaro.indoorcyclingworkout.R;
import net.aldaro.indoorcyclingworkout.data.Database;
import net.aldaro.indoorcyclingworkout.data.Folder;
import net.aldaro.indoorcyclingworkout.data.Util;
import net.aldaro.indoorcyclingworkout.data.Workout;
import net.aldaro.indoorcyclingworkout.data.WorkoutEntry;
import net.aldaro.indoorcyclingworkout.dialog.WorkoutPickerDialog;
import net.aldaro.indoorcyclingworkout.views.WorkoutListAdapter;

/**
 * Browses the workout folders one at a time. In the custom folder it adds workouts and folders,
 * imports a file, and deletes or moves the entries selected by a long press.
 */
public class WorkoutsList extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, WorkoutListAdapter.OnWorkoutClickListener {
	/**
	 * Request code of the file picker, matched again in onActivityResult.
	 */
	private static final int REQUEST_IMPORT = 1;

	private Database database;
	/**
	 * Directory whose entries are listed; only showFolder sets it, and it is compared with the
	 * workouts directory to decide whether up leaves the screen.
	 */
	private File currentFolder;
	private ListView listView;
	/**
	 * Holds both the listed entries and the selection; isSelecting and the delete and move actions
	 * read the selection from it.
	 */
	private WorkoutListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.overflowMenuHack(this);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.activity_workouts_list);

		database = ICW.from(this).getDatabase();

		listView = (ListView) findViewById(R.id.workouts_list);
		listView.setEmptyView(findViewById(R.id.workouts_empty));
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);

		// onCreate always opens the root, not the folder that was shown last.
		showFolder(database.getWorkoutsDir());
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// a workout may have been added, saved or imported meanwhile
		showFolder(currentFolder);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ICW.trackActivity(this);
	}

	/**
	 * Called after every change to the listing so the list matches the database;
	 * invalidateOptionsMenu makes onPrepareOptionsMenu recompute which actions fit the new folder.
	 */
	private void showFolder(File folder) {
		currentFolder = folder;
		adapter = new WorkoutListAdapter(this, database.getWorkoutEntries(folder, false), this);
		listView.setAdapter(adapter);
		// The root has a fixed label; any other folder shows the name of its Folder record from
		// the database.
		setTitle(isRoot() ? getString(R.string.label_workouts) : database.getWorkoutFolder(folder).getName());
		invalidateOptionsMenu();
	}

	private boolean isRoot() {
		return currentFolder.equals(database.getWorkoutsDir());
	}

	/**
	 * Any selected entry puts the screen in selection mode, which changes what taps, back and the
	 * menu do.
	 */
	private boolean isSelecting() {
		return adapter.getSelectedItems().size() > 0;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// In selection mode a tap only adds the entry to the selection or removes it, instead of
		// opening it.
		if (isSelecting()) {
			adapter.toggle(position);
			invalidateOptionsMenu();
			return;
		}
		WorkoutEntry entry = adapter.getItem(position);
		if (entry instanceof Folder) {
			// Util.canViewFolder and Util.canViewWorkout decide whether the entry may be opened;
			// when they refuse, nothing happens here.
			if (Util.canViewFolder(this, (Folder) entry)) {
				showFolder(((Folder) entry).getDirectory());
			}
		} else {
			Workout workout = (Workout) entry;
			if (Util.canViewWorkout(this, workout)) {
				WorkoutDesigner.start(this, workout.getId(), workout.getDirectory());
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// only the user's own entries can be deleted or moved
		if (!database.isUnderCustomWorkoutFolder(currentFolder)) return false;
		// A long press both starts the selection and toggles the pressed entry; returning true
		// consumes it, so the list does not also report a click.
		adapter.toggle(position);
		invalidateOptionsMenu();
		return true;
	}

	@Override
	public void onWorkoutSelected(Workout workout) {
		if (Util.canViewWorkout(this, workout)) {
			RideSetup.launch(this, workout.getId());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_workouts_list, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Add, new folder and import need the custom folder and no selection; delete and move show
		// in any folder while selecting, though a selection can only be started in the custom
		// folder.
		boolean custom = database.isUnderCustomWorkoutFolder(currentFolder);
		boolean selecting = isSelecting();
		menu.findItem(R.id.action_add_workout).setVisible(custom && !selecting);
		menu.findItem(R.id.action_add_folder).setVisible(custom && !selecting);
		menu.findItem(R.id.action_import).setVisible(custom && !selecting);
		menu.findItem(R.id.action_delete).setVisible(selecting);
		menu.findItem(R.id.action_move).setVisible(selecting);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				goUp();
				break;
			case R.id.action_add_workout:
				addWorkout();
				break;
			case R.id.action_add_folder:
				addFolder();
				break;
			case R.id.action_import:
				// Asks any app for an openable file of any type; the answer comes back to
				// onActivityResult under REQUEST_IMPORT.
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("*/*");
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				startActivityForResult(intent, REQUEST_IMPORT);
				break;
			case R.id.action_delete:
				deleteSelection();
				break;
			case R.id.action_move:
				moveSelection();
				break;
			default: return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		// Back first clears a selection, then goes up one folder per press, and leaves the screen
		// only from the root.
		if (isSelecting()) {
			adapter.clearSelection();
			invalidateOptionsMenu();
		} else {
			goUp();
		}
	}

	private void goUp() {
		if (isRoot()) {
			finish();
		} else {
			// Moves to the parent directory on disk and lists it.
			showFolder(currentFolder.getParentFile());
		}
	}

	private void addWorkout() {
		// Util.canAddCustomWorkout may refuse, in which case the designer is not opened.
		if (!Util.canAddCustomWorkout(this)) {
			return;
		}
		// the designer makes the new workout in this folder
		WorkoutDesigner.start(this, null, currentFolder);
	}

	private void addFolder() {
		// Reuses the workout details dialog layout to ask for the folder's name and description.
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_workout_details, null);
		final EditText name = (EditText) view.findViewById(R.id.dlg_workout_detail_name);
		final EditText description = (EditText) view.findViewById(R.id.dlg_workout_detail_desc);
		new AlertDialog.Builder(this)
				.setTitle(R.string.workouts_add_folder)
				.setView(view)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String folderName = name.getText().toString().trim();
						// A blank or whitespace-only name creates nothing; the dialog just closes.
						if (folderName.length() > 0) {
							// The new folder is created under currentFolder, saved, and then the
							// listing is reloaded so it appears.
							database.saveWorkoutFolder(database.newWorkoutFolder(currentFolder, null, folderName, description.getText().toString().trim()));
							showFolder(currentFolder);
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	private void deleteSelection() {
		// The selection is taken before the dialog opens, so the confirmed delete acts on exactly
		// the entries counted in the message.
		final ArrayList<WorkoutEntry> selected = adapter.getSelectedItems();
		new AlertDialog.Builder(this)
				.setMessage(getString(R.string.workouts_confirm_delete, selected.size()))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Folders and workouts go through separate delete calls; every entry that
						// is not a Folder is cast to Workout.
						for (WorkoutEntry entry : selected) {
							if (entry instanceof Folder) {
								database.deleteWorkoutFolder((Folder) entry);
							} else {
								database.deleteWorkout((Workout) entry);
							}
						}
						// Reloading shows the result and also replaces the adapter that held the
						// selection.
						showFolder(currentFolder);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	private void moveSelection() {
		final ArrayList<WorkoutEntry> selected = adapter.getSelectedItems();
		// The picker is rooted at the custom folder and opens there, so entries can only be moved
		// to folders inside it.
		File customFolder = new File(database.getWorkoutsDir(), Database.WORKOUT_DIR_CUSTOM);
		new WorkoutPickerDialog(this, customFolder, customFolder, true, new WorkoutPickerDialog.OnWorkoutPickListener() {
			@Override
			public void onFolderSelected(Folder folder) {
				for (WorkoutEntry entry : selected) {
					if (entry instanceof Folder) {
						database.moveFolder((Folder) entry, folder);
					} else {
						database.moveWorkout((Workout) entry, folder);
					}
				}
				showFolder(currentFolder);
			}

			@Override
			public void onWorkoutSelected(Workout workout) {
			}
		}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker or a missing answer does nothing; otherwise the chosen file's URI
		// goes to ImportWorkout as a view intent, with the current folder's absolute path under
		// the extra "d".
		if (requestCode == REQUEST_IMPORT && resultCode == RESULT_OK && data != null) {
			Intent intent = new Intent(this, ImportWorkout.class);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(data.getData());
			intent.putExtra("d", currentFolder.getAbsolutePath());
			startActivity(intent);
		}
	}
}
