package net.aldaro.indoorcyclingworkout.trainingpeaks;

import android.content.Context;

import java.util.List;

public class TrainingPeaksManager {

	public interface TrainingPeaksApi {
		List<TrainingPeaksUploadResponse> upload(TrainingPeaksUploadRequest request);
	}

	private static TrainingPeaksManager instance;

	public static void init(Context context) {
		instance = new TrainingPeaksManager();
	}

	public static TrainingPeaksManager getInstance() {
		return instance;
	}

	public String loadAccessToken() {
		return null;
	}

	public void saveTokens(String accessToken, String refreshToken) {
	}

	public TrainingPeaksAuthResponse refreshAccessToken() {
		return null;
	}

	public TrainingPeaksApi getApi() {
		return null;
	}
}
