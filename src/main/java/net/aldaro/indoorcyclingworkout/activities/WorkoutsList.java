package net.aldaro.indoorcyclingworkout.activities;

import android.app.Activity;

public class WorkoutsList extends Activity {
}
