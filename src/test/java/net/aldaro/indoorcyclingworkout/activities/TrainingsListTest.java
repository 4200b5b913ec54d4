/*
 * Exercises the trainings list against local upload servers, whose addresses are written into the
 * default preferences. setUp creates the servers, which tearDown stops, and sets a fresh current
 * profile; helpers create trainings whose data file holds a short text unique to each name, so an
 * upload can be matched to its training by bytes. Items are selected through the list's long-click
 * listener, and menu actions idle the looper so the upload's results run before the checks.
 * Sign-in paths are checked through the stored tokens and the activities started for result.
 */
package net.aldaro.indoorcyclingworkout.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import net.aldaro.indoorcyclingworkout.ICW;
import net.aldaro.indoorcyclingworkout.R;
import net.aldaro.indoorcyclingworkout.data.Database;
import net.aldaro.indoorcyclingworkout.data.Profile;
import net.aldaro.indoorcyclingworkout.data.Training;
import net.aldaro.indoorcyclingworkout.strava.StravaAuth;
import net.aldaro.indoorcyclingworkout.strava.StravaManager;
import net.aldaro.indoorcyclingworkout.trainingpeaks.TrainingPeaksAuth;
import net.aldaro.indoorcyclingworkout.trainingpeaks.TrainingPeaksManager;
import net.aldaro.servers.UploadServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The trainings list with the upload replacement servers: list, open, delete, and uploads
 * (AppDialogs.uploadTrainings) with their sign-in and token refresh paths.
 */
@RunWith(RobolectricTestRunner.class)
public class TrainingsListTest {
	/**
	 * Each test's servers; their upload lists and issued tokens are what the checks compare
	 * against.
	 */
	private UploadServers servers;
	private ICW icw;
	private Database db;
	private Profile profile;

	@Before
	public void setUp() throws IOException {
		// The upload's AsyncTask runs its background part at once; its results wait on the looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		servers = new UploadServers();
		icw = (ICW) RuntimeEnvironment.getApplication();
		pointAtServers(icw, servers);
		db = icw.getDatabase();
		profile = newProfile("Rider");
		icw.setProfile(profile);
	}

	@After
	public void tearDown() {
		servers.stop();
	}

	/**
	 * The two TrainingPeaks keys, for the OAuth and the API address, both get the one
	 * TrainingPeaks server's address.
	 */
	static void pointAtServers(ICW icw, UploadServers servers) {
		PreferenceManager.getDefaultSharedPreferences(icw).edit()
				.putString(icw.getString(R.string.pref_key_strava_base_url), servers.getStravaUrl())
				.putString(icw.getString(R.string.pref_key_trainingpeaks_oauth_url), servers.getTrainingPeaksUrl())
				.putString(icw.getString(R.string.pref_key_trainingpeaks_api_url), servers.getTrainingPeaksUrl())
				.apply();
	}

	private Profile newProfile(String name) {
		Profile p = db.newProfile();
		p.setName(name);
		db.saveProfile(p);
		return p;
	}

	private Training newTraining(Profile p, String name) throws IOException {
		Training t = db.newTraining(p.getId());
		t.setName(name);
		t.setDescription("");
		db.saveTraining(t);
		try (FileOutputStream out = new FileOutputStream(db.getTrainingDataFile(p.getId(), t.getId()))) {
			// The content differs for each name, so uploads can be compared byte for byte.
			out.write((".FIT " + name).getBytes());
		}
		return t;
	}

	private byte[] fitBytes(Training t) throws IOException {
		return Files.readAllBytes(db.getTrainingDataFile(t.getProfileId(), t.getId()).toPath());
	}

	private static void select(ListView list, int position) {
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
	}

