package net.aldaro.indoorcyclingworkout.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class ProfileEditor extends Activity {

	public static void launch(Context context, String profileId) {
		Intent intent = new Intent(context, ProfileEditor.class);
		intent.putExtra("p", profileId);
		context.startActivity(intent);
	}
}
