package net.aldaro.indoorcyclingworkout.trainingpeaks;

import android.app.Activity;

public class TrainingPeaksAuth extends Activity {
}
