/*
 * Tests the backup screen end to end under Robolectric. The first test saves profiles, a training
 * and service tokens, takes a backup, changes all of that, and restores from the list to get the
 * backed-up state back, down to the preferences file on disk. The second test lists three files
 * that are not valid archives, restores each through the file picker, and expects a failure toast
 * each time with the existing data untouched. The helpers share the application field and must run
 * on the main thread, because confirm and the clicks drive dialogs and the looper directly.
 */
package net.aldaro.indoorcyclingworkout.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.QueuedWork;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.aldaro.indoorcyclingworkout.ICW;
import net.aldaro.indoorcyclingworkout.R;
import net.aldaro.indoorcyclingworkout.data.Database;
import net.aldaro.indoorcyclingworkout.data.Profile;
import net.aldaro.indoorcyclingworkout.data.Training;
import net.aldaro.indoorcyclingworkout.data.Units;
import net.aldaro.indoorcyclingworkout.strava.StravaManager;
import net.aldaro.indoorcyclingworkout.trainingpeaks.TrainingPeaksManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
	/**
	 * Robolectric gives each test a new application, so data saved through this field does not
	 * carry over from one test to the next.
	 */
	private final ICW app = (ICW) RuntimeEnvironment.getApplication();

	/**
	 * Saves a profile with a fixed body weight and returns it with the id the database gave it;
	 * the profile does not become current unless the caller sets it.
	 */
	private Profile addProfile(String name) {
		Database db = app.getDatabase();
		Profile p = db.newProfile();
		p.setName(name);
		p.setBodyWeight(70);
		db.saveProfile(p);
		return p;
	}

	/**
	 * The training is tied to the profile by id, which is what getTrainings filters on later.
	 */
	private Training addTraining(Profile p) {
		Training t = app.getDatabase().newTraining(p.getId());
		t.setName("Ride");
		app.getDatabase().saveTraining(t);
		return t;
	}

	/**
	 * Clicks the positive button of the newest dialog, then idles the looper so work the
	 * confirmation posts, such as the restore and its toast, has finished before the caller
	 * asserts.
	 */
	private void confirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void backupThenRestoreGivesBackTheDataOfTheBackup() throws Exception {
		Profile kept = addProfile("Alex");
		app.setProfile(kept);
		Training keptTraining = addTraining(kept);
		// Tokens go through the managers, so they end up in the default preferences that the
		// backup must capture and the restore must bring back.
		StravaManager.getInstance().saveAccessToken("strava-a");
		TrainingPeaksManager.getInstance().saveTokens("peaks-a", "refresh-a");

		BackupRestore screen = Robolectric.buildActivity(BackupRestore.class).setup().get();
		screen.findViewById(R.id.backup_restore_backup).performClick();
		// The backup runs within the click; the toast is already shown when performClick returns.
		assertEquals(app.getString(R.string.backup_restore_backup_done), ShadowToast.getTextOfLatestToast());
		ListView list = screen.findViewById(R.id.backup_restore_list);
		assertEquals(1, list.getAdapter().getCount());
		// Idling lays out the list rows; before that getChildAt would return no row to read the
		// manifest text from.
		shadowOf(Looper.getMainLooper()).idle();
		String manifest = ((TextView) list.getChildAt(0).findViewById(android.R.id.text2)).getText().toString();
		// The row's second line is the manifest formatted with "1" and the device model from
		// Build.MODEL.
		assertEquals(app.getString(R.string.backup_restore_manifest, "1", android.os.Build.MODEL), manifest);

		// after the backup: another profile, current, another training, other units
		Profile added = addProfile("Sam");
		app.setProfile(added);
		addTraining(kept);
		app.setUnits(Units.IMPERIAL);
		StravaManager.getInstance().saveAccessToken("strava-b");
		TrainingPeaksManager.getInstance().saveTokens("peaks-b", "refresh-b");

		// Clicking the only row asks to restore that archive; confirm accepts the dialog.
		shadowOf(list).performItemClick(0);
		confirm();

		assertEquals(app.getString(R.string.backup_restore_restore_done), ShadowToast.getTextOfLatestToast());
		Database db = app.getDatabase();
		// Only the profile from before the backup remains; the one added after it is gone.
		assertEquals(1, db.getProfiles().size());
		assertEquals(kept.getId(), db.getProfiles().get(0).getId());
		List<Training> trainings = db.getTrainings(kept.getId());
		assertEquals(1, trainings.size());
		assertEquals(keptTraining.getId(), trainings.get(0).getId());
		// The current profile and the units are restored too, not just the database rows.
		assertEquals(kept.getId(), app.getProfile().getId());
		assertEquals(Units.METRIC, app.getUnits());
		assertEquals("strava-a", StravaManager.getInstance().loadAccessToken());
		assertEquals("peaks-a", TrainingPeaksManager.getInstance().loadAccessToken());
		// a token saved now keeps the restored settings in the file
		StravaManager.getInstance().saveAccessToken("strava-c");
		// SharedPreferences.apply writes to disk in the background through QueuedWork; waiting
		// here makes the file read below see the latest save.
		QueuedWork.waitToFinish();
		String settings = new String(Files.readAllBytes(new File(app.getDataDir(), "shared_prefs/" + app.getPackageName() + "_preferences.xml").toPath()));
		assertTrue(settings, settings.contains("strava-c") && settings.contains("peaks-a") && !settings.contains(Units.IMPERIAL.toString()));
		// the built-in folders are back although the archive leaves them out
		assertTrue(new File(db.getWorkoutsDir(), Database.WORKOUT_DIR_PRO).isDirectory());
	}

	/**
	 * Builds a zip in the backup folder from name and content pairs, in the given order. An odd
	 * number of arguments throws when the loop reads the missing content, and the backup folder
	 * must exist before the call.
	 */
	private File zip(String name, String... entriesAndContents) throws Exception {
		File f = new File(ICW.BACKUP_DIR, name);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
			for (int i = 0; i < entriesAndContents.length; i += 2) {
				out.putNextEntry(new ZipEntry(entriesAndContents[i]));
				out.write(entriesAndContents[i + 1].getBytes());
				out.closeEntry();
			}
		}
		return f;
	}

	@Test
	public void archivesNotBeginningWithVersionOrNewerAreRefusedAndNothingIsDeleted() throws Exception {
		Profile kept = addProfile("Alex");
		Training keptTraining = addTraining(kept);
		// The folder may not exist yet because no backup has run in this test, and zip and the
		// plain file both write into it.
		ICW.BACKUP_DIR.mkdirs();
		File plainFile = new File(ICW.BACKUP_DIR, "notes.txt");
		try (FileOutputStream out = new FileOutputStream(plainFile)) {
			out.write("not an archive".getBytes());
		}
		// Three ways to be refused: a manifest entry before version, a version of "2", and a file
		// that is not a zip at all.
		File[] refused = {zip("manifest-first.zip", "manifest", "{}", "version", "1"), zip("newer.zip", "version", "2", "manifest", "{}"), plainFile};

		BackupRestore screen = Robolectric.buildActivity(BackupRestore.class).setup().get();
		// Idle so the list rows exist and each row shows the text for a file it cannot read.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = screen.findViewById(R.id.backup_restore_list);
		for (int i = 0; i < refused.length; i++) {
			String manifest = ((TextView) list.getChildAt(i).findViewById(android.R.id.text2)).getText().toString();
			assertEquals(app.getString(R.string.backup_restore_not_an_archive), manifest);
		}

		for (File archive : refused) {
			screen.findViewById(R.id.backup_restore_pick).performClick();
			// Clicking pick starts a GET_CONTENT request for a result; the test takes that intent
			// and answers it with the file's Uri, as a file chooser would.
			Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
			assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
			shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(archive)));
			confirm();
			// The archive name is the assertion message, so a failure says which file was
			// accepted.
			assertEquals(archive.getName(), app.getString(R.string.backup_restore_restore_failed), ShadowToast.getTextOfLatestToast());
		}

		// Reloading reads the database again from disk, proving the failed restores deleted
		// nothing before they gave up.
		app.reloadDatabase();
		assertEquals(kept.getId(), app.getDatabase().getProfiles().get(0).getId());
		assertEquals(keptTraining.getId(), app.getDatabase().getTrainings(kept.getId()).get(0).getId());
	}
}
