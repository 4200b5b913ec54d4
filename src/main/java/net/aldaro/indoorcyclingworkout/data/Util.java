/*
 * Static helpers for the data layer: recursive delete and copy of directories, stream and file
 * copies, UTF-8 reads and writes of whole files and packaged assets, and checks on whether a
 * workout or folder may be opened. File helpers report failure in two ways: by returning null or
 * an empty value, or by rethrowing the IOException unchecked through sneakyThrow after deleting
 * any partly written output. The access checks ask the ICW application object for its Database and
 * unlock flags. When they refuse, they show the matching unlock dialog as a side effect.
 */
package net.aldaro.indoorcyclingworkout.data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.view.ViewConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.Arrays;

import net.aldaro.indoorcyclingworkout.ICW;
import net.aldaro.indoorcyclingworkout.R;

import org.json.JSONObject;

public class Util {
	private static byte[] buffer = new byte[4096];
	
	/**
	 * Returns 0 when the package manager cannot find the app's own package.
	 */
	public static int getMyPackageVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public static void deleteDirectory(File path, boolean deleteItself) {
        // listFiles gives null when path is not a directory or cannot be read; then only path
        // itself may be deleted. The results of delete are ignored.
        File[] files = path.listFiles();
        if (files != null) {
            for (File f:files) {
                if (f.isDirectory()) {
                    // Subdirectories are emptied before they are removed, because delete fails on
                    // a non-empty directory.
                    deleteDirectory(f, true);
                }
                else {
                    f.delete();
                }
            }
        }
        if (deleteItself) {
        	path.delete();
        }
	}

	/**
	 * The caller's buffer is reused for every file in the tree. mkdir creates only one level, so
	 * the parent of dst must already exist.
	 */
	public static void copyDirectory(byte[] buffer, File src, File dst) {
	    if (src.isDirectory()) {
	        if (!dst.exists()){dst.mkdir();}
	        String files[] = src.list();
	        for (int i = 0; i < files.length; i++) {
	            copyDirectory(buffer, new File(src, files[i]), new File(dst, files[i]));
	        }
	    } else {
	        copyFile(buffer, src, dst);
	    }
	}

	// copy src to dst overwriting dst
	public static void copyFile(byte[] buffer, File src, File dst) {
		FileInputStream fin = null;
		FileOutputStream fout = null;
		try {
			fin = new FileInputStream(src);
			fout = new FileOutputStream(dst);
		    int len;
		    while ((len = fin.read(buffer)) > 0) {
		        fout.write(buffer, 0, len);
		    }
		} catch (IOException e) {
			// A partly written dst is removed before the IOException is rethrown unchecked.
			dst.delete();
			throw sneakyThrow(e);
		} finally {
			if (fin != null) try {fin.close();} catch(Exception e) {}
			if (fout != null) try {fout.close();} catch(Exception e) {}
		}
	}
	
