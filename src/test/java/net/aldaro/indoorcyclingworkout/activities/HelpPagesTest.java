/*
 * Checks that two help dialogs each show an HTML page from the app's assets. A bare activity hosts
 * both dialogs. The shared helper reads the WebView out of the newest dialog and checks the
 * address it last loaded. The export help is reached through the neutral button of the share
 * dialog for the built-in FTP test workout.
 */
package net.aldaro.indoorcyclingworkout.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.InputStream;

import net.aldaro.indoorcyclingworkout.ICW;
import net.aldaro.indoorcyclingworkout.R;
import net.aldaro.indoorcyclingworkout.data.Database;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The help pages: the troubleshooting page and the export help, each an asset shown in a WebView.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpPagesTest {

	/**
	 * Reads the newest dialog, so the caller must have just shown the dialog to check. The WebView
	 * is taken as the first child of the dialog's custom area. Besides the loaded address, the
	 * asset is opened and must contain "<html", which fails if the asset is missing.
	 */
	private static void assertShowsAsset(String page) throws Exception {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		WebView webView = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
		assertEquals("file:///android_asset/" + page, shadowOf(webView).getLastLoadedUrl());
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(page)) {
			assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<html"));
		}
	}

	@Test
	public void troubleshootingAndExportHelpShowTheirPages() throws Exception {
		// A plain Activity is enough here, since the dialogs are shown through static methods that
		// take any activity.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppDialogs.showTroubleshootDialog(activity);
		assertShowsAsset("troubleshoot.html");

		Database db = ICW.from(activity).getDatabase();
		AppDialogs.showShareWorkoutDialog(activity, db.getWorkoutById(Database.WORKOUT_ID_FTP_TEST));
		// The neutral button opens the export help as a new dialog; idling lets it show, so the
		// helper then finds it as the newest dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertShowsAsset("export_help.html");
	}
}
