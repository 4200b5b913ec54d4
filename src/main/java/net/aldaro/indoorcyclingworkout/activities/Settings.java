package net.aldaro.indoorcyclingworkout.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import net.aldaro.indoorcyclingworkout.R;

/**
 * Shows the preferences of res/xml/settings.xml; ICW reads them where they are used.
 */
public class Settings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.label_settings);
		addPreferencesFromResource(R.xml.settings);
	}
}
