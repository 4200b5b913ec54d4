package net.aldaro.indoorcyclingworkout.strava;

import android.content.Context;

import retrofit.mime.TypedFile;

public class StravaManager {

	public interface StravaApi {
		StravaUploadResponse upload(String activityType, String name, String description, int isPrivate, int trainer, int commute, String dataType, String externalId, TypedFile file);
	}

	public static class StravaUploadResponse {
		public String getError() {
			return null;
		}
	}

	private static StravaManager instance;

	public static void init(Context context) {
		instance = new StravaManager();
	}

	public static StravaManager getInstance() {
		return instance;
	}

	public String loadAccessToken() {
		return null;
	}

	public void saveAccessToken(String token) {
	}

	public StravaApi getApi() {
		return null;
	}
}