	private static void click(Activity activity, int menuItem) {
		shadowOf(activity).clickMenuItem(menuItem);
		// The upload's background part has already run; idling delivers its posted results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listsTheProfilesTrainingsOpensOneAndDeletesASelection() throws IOException {
		Training morning = newTraining(profile, "Morning");
		Training evening = newTraining(profile, "Evening");
		// A training of another profile, which the list must leave out, so it shows 2 rows.
		newTraining(newProfile("Other"), "Other's ride");

		TrainingsList activity = Robolectric.buildActivity(TrainingsList.class).setup().get();
		ListView list = activity.findViewById(R.id.trainings_list);
		assertEquals(2, list.getAdapter().getCount());
		TextView name = list.getAdapter().getView(0, null, list).findViewById(R.id.list_item_training_name);
		assertEquals(((Training) list.getAdapter().getItem(0)).getName(), name.getText().toString());

		list.performItemClick(null, 0, 0);
		assertEquals(TrainingAnalysis.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// The list order is not assumed: Morning's position is found by identity, and deleting it
		// removes both its data file and its stored entry.
		select(list, list.getAdapter().getItem(0) == morning ? 0 : 1);
		click(activity, R.id.action_delete);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(evening, list.getAdapter().getItem(0));
		assertFalse(db.getTrainingDataFile(profile.getId(), morning.getId()).exists());
		assertEquals(1, db.getTrainings(profile.getId()).size());
	}

	@Test
	public void uploadsOneTrainingThenTwoToEachService() throws IOException {
		// Each issued pair is used as access token at index 0 and refresh token at index 1, so
		// both services start signed in with tokens their servers accept.
		StravaManager.getInstance().saveAccessToken(servers.strava.issueTokens()[0]);
		String[] tokens = servers.trainingPeaks.issueTokens();
		TrainingPeaksManager.getInstance().saveTokens(tokens[0], tokens[1]);
		newTraining(profile, "Morning");
		newTraining(profile, "Evening");

		TrainingsList activity = Robolectric.buildActivity(TrainingsList.class).setup().get();
		ListView list = activity.findViewById(R.id.trainings_list);
		byte[] first = fitBytes((Training) list.getAdapter().getItem(0));
		byte[] second = fitBytes((Training) list.getAdapter().getItem(1));
		// For each service, one training is uploaded, then two: 3 uploads in the order first,
		// first, second, so a multiple selection goes up in list order.
		for (UploadServers.Service service : new UploadServers.Service[] {servers.strava, servers.trainingPeaks}) {
			int action = service == servers.strava ? R.id.action_strava : R.id.action_training_peaks;
			select(list, 0);
			click(activity, action);
			select(list, 0);
			select(list, 1);
			click(activity, action);
			assertEquals(3, service.uploads.size());
			assertArrayEquals(first, service.uploads.get(0));
			assertArrayEquals(first, service.uploads.get(1));
			assertArrayEquals(second, service.uploads.get(2));
		}
	}

	@Test
	public void stravaRefusalForgetsTheTokenAndUploadsAgainAfterSignIn() throws IOException {
		StravaManager strava = StravaManager.getInstance();
		// A token the server never issued is refused; the refusal clears it and starts sign-in for
		// a result, with nothing uploaded.
		strava.saveAccessToken("expired");
		newTraining(profile, "Morning");

		TrainingsList activity = Robolectric.buildActivity(TrainingsList.class).setup().get();
		select(activity.findViewById(R.id.trainings_list), 0);
		click(activity, R.id.action_strava);
		assertNull(strava.loadAccessToken());
		ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(StravaAuth.class.getName(), signIn.intent.getComponent().getClassName());
		assertEquals(0, servers.strava.uploads.size());

		// With a valid token saved, delivering RESULT_OK to the sign-in request resumes the
		// upload, and idling lets it finish.
		strava.saveAccessToken(servers.strava.issueTokens()[0]);
		shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, servers.strava.uploads.size());
	}

	@Test
	public void trainingPeaksRefusalRefreshesTheTokenOrForgetsBothTokens() throws IOException {
		TrainingPeaksManager trainingPeaks = TrainingPeaksManager.getInstance();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(icw);
		String refreshKey = icw.getString(R.string.pref_key_trainingpeaks_refresh_token);
		// An unknown access token with a valid refresh token: the refusal leads to a refresh and a
		// retried upload, which succeeds, and both stored tokens are afterwards ones the server
		// issued.
		trainingPeaks.saveTokens("expired", servers.trainingPeaks.issueTokens()[1]);
		newTraining(profile, "Morning");

		TrainingsList activity = Robolectric.buildActivity(TrainingsList.class).setup().get();
		ListView list = activity.findViewById(R.id.trainings_list);
		select(list, 0);
		click(activity, R.id.action_training_peaks);
		assertEquals(1, servers.trainingPeaks.uploads.size());
		assertTrue(servers.trainingPeaks.accessTokens.contains(trainingPeaks.loadAccessToken()));
		assertTrue(servers.trainingPeaks.refreshTokens.contains(prefs.getString(refreshKey, null)));

		// With the refresh token unknown too, the refresh fails: the upload count stays at 1, both
		// tokens are erased and sign-in starts with request code 2.
		trainingPeaks.saveTokens("expired", "unknown");
		select(list, 0);
		click(activity, R.id.action_training_peaks);
		assertEquals(1, servers.trainingPeaks.uploads.size());
		assertNull(trainingPeaks.loadAccessToken());
		assertNull(prefs.getString(refreshKey, null));
		ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
		assertNotNull(signIn);
		assertEquals(TrainingPeaksAuth.class.getName(), signIn.intent.getComponent().getClassName());
		assertEquals(2, signIn.requestCode);
	}
}
