package net.aldaro.indoorcyclingworkout.trainingpeaks;

public class TrainingPeaksAuthResponse {
	public String getAccessToken() {
		return null;
	}

	public String getRefreshToken() {
		return null;
	}
}
