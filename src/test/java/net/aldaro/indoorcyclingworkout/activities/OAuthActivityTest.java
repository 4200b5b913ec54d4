/*
 * Signs in to Strava and TrainingPeaks against local replacement servers and checks which tokens
 * are saved. Setup starts the servers and points the app at them before any activity is built.
 * signIn drives one activity through the redirect and then a second through the same redirect,
 * which must end cancelled. Each test then checks that the saved tokens are among those the server
 * issued. tearDown stops the servers after each test.
 */
package net.aldaro.indoorcyclingworkout.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import net.aldaro.indoorcyclingworkout.ICW;
import net.aldaro.indoorcyclingworkout.R;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * StravaAuth and TrainingPeaksAuth against the replacement servers. The WebView does not load
 * pages under Robolectric: the test asks the authorize address itself and hands its redirect to
 * the activity's WebViewClient, as the WebView would.
 */
@RunWith(RobolectricTestRunner.class)
public class OAuthActivityTest {
	private UploadServers servers;
	private ICW icw;

	@Before
	public void setUp() throws IOException {
		// AsyncTask work then runs on the calling thread, so the token exchange started by the
		// redirect is done when the looper idles.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		servers = new UploadServers();
		icw = (ICW) RuntimeEnvironment.getApplication();
		// Uses the helper from TrainingsListTest so both tests point the app at the servers the
		// same way.
		TrainingsListTest.pointAtServers(icw, servers);
	}

	@After
	public void tearDown() {
		servers.stop();
	}

	/** Signs in; a replay of the used redirect is refused. */
	private void signIn(Class<? extends OAuthActivity> authClass) throws IOException {
		OAuthActivity activity = Robolectric.buildActivity(authClass).setup().get();
		WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
		// The 302 and its Location header must be read here, not followed, since the Location is
		// the app's own redirect, which the client must receive.
		connection.setInstanceFollowRedirects(false);
		assertEquals(302, connection.getResponseCode());
		String redirect = connection.getHeaderField("Location");

		// True means the activity's client took over this address instead of letting the WebView
		// load it.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
		// Idling runs the posted result and finish, so the result code is set before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

		// A new activity gets the same redirect, as if it were replayed.
		OAuthActivity replay = Robolectric.buildActivity(authClass).setup().get();
		WebView replayView = (WebView) ((ViewGroup) replay.findViewById(android.R.id.content)).getChildAt(0);
		shadowOf(replayView).getWebViewClient().shouldOverrideUrlLoading(replayView, redirect);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(replay.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(replay).getResultCode());
	}

	@Test
	public void stravaAuthSavesTheTokenFromTheRedirect() throws IOException {
		signIn(StravaAuth.class);
		// The saved token must be one the Strava replacement server handed out, not just any
		// value.
		assertTrue(servers.strava.accessTokens.contains(StravaManager.getInstance().loadAccessToken()));
	}

	@Test
	public void trainingPeaksAuthSavesTheTokensFromTheRedirect() throws IOException {
		signIn(TrainingPeaksAuth.class);
		assertTrue(servers.trainingPeaks.accessTokens.contains(TrainingPeaksManager.getInstance().loadAccessToken()));
		// The refresh token is read straight from the default preferences, under the key named by
		// the string resource.
		String refreshToken = PreferenceManager.getDefaultSharedPreferences(icw).getString(icw.getString(R.string.pref_key_trainingpeaks_refresh_token), null);
		assertTrue(servers.trainingPeaks.refreshTokens.contains(refreshToken));
	}
}
