package net.aldaro.indoorcyclingworkout.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import retrofit.RetrofitError;

/**
 * Signs in to an upload service: a WebView shows the service's authorize page, whose redirect to
 * the app's redirect uri brings a code; the code is exchanged for tokens off the main thread.
 * Finishes with RESULT_OK once the tokens are saved, RESULT_CANCELED otherwise.
 */
public abstract class OAuthActivity extends Activity {

	protected abstract String getAuthorizeUrl();

	protected abstract String getRedirectUri();

	/**
	 * Exchanges the code for tokens and saves them. Runs off the main thread; a refused code
	 * throws a RetrofitError.
	 */
	protected abstract void requestTokens(String code);

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);

		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.startsWith(getRedirectUri())) {
					return false;
				}
				// A refusal comes back with an error instead of a code.
				String code = Uri.parse(url).getQueryParameter("code");
				if (code == null) {
					finish();
				} else {
					exchangeCode(code);
				}
				return true;
			}
		});
		setContentView(webView);
		webView.loadUrl(getAuthorizeUrl());
	}

	@SuppressLint("StaticFieldLeak")
	private void exchangeCode(final String code) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					requestTokens(code);
					return true;
				} catch (RetrofitError e) {
					e.printStackTrace();
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					setResult(RESULT_OK);
				}
				finish();
			}
		}.execute();
	}
}
