/*
 * A process-wide singleton, created by init and read through getInstance, that builds the OAuth
 * authorize URL, trades an authorization code for an access token, and builds a Retrofit client
 * for uploads. requestAccessToken stores the token in preferences, and the interceptor reads it
 * again on every API request, so a token saved later also applies to clients built earlier.
 * getInstance returns null until init has run. The base URL is read again on each call, so a
 * changed preference affects the next client that is built.
 */
package net.aldaro.indoorcyclingworkout.strava;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.gson.annotations.SerializedName;

import net.aldaro.indoorcyclingworkout.R;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.mime.TypedFile;

/**
 * Strava's OAuth and upload calls. The service's address is the preference
 * pref_key_strava_base_url (default: the public address); the access token is kept in the default
 * SharedPreferences.
 */
public class StravaManager {

	/**
	 * Retrofit methods that return a value run synchronously and return the parsed answer, so they
	 * must be called off the main thread.
	 */
	public interface StravaApi {
		@Multipart
		@POST("/api/v3/uploads")
		StravaUploadResponse upload(@Part("activity_type") String activityType, @Part("name") String name, @Part("description") String description, @Part("private") int isPrivate, @Part("trainer") int trainer, @Part("commute") int commute, @Part("data_type") String dataType, @Part("external_id") String externalId, @Part("file") TypedFile file);
	}

	interface StravaOAuthApi {
		@FormUrlEncoded
		@POST("/oauth/token")
		StravaTokenResponse token(@Field("client_id") String clientId, @Field("client_secret") String clientSecret, @Field("code") String code, @Field("grant_type") String grantType);
	}

	public static class StravaUploadResponse {
		/**
		 * Filled by Gson from the upload answer; null when the answer has no error field.
		 */
		private String error;

		public String getError() {
			return error;
		}
	}

	static class StravaTokenResponse {
		/**
		 * Only the access token is read from the token answer; Gson ignores the other fields.
		 */
		@SerializedName("access_token") String accessToken;
	}

	private static StravaManager instance;

	private Context context;
	private SharedPreferences prefs;

	private StravaManager(Context context) {
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static void init(Context context) {
		// Each call replaces the instance; the application context keeps it from holding an
		// activity.
		instance = new StravaManager(context.getApplicationContext());
	}

	public static StravaManager getInstance() {
		// null until init has run.
		return instance;
	}

	public String loadAccessToken() {
		// null when no token was ever saved or it was forgotten.
		return prefs.getString(context.getString(R.string.pref_key_strava_access_token), null);
	}

	/**
	 * null forgets the token.
	 */
	public void saveAccessToken(String token) {
		prefs.edit().putString(context.getString(R.string.pref_key_strava_access_token), token).apply();
	}

	public StravaApi getApi() {
		return new RestAdapter.Builder()
				.setEndpoint(getBaseUrl())
				.setRequestInterceptor(new RequestInterceptor() {
					@Override
					public void intercept(RequestFacade request) {
						// The token is looked up for each request, not when the client is built,
						// so the latest saved token is used.
						request.addHeader("Authorization", "Bearer " + loadAccessToken());
					}
				})
				.build().create(StravaApi.class);
	}

	String getAuthorizeUrl() {
		// Builds the authorize address on the base URL in use, asking for a code with the
		// activity:write scope.
		return Uri.parse(getBaseUrl() + "/oauth/authorize").buildUpon()
				.appendQueryParameter("client_id", context.getString(R.string.strava_client_id))
				.appendQueryParameter("redirect_uri", getRedirectUri())
				.appendQueryParameter("response_type", "code")
				.appendQueryParameter("approval_prompt", "auto")
				.appendQueryParameter("scope", "activity:write")
				.build().toString();
	}

	String getRedirectUri() {
		return context.getString(R.string.strava_redirect_uri);
	}

	/**
	 * Exchanges an authorization code for an access token and saves it. Network: off the main
	 * thread. A refused code throws a RetrofitError.
	 */
	void requestAccessToken(String code) {
		// This client has no bearer interceptor: the token call is authorized by the client id and
		// secret in the form.
		StravaOAuthApi api = new RestAdapter.Builder().setEndpoint(getBaseUrl()).build().create(StravaOAuthApi.class);
		StravaTokenResponse response = api.token(context.getString(R.string.strava_client_id), context.getString(R.string.strava_client_secret), code, "authorization_code");
		// An answer without access_token saves null, which removes any earlier token.
		saveAccessToken(response.accessToken);
	}

	private String getBaseUrl() {
		// A stored preference wins; otherwise the base URL from resources is used.
		return prefs.getString(context.getString(R.string.pref_key_strava_base_url), context.getString(R.string.strava_base_url));
	}
}
