/*
 * Checks that the settings list changes app-wide preferences that other code reads: the units a
 * newly built ride indicator labels with, and whether a training's FIT file name carries a prefix
 * before " - name.fit". The training exists only in memory, and its file name is asked for before
 * and after the changes, giving both forms.
 */
package net.aldaro.indoorcyclingworkout.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;

import net.aldaro.indoorcyclingworkout.ICW;
import net.aldaro.indoorcyclingworkout.R;
import net.aldaro.indoorcyclingworkout.data.Training;
import net.aldaro.indoorcyclingworkout.data.Units;
import net.aldaro.indoorcyclingworkout.views.RideIndicatorView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void settingsChangeUnitsAndFitFileName() {
		ICW app = (ICW) RuntimeEnvironment.getApplication();
		Training training = new Training();
		training.setName("Ride");
		training.setDateStart(new Date());
		// Defaults first: metric units and the prefixed file name.
		assertEquals(Units.METRIC, app.getUnits());
		assertTrue(training.getFitFilename(app).endsWith(" - Ride.fit"));

		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = settings.getListView();
		// units: the list's first row, then "Imperial" in its dialog
		shadowOf(list).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		// the third row: the timestamp in FIT file names
		shadowOf(list).performItemClick(2);

		assertEquals(Units.IMPERIAL, app.getUnits());
		// Built after the change, so its label is made with the imperial units.
		RideIndicatorView distance = new RideIndicatorView(app, null);
		distance.setType(RideIndicatorView.RideIndicatorType.DISTANCE);
		TextView label = distance.findViewById(R.id.ride_indicator_label);
		assertEquals(app.getString(R.string.ride_ind_distance) + " (mi)", label.getText().toString());
		assertEquals("Ride.fit", training.getFitFilename(app));
	}
}
