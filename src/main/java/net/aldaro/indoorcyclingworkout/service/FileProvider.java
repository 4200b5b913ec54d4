/*
 * Serves training FIT files and workouts as read-only content URIs that other apps can query and
 * open. The static helpers build URIs under the authority read from resources, and getFileKind
 * classifies an incoming path by matching it against the same path shapes. query reports the
 * display name and size. openFile either returns a stored file or writes an ERG or MRC course file
 * into the cache directory and returns that. Lookups go through the app's Database, and the
 * rider's FTP comes from the current profile.
 */
package net.aldaro.indoorcyclingworkout.service;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.aldaro.indoorcyclingworkout.ICW;
import net.aldaro.indoorcyclingworkout.R;
import net.aldaro.indoorcyclingworkout.data.Database;
import net.aldaro.indoorcyclingworkout.data.Segment;
import net.aldaro.indoorcyclingworkout.data.Training;
import net.aldaro.indoorcyclingworkout.data.Workout;

public class FileProvider extends ContentProvider {
	/**
	 * Groups capture the profile id and training id, or the workout id. Because the lazy groups
	 * still match slashes, an id containing '/' is captured whole, since matches() must consume
	 * the entire path.
	 */
	private static final Pattern trainingFitPattern = Pattern.compile("/profiles/(.+?)/trainings/(.+?)/fit");
	
	private static final Pattern ergPattern = Pattern.compile("/workouts/(.+?)/" + FileExtension.ERG);
	private static final Pattern icwPattern = Pattern.compile("/workouts/(.+?)/" + FileExtension.ICW);
	private static final Pattern mrcPattern = Pattern.compile("/workouts/(.+?)/" + FileExtension.MRC);
	private static final Pattern zwoPattern = Pattern.compile("/workouts/(.+?)/" + FileExtension.ZWO);
	
	private static Uri getBaseUri(Context context) {
		String authority = context.getString(R.string.file_provider_authority);
		// The authority is read from resources so that the URIs built here match the authority
		// this provider is registered under.
		return Uri.parse("content://" + authority);
	}
	
	public static Uri getTrainingUri(Context context, Training training) {
		return Uri.parse(getBaseUri(context) + "/profiles/" + training.getProfileId() + "/trainings/" + training.getId() + "/fit"); 
	}
	
	public static Uri getWorkoutUri(Context context, Workout workout, FileExtension fileExtension) {
		// FileExtension prints in lower case, so an ERG URI ends in "/workouts/<id>/erg", which is
		// the shape ergPattern expects.
		return Uri.parse(getBaseUri(context) + "/workouts/" + workout.getId() + "/" + fileExtension); 
	}
	
