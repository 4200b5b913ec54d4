package net.aldaro.indoorcyclingworkout.activities;

import android.app.Activity;

public class Settings extends Activity {
}
