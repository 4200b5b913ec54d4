/*
 * Application subclass that holds process-wide state: the Database, the current Profile, cached
 * unlock flags and a lazily built analytics tracker. onCreate runs a strict order: SDK setup,
 * database and upload managers, loadProfile, then billing setup once the public key string is
 * fully assembled. Unlock flags come from a JSON file under the app's files dir at start-up, and
 * queryUnlocks later overwrites them and the file with what the billing inventory reports. Most
 * other methods read or write one default SharedPreferences key each. Activities reach the
 * instance through from(context).
 */
package net.aldaro.indoorcyclingworkout;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import com.appcoins.sdk.billing.helpers.WalletUtils;
import com.appcoins.util;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import net.aldaro.indoorcyclingworkout.activities.AppUnlocker;
import net.aldaro.indoorcyclingworkout.billing.BillingHelper;
import net.aldaro.indoorcyclingworkout.billing.BillingResult;
import net.aldaro.indoorcyclingworkout.billing.Inventory;
import net.aldaro.indoorcyclingworkout.data.Database;
import net.aldaro.indoorcyclingworkout.data.Profile;
import net.aldaro.indoorcyclingworkout.data.Units;
import net.aldaro.indoorcyclingworkout.data.Util;
import net.aldaro.indoorcyclingworkout.strava.StravaManager;
import net.aldaro.indoorcyclingworkout.trainingpeaks.TrainingPeaksManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ICW extends Application {

	/**
	 * Called once for each of the four SKUs after a successful inventory query, with the state
	 * that was just stored.
	 */
	public interface UnlockListener {
		public void onUnlockChanged(String sku, boolean unlocked);
	}

	/**
	 * Null until onCreate has finished appending its pieces; reading it earlier gives null or a
	 * partial string.
	 */
	private static String publicKey;

	/**
	 * Set when the class loads and points under the external storage root; the backups folder sits
	 * inside it.
	 */
	public static File ICW_DIR = new File(Environment.getExternalStorageDirectory(), "ICW");
	public static File BACKUP_DIR = new File(ICW_DIR, "backups");

	private Database database;
	private Profile profile;
	private BillingHelper iabHelper;
	private Tracker tracker;

	/**
	 * Cache of unlock state; loadUnlockState fills it from the file and setUnlocked changes it.
	 */
	private boolean proUnlocked;
	private boolean plan1Unlocked;
	private boolean plan2Unlocked;
	private boolean plan3Unlocked;

	private String androidId;

	/**
	 * The cast throws ClassCastException if the application object is not an ICW.
	 */
	public static ICW from(Context context) {
		return (ICW) context.getApplicationContext();
	}

	public static String getPublicKey(){
		return publicKey;
	}

	@Override
	public void onCreate() {
		// These two run before super.onCreate.
		setApplicationContextSDK();
		launchPOA();

		super.onCreate();

		// getYear counts from 1900, so adding 1900 gives the calendar year and integer division by
		// 1000 keeps one digit, for example 2024 gives "2".
		String millennium = String.valueOf((new Date().getYear() + 1900) / 1000);

		// The key is appended to in four steps through onCreate, one taking a string resource, and
		// it must be complete before initIabHelper at the end hands it to BillingHelper.
		publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgoAEoraAFkvhwKzUnU"
				+ millennium + "qxbx1OVKzkNGow/2fCGiw5DnJY/7KDNyw8rvmaWrKJu87XgpPKhTRt+0ufwZbolp/7bv";

		// With false, the XML defaults are applied only once, so values the user has changed stay
		// as they are.
		PreferenceManager.setDefaultValues(this, R.xml.settings, false);

		// Must exist before loadProfile, and before anything calling isDefaultProfile, which query
		// it.
		database = new Database(this);

		StravaManager.init(this);
		TrainingPeaksManager.init(this);

		publicKey += millennium + "BeVFlUaL2jvlbdx3VpscqB22fHsoGO/fLmabZ3XGmho8T4a+bzlIX+61mZB" + getString(R.string.pref_key_training);

		// load profile

		loadProfile();

		publicKey  += "8ugqb3G7vFXfCUO80ldWJcD8Vavq0/tSN6JzTfGD5LHv2zfgzW9NHtgmq2M5LWCJG9fbqKp3xiO4163xwvMOglCdBgemxPuiR+Xvy+XFN6eUNNJlmfOZhgl+YZFwIIugQ1KaXL+9LX3zjPlmFlLQN211";
		publicKey  += millennium + "MP/wCaPMtSNMNeSD0w8je1JSXBBdBHX2mqkNcpQIDAQAB";

		androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

		initIabHelper();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		// Clearing the field makes queryUnlocks return false afterwards.
		if (iabHelper != null) {
			iabHelper.dispose();
			iabHelper = null;
		}
	}

	public Database getDatabase() {
		return database;
	}

	/**
	 * After a restore: reads the data, the current profile and the upload managers' settings again
	 * from the restored files.
	 */
	public void reloadDatabase() {
		database = new Database(this);
		StravaManager.init(this);
		TrainingPeaksManager.init(this);
		// Cleared because loadProfile assigns nothing when no id is stored, which would otherwise
		// keep the profile from before the restore.
		profile = null;
		loadProfile();
	}

	/**
	 * With a stored id that no longer exists, the first profile in the database is used; with no
	 * stored id, or an empty database, profile is left unchanged.
	 */
	private void loadProfile() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String profileId = sp.getString(getString(R.string.pref_key_profile), null);
		if (profileId != null) {
			profile = database.getProfileById(profileId);
			if (profile == null) {
				ArrayList<Profile> profiles = database.getProfiles();
				if (profiles.size() > 0) {
					profile = profiles.get(0);
				}
			}
		}
	}

	public Profile getProfile() {
		return profile;
	}

	/**
	 * p must be non-null because its id is written; apply saves in the background.
	 */
	public void setProfile(Profile p) {
		profile = p;
		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(this).edit();
		ed.putString(getString(R.string.pref_key_profile), p.getId());
		ed.apply();
	}

	public Units getUnits() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to METRIC; a stored string that is not a Units constant makes valueOf throw.
		return Units.valueOf(sp.getString(getString(R.string.pref_key_units), Units.METRIC.toString()));
	}

	public void setUnits(Units units) {
		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(this).edit();
		ed.putString(getString(R.string.pref_key_units), units.toString()).apply();
	}

	public boolean isMigrateFolder() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		return sp.getBoolean(getString(R.string.pref_key_migrate_folder), false);
	}

	public void setMigrateFolder(boolean migrate) {
		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(this).edit();
		// Clearing removes the key, so isMigrateFolder then falls back to its false default.
		if (migrate) {
			ed.putBoolean(getString(R.string.pref_key_migrate_folder), true);
			ed.apply();
		} else {
			ed.remove(getString(R.string.pref_key_migrate_folder)).apply();
		}
	}

	public boolean isTimestampInFitFile() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// Unlike the other flags, this one is true when unset.
		return sp.getBoolean(getString(R.string.pref_key_timestamp_in_fit_file), true);
	}

	public boolean isStravaAutoUpload() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		return sp.getBoolean(getString(R.string.pref_key_strava_auto_upload), false);
	}

	public boolean isStravaPrivate() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		return sp.getBoolean(getString(R.string.pref_key_strava_private), false);
	}

	public boolean isTrainingPeaksAutoUpload() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		return sp.getBoolean(getString(R.string.pref_key_trainingpeaks_auto_upload), false);
	}

	public boolean isDisplayTimeElapsed() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		return sp.getBoolean(getString(R.string.pref_key_display_time_elapsed), false);
	}

	public void setDisplayTimeElapsed(boolean displayTimeElapsed) {
		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(this).edit();
		ed.putBoolean(getString(R.string.pref_key_display_time_elapsed), displayTimeElapsed).apply();
	}

	public boolean isSegmentTextEditMode() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		return sp.getBoolean(getString(R.string.pref_key_segment_text_edit_mode), false);
	}

	public void setSegmentTextEditMode(boolean b) {
		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(this).edit();
		ed.putBoolean(getString(R.string.pref_key_segment_text_edit_mode), b).apply();
	}

	/**
	 * Synchronized so concurrent first calls build only one tracker.
	 */
	public synchronized Tracker getTracker() {
		if (tracker == null) {
			tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
		}
		return tracker;
	}
	
	/**
	 * Nothing is sent while isDefaultProfile holds; the check queries the database on every call.
	 */
	public static void trackActivity(Activity activity) {
		ICW icw = ICW.from(activity);
		if (!icw.isDefaultProfile()) {
			Tracker t = icw.getTracker();
			t.setScreenName(activity.getClass().getSimpleName());
			t.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}

	public static void trackAction(Context c, String action) {
		ICW icw = ICW.from(c);
		if (!icw.isDefaultProfile()) {
			icw.getTracker().send(new HitBuilders.EventBuilder().setCategory("Action").setAction(action).build());
		}
	}

	// ----------------------------------------------------------------------------------------------------------------
	// IAB helpers

	private void initIabHelper() {
		loadUnlockState();

		iabHelper = new BillingHelper(this, getPublicKey());
		iabHelper.enableDebugLogging(false);

		iabHelper.startSetup(new BillingHelper.SetupListener() {
			@Override
			public void onSetupFinished(BillingResult result) {
				if (!result.isSuccess()) {
					return;
				}

				if (iabHelper == null) {
					return;
				}
			}
		});
	}

	/**
	 * Returns false without querying if billing is gone or not set up; true means only that the
	 * query started.
	 */
	public boolean queryUnlocks(final UnlockListener listener) {
		if (iabHelper == null || !iabHelper.isSetupDone()) {
			return false;
		}

		final ArrayList<String> skus = new ArrayList<String>(1);
		final String proSku = getString(R.string.iab_unlock_pro);
		final String plan1Sku = getString(R.string.iab_unlock_plan_1);
		final String plan2Sku = getString(R.string.iab_unlock_plan_2);
		final String plan3Sku = getString(R.string.iab_unlock_plan_3);
		skus.add(proSku);
		skus.add(plan1Sku);
		skus.add(plan2Sku);
		skus.add(plan3Sku);

		iabHelper.queryInventoryAsync(true, skus, new BillingHelper.InventoryListener() {
			@Override
			public void onQueryInventoryFinished(BillingResult result, Inventory inv) {
				if (result.isFailure()) {
					return;
				}

				// A SKU with no purchase is set to false and saved, so an unlock can be taken back
				// as well as granted; on failure nothing changes and the listener is not called.
				final boolean proUnlocked = inv.getPurchase(proSku) != null;
				setUnlocked(proSku, proUnlocked);
				if (listener != null) {
					listener.onUnlockChanged(proSku, proUnlocked);
				}

				final boolean p1Unlocked = inv.getPurchase(plan1Sku) != null;
				setUnlocked(plan1Sku, p1Unlocked);
				if (listener != null) {
					listener.onUnlockChanged(plan1Sku, p1Unlocked);
				}

				final boolean p2Unlocked = inv.getPurchase(plan2Sku) != null;
				setUnlocked(plan2Sku, p2Unlocked);
				if (listener != null) {
					listener.onUnlockChanged(plan2Sku, p2Unlocked);
				}

				final boolean p3Unlocked = inv.getPurchase(plan3Sku) != null;
				setUnlocked(plan3Sku, p3Unlocked);
				if (listener != null) {
					listener.onUnlockChanged(plan3Sku, p3Unlocked);
				}
			}
		});

		return true;
	}

	/**
	 * Creates the folder on each call; the file inside it may not exist yet.
	 */
	private File getPrefsFile() {
		File dirMain = new File(getFilesDir(), "prefs");
		dirMain.mkdirs();
		File fileLicense = new File(dirMain, ".mnd");
		return fileLicense;
	}

	/**
	 * All flags are reset first, then read in a fixed order; getBoolean throws on a missing key,
	 * so the rest stay false. For example, a file holding only the pro and plan 2 keys sets pro,
	 * throws at plan 1 and leaves plans 2 and 3 false.
	 */
	private void loadUnlockState() {
		File f = getPrefsFile();
		proUnlocked = false;
		plan1Unlocked = false;
		plan2Unlocked = false;
		plan3Unlocked = false;
		if (f.exists()) {
			JSONObject o = Util.readJSONObjectFromFile(f);
			if (o != null) {
				try {
					proUnlocked = o.getBoolean(getString(R.string.iab_unlock_pro));
					plan1Unlocked = o.getBoolean(getString(R.string.iab_unlock_plan_1));
					plan2Unlocked = o.getBoolean(getString(R.string.iab_unlock_plan_2));
					plan3Unlocked = o.getBoolean(getString(R.string.iab_unlock_plan_3));
				} catch (JSONException e) {
					// ignore, an unlock key may be missing from the file
				}
			}
		}
	}

	/**
	 * An unrecognised name changes no flag but is still written to the file; the whole file is
	 * read, updated and rewritten, and write errors are swallowed, so memory and file can differ.
	 */
	public void setUnlocked(String unlock, boolean unlocked){
		if(unlock.equals(getString(R.string.iab_unlock_pro))){
			proUnlocked = unlocked;
		} else if (unlock.equals(getString(R.string.iab_unlock_plan_1))){
			plan1Unlocked = unlocked;
		} else if (unlock.equals(getString(R.string.iab_unlock_plan_2))){
			plan2Unlocked = unlocked;
		} else if (unlock.equals(getString(R.string.iab_unlock_plan_3))){
			plan3Unlocked = unlocked;
		}

		File f = getPrefsFile();
		JSONObject o = Util.readJSONObjectFromFile(f);
		if (o == null) {
			o = new JSONObject();
		}
		try {
			o.put(unlock, unlocked);
			Util.saveStringToFile(o.toString(), f);
		} catch (Exception e) {
		}
	}

	/**
	 * True only when the database holds exactly one profile, with a fixed name and a body weight
	 * of exactly 63.
	 */
	private boolean isDefaultProfile() {
		ArrayList<Profile> profiles = database.getProfiles();
		if (profiles.size() == 1) {
			Profile p = profiles.get(0);
			return p.getName().equals("Morgan") && (p.getBodyWeight() == 63);
		}
		return false;
	}

	public boolean isProUnlocked() {
		// In that single default profile state pro counts as unlocked; the plan getters do not get
		// this.
		return isDefaultProfile() || proUnlocked;
	}

	public boolean isPlan1Unlocked() { return plan1Unlocked; }

	public boolean isPlan2Unlocked() { return plan2Unlocked; }

	public boolean isPlan3Unlocked() { return plan3Unlocked; }

	public void showUnlockDialog(Context context, int titleId) {
		// Shortcut that always offers the pro unlock with a fixed message.
		showUnlockDialog(context, titleId, R.string.tr_fl_m, R.string.iab_unlock_pro);
	}

	public void showUnlockDialog(final Context context, int titleId, int messageId, int unlockNameId) {
		// display alert to explain how the full version can be unlocked
		final String unlockName = context.getString(unlockNameId);

		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setTitle(titleId);
		b.setMessage(messageId);
		b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				launchUnlocker(context, unlockName);
			}
		});
		b.setNegativeButton(android.R.string.cancel, null);
		AlertDialog dialog = b.create();
		dialog.show();
		// The message view exists only after show, so it is looked up afterwards; any lookup or
		// cast failure just leaves links unclickable.
		try {
			TextView t = (TextView) dialog.findViewById(android.R.id.message);
			t.setAutoLinkMask(Linkify.WEB_URLS);
			t.setMovementMethod(LinkMovementMethod.getInstance());
		} catch (Exception e) {
			// ignore
		}
	}

	private void launchUnlocker(Context context, String sku) {
		AppUnlocker.start(context, sku);
	}

	public void launchPOA() {
		util.startPOA(this, this.getApplicationContext());
	}

	/**
	 * Called from onCreate before super.onCreate, so it has to work on the application context
	 * alone.
	 */
	public void setApplicationContextSDK() {
		WalletUtils.setContext(this.getApplicationContext());
	}

}
