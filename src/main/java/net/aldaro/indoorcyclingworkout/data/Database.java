/*
 * Keeps the app's profiles, recorded trainings and workout library as JSON files under the app's
 * private files directory, using one Jackson ObjectMapper for all reads and writes. Profiles live
 * in profiles/<id>/desc. Each training has its own directory,
 * profiles/<profile>/trainings/<training>, holding desc, data and workout files. Workouts are
 * files named by their id inside folder directories, and each folder directory holds a "directory"
 * file that describes it. Construction runs a one-time layout upgrade, then writes starter
 * workouts on first run, then copies the bundled workout folders from assets and swaps in
 * localized names. Profiles and trainings are cached in memory after their first load, and
 * registered observers are called after saves and deletes; workouts and folders are re-read from
 * disk on every call.
 */
package net.aldaro.indoorcyclingworkout.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import net.aldaro.indoorcyclingworkout.ICW;
import net.aldaro.indoorcyclingworkout.R;

public class Database {
	/**
	 * Used for the files directory, string resources, preferences and assets; every path below is
	 * resolved against it.
	 */
	private Context context;
	private ObjectMapper objectMapper;
	/**
	 * Null until getProfiles first runs, then the live sorted list that saveProfile and
	 * deleteProfile change in place.
	 */
	private ArrayList<Profile> profiles;

	/**
	 * Observers are called synchronously, in registration order, from saveProfile and
	 * deleteProfile.
	 */
	private ArrayList<ProfileObserver> profileObservers = new ArrayList<ProfileObserver>();
	private ArrayList<TrainingObserver> trainingObservers = new ArrayList<TrainingObserver>();

	/**
	 * Keyed by profile id; each list is built once by getTrainings, ordered newest start first,
	 * and later changed in place by saveTraining and deleteTraining.
	 */
	private HashMap<String, ArrayList<Training>> trainingsCache = new HashMap<String, ArrayList<Training>>();

	/**
	 * Fixed ids for the starter workouts; they double as file names inside the custom folder, and
	 * the upgrade assigns them to old workouts whose names match.
	 */
	public static final String WORKOUT_ID_FREE_RIDE = "free_ride";
	public static final String WORKOUT_ID_FTP_TEST = "ftp_test";
	public static final String WORKOUT_ID_TWO_TWENTY_SST = "two_twenty_sst";
	public static final String WORKOUT_ID_STRENGTH = "strength";

	/**
	 * Directory names directly under the workouts root; when that root is listed, entries are
	 * ordered by id rather than by name.
	 */
	public static final String WORKOUT_DIR_PRO = "1_pro";
	public static final String WORKOUT_DIR_PLAN_1 ="2_base_builder";
	public static final String WORKOUT_DIR_PLAN_2 ="3_base_builder_block_2";
	public static final String WORKOUT_DIR_PLAN_3 ="4_vo2max";
	public static final String WORKOUT_DIR_CUSTOM = "0_custom";
	
	/**
	 * saveProfile calls onProfileModified, including when the profile is new; deleteProfile calls
	 * onProfileAddedOrRemoved.
	 */
	public interface ProfileObserver {
		void onProfileAddedOrRemoved();
		void onProfileModified();
	}

	/**
	 * saveTraining calls onTrainingModified, including for a new training; deleteTraining calls
	 * onTrainingAddedOrRemoved; saveTrainingWorkout calls neither.
	 */
	public interface TrainingObserver {
		void onTrainingAddedOrRemoved();
		void onTrainingModified();
	}

	/**
	 * Does file I/O on the calling thread. The upgrade runs first because it moves old workouts
	 * before the starter workouts and asset folders are written into the same tree.
	 */
	public Database(Context context){
		this.context = context;
		objectMapper = new ObjectMapper();

		upgradeDatabase();

		createBuiltinWorkouts();
		installBuiltinWorkouts();
	}

	/**
	 * A missing preference reads as -1, so a fresh install and an install with the old layout both
	 * take the migration branch. Because the version is set to 1 at the end, the branch then never
	 * runs again.
	 */
	private void upgradeDatabase() {
		SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(context);
		String key_database_version = context.getString(R.string.pref_key_database_version);
		int database_version = s.getInt(key_database_version, -1);

		if(database_version < 1) {
			// This also fills the profile cache, so the first getProfiles load happens here during
			// construction.
			if(getProfiles().size()>0) {
				ICW.from(context).setMigrateFolder(true);
			}

			// transform the previous workouts into a single user workout folder
			createCustomWorkoutFolder();
			// Reads back the folder file that createCustomWorkoutFolder just wrote, only to get
			// the destination directory.
			Folder folder = getBuiltinWorkoutFolder(WORKOUT_DIR_CUSTOM);
			File dest = folder.getDirectory();
			File[] dirs = getWorkoutsDir().listFiles();
			if(dirs!=null) {
				for (File dir : dirs) {
					if (dir.isDirectory()) {
						File[] files = dir.listFiles();
						// Only a directory holding exactly one entry named "desc" counts as an
						// old-layout workout. Folder directories hold a "directory" file and are
						// skipped, and so are directories with more than one entry.
						if (files != null && files.length == 1 && files[0].getName().equals("desc")) {
							File file = files[0];
							Workout workout = readWorkout(file);
							// an unreadable one stays where it is
							if (workout == null) continue;
							String id = workout.getId();
							String name = workout.getName();
							// Names are compared with the strings as resolved in the current
							// locale; a match swaps the workout's id for the fixed builtin id, so
							// lookups by that id find the moved copy.
							if (name.equals(context.getString(R.string.bw1_name))) {
								id = WORKOUT_ID_FTP_TEST;
							} else if (name.equals(context.getString(R.string.bw2_name))) {
								id = WORKOUT_ID_TWO_TWENTY_SST;
							} else if (name.equals(context.getString(R.string.bw3_name))) {
								id = WORKOUT_ID_STRENGTH;
							}
							workout.setId(id);
							workout.setDirectory(dest);
							// The workout is written as dest/<id> before anything is deleted; the
							// desc file must go before its directory, because File.delete removes
							// only empty directories.
							saveWorkout(workout);
							file.delete();
							dir.delete();
						}
					}
				}
			}
		}
		
		// Written whether or not each move succeeded, so a workout left behind by a failed read is
		// not retried on a later start.
		s.edit().putInt(key_database_version, 1).apply();
	}
	