	public static String getMimeType(Uri uri) {
		// UNKNOWN has no case here, so a path that matches no pattern gives a null type.
		switch (getFileKind(uri)) {
			case TRAINING_FIT_FILE:
				return "application/vnd.ant.fit";
			case WORKOUT_ERG_FILE:
				return "text/plain";
			case WORKOUT_ICW_FILE:
				return "application/json";
			case WORKOUT_MRC_FILE:
				return "text/plain";
			case WORKOUT_ZWO_FILE:
				return "application/vnd.zwo";
		}
		return null;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * Update, delete and insert do nothing, so the provider can only be read through query and
	 * openFile.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return getMimeType(uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// A null projection asks for all columns: DISPLAY_NAME and SIZE, the only ones filled; any
		// other requested column stays null in the single row.
		if (projection == null) projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
		int len = projection.length;
		MatrixCursor cursor = new MatrixCursor(projection, 1);
		Object[] row = new Object[len];
		
		// For an UNKNOWN path no case matches, and the single row keeps null in every column.
		FileKind fileKind = getFileKind(uri);
		String path = uri.getPath();
		
		for (int i=0; i<len; i++) {
			String p = projection[i];
			if (OpenableColumns.DISPLAY_NAME.equals(p)) {
				switch (fileKind) {
					case TRAINING_FIT_FILE:
						Matcher matcher = trainingFitPattern.matcher(path);
						// matches() has to be called before group(), because group() throws
						// IllegalStateException on a matcher that has not matched yet.
						matcher.matches();
						Training training = getDatabase().getTrainingById(matcher.group(1), matcher.group(2));
						row[i] = training.getFitFilename(getContext());
						break;
					case WORKOUT_ERG_FILE:
					case WORKOUT_MRC_FILE:
					case WORKOUT_ICW_FILE:
					case WORKOUT_ZWO_FILE:
						Matcher matcher2 = getPattern(fileKind).matcher(path);
						matcher2.matches();
						Workout workout = getDatabase().getWorkoutById(matcher2.group(1));
						// A '/' in the workout name is replaced so that the display name stays a
						// single file name; for example "Sweet/Spot" in MRC form becomes
						// "Sweet_Spot.mrc".
						row[i] = workout.getName().replace('/', '_') + "." + getFileExtension(fileKind);
						break;
				}
			} else if (OpenableColumns.SIZE.equals(p)) {
				switch (fileKind) {
					case TRAINING_FIT_FILE:
						Matcher matcher = trainingFitPattern.matcher(path);
						matcher.matches();
						File file = getDatabase().getTrainingDataFile(matcher.group(1), matcher.group(2));
						row[i] = file.length();
						break;
					case WORKOUT_ERG_FILE:
					case WORKOUT_MRC_FILE:
					case WORKOUT_ICW_FILE:
					case WORKOUT_ZWO_FILE:
						// Workout files are built only when opened, so their size is reported as
						// 0.
						row[i] = 0;
						break;
				}
			}
		}
		cursor.addRow(row);
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		String path = uri.getPath();
		FileKind fileKind = getFileKind(uri);
		// The matcher is made before the switch, so every branch can read its ids from the same
		// match.
		Matcher matcher = getPattern(fileKind).matcher(path);
		matcher.matches();
		File file = null;

		switch(fileKind) {
			case TRAINING_FIT_FILE:
				file = getDatabase().getTrainingDataFile(matcher.group(1), matcher.group(2));
				break;
			case WORKOUT_ICW_FILE: {
				Workout workout = getDatabase().getWorkoutById(matcher.group(1));
				// The ICW form is the workout's stored file, served as it is without conversion.
				file = getDatabase().getWorkoutFile(workout.getDirectory(), workout.getId());
				break;
			}
			case WORKOUT_ERG_FILE:
			case WORKOUT_MRC_FILE:
			case WORKOUT_ZWO_FILE: {
				Workout workout = getDatabase().getWorkoutById(matcher.group(1));
				// The cache file is named after the workout id alone, so a later open of the same
				// workout in another format overwrites it.
				File tmpFile = new File(getContext().getCacheDir(), workout.getId());
				if (writeCourseFile(tmpFile, workout, fileKind)) {
					file = tmpFile;
				}
				break;
			}
		}

		// This also covers a failed write, where writeCourseFile has already deleted the temporary
		// file.
		if (file == null || !file.exists()) {
			throw new FileNotFoundException(uri.getPath());
		}
		// The descriptor is read-only whatever mode the caller asked for.
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}
	
	private boolean writeCourseFile(File tmpFile, Workout workout, FileKind fileKind) {
		// Builds the whole text in memory, then writes it as UTF-8 in one call. It returns false
		// and deletes the partial file on any IOException, and the finally block closes the stream
		// on both paths.
		OutputStream os = null;
		try {
			os = new FileOutputStream(tmpFile);

			StringBuilder sb = new StringBuilder();

			if(fileKind == FileKind.WORKOUT_MRC_FILE || fileKind == FileKind.WORKOUT_ERG_FILE) {

				boolean isErg = fileKind == FileKind.WORKOUT_ERG_FILE;

				sb.append("[COURSE HEADER]\n");
				sb.append("VERSION = 2\n");
				sb.append("UNITS = ENGLISH\n");
				sb.append("DESCRIPTION = ").append(workout.getDescription().replace("\n", " ")).append('\n');
				sb.append("FILE NAME = ").append(workout.getName().replace('/', '_')).append(isErg ? ".erg" : ".mrc").append('\n');
				// ERG rows carry absolute watts, and MRC rows carry percent of this FTP.
				int ftp = ICW.from(getContext()).getProfile().getFTP();
				if(isErg) {
					sb.append("FTP=").append(ftp).append('\n');
					sb.append("MINUTES WATTS\n");
				} else {
					sb.append("MINUTES PERCENT\n");
				}
				sb.append("[END COURSE HEADER]\n");

				sb.append("[COURSE DATA]\n");

				DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance(Locale.US);
				DecimalFormat df = new DecimalFormat("0.##", dfs);
				for(Segment segment : workout.getSegments()) {
					Segment.Target target = segment.getTarget();
					int power = 0;
					if(target instanceof Segment.TargetPower) {
						power = ((Segment.TargetPower) target).power;
						if(!isErg) {
							// Integer division truncates: 200 W with an FTP of 250 gives
							// 200*100/250 = 80 percent.
							power = power * 100 / ftp;
						}
					} else if(target instanceof Segment.TargetGrade) {
						// A grade target has no power value, so it is written as half of FTP:
						// ftp/2 watts in ERG, or 50 percent in MRC.
						power = isErg ? ftp/2 : 50;
					} else if(target instanceof Segment.TargetFTP) {
						power = ((Segment.TargetFTP) target).ftp;
						if(isErg) {
							// An FTP-percent target of 75 with an FTP of 250 gives 75*250/100 =
							// 187 W after truncation. In MRC the percent is written unchanged.
							power = power * ftp / 100;
						}
					}
					float startTimeMin = workout.getSegmentStart(segment) / 60000f;
					float endTimeMin = workout.getSegmentEnd(segment) / 60000f;
					// Each segment becomes two points at the same power, at its start and end
					// minute, which gives a flat step. With "0.##", a start of 90000 ms is printed
					// as 1.5.
					sb.append(df.format(startTimeMin)).append('\t').append(power).append('\n');
					sb.append(df.format(endTimeMin)  ).append('\t').append(power).append('\n');
				}
				sb.append("[END COURSE DATA]\n");

				sb.append("[COURSE TEXT]\n");
				for(Segment segment : workout.getSegments()) {
					String comment = segment.getComment();
					if(comment != null && comment.length() > 0) {
						// The entry's time is the segment start in whole seconds. Tabs and
						// newlines inside the comment become spaces, so each entry stays one
						// tab-separated line.
						sb.append(workout.getSegmentStart(segment)/1000).append("\t").append(comment.replace('\t',' ').replace('\n',' ')).append("\t5\n");
					}
				}
				sb.append("[END COURSE TEXT]\n");
			}

			os.write(sb.toString().getBytes("UTF-8"));
			// Marks the file to be deleted when the VM exits. Until then it is kept, so
			// ParcelFileDescriptor can open it after this returns.
			tmpFile.deleteOnExit();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			tmpFile.delete();
			return false;
		} finally {
			if(os != null) {
				try {
					os.close();
				} catch (IOException e) {

				}
			}
		}
	}
	
	/**
	 * UNKNOWN stands for any path that none of the patterns accept.
	 */
	private enum FileKind {TRAINING_FIT_FILE, WORKOUT_ERG_FILE, WORKOUT_ICW_FILE, WORKOUT_MRC_FILE, WORKOUT_ZWO_FILE, UNKNOWN};
	
	private static FileKind getFileKind(Uri uri) {
		String path = uri.getPath();
		// The training pattern starts with "/profiles" and every workout pattern with "/workouts",
		// so at most one pattern can match a given path.
		if (trainingFitPattern.matcher(path).matches()) return FileKind.TRAINING_FIT_FILE;
		else if (ergPattern.matcher(path).matches()) return FileKind.WORKOUT_ERG_FILE;
		else if (icwPattern.matcher(path).matches()) return FileKind.WORKOUT_ICW_FILE;
		else if (mrcPattern.matcher(path).matches()) return FileKind.WORKOUT_MRC_FILE;
		else if (zwoPattern.matcher(path).matches()) return FileKind.WORKOUT_ZWO_FILE;
		else return FileKind.UNKNOWN;
	}
	
	/**
	 * For UNKNOWN this returns null, so callers that build a matcher from it need a recognised
	 * kind.
	 */
	private static Pattern getPattern(FileKind fileKind) {
		switch(fileKind) {
			case TRAINING_FIT_FILE:
				return trainingFitPattern;
			case WORKOUT_ICW_FILE:
				return icwPattern;
			case WORKOUT_ERG_FILE:
				return ergPattern;
			case WORKOUT_MRC_FILE:
				return mrcPattern;
			case WORKOUT_ZWO_FILE:
				return zwoPattern;
		}
		return null;
	}
	
	/**
	 * Used both to build the path patterns and to name files, so renaming a constant changes its
	 * URIs and extensions.
	 */
	public enum FileExtension {
		ERG, FIT, ICW, MRC, ZWO;
		
		@Override
		public String toString() {
			// Lower-cases the constant name, so ZWO prints as "zwo".
			return super.toString().toLowerCase();
		}
	}
	
	private static FileExtension getFileExtension(FileKind fileKind) {
		switch(fileKind) {
			case TRAINING_FIT_FILE:
				return FileExtension.FIT;
			case WORKOUT_ICW_FILE:
				return FileExtension.ICW;
			case WORKOUT_ERG_FILE:
				return FileExtension.ERG;
			case WORKOUT_MRC_FILE:
				return FileExtension.MRC;
			case WORKOUT_ZWO_FILE:
				return FileExtension.ZWO;
		}
		return null;
	}
	
	private Database getDatabase() {
		return ICW.from(getContext()).getDatabase();
	}
}
