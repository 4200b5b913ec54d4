/*
 * Gives the OAuthActivity flow the authorize URL and redirect URI from StravaManager and passes it
 * the returned code, so StravaManager.init must have run first.
 */
package net.aldaro.indoorcyclingworkout.strava;

import net.aldaro.indoorcyclingworkout.activities.OAuthActivity;

/**
 * Gets a Strava access token and saves it.
 */
public class StravaAuth extends OAuthActivity {

	@Override
	protected String getAuthorizeUrl() {
		return StravaManager.getInstance().getAuthorizeUrl();
	}

	@Override
	protected String getRedirectUri() {
		return StravaManager.getInstance().getRedirectUri();
	}

	@Override
	protected void requestTokens(String code) {
		StravaManager.getInstance().requestAccessToken(code);
	}
}