	/**
	 * A random UUID string such as the 36-character hyphenated form; these ids become directory
	 * and file names for profiles, trainings, workouts and folders.
	 */
	public static String randomUniqueId() {
		return UUID.randomUUID().toString();
	}

	private File getProfilesDir() {
		return new File(context.getFilesDir(), "profiles");
	}

	private File getProfileDir(String profile_id) {
		return new File(getProfilesDir(), profile_id);
	}

	private File getProfileDescFile(String profile_id) {
		return new File(getProfileDir(profile_id), "desc");
	}

	private File getProfileTrainingsDir(String profile_id) {
		return new File(getProfileDir(profile_id), "trainings");
	}

	private File getTrainingDir(String profile_id, String training_id) {
		return new File(getProfileTrainingsDir(profile_id), training_id);
	}

	private File getTrainingDescFile(String profile_id, String training_id) {
		return new File(getTrainingDir(profile_id, training_id), "desc");
	}

	/**
	 * Only builds the path. Nothing here writes it, but deleteTraining removes it along with the
	 * rest of the training directory.
	 */
	public File getTrainingDataFile(String profile_id, String trainingId) {
		return new File(getTrainingDir(profile_id, trainingId), "data");
	}

	private File getTrainingWorkoutFile(String profile_id, String trainingId) {
		return new File(getTrainingDir(profile_id, trainingId), "workout");
	}

	public File getWorkoutsDir() {
		return new File(context.getFilesDir(), "workouts");
	}

	/**
	 * Every folder directory keeps its Folder JSON in this fixed file name, beside the workout
	 * files named by id.
	 */
	public File getWorkoutFolderFile(File workout_dir) {
		return new File(workout_dir, "directory");
	}

	public File getWorkoutFile(File directory, String id) {
		return new File(directory, id);
	}

	/**
	 * ArrayList allows duplicates, so an observer registered twice is called twice per event until
	 * it is unregistered twice.
	 */
	public void registerProfileObserver(ProfileObserver profileObserver) {
		profileObservers.add(profileObserver);
	}

	public void unregisterProfileObserver(ProfileObserver profileObserver) {
		profileObservers.remove(profileObserver);
	}

	public void registerTrainingObserver(TrainingObserver trainingObserver) {
		trainingObservers.add(trainingObserver);
	}

	public void unregisterTrainingObserver(TrainingObserver trainingObserver) {
		trainingObservers.remove(trainingObserver);
	}

	/**
	 * PRIMARY strength ignores case and accent differences, so "anna" and "Anna" tie; ties fall
	 * back to the id, which gives a fixed order.
	 */
	private void sortProfiles() {
		final Collator collator = Collator.getInstance();
		collator.setStrength(Collator.PRIMARY);

		Collections.sort(profiles, new Comparator<Profile>() {
			@Override
			public int compare(Profile lhs, Profile rhs) {
				int d = collator.compare(lhs.getName(), rhs.getName());
				if(d == 0) {
					d = lhs.getId().compareTo(rhs.getId());
				}
				return d;
			}
		});
	}