	/**
	 * Copies until end of stream through the class-wide buffer. Neither stream is closed, so the
	 * caller keeps ownership of both.
	 */
	public static void copy(InputStream in, OutputStream out) {
		try {
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
		
	}
	
	public static void saveStringToFile(String s, File file) {
		FileOutputStream fos = null;
		try {
			// Missing parent directories are created first. On failure, the partial file is
			// deleted.
			file.getParentFile().mkdirs();
			fos = new FileOutputStream(file);
			fos.write(s.getBytes("utf-8"));
		} catch (IOException e) {
			file.delete();
			throw sneakyThrow(e);
		} finally {
			if (fos != null) try {fos.close();} catch(Exception e) {}
		}
	}
	
	/**
	 * Any exception, from a missing file to malformed JSON, yields null rather than an error.
	 */
	public static JSONObject readJSONObjectFromFile(File f) {
		try {
			String content = readFileContent(f);
			JSONObject json = new JSONObject(content);
			return json;
		} catch (Exception e) {
			return null;
		}
	}
	
	public static String[] getAssetsDirFiles(Context context, String dir) {
		try {
			AssetManager am = context.getAssets();
			String[] files = am.list(dir);
			String[] result = new String[files.length];
			for(int i=0; i<files.length; i++) {
				// Entries come back as "dir/name" paths sorted by name. If listing fails, the
				// result is an empty array.
				result[i] = dir + "/" + files[i];
			}
			Arrays.sort(result);
			return result;
		} catch (IOException e) {
			return new String[0];
		}
	}
	
	public static String readAssetFileContent(Context context, String file) {
		InputStream is = null;
		try {
			AssetManager am = context.getAssets();
			is = am.open(file);
			// Reads the asset into memory in 4096-byte chunks and decodes the whole of it as
			// UTF-8. Returns null on IOException.
			ByteArrayOutputStream sw = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = is.read(buffer, 0, buffer.length)) > 0) {
				sw.write(buffer, 0, n);
			}
			return new String(sw.toByteArray(), "utf-8");
		} catch (IOException e) {
			return null;
		} finally {
			if (is != null) try {is.close();} catch(Exception e) {}
		}
	}
	
	public static String readFileContent(File f) {
		byte[] buffer = readFileContentAsBytes(f);
		if (buffer != null) {
			try {
				return new String(buffer, "utf-8");
			} catch (UnsupportedEncodingException e) {
			}
		}
		return null;
	}
	
	public static byte[] readFileContentAsBytes(File f) {
		FileInputStream input = null;
		try {
			 input = new FileInputStream(f);
			 // The array is sized from f.length(). Any exception, such as a missing file, gives
			 // null.
			 byte[] buffer = new byte[(int) f.length()];
			 input.read(buffer, 0, buffer.length);
			 return buffer;
		} catch (Exception e) {
		} finally {
			 if (input != null) try {input.close();} catch (Exception e){}
		}
		return null;
	}
	
	/**
	 * Uses reflection to set ViewConfiguration's private sHasPermanentMenuKey to false, so the
	 * device is treated as having no hardware menu key. If the field is absent or inaccessible,
	 * the exception is swallowed and nothing changes.
	 */
	public static void overflowMenuHack(Context context) {
		try {
			ViewConfiguration config = ViewConfiguration.get(context);
			Field f = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (f != null) {
				f.setAccessible(true);
				f.setBoolean(config, false);
			}
		} catch (Exception e) {
		}    	
	}
	
	/**
	 * Returns true for every workout outside the custom folder, whether or not it is unlocked.
	 */
	public static boolean isProOrPlanWorkout(Context context, Workout workout) {
		ICW app = ICW.from(context);
		return !app.getDatabase().isUnderCustomWorkoutFolder(workout);
	}
	
	// folders inside a plan need the plan to be unlocked, except the plan root and "w1"
	public static boolean canViewFolder(Context context, Folder folder) {
		ICW app = ICW.from(context);
		Database database = app.getDatabase();
		String folderId = folder.getId();
		
		// For example, a folder "w2" under 2_base_builder while plan 1 is locked shows the plan 1
		// dialog and returns false, but "w1" or the plan root itself opens. Folders under none of
		// the three plans can always be viewed.
		if (database.isUnderWorkoutFolder(folder.getDirectory(), "2_base_builder")) {
			if (!"2_base_builder".equals(folderId) && !"w1".equals(folderId) && !app.isPlan1Unlocked()) {
				app.showUnlockDialog(context, R.string.tr_plan1_ttl, R.string.tr_plan1_msg, R.string.iab_unlock_plan_1);
				return false;
			}
		} else if (database.isUnderWorkoutFolder(folder.getDirectory(), "3_base_builder_block_2")) {
			if (!"3_base_builder_block_2".equals(folderId) && !"w1".equals(folderId) && !app.isPlan2Unlocked()) {
				app.showUnlockDialog(context, R.string.tr_plan2_ttl, R.string.tr_plan2_msg, R.string.iab_unlock_plan_2);
				return false;
			}
		} else if (database.isUnderWorkoutFolder(folder.getDirectory(), "4_vo2max")) {
			if (!"4_vo2max".equals(folderId) && !"w1".equals(folderId) && !app.isPlan3Unlocked()) {
				app.showUnlockDialog(context, R.string.tr_plan3_ttl, R.string.tr_plan3_msg, R.string.iab_unlock_plan_3);
				return false;
			}
		}
		return true;
	}
	
	// custom workouts are always visible, pro and plan workouts only once unlocked
	public static boolean canViewWorkout(Context context, Workout workout) {
		ICW app = ICW.from(context);
		Database database = app.getDatabase();
		if (database.isUnderCustomWorkoutFolder(workout)) return true;
		
		// Pro is checked before the plan folders, so a workout matched by more than one check is
		// handled by the first match.
		if (database.isUnderProWorkoutFolder(workout)) {
			if (app.isProUnlocked()) return true;
			else app.showUnlockDialog(context, R.string.tr_fl_t5);
		} else if (database.isUnderPlan1WorkoutFolder(workout)) {
			if (app.isPlan1Unlocked()) return true;
			else app.showUnlockDialog(context, R.string.tr_plan1_ttl, R.string.tr_plan1_msg, R.string.iab_unlock_plan_1);
		} else if (database.isUnderPlan2WorkoutFolder(workout)) {
			if (app.isPlan2Unlocked()) return true;
			else app.showUnlockDialog(context, R.string.tr_plan2_ttl, R.string.tr_plan2_msg, R.string.iab_unlock_plan_2);
		} else if (database.isUnderPlan3WorkoutFolder(workout)) {
			if (app.isPlan3Unlocked()) return true;
			else app.showUnlockDialog(context, R.string.tr_plan3_ttl, R.string.tr_plan3_msg, R.string.iab_unlock_plan_3);
		}
		
		// Reached when the matching content is locked, or when the workout is under none of the
		// listed folders; in the second case no dialog is shown.
		return false;
	}
	
	// without pro, the custom folder takes at most five workouts; past that the unlock dialog shows
	public static boolean canAddCustomWorkout(Context context) {
		ICW app = ICW.from(context);
		// The custom workout count is only fetched when pro is locked. With five custom workouts
		// already saved, a sixth is refused.
		if (!app.isProUnlocked() && app.getDatabase().getCustomWorkoutsCount() >= 5) {
			app.showUnlockDialog(context, R.string.tr_fl_t3);
			return false;
		}
		return true;
	}
	
	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
