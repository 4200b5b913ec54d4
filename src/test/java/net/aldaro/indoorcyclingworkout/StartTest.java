/*
 * Checks the first start of the app under Robolectric. The first test checks that the built-in
 * workouts exist on disk once the application object is up. It then starts Main, which must send
 * the user to the profile editor, and confirms that each button and menu item starts its screen.
 * It ends by drawing the screen into a PNG. The second test plants a workout folder with a broken
 * description and expects a fresh Database to start without failing on it.
 */
package net.aldaro.indoorcyclingworkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import net.aldaro.indoorcyclingworkout.activities.BackupRestore;
import net.aldaro.indoorcyclingworkout.activities.Main;
import net.aldaro.indoorcyclingworkout.activities.ProfileEditor;
import net.aldaro.indoorcyclingworkout.activities.ProfilesList;
import net.aldaro.indoorcyclingworkout.activities.RideSetup;
import net.aldaro.indoorcyclingworkout.activities.Settings;
import net.aldaro.indoorcyclingworkout.activities.TrainingsList;
import net.aldaro.indoorcyclingworkout.activities.WorkoutsList;
import net.aldaro.indoorcyclingworkout.data.Database;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, as the host does it: the manifest's application ICW, then the launcher screen Main.
 * Also the README's example: it saves a picture of the screen as target/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void startInstallsWorkoutsAsksForAProfileAndOpensEachScreen() throws Exception {
		// Robolectric builds a new application per test, so the database here is the one the
		// application made during its own start, with no activity yet run.
		ICW icw = (ICW) RuntimeEnvironment.getApplication();
		Database db = icw.getDatabase();

		// The three custom workouts are looked up by id inside the custom folder; each assertion
		// carries its id as the message, so a failure names the missing one.
		File custom = new File(db.getWorkoutsDir(), Database.WORKOUT_DIR_CUSTOM);
		for (String id : new String[] {Database.WORKOUT_ID_FTP_TEST, Database.WORKOUT_ID_TWO_TWENTY_SST, Database.WORKOUT_ID_STRENGTH}) {
			assertTrue(id, db.getWorkoutFile(custom, id).exists());
		}
		for (String dir : new String[] {Database.WORKOUT_DIR_PRO, Database.WORKOUT_DIR_PLAN_1, Database.WORKOUT_DIR_PLAN_2, Database.WORKOUT_DIR_PLAN_3}) {
			File folder = new File(db.getWorkoutsDir(), dir);
			assertNotNull(dir, db.getWorkoutFolder(folder));
			assertTrue(dir, db.getWorkoutEntries(folder, false).size() > 0);
		}
		// One level deeper: plan 1 must also hold the "w1" subfolder as a readable workout folder,
		// not just top-level entries.
		assertNotNull(db.getWorkoutFolder(new File(new File(db.getWorkoutsDir(), Database.WORKOUT_DIR_PLAN_1), "w1")));

		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Work Main posts during setup only runs once the main looper idles; the test expects that
		// work to start the profile editor, because no profile exists yet.
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedActivity removes the intent it returns, so each later call in the loop
		// sees only the intent started by the latest click, and the order of checks must follow
		// the order of clicks.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(ProfileEditor.class.getName(), next.getComponent().getClassName());

		int[] buttons = {R.id.main_ride, R.id.main_workouts, R.id.main_trainings, R.id.main_profile};
		Class<?>[] screens = {RideSetup.class, WorkoutsList.class, TrainingsList.class, ProfilesList.class};
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		shadowOf(main).clickMenuItem(R.id.action_settings);
		assertEquals(Settings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.action_backup_restore);
		assertEquals(BackupRestore.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// Native graphics mode, set on the class, is what lets draw fill the bitmap with real
		// pixels; the decor view already has a size because setup laid it out.
		View screen = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new android.graphics.Canvas(bitmap));
		// The path is relative to the working directory, so the target directory must already
		// exist there or the stream fails to open.
		try (FileOutputStream out = new FileOutputStream("target/main.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void anUnreadableLegacyWorkoutLeavesTheStartWorking() throws Exception {
		ICW icw = (ICW) RuntimeEnvironment.getApplication();
		File legacy = new File(icw.getDatabase().getWorkoutsDir(), "legacy");
		legacy.mkdirs();
		Files.write(new File(legacy, "desc").toPath(), "{ not json".getBytes());
		// With the stored database version removed, the Database made next sees no version, as on
		// an older install, and runs its start-up work again over the planted folder.
		PreferenceManager.getDefaultSharedPreferences(icw).edit().remove(icw.getString(R.string.pref_key_database_version)).commit();

		Database db = new Database(icw);
		// The unreadable description is left in place rather than deleted.
		assertTrue(new File(legacy, "desc").exists());
		// Five matches the custom folder plus the pro and three plan folders, so the legacy folder
		// with its broken description does not add an entry and does not stop the listing.
		assertEquals(5, db.getWorkoutEntries(db.getWorkoutsDir(), false).size());
	}
}
