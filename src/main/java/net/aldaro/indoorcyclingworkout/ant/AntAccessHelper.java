/*
 * Turns a RequestAccessResult other than SUCCESS into a long toast naming the result, with one
 * message for a failed access request and another for a stopped search; SUCCESS shows nothing.
 */
package net.aldaro.indoorcyclingworkout.ant;

import android.content.Context;
import android.widget.Toast;

import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

import net.aldaro.indoorcyclingworkout.R;

/**
 * Tells the user, in a short message, why an ANT+ access request or a device search failed.
 */
public class AntAccessHelper {

	public static void handleAccessResult(Context context, RequestAccessResult result) {
		if (result != RequestAccessResult.SUCCESS) {
			Toast.makeText(context, context.getString(R.string.ant_access_failed, describe(result)), Toast.LENGTH_LONG).show();
		}
	}

	public static void handleSearchStopped(Context context, RequestAccessResult result) {
		if (result != RequestAccessResult.SUCCESS) {
			Toast.makeText(context, context.getString(R.string.ant_search_stopped, describe(result)), Toast.LENGTH_LONG).show();
		}
	}

	private static String describe(RequestAccessResult result) {
		// Makes the enum name readable, e.g. a constant named SOME_RESULT becomes "some result".
		return result.toString().toLowerCase().replace('_', ' ');
	}
}
