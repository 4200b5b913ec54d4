/*
 * Checks how the pro and plan unlocks reach the app: Main's lock button leading on to AppUnlocker,
 * a purchase recorded in AppcoinsBilling before Main starts, and the unlock dialogs that Util
 * shows for locked workouts and folders. All tests share the single application object, so its
 * unlock state is the state every check reads.
 */
package net.aldaro.indoorcyclingworkout.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.appcoins.billing.AppcoinsBilling;

import java.io.File;
import java.util.List;

import net.aldaro.indoorcyclingworkout.ICW;
import net.aldaro.indoorcyclingworkout.R;
import net.aldaro.indoorcyclingworkout.activities.AppUnlocker;
import net.aldaro.indoorcyclingworkout.activities.Main;
import net.aldaro.indoorcyclingworkout.data.Database;
import net.aldaro.indoorcyclingworkout.data.Folder;
import net.aldaro.indoorcyclingworkout.data.Util;
import net.aldaro.indoorcyclingworkout.data.WorkoutEntry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UnlockTest {

	private final ICW icw = (ICW) RuntimeEnvironment.getApplication();

	@After
	public void forgetPurchases() {
		// the store stand-in keeps its purchases in a static list that outlives this test
		ReflectionHelpers.<List<String>>getStaticField(AppcoinsBilling.class, "owned").clear();
	}

	/**
	 * Builds Main and idles the main looper, so the work Main posts at start has run before the
	 * lock state is read, including the unlock check the second test relies on.
	 */
	private Main startMain() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	private String title(AlertDialog dialog) {
		return shadowOf(dialog).getTitle().toString();
	}

	@Test
	public void lockButtonOpensUnlockerWhichShowsTheStoresAnswer() {
		// With no purchase the lock view is visible. Clicking it shows the tr_fl_t4 dialog, whose
		// positive button leads on to AppUnlocker.
		Main main = startMain();
		View lock = main.findViewById(R.id.main_locked);
		assertEquals(View.VISIBLE, lock.getVisibility());
		assertFalse(icw.isProUnlocked());

		lock.performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(icw.getString(R.string.tr_fl_t4), title(dialog));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(main).getNextStartedActivity();
		// Other activities may be started before AppUnlocker, so intents are taken until one
		// targets it. If none does, getNextStartedActivity returns null and the loop fails with a
		// NullPointerException.
		while (!AppUnlocker.class.getName().equals(intent.getComponent().getClassName())) {
			intent = shadowOf(main).getNextStartedActivity();
		}
		AppUnlocker unlocker = Robolectric.buildActivity(AppUnlocker.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// After idling, the unlocker shows the tr_c message and makes au_d visible, while pro
		// stays locked because nothing was bought.
		assertEquals(icw.getString(R.string.tr_c), ((TextView) unlocker.findViewById(R.id.au_msg)).getText().toString());
		assertEquals(View.VISIBLE, unlocker.findViewById(R.id.au_d).getVisibility());
		assertFalse(icw.isProUnlocked());
	}

	@Test
	public void recordedPurchaseUnlocksAndIsReadBackFromTheUnlockFile() {
		// Recorded before Main starts, so the first unlock check already sees the pro purchase.
		// Only pro is granted; plan 1 stays locked.
		AppcoinsBilling.recordPurchase(icw.getString(R.string.iab_unlock_pro));
		Main main = startMain();
		assertTrue(icw.isProUnlocked());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.main_locked).getVisibility());
		assertFalse(icw.isPlan1Unlocked());

		// A second ICW is built on the same base context, with attachBaseContext called by
		// reflection because it is protected. After onCreate it must report the same unlocks as
		// the first.
		ICW fresh = new ICW();
		ReflectionHelpers.callInstanceMethod(fresh, "attachBaseContext", ReflectionHelpers.ClassParameter.from(Context.class, icw.getBaseContext()));
		fresh.onCreate();
		assertTrue(fresh.isProUnlocked());
		assertFalse(fresh.isPlan1Unlocked());
	}

	@Test
	public void lockedContentShowsItsUnlockDialog() {
		Main main = startMain();
		Database db = icw.getDatabase();

		// The first entry of the built-in pro folder is refused, and Util shows the tr_fl_t5
		// dialog.
		File pro = new File(db.getWorkoutsDir(), Database.WORKOUT_DIR_PRO);
		WorkoutEntry proWorkout = db.getWorkoutEntries(pro, false).get(0);
		assertFalse(Util.canViewWorkout(main, db.getWorkoutById(proWorkout.getId())));
		assertEquals(icw.getString(R.string.tr_fl_t5), title(ShadowAlertDialog.getLatestAlertDialog()));

		File plan = new File(db.getWorkoutsDir(), Database.WORKOUT_DIR_PLAN_1);
		// In plan 1, week folder w1 may be opened, but w2 is refused with the tr_plan1_ttl dialog.
		assertTrue(Util.canViewFolder(main, db.getWorkoutFolder(new File(plan, "w1"))));
		Folder week2 = db.getWorkoutFolder(new File(plan, "w2"));
		assertFalse(Util.canViewFolder(main, week2));
		assertEquals(icw.getString(R.string.tr_plan1_ttl), title(ShadowAlertDialog.getLatestAlertDialog()));

		// Clearing the recorded dialogs ensures the title checked next comes from the workout
		// check and not from the w2 refusal. A workout inside w1 is refused even though its folder
		// may be opened.
		ShadowAlertDialog.reset();
		WorkoutEntry planWorkout = db.getWorkoutEntries(new File(plan, "w1"), false).get(0);
		assertFalse(Util.canViewWorkout(main, db.getWorkoutById(planWorkout.getId())));
		assertEquals(icw.getString(R.string.tr_plan1_ttl), title(ShadowAlertDialog.getLatestAlertDialog()));
	}
}
