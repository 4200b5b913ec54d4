/*
 * Gson fills the fields from the snake_case JSON names; a field missing from the answer stays
 * null, and requestTokens saves both as they are.
 */
package net.aldaro.indoorcyclingworkout.trainingpeaks;

import com.google.gson.annotations.SerializedName;

/**
 * The token endpoint's answer, to a code exchange or a refresh.
 */
public class TrainingPeaksAuthResponse {
	@SerializedName("access_token") private String accessToken;
	@SerializedName("refresh_token") private String refreshToken;

	public String getAccessToken() {
		return accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}
}
