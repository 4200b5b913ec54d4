/*
 * Drives the profile screens end to end under Robolectric: the first start of Main, the profile
 * editor and the profiles list. Helpers fill and read the editor's text fields by view id and
 * persist profiles through the application's Database. Each test then checks the screens and what
 * a fresh Database reads back from storage. Dialogs and toasts are reached through Robolectric's
 * shadows, and the main looper is idled wherever a step posts its work.
 */
package net.aldaro.indoorcyclingworkout.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import net.aldaro.indoorcyclingworkout.ICW;
import net.aldaro.indoorcyclingworkout.R;
import net.aldaro.indoorcyclingworkout.data.Database;
import net.aldaro.indoorcyclingworkout.data.Profile;
import net.aldaro.indoorcyclingworkout.data.Units;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {
	private final ICW icw = (ICW) RuntimeEnvironment.getApplication();

	private static void type(ProfileEditor editor, int id, String text) {
		((EditText) editor.findViewById(id)).setText(text);
	}

	private static String text(ProfileEditor editor, int id) {
		return ((EditText) editor.findViewById(id)).getText().toString();
	}

	/**
	 * Persists a profile with only a name and an FTP through the shared Database, so a screen
	 * opened afterwards finds it.
	 */
	private Profile saved(String name, int ftp) {
		Database db = icw.getDatabase();
		Profile p = db.newProfile();
		p.setName(name);
		p.setFTP(ftp);
		db.saveProfile(p);
		return p;
	}

	@Test
	public void firstStartCreatesTheProfileInImperialUnitsWithATrainer() {
		icw.setUnits(Units.IMPERIAL);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// With no profile stored, Main starts the editor itself; that intent is replayed to build
		// the editor the user would see.
		Intent next = shadowOf(main).getNextStartedActivity();
		ProfileEditor editor = Robolectric.buildActivity(ProfileEditor.class, next).setup().get();

		type(editor, R.id.profile_editor_name, "Alex");
		type(editor, R.id.profile_editor_body_weight, "154.3");
		type(editor, R.id.profile_editor_bike_weight, "22");
		type(editor, R.id.profile_editor_heart_rate_min, "50");
		type(editor, R.id.profile_editor_heart_rate_max, "190");
		type(editor, R.id.profile_editor_ftp, "250");
		editor.findViewById(R.id.profile_editor_trainer).performClick();
		// The trainer button's device search posts its result, so the looper must idle before the
		// dialog's list holds the one device found.
		shadowOf(Looper.getMainLooper()).idle();
		ListView found = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
		assertEquals(1, found.getAdapter().getCount());
		found.performItemClick(null, 0, 0);
		shadowOf(editor).clickMenuItem(R.id.action_save_profile);
		assertTrue(editor.isFinishing());

		// A new Database instance reads from storage, so these checks cover what was saved and not
		// the editor's objects. Weights are stored in kilograms: 154.3 lb × 0.4536 ≈ 70.0 kg, and
		// 22 lb ≈ 10.0 kg.
		Profile p = new Database(icw).getProfiles().get(0);
		assertEquals(p.getId(), icw.getProfile().getId());
		assertEquals("Alex", p.getName());
		assertEquals(70.0, p.getBodyWeight(), 0.05);
		assertEquals(10.0, p.getBikeWeight(), 0.05);
		assertEquals(250, p.getFTP());
		assertEquals(2, p.getDeviceTrainer());
		assertEquals(Profile.NO_DEVICE, p.getDeviceHeartRate());

		// Reopened by id under imperial units, the stored 70.0 kg converts back to the typed
		// 154.3, so the round trip keeps one decimal.
		ProfileEditor again = Robolectric.buildActivity(ProfileEditor.class, new Intent(icw, ProfileEditor.class).putExtra("p", p.getId())).setup().get();
		assertEquals("154.3", text(again, R.id.profile_editor_body_weight));
	}

	@Test
	public void deletingTheCurrentProfileMakesAnotherCurrent() {
		Profile alex = saved("Alex", 200);
		Profile sam = saved("Sam", 220);
		icw.setProfile(alex);
		ProfilesList activity = Robolectric.buildActivity(ProfilesList.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.profiles_list);

		// Position 1 is Sam, whose id the editor intent carries under "p"; the long click at
		// position 0 then asks to delete Alex, the current profile.
		list.performItemClick(null, 1, 1);
		assertEquals(sam.getId(), shadowOf(activity).getNextStartedActivity().getStringExtra("p"));

		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The current profile becomes the same Sam instance this test created, not a copy reloaded
		// from storage.
		assertSame(sam, icw.getProfile());
		assertEquals(1, list.getAdapter().getCount());
		assertNull(new Database(icw).getProfileById(alex.getId()));
	}

	@Test
	public void refusedInputSavesNothing() {
		Profile alex = saved("Alex", 200);
		ProfileEditor editor = Robolectric.buildActivity(ProfileEditor.class, new Intent(icw, ProfileEditor.class).putExtra("p", alex.getId())).setup().get();

		// A blank name and then a malformed FTP are each refused with their own toast; neither
		// refusal closes the editor or changes the profile object or its stored FTP.
		type(editor, R.id.profile_editor_name, " ");
		shadowOf(editor).clickMenuItem(R.id.action_save_profile);
		assertEquals(icw.getString(R.string.profile_editor_name_missing), ShadowToast.getTextOfLatestToast());

		type(editor, R.id.profile_editor_name, "Sam");
		type(editor, R.id.profile_editor_ftp, "2x0");
		shadowOf(editor).clickMenuItem(R.id.action_save_profile);
		assertEquals(icw.getString(R.string.profile_editor_bad_number), ShadowToast.getTextOfLatestToast());

		assertFalse(editor.isFinishing());
		assertEquals("Alex", alex.getName());
		assertEquals(200, new Database(icw).getProfileById(alex.getId()).getFTP());
	}
}
