/*
 * Imports a workout from a URI handed to this activity, in the background, and opens the result in
 * the workout designer. onCreate starts the import at once for ACTION_VIEW intents; otherwise the
 * activity finishes. The import button re-runs it with whatever intent was last stored. The async
 * task first lets the database parse the file in its own format. If that yields nothing, it reads
 * the stream as a bracket-sectioned text course file, building segments from pairs of data lines
 * and attaching timed comments. A toast reports success or failure before the activity finishes.
 */
package net.aldaro.indoorcyclingworkout.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import net.aldaro.indoorcyclingworkout.ICW;
import net.aldaro.indoorcyclingworkout.R;
import net.aldaro.indoorcyclingworkout.data.Database;
import net.aldaro.indoorcyclingworkout.data.Segment;
import net.aldaro.indoorcyclingworkout.data.Util;
import net.aldaro.indoorcyclingworkout.data.Workout;

public class ImportWorkout extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_import_workout);

		findViewById(R.id.import_workout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads getIntent() at click time, so data from an intent stored by onNewIntent is
				// used rather than the one that created the activity.
				importFromUri(getIntent().getData(), getIntent().getStringExtra("d"));
			}
		});
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Intent intent = getIntent();
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			// The action is switched to MAIN before importing, so later checks of this intent
			// object no longer see ACTION_VIEW.
			intent.setAction(Intent.ACTION_MAIN);

			importFromUri(intent.getData(), getIntent().getStringExtra("d"));
		} else {
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Only stores the intent; no import starts until the import button is pressed.
		setIntent(intent);
	}

	@SuppressLint("StaticFieldLeak")
	private void importFromUri(final Uri uri, final String directory) {
		final Activity activity = this;
		final ICW icw = ICW.from(this);
		final Database database = icw.getDatabase();

		// Without any profile the profile editor is opened instead and nothing is imported.
		if (database.getProfiles().size() == 0) {
			ProfileEditor.launch(this, null);
			return;
		}

		// When this check returns false, the import is abandoned without any message from this
		// method.
		if (!Util.canAddCustomWorkout(this)) {
			return;
		}

		new AsyncTask<Void, Void, Workout>() {
			ProgressDialog progressDialog;

			@Override
			protected void onPreExecute() {
				progressDialog = new ProgressDialog(activity);
				progressDialog.setTitle(R.string.import_in_progress);
				progressDialog.show();
			}

			@Override
			protected Workout doInBackground(Void... params) {
				return loadWorkout(params);
			}

			@Override
			protected void onPostExecute(Workout workout) {
				showResult(workout);
			}

			// Returns the saved workout, or null when the file yields no segments or any step
			// throws; every exception is caught here, so onPostExecute always runs.
			protected Workout loadWorkout(Void... params) {
				Database database = ICW.from(activity).getDatabase();
				ContentResolver contentResolver = getContentResolver();
				InputStream is = null;

				try {
					// try to get the file's name
					String name = null;
					String[] projection = { OpenableColumns.DISPLAY_NAME };
					Cursor cursor = contentResolver.query(uri, projection, null, null, null);
					if (cursor != null) {
						try {
							if (cursor.moveToFirst()) {
								name = cursor.getString(0);
							}
						} finally {
							cursor.close();
						}
					}
					if (name == null) name = uri.getLastPathSegment();

					is = contentResolver.openInputStream(uri);

					// An explicit "d" extra overrides the default custom-workout folder.
					File targetDirectory;
					if (directory == null) {
						targetDirectory = database.getBuiltinWorkoutFolder(Database.WORKOUT_DIR_CUSTOM).getDirectory();
					} else {
						targetDirectory = new File(directory);
					}

					// first try to load the file as a workout the database understands
					Workout w = database.loadWorkoutFromInputStream(contentResolver.openInputStream(uri));

					if (w != null) {
						// A new random id is assigned, so importing the same file twice gives two
						// separate workouts.
						w.setId(Database.randomUniqueId());
						w.setDirectory(targetDirectory);
						database.saveWorkout(w);
						return w;
					}

					// otherwise parse it as a text course file
					Workout workout = database.newWorkout(targetDirectory);

					BufferedReader br = new BufferedReader(new InputStreamReader(is, "utf-8"));
					String line;
					// Section flags are toggled by exact, case-sensitive marker lines. Lines
					// outside any section are ignored.
					boolean in_course_header = false;
					boolean in_course_data = false;
					boolean in_course_text = false;
					boolean first = true;
					boolean in_watts = false;
					String prev_percent = null;
					int timestamp = 0;
					ArrayList<TimedComment> timed_comments = new ArrayList<>();
					String workout_name = getString(R.string.untitled_workout_name);
					String description = "";
					// Blank lines never count as data, so they cannot break the start/end pairing
					// of data lines.
					while ((line = br.readLine()) != null) {
						if (line.trim().length() == 0) continue;

						if (line.equals("[COURSE HEADER]")) {
							in_course_header = true;
							continue;
						} else if (line.equals("[END COURSE HEADER]")) {
							in_course_header = false;
							continue;
						} else if (line.equals("[COURSE DATA]")) {
							in_course_data = true;
							continue;
						} else if (line.equals("[END COURSE DATA]")) {
							in_course_data = false;
							continue;
						} else if (line.equals("[COURSE TEXT]")) {
							in_course_text = true;
							continue;
						} else if (line.equals("[END COURSE TEXT]")) {
							in_course_text = false;
							continue;
						}

						if (in_course_header) {
							Pair<String, String> keyValue = splitKeyValue(line, '=');
							if (keyValue != null) {
								String key = keyValue.first;
								String value = keyValue.second;
								String upper_key = key.toUpperCase();
								if ("FILE NAME".equals(upper_key)) {
									// Cuts at the first dot, e.g. "Sweet Spot.erg" becomes "Sweet
									// Spot"; "a.b.erg" becomes just "a".
									int index = value.indexOf('.');
									if (index != -1) value = value.substring(0, index);
									workout_name = value;
								} else if ("DESCRIPTION".equals(upper_key)) {
									description = keyValue.second;
								}
							} else {
								// Header lines without '=' may be column headers, e.g.
								// "MINUTES\tWATTS" gives ("MINUTES","WATTS") and makes later plain
								// numbers absolute watts.
								keyValue = splitKeyValue(line.replace('\t', ' '), ' ');
								// a single word is no column header
								if (keyValue == null) continue;
								if ("MINUTES".equals(keyValue.first) && "WATTS".equals(keyValue.second)) {
									in_watts = true;
								} else if ("MINUTES".equals(keyValue.first) && "PERCENT".equals(keyValue.second)) {
									in_watts = false;
								}
							}

						} else if (in_course_data) {
							// A line without a space gives null here, and a non-numeric minutes
							// field fails to parse; either exception aborts the whole import,
							// which then returns null.
							Pair<String, String> minutes_percent = splitKeyValue(line, ' ');
							int time = (int) (Float.parseFloat(minutes_percent.first) * 60000);
							String percent = minutes_percent.second;

							// data lines come in pairs: start point and end point of a segment
							if (first) {
								first = false;
								prev_percent = percent;
								timestamp = time;
							} else {
								// Example: "0.00 50" then "5.00 75" gives timestamp 0, time
								// 300000, length 300000 ms, and an FTP ramp from 50 to 75.
								int length = time - timestamp;

								Segment.Target target;

								// A '%' sign in the end value forces an FTP target whatever the
								// column header said; fractions are truncated by the int cast.
								if (percent.indexOf('%') != -1) {
									int start_value = (int) Float.parseFloat(prev_percent.replace("%", ""));
									int end_value = (int) Float.parseFloat(percent.replace("%", ""));
									if (start_value == end_value) {
										target = new Segment.TargetFTP(end_value);
									} else {
										target = new Segment.TargetFTPRamp(start_value, end_value);
									}
								} else {
									int start_value = (int) Float.parseFloat(prev_percent);
									int end_value = (int) Float.parseFloat(percent);
									if (in_watts) {
										if (start_value == end_value) {
											target = new Segment.TargetPower(end_value);
										} else {
											target = new Segment.TargetPowerRamp(start_value, end_value);
										}
									} else {
										if (start_value == end_value) {
											target = new Segment.TargetFTP(end_value);
										} else {
											target = new Segment.TargetFTPRamp(start_value, end_value);
										}
									}
								}
								Segment segment = new Segment("", new Segment.LengthDuration(length), target);
								workout.getSegments().add(segment);
								// Resetting the flag makes the next line start a new pair, so the
								// end line of one segment is not reused as the next segment's
								// start.
								first = true;
							}
						} else if (in_course_text) {
							try {
								String[] time_comment_length = line.split("\t");
								if (time_comment_length.length == 3) {
									// Text lines are tab-separated seconds, comment, duration in
									// seconds, e.g. "60\tSpin up\t30" gives 60000 to 90000 ms;
									// other shapes or bad numbers are skipped silently.
									int from = Integer.parseInt(time_comment_length[0]) * 1000;
									int length = Integer.parseInt(time_comment_length[2]) * 1000;
									int to = from + length;
									try {
										String comment = time_comment_length[1];
										timed_comments.add(new TimedComment(from, to, comment));
									} catch (Exception ignored) {
									}
								}
							} catch (Exception ignored) {
							}
						}
					}

					for (TimedComment c : timed_comments) {
						for (Segment s : workout.getSegments()) {
							int ss = workout.getSegmentStart(s);
							int se = workout.getSegmentEnd(s);
							// A comment goes on every segment whose start-inclusive, end-exclusive
							// span holds its start or end. A later comment overwrites an earlier
							// one on the same segment.
							if ((c.startMs >= ss && c.startMs < se) || (c.endMs >= ss && c.endMs < se)) {
								s.setComment(c.comment);
							}
						}
					}

					// A file that produced no segments is not saved and counts as a failed import.
					if (workout.getSegments().size() > 0) {
						workout.setName(workout_name);
						workout.setDescription(description);

						database.saveWorkout(workout);
						return workout;
					}

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (Exception ignored) {
						}
					}
				}
				return null;
			}

			protected void showResult(Workout w) {
				// Runs on the UI thread. The activity finishes in both cases, after the designer
				// has been started on success.
				progressDialog.dismiss();
				if (w == null) {
					Toast t = Toast.makeText(activity, R.string.import_failed, Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				} else {
					Toast.makeText(activity, R.string.import_done, Toast.LENGTH_SHORT).show();
					WorkoutDesigner.start(ImportWorkout.this, w.getId(), w.getDirectory());
				}
				finish();
			}

			private Pair<String, String> splitKeyValue(String s, char delim) {
				// Tabs are replaced only for locating the delimiter; both strings have the same
				// length, so the index also fits the original string.
				int index = s.replace('\t', ' ').indexOf(delim);
				if (index == -1) {
					return null;
				} else {
					String key = s.substring(0, index).trim();
					String value = s.substring(index + 1).trim();
					return new Pair<>(key, value);
				}
			}
		}.execute((Void) null);
	}

	/**
	 * One timed comment from a COURSE TEXT line, with its span in milliseconds from the start of
	 * the workout.
	 */
	private static class TimedComment {
		int startMs;
		int endMs;
		String comment;

        TimedComment(int startMs, int endMs, String comment) {
			this.startMs = startMs;
			this.endMs = endMs;
			this.comment = comment;
		}
	}
}