	/**
	 * Loads once: each entry name under profiles is taken as a profile id and its desc file
	 * parsed; unreadable ones are logged and skipped. When the profiles directory is missing, an
	 * empty list is cached, and the same list object is returned to every caller.
	 */
	public ArrayList<Profile> getProfiles() {
		if(profiles==null) {
			profiles = new ArrayList<Profile>();
			File dir = getProfilesDir();
			if(dir.exists()) {
				String[] ids = dir.list();
				for(String id : ids) {
					try {
						File f = getProfileDescFile(id);
						Profile p = objectMapper.readValue(f, Profile.class);
						profiles.add(p);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				sortProfiles();
			}
		}
		return profiles;
	}

	/**
	 * Only assigns a fresh id; the profile is neither cached nor written until saveProfile.
	 */
	public Profile newProfile() {
		Profile p = new Profile();
		p.setId(randomUniqueId());
		return p;
	}

	/**
	 * Linear scan of the cached list, loading it first if needed; returns null when no profile has
	 * that id.
	 */
	public Profile getProfileById(String id) {
		for(Profile profile : getProfiles()) {
			if(profile.getId().equals(id)) {
				return profile;
			}
		}
		return null;
	}

	/**
	 * Membership uses the list's contains, which goes through Profile.equals. The list is
	 * re-sorted on every save because the name may have changed. The parent directory is created
	 * before writing; on an IOException the method returns false and observers are not called.
	 */
	public boolean saveProfile(Profile p) {
		ArrayList<Profile> profiles = getProfiles();
		if(!profiles.contains(p)) {
			profiles.add(p);
		}

		sortProfiles();

		File file = getProfileDescFile(p.getId());
		File dir = file.getParentFile();
		dir.mkdirs();

		try {
			objectMapper.writeValue(file, p);
			for(ProfileObserver profileObserver : profileObservers) {
				profileObserver.onProfileModified();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns without doing anything for a profile not in the cached list; otherwise it deletes
	 * the whole profile directory, which includes all of that profile's trainings.
	 */
	public void deleteProfile(Profile p) {
		ArrayList<Profile> profiles = getProfiles();
		if(!profiles.contains(p)) {
			return;
		}
		profiles.remove(p);
		sortProfiles();

		Util.deleteDirectory(getProfileDir(p.getId()), true);

		for(ProfileObserver profileObserver : profileObservers) {
			profileObserver.onProfileAddedOrRemoved();
		}
	}

	/**
	 * Builds and caches the list on first use for each profile id. Entries without a desc file are
	 * skipped, and so are unreadable ones. A profile without a trainings directory gets an empty
	 * cached list.
	 */
	public ArrayList<Training> getTrainings(String profile_id) {
		ArrayList<Training> trainings = trainingsCache.get(profile_id);
		if(trainings==null) {
			trainings = new ArrayList<Training>();
			File dir = getProfileTrainingsDir(profile_id);
			if(dir.exists()) {
				String[] ids = dir.list();
				for(String id : ids) {
					try {
						File f = getTrainingDescFile(profile_id, id);
						if(f.exists()) {
							Training t = objectMapper.readValue(f, Training.class);
							trainings.add(t);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Newest first: a training starting at 11:00 sorts before one starting at 10:00,
				// because the comparison runs from t2 to t1.
				Collections.sort(trainings, new Comparator<Training>() {
					@Override
					public int compare(Training t1, Training t2) {
						return t2.getDateStart().compareTo(t1.getDateStart());
					}
				});
			}
			trainingsCache.put(profile_id, trainings);
		}
		return trainings;
	}

	/**
	 * Starts the clock now and gives empty lap and segment lists; the training joins the cache
	 * only when saveTraining is called.
	 */
	public Training newTraining(String profile_id) {
		Training t = new Training();
		t.setId(randomUniqueId());
		t.setProfileId(profile_id);
		t.setDateStart(new Date());
		t.setLaps(new ArrayList<>());
		t.setTimeSegments(new ArrayList<>());

		return t;
	}

	public Training getTrainingById(String profile_id, String training_id) {
		for(Training training : getTrainings(profile_id)) {
			if(training.getId().equals(training_id)) {
				return training;
			}
		}
		return null;
	}
	
	/**
	 * Reads the workout copy that saveTrainingWorkout stored in the training's directory; returns
	 * null when that file is missing or unreadable.
	 */
	public Workout getTrainingWorkout(Training training) {
		try {
			File f = getTrainingWorkoutFile(training.getProfileId(), training.getId());
			return objectMapper.readValue(f, Workout.class);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}		
	}

	/**
	 * A training not yet cached goes in at index 0, which keeps newest-first order for a training
	 * that has just started, without re-sorting.
	 */
	public boolean saveTraining(Training t) {
		ArrayList<Training> trainings = getTrainings(t.getProfileId());
		if(!trainings.contains(t)) {
			trainings.add(0, t);
		}
		File file = getTrainingDescFile(t.getProfileId(), t.getId());
		File dir = file.getParentFile();
		dir.mkdirs();

		try {
			objectMapper.writeValue(file, t);
			for(TrainingObserver trainingObserver : trainingObservers) {
				trainingObserver.onTrainingModified();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Writes the workout JSON next to the training's desc file, so getTrainingWorkout reads it
	 * from there and not from the workouts tree; no observer is called.
	 */
	public boolean saveTrainingWorkout(Training t, Workout workout) {
		File file = getTrainingWorkoutFile(t.getProfileId(), t.getId());
		File dir = file.getParentFile();
		dir.mkdirs();

		try {
			objectMapper.writeValue(file, workout);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}		
	}
	
	/**
	 * Does nothing for a training not in its profile's cached list; otherwise it removes the
	 * training and its whole directory, including data and workout files.
	 */
	public void deleteTraining(Training t) {
		ArrayList<Training> trainings = getTrainings(t.getProfileId());
		if(!trainings.contains(t)) {
			return;
		}
		trainings.remove(t);

		Util.deleteDirectory(getTrainingDir(t.getProfileId(), t.getId()), true);

		for(TrainingObserver trainingObserver : trainingObservers) {
			trainingObserver.onTrainingAddedOrRemoved();
		}
	}

	/**
	 * The Folder's directory is always taken from the argument, not from the JSON; returns null if
	 * the "directory" file is missing or cannot be parsed.
	 */
	public Folder getWorkoutFolder(File directory) {
		try {
			Folder f = objectMapper.readValue(getWorkoutFolderFile(directory), Folder.class);
			f.setDirectory(directory);
			return f;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Uses mkdir, not mkdirs, so the parent directory must already exist; the Folder JSON is then
	 * written into that directory.
	 */
	public boolean saveWorkoutFolder(Folder w) {
		try {
			File dir = w.getDirectory();
			dir.mkdir();
			objectMapper.writeValue(getWorkoutFolderFile(dir), w);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Nothing is written until saveWorkoutFolder is called; a null id becomes a random UUID, which
	 * is then the directory name under parentFolder.
	 */
	public Folder newWorkoutFolder(File parentFolder, String id, String name, String description) {
		if(id==null) id = randomUniqueId();

		Folder f = new Folder();
		f.setDirectory(new File(parentFolder, id));
		f.setName(name);
		f.setDescription(description);

		return f;
	}

	/**
	 * Renames the directory into dest_parent under the same name, so the workouts and subfolders
	 * inside move with it; the Folder object is then pointed at the new path.
	 */
	public void moveFolder(Folder folder, Folder dest_parent) {
		File folderDirectory = folder.getDirectory();
		File destDirectory = dest_parent.getDirectory();
		File dest = new File(destDirectory, folderDirectory.getName());
		folderDirectory.renameTo(dest);
		folder.setDirectory(dest);
	}

	public void deleteWorkoutFolder(Folder folder) {
		Util.deleteDirectory(folder.getDirectory(), true);
	}

	public boolean isUnderCustomWorkoutFolder(Workout workout) {
		return isUnderCustomWorkoutFolder(workout.getDirectory());
	}

	public boolean isUnderProWorkoutFolder(Workout workout) {
		return isUnderWorkoutFolder(workout.getDirectory(), WORKOUT_DIR_PRO);
	}

	public boolean isUnderPlan1WorkoutFolder(Workout workout) {
		return isUnderWorkoutFolder(workout.getDirectory(), WORKOUT_DIR_PLAN_1);
	}

	public boolean isUnderPlan2WorkoutFolder(Workout workout) {
		return isUnderWorkoutFolder(workout.getDirectory(), WORKOUT_DIR_PLAN_2);
	}

	public boolean isUnderPlan3WorkoutFolder(Workout workout) {
		return isUnderWorkoutFolder(workout.getDirectory(), WORKOUT_DIR_PLAN_3);
	}

	/**
	 * Both the custom folder and everything below it at any depth count as being under it.
	 */
	public boolean isUnderCustomWorkoutFolder(File directory) {
		return isUnderWorkoutFolder(directory, WORKOUT_DIR_CUSTOM);
	}

	/**
	 * A plain prefix test on absolute path strings; for example, <files>/workouts/0_custom/abc
	 * matches the folder name "0_custom".
	 */
	public boolean isUnderWorkoutFolder(File directory, String folderName) {
		String path = new File(getWorkoutsDir(), folderName).getAbsolutePath();
		return directory.getAbsolutePath().startsWith(path);
	}

	/**
	 * Returns null when that builtin folder's "directory" file is missing or unreadable.
	 */
	public Folder getBuiltinWorkoutFolder(String folderName) {
		File dir = new File(getWorkoutsDir(), folderName);
		return getWorkoutFolder(dir);
	}

	/**
	 * Folders always come before workouts. Within the same kind, entries are ordered by collated
	 * name at PRIMARY strength, then by id. With raw_names, names are ignored and only ids decide:
	 * a Folder named "B" precedes a Workout named "A", and two folders at the root sort by id
	 * alone.
	 */
	private void sortWorkoutEntries(ArrayList<WorkoutEntry> workoutEntries, final boolean raw_names) {
		final Collator collator = Collator.getInstance();
		collator.setStrength(Collator.PRIMARY);

		Collections.sort(workoutEntries, new Comparator<WorkoutEntry>() {
			@Override
			public int compare(WorkoutEntry lhs, WorkoutEntry rhs) {
				if (lhs instanceof Folder && rhs instanceof Workout) {
					return -1;
				} else if(lhs instanceof Workout && rhs instanceof Folder) {
					return 1;
				} else {
					int d;
					if(raw_names) {
						d = 0;
					} else {
						d = collator.compare(lhs.getName(), rhs.getName());
					}
					if(d==0) {
						d = lhs.getId().compareTo(rhs.getId());
					}
					return d;
				}
			}
		});
	}

	/**
	 * Lists one level only. Subdirectories become Folders through their "directory" file, and
	 * plain files are parsed as workouts unless directories_only is set. A missing parentFolder
	 * yields an empty list.
	 */
	public ArrayList<WorkoutEntry> getWorkoutEntries(File parentFolder, boolean directories_only) {
		ArrayList<WorkoutEntry> workoutEntries = new ArrayList<WorkoutEntry>();
		if(parentFolder.exists()) {
			File[] sub_files = parentFolder.listFiles();
			for (File file : sub_files) {
				if(file.isDirectory()) {
					WorkoutEntry workoutEntry = getWorkoutFolder(file);
					// a directory without a readable folder file is not listed
					if (workoutEntry != null) workoutEntries.add(workoutEntry);
				} else {
					if(!directories_only) {
						Workout workout = readWorkout(file);
						// Files that fail to parse, or that parse without a segments list, are
						// left out; the folder's own "directory" file is a plain file in this same
						// listing.
						if (workout != null && workout.getSegments() != null) {
							workoutEntries.add(workout);
						}
					}
				}
			}

			// File.compareTo compares path names, so a result of 0 means the listing is of the
			// workouts root itself, and only then is the order by id.
			sortWorkoutEntries(workoutEntries, parentFolder.compareTo(getWorkoutsDir()) == 0);
		}
		return workoutEntries;
	}

	public Workout newWorkout(File parentFolder) {
		return newWorkout(parentFolder, randomUniqueId());
	}
	
	/**
	 * The new workout has a localized "untitled" name and no segments; it is not written until
	 * saveWorkout.
	 */
	public Workout newWorkout(File parentFolder, String id) {
		Workout w = new Workout();
		w.setId(id);
		w.setName(context.getString(R.string.untitled_workout_name));
		w.setSegments(new ArrayList<Segment>());
		w.setDirectory(parentFolder);
		return w;
	}

	/**
	 * Makes a deep copy by writing the workout to JSON and parsing it back. The copy gets a new
	 * id, the same directory and a "copy of" name built from the original name. It returns null
	 * without logging if either step throws, and the copy is not saved.
	 */
	public Workout newWorkout(Workout w) {
		StringWriter sw = new StringWriter();
		try {
			objectMapper.writeValue(sw, w);
			Workout copy = objectMapper.readValue(sw.toString(), Workout.class);

			copy.setId(randomUniqueId());
			copy.setDirectory(w.getDirectory());
			copy.setName(context.getString(R.string.copy_of, w.getName()));
			return copy;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Searches the whole workouts tree, depth first, for a plain file whose name equals the id.
	 */
	public Workout getWorkoutById(String id) {
		return findWorkoutByFileName(getWorkoutsDir(), id);
	}

	/**
	 * The workout keeps the id it was read with and is assigned to the custom folder, but it is
	 * not written; saveWorkout would store it as 0_custom/<id>.
	 */
	public Workout loadWorkoutFromInputStream(InputStream inputStream) {
		try {
			Workout workout = objectMapper.readValue(inputStream, Workout.class);
			File dir = new File(getWorkoutsDir(), WORKOUT_DIR_CUSTOM);
			workout.setDirectory(dir);
			return workout;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The workout's directory always comes from the file's parent, so moving a file on disk
	 * changes where it reports itself to be.
	 */
	private Workout readWorkout(File file) {
		try {
			Workout w = objectMapper.readValue(file, Workout.class);
			w.setDirectory(file.getParentFile());
			return w;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Entries are taken in listFiles order. The first file whose name matches ends the search,
	 * even if parsing it returns null.
	 */
	private Workout findWorkoutByFileName(File parentFolder, String id) {
		File[] sub_files = parentFolder.listFiles();
		if(sub_files!=null) {
			for (File file : sub_files) {
				if (file.isFile() && file.getName().equals(id)) {
					return readWorkout(file);
				}
				if (file.isDirectory()) {
					Workout found_w = findWorkoutByFileName(file, id);
					if (found_w != null) {
						return found_w;
					}
				}
			}
		}
		return null;
	}

	public int getCustomWorkoutsCount() {
		// The same directory name as WORKOUT_DIR_CUSTOM.
		File dir = new File(getWorkoutsDir(), "0_custom");
		return countWorkouts(dir);
	}

	/**
	 * Counts only workouts that parse, recursing into subfolders: a folder with 2 workouts and a
	 * subfolder holding 3 gives 5; folders themselves add nothing.
	 */
	private int countWorkouts(File parentFolder) {
		int count = 0;
		ArrayList<WorkoutEntry> entries = getWorkoutEntries(parentFolder, false);
		for(WorkoutEntry e : entries) {
			if(e instanceof Folder) {
				count+=countWorkouts(((Folder)e).getDirectory());
			} else {
				count++;
			}
		}
		return count;
	}

	/**
	 * Writes pretty-printed JSON to <directory>/<id>, replacing any existing file; the directory
	 * is not created here.
	 */
	public boolean saveWorkout(Workout w) {
		File file = getWorkoutFile(w.getDirectory(), w.getId());
		try {
			objectMapper.writerWithDefaultPrettyPrinter().writeValue(file, w);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The file keeps its id as its name in dest_parent, and the Workout object is pointed at the
	 * new directory.
	 */
	public void moveWorkout(Workout workout, Folder dest_parent) {
		File f = getWorkoutFile(workout.getDirectory(), workout.getId());
		File dest = getWorkoutFile(dest_parent.getDirectory(), workout.getId());
		f.renameTo(dest);

		workout.setDirectory(dest_parent.getDirectory());
	}

	/**
	 * Removes only this workout's file; its parent folder is left as it is.
	 */
	public void deleteWorkout(Workout workout) {
		File f = getWorkoutFile(workout.getDirectory(), workout.getId());
		f.delete();
	}

	/**
	 * Called by both the upgrade and first-run setup. Each call writes the "directory" file again,
	 * with title and description in the current locale.
	 */
	private Folder createCustomWorkoutFolder() {
		File dir = getWorkoutsDir();
		dir.mkdirs();

		Folder customFolder = newWorkoutFolder(dir, WORKOUT_DIR_CUSTOM,
				context.getString(R.string.builtin_dir_custom_ttl),
				context.getString(R.string.builtin_dir_custom_desc));
		saveWorkoutFolder(customFolder);

		return customFolder;
	}

	/**
	 * Runs only while the profiles directory is absent, that is, until a profile has been saved.
	 * Until then, each construction rewrites these three files under their fixed ids.
	 */
	private void createBuiltinWorkouts() {
		File profiles_dir = getProfilesDir();
		if(!profiles_dir.exists()) {
			Folder customFolder = createCustomWorkoutFolder();

			// add some builtin workouts for first run
			File dir = customFolder.getDirectory();

			Workout w1 = newWorkout(dir, WORKOUT_ID_FTP_TEST);
			w1.setName(context.getString(R.string.bw1_name));
			w1.setDescription(context.getString(R.string.bw1_description));
			// Durations are in milliseconds: 15*60*1000 = 900000 is fifteen minutes, so this
			// workout totals 15+10+20+15 = 60 minutes.
			w1.getSegments().add(new Segment(context.getString(R.string.bw_warmup), new Segment.LengthDuration(15*60*1000), new Segment.TargetPower(100)));
			w1.getSegments().add(new Segment(context.getString(R.string.bw1_s2), new Segment.LengthDuration(10*60*1000), new Segment.TargetGrade(3)));
			w1.getSegments().add(new Segment(context.getString(R.string.bw1_s3), new Segment.LengthDuration(20*60*1000), new Segment.TargetGrade(3)));
			w1.getSegments().add(new Segment(context.getString(R.string.bw_cooldown), new Segment.LengthDuration(15*60*1000), new Segment.TargetPower(100)));
			saveWorkout(w1);

			Workout w2 = newWorkout(dir, WORKOUT_ID_TWO_TWENTY_SST);
			w2.setName(context.getString(R.string.bw2_name));
			w2.setDescription(context.getString(R.string.bw2_description));
			// Segments total 10+20+10+20+10 = 70 minutes.
			w2.getSegments().add(new Segment(context.getString(R.string.bw_warmup), new Segment.LengthDuration(10*60*1000), new Segment.TargetPower(100)));
			w2.getSegments().add(new Segment(context.getString(R.string.bw2_s2_s4), new Segment.LengthDuration(20*60*1000), new Segment.TargetFTP(90)));
			w2.getSegments().add(new Segment(context.getString(R.string.bw2_s3), new Segment.LengthDuration( 10*60*1000), new Segment.TargetPower(100)));
			w2.getSegments().add(new Segment(context.getString(R.string.bw2_s2_s4), new Segment.LengthDuration(20*60*1000), new Segment.TargetFTP(90)));
			w2.getSegments().add(new Segment(context.getString(R.string.bw_cooldown), new Segment.LengthDuration(10*60*1000), new Segment.TargetPower(100)));
			saveWorkout(w2);

			Workout w3 = newWorkout(dir, WORKOUT_ID_STRENGTH);
			w3.setName(context.getString(R.string.bw3_name));
			w3.setDescription(context.getString(R.string.bw3_description));
			// Warmup, 29 alternating segments (27 of one minute and two of four minutes, at 678
			// and 688), then cooldown: 10+35+10 = 55 minutes.
			w3.getSegments().add(new Segment(context.getString(R.string.bw_warmup), new Segment.LengthDuration(10*60*1000), new Segment.TargetPower(100)));
			w3.getSegments().add(new Segment(context.getString(R.string.bw3_s1), new Segment.LengthDuration(1*60*1000), new Segment.TargetGrade(7)));
			w3.getSegments().add(new Segment(context.getString(R.string.bw3_s2), new Segment.LengthDuration(1*60*1000), new Segment.TargetPower(100)));
			w3.getSegments().add(new Segment(context.getString(R.string.bw3_s1), new Segment.LengthDuration(1*60*1000), new Segment.TargetGrade(7)));
			w3.getSegments().add(new Segment(context.getString(R.string.bw3_s2), new Segment.LengthDuration(1*60*1000), new Segment.TargetPower(100)));
			w3.getSegments().add(new Segment(context.getString(R.string.bw3_s1), new Segment.LengthDuration(1*60*1000), new Segment.TargetGrade(7)));
			w3.getSegments().add(new Segment(context.getString(R.string.bw3_s2), new Segment.LengthDuration(1*60*1000), new Segment.TargetPower(100)));
			w3.getSegments().add(new Segment(context.getString(R.string.bw3_s1), new Segment.LengthDuration(1*60*1000), new Segment.TargetGrade(7)));
			w3.getSegments().add(new Segment(context.getString(R.string.bw3_s2), new Segment.LengthDuration(1*60*1000), new Segment.TargetPower(100)));
			w3.getSegments().add(new Segment(context.getString(R.string.bw3_s1), new Segment.LengthDuration(1*60*1000), new Segment.TargetGrade(7)));
			w3.getSegments().add(new Segment(context.getString(R.string.bw3_s2), new Segment.LengthDuration(4*60*1000), new Segment.TargetPower(100)));
			w3.getSegments().add(new Segment(context.getString(R.string.bw3_s1), new Segment.LengthDuration(1*60*1000), new Segment.TargetGrade(7)));
			w3.getSegments().add(new Segment(context.getString(R.string.bw3_s2), new Segment.LengthDuration(1*60*1000), new Segment.TargetPower(100)));
			w3.getSegments().add(new Segment(context.getString(R.string.bw3_s1), new Segment.LengthDuration(1*60*1000), new Segment.TargetGrade(7)));
			w3.getSegments().add(new Segment(context.getString(R.string.bw3_s2), new Segment.LengthDuration(1*60*1000), new Segment.TargetPower(100)));
			w3.getSegments().add(new Segment(context.getString(R.string.bw3_s1), new Segment.LengthDuration(1*60*1000), new Segment.TargetGrade(7)));
			w3.getSegments().add(new Segment(context.getString(R.string.bw3_s2), new Segment.LengthDuration(1*60*1000), new Segment.TargetPower(100)));
			w3.getSegments().add(new Segment(context.getString(R.string.bw3_s1), new Segment.LengthDuration(1*60*1000), new Segment.TargetGrade(7)));
			w3.getSegments().add(new Segment(context.getString(R.string.bw3_s2), new Segment.LengthDuration(1*60*1000), new Segment.TargetPower(100)));
			w3.getSegments().add(new Segment(context.getString(R.string.bw3_s1), new Segment.LengthDuration(1*60*1000), new Segment.TargetGrade(7)));
			w3.getSegments().add(new Segment(context.getString(R.string.bw3_s2), new Segment.LengthDuration(4*60*1000), new Segment.TargetPower(100)));
			w3.getSegments().add(new Segment(context.getString(R.string.bw3_s1), new Segment.LengthDuration(1*60*1000), new Segment.TargetGrade(7)));
			w3.getSegments().add(new Segment(context.getString(R.string.bw3_s2), new Segment.LengthDuration(1*60*1000), new Segment.TargetPower(100)));
			w3.getSegments().add(new Segment(context.getString(R.string.bw3_s1), new Segment.LengthDuration(1*60*1000), new Segment.TargetGrade(7)));
			w3.getSegments().add(new Segment(context.getString(R.string.bw3_s2), new Segment.LengthDuration(1*60*1000), new Segment.TargetPower(100)));
			w3.getSegments().add(new Segment(context.getString(R.string.bw3_s1), new Segment.LengthDuration(1*60*1000), new Segment.TargetGrade(7)));
			w3.getSegments().add(new Segment(context.getString(R.string.bw3_s2), new Segment.LengthDuration(1*60*1000), new Segment.TargetPower(100)));
			w3.getSegments().add(new Segment(context.getString(R.string.bw3_s1), new Segment.LengthDuration(1*60*1000), new Segment.TargetGrade(7)));
			w3.getSegments().add(new Segment(context.getString(R.string.bw3_s2), new Segment.LengthDuration(1*60*1000), new Segment.TargetPower(100)));
			w3.getSegments().add(new Segment(context.getString(R.string.bw3_s1), new Segment.LengthDuration(1*60*1000), new Segment.TargetGrade(7)));
			w3.getSegments().add(new Segment(context.getString(R.string.bw_cooldown), new Segment.LengthDuration(10*60*1000), new Segment.TargetPower(100)));
			saveWorkout(w3);
		}
	}

	/** copy the builtin workout folders from the assets (if absent) to the file system and localize them */
	private void installBuiltinWorkouts() {
		// Each folder is checked on its own; an already installed directory is left untouched, so
		// changed assets do not replace it.
		installBuiltinWorkoutFolder(WORKOUT_DIR_PRO);
		installBuiltinWorkoutFolder(WORKOUT_DIR_PLAN_1);
		installBuiltinWorkoutFolder(WORKOUT_DIR_PLAN_2);
		installBuiltinWorkoutFolder(WORKOUT_DIR_PLAN_3);
	}

	private void installBuiltinWorkoutFolder(String name_id) {
		// Copying and localizing happen only when the target directory does not exist yet.
		File install_dir = new File(getWorkoutsDir(), name_id);
		if(!install_dir.exists()) {
			copyAssetDir(context.getAssets(), "workouts/" + name_id, install_dir);
			Folder folder = getBuiltinWorkoutFolder(name_id);
			localizeFolder(folder);
		}
	}

	/** copy a directory from the assets to the file system, returns false if the asset path is not a directory with content */
	private boolean copyAssetDir(AssetManager assets, String asset_dir, File target_dir) {
		try {
			// AssetManager.list returns no names for a plain file, so a recursive call on a file
			// returns false and the caller copies it as a file instead.
			String[] files = assets.list(asset_dir);
			if(files==null || files.length==0) return false;
			//noinspection ResultOfMethodCallIgnored
			target_dir.mkdirs();

			for(String f : files) {
				String asset_filename = asset_dir + "/" + f;
				File out_file = new File(target_dir, f);
				// Subdirectories are copied by recursion first; only entries that turn out not to
				// be directories with content fall through to the file copy.
				boolean copied = copyAssetDir(assets, asset_filename, out_file);
				if(!copied) {
					InputStream in = null;
					FileOutputStream out = null;
					try {
						in = assets.open(asset_filename);
						// a listing may also name files below subfolders ("w1/<id>")
						out_file.getParentFile().mkdirs();
						out = new FileOutputStream(out_file);
						Util.copy(in, out);
					} catch (IOException e) {
						// A partly written file is deleted, and the loop goes on with the
						// remaining entries; the method still returns true.
						out_file.delete();
					} finally {
						// Each stream is closed in its own try block, so a failure closing the
						// input cannot keep the output from being closed.
						if(in!=null) {
							try {
								in.close();
							} catch (IOException e) {
								// ignore
							}
						}
						if(out!=null) {
							try {
								out.close();
							} catch (IOException e) {
								// ignore
							}
						}
					}
				}
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * When set, localization logs every current name, description and segment comment as a
	 * string-resource line, keyed as it would be looked up.
	 */
	private static boolean debug_logging = false;
	
	/**
	 * Resource names use at most the first eight characters of the id: an id "a1b2c3d4e5" gives
	 * "folder_name_a1b2c3d4". getIdentifier returns 0 when no such resource exists, and the text
	 * from the asset JSON is then kept.
	 */
	private void localizeFolder(Folder folder) {
		String id = folder.getId();
		if(id.length()>8) id = id.substring(0, 8);
		String name_string_id = "folder_name_" + id;
		String desc_string_id = "folder_desc_" + id;
		if(debug_logging) {
			Log.i("XXX", "<string name=\"" + name_string_id + "\">" + escapeXmlString(folder.getName()) + "</string>");
			Log.i("XXX", "<string name=\"" + desc_string_id + "\">" + escapeXmlString(folder.getDescription()) + "</string>");
		}

		String main_ns = context.getPackageName();
		int name_res_id = context.getResources().getIdentifier(name_string_id, "string", main_ns);
		if(name_res_id!=0) {
			folder.setName(context.getString(name_res_id));
		}
		int desc_res_id = context.getResources().getIdentifier(desc_string_id, "string", main_ns);
		if(desc_res_id!=0) {
			folder.setDescription(context.getString(desc_res_id));
		}
		// Saved before recursing, so the folder file holds the localized text even if localizing a
		// child throws.
		saveWorkoutFolder(folder);

		// go recursive
		ArrayList<WorkoutEntry> entries = getWorkoutEntries(folder.getDirectory(), false);
		for(WorkoutEntry entry : entries) {
			if(entry instanceof Folder) {
				localizeFolder((Folder)entry);
			} else {
				localizeWorkout((Workout)entry);
			}
		}
}
	
	/**
	 * Uses the same eight-character truncation as folders, and also looks up a comment for each
	 * segment by its position in the list.
	 */
	private void localizeWorkout(Workout workout) {
		String id = workout.getId();
		if(id.length()>8) id = id.substring(0, 8);

		String name_string_id = "workout_name_" + id;
		String desc_string_id = "workout_desc_" + id;

		String main_ns = context.getPackageName();

		ArrayList<Segment> segments = workout.getSegments();
		int nsegments = segments.size();
		
		int name_res_id = context.getResources().getIdentifier(name_string_id, "string", main_ns);
		if(name_res_id!=0) {
			workout.setName(context.getString(name_res_id));
		}
		int desc_res_id = context.getResources().getIdentifier(desc_string_id, "string", main_ns);
		if(desc_res_id!=0) {
			workout.setDescription(context.getString(desc_res_id));
		}
		for(int i=0; i<nsegments; i++) {
			// For truncated id "a1b2c3d4" and segment 2, this gives "workout_seg_a1b2c3d4_2".
			String comment_string_id = getSegmentCommentId(id, i);
			Segment s = segments.get(i);
			int comment_res_id = context.getResources().getIdentifier(comment_string_id, "string", main_ns);
			if(comment_res_id!=0) {
				s.setComment(context.getString(comment_res_id));
			}
		}
		
		if(debug_logging) {
			Log.i("XXX", "<string name=\"" + name_string_id + "\">" + escapeXmlString(workout.getName()) + "</string>");
			Log.i("XXX", "<string name=\"" + desc_string_id + "\">" + escapeXmlString(workout.getDescription()) + "</string>");
			for(int i=0; i<nsegments; i++) {
				Segment s = segments.get(i);
				Log.i("XXX", "<string name=\"" + getSegmentCommentId(id, i) + "\">" + escapeXmlString(s.getComment()) + "</string>");
			}
		}
		// Written back even when no resource matched, so the workout file is always rewritten once
		// during install.
		saveWorkout(workout);
	}

	/**
	 * Escapes apostrophes and newlines as backslash sequences, the form Android string resources
	 * need; it is used only for the debug log lines.
	 */
	private static String escapeXmlString(String s) {
		return s.replace("'", "\\'").replace("\n", "\\n");
	}

	private static String getSegmentCommentId(String id, int i) {
		return "workout_seg_" + id + "_" + i;
	}
}
