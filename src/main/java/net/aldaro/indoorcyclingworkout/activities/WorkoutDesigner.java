package net.aldaro.indoorcyclingworkout.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.File;

public class WorkoutDesigner extends Activity {

	public static void start(Context context, String workoutId, File directory) {
		Intent intent = new Intent(context, WorkoutDesigner.class);
		intent.putExtra("i", workoutId);
		intent.putExtra("d", directory.getAbsolutePath());
		context.startActivity(intent);
	}
}
