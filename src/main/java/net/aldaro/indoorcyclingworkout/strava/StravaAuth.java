package net.aldaro.indoorcyclingworkout.strava;

import android.app.Activity;

public class StravaAuth extends Activity {
}
