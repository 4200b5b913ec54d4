/*
 * Plugs TrainingPeaksManager into the OAuthActivity flow: it supplies the authorize URL and
 * redirect URI, and its requestTokens stores both tokens from the returned code, so init must have
 * run first.
 */
package net.aldaro.indoorcyclingworkout.trainingpeaks;

import net.aldaro.indoorcyclingworkout.activities.OAuthActivity;

/**
 * Gets TrainingPeaks access and refresh tokens and saves them.
 */
public class TrainingPeaksAuth extends OAuthActivity {

	@Override
	protected String getAuthorizeUrl() {
		return TrainingPeaksManager.getInstance().getAuthorizeUrl();
	}

	@Override
	protected String getRedirectUri() {
		return TrainingPeaksManager.getInstance().getRedirectUri();
	}

	@Override
	protected void requestTokens(String code) {
		TrainingPeaksManager.getInstance().requestTokens(code);
	}
}
