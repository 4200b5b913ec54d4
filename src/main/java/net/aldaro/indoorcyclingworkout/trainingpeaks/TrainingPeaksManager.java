/*
 * A singleton like StravaManager: init creates it and getInstance returns it, or null before init.
 * It builds the authorize URL on the OAuth address, exchanges a code for an access and refresh
 * token pair, asks for a new pair with the stored refresh token, and builds the upload client on
 * the separate API address. The access token is read from preferences for each upload request, so
 * saving refreshed tokens takes effect on clients already built. Both addresses are read again
 * each time a client is built.
 */
package net.aldaro.indoorcyclingworkout.trainingpeaks;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

import java.util.List;

import net.aldaro.indoorcyclingworkout.R;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

/**
 * TrainingPeaks' OAuth and upload calls. Its two addresses (OAuth and API) are the preferences
 * pref_key_trainingpeaks_oauth_url and pref_key_trainingpeaks_api_url (defaults: the public
 * addresses); the access and refresh tokens are kept in the default SharedPreferences.
 */
public class TrainingPeaksManager {

	/**
	 * Synchronous: returns the parsed list of created workouts, so it must run off the main
	 * thread.
	 */
	public interface TrainingPeaksApi {
		@POST("/v1/file")
		List<TrainingPeaksUploadResponse> upload(@Body TrainingPeaksUploadRequest request);
	}

	interface TrainingPeaksOAuthApi {
		@FormUrlEncoded
		@POST("/oauth/token")
		TrainingPeaksAuthResponse token(@Field("client_id") String clientId, @Field("client_secret") String clientSecret, @Field("grant_type") String grantType, @Field("code") String code, @Field("redirect_uri") String redirectUri, @Field("refresh_token") String refreshToken);
	}

	private static TrainingPeaksManager instance;

	private Context context;
	private SharedPreferences prefs;

	private TrainingPeaksManager(Context context) {
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static void init(Context context) {
		instance = new TrainingPeaksManager(context.getApplicationContext());
	}

	public static TrainingPeaksManager getInstance() {
		return instance;
	}

	public String loadAccessToken() {
		// null when no token is stored.
		return prefs.getString(context.getString(R.string.pref_key_trainingpeaks_access_token), null);
	}

	/**
	 * null, null forgets both tokens.
	 */
	public void saveTokens(String accessToken, String refreshToken) {
		// Both keys are written in one apply, so the pair changes together; a null value removes
		// its key.
		prefs.edit()
				.putString(context.getString(R.string.pref_key_trainingpeaks_access_token), accessToken)
				.putString(context.getString(R.string.pref_key_trainingpeaks_refresh_token), refreshToken)
				.apply();
	}

	/**
	 * Asks for new tokens with the stored refresh token; the caller saves them. Network: off the
	 * main thread. A refused refresh throws a RetrofitError.
	 */
	public TrainingPeaksAuthResponse refreshAccessToken() {
		// With no stored refresh token this is null, and the request goes out without that field.
		String refreshToken = prefs.getString(context.getString(R.string.pref_key_trainingpeaks_refresh_token), null);
		// Arguments follow the token method's order: grant type, then code and redirect URI (both
		// null for a refresh), then the refresh token.
		return getOAuthApi().token(context.getString(R.string.trainingpeaks_client_id), context.getString(R.string.trainingpeaks_client_secret), "refresh_token", null, null, refreshToken);
	}

	/**
	 * The upload's JSON names its fields in UpperCamelCase.
	 */
	public TrainingPeaksApi getApi() {
		return new RestAdapter.Builder()
				.setEndpoint(getUrl(R.string.pref_key_trainingpeaks_api_url, R.string.trainingpeaks_api_url))
				.setConverter(new GsonConverter(new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create()))
				.setRequestInterceptor(new RequestInterceptor() {
					@Override
					public void intercept(RequestFacade request) {
						// Looked up for each request, so tokens saved after a refresh apply to
						// clients already built.
						request.addHeader("Authorization", "Bearer " + loadAccessToken());
					}
				})
				.build().create(TrainingPeaksApi.class);
	}

	String getAuthorizeUrl() {
		// Asks for a code with the file:write scope; requestTokens sends the same redirect URI
		// again, as OAuth requires it to match.
		return Uri.parse(getUrl(R.string.pref_key_trainingpeaks_oauth_url, R.string.trainingpeaks_oauth_url) + "/OAuth/Authorize").buildUpon()
				.appendQueryParameter("response_type", "code")
				.appendQueryParameter("client_id", context.getString(R.string.trainingpeaks_client_id))
				.appendQueryParameter("scope", "file:write")
				.appendQueryParameter("redirect_uri", getRedirectUri())
				.build().toString();
	}

	String getRedirectUri() {
		return context.getString(R.string.trainingpeaks_redirect_uri);
	}

	/**
	 * Exchanges an authorization code for tokens and saves them. Network: off the main thread. A
	 * refused code throws a RetrofitError.
	 */
	void requestTokens(String code) {
		// Authorization-code grant: refresh_token is null, and the redirect URI repeats the one
		// from getAuthorizeUrl.
		TrainingPeaksAuthResponse response = getOAuthApi().token(context.getString(R.string.trainingpeaks_client_id), context.getString(R.string.trainingpeaks_client_secret), "authorization_code", code, getRedirectUri(), null);
		// A token missing from the answer is saved as null, which removes that key.
		saveTokens(response.getAccessToken(), response.getRefreshToken());
	}

	private TrainingPeaksOAuthApi getOAuthApi() {
		// Plain client with the default converter and no bearer header; token calls are authorized
		// by the client id and secret in the form.
		return new RestAdapter.Builder().setEndpoint(getUrl(R.string.pref_key_trainingpeaks_oauth_url, R.string.trainingpeaks_oauth_url)).build().create(TrainingPeaksOAuthApi.class);
	}

	private String getUrl(int keyId, int defaultId) {
		// A saved preference overrides the default address from resources.
		return prefs.getString(context.getString(keyId), context.getString(defaultId));
	}
}
