/*
 * Builds the app's modal dialogs and runs the background upload of recorded trainings. The
 * training and workout detail dialogs replace a default button handler after show(), so a click
 * can keep the dialog open for a second discard tap or a validation error. uploadTrainings checks
 * the stored access tokens on the caller's thread. It then starts an AsyncTask that uploads each
 * training in turn to Strava and/or TrainingPeaks, shows progress in a ProgressDialog, and reports
 * the outcome through a toast and the UploadListener. The share dialog turns the chosen format
 * into a file URI and hands it to the system chooser.
 */
package net.aldaro.indoorcyclingworkout.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import net.aldaro.indoorcyclingworkout.ICW;
import net.aldaro.indoorcyclingworkout.R;
import net.aldaro.indoorcyclingworkout.data.Database;
import net.aldaro.indoorcyclingworkout.data.Training;
import net.aldaro.indoorcyclingworkout.data.Util;
import net.aldaro.indoorcyclingworkout.data.Workout;
import net.aldaro.indoorcyclingworkout.service.FileProvider;
import net.aldaro.indoorcyclingworkout.strava.StravaManager;
import net.aldaro.indoorcyclingworkout.trainingpeaks.TrainingPeaksAuthResponse;
import net.aldaro.indoorcyclingworkout.trainingpeaks.TrainingPeaksManager;
import net.aldaro.indoorcyclingworkout.trainingpeaks.TrainingPeaksUploadRequest;
import net.aldaro.indoorcyclingworkout.trainingpeaks.TrainingPeaksUploadResponse;
import net.aldaro.indoorcyclingworkout.views.WarningView;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedInput;

/**
 * Holds only static helpers; each method builds its own dialog from the context it is given.
 */
class AppDialogs {

	/**
	 * onSave runs after the edited name and description have been written into the training;
	 * onDiscard runs after the confirmed discard tap.
	 */
	public interface TrainingDetailsListener {
		void onSave();

		void onDiscard();
	}

	/**
	 * Becomes true once a tap on the negative button is allowed to go through. It is static, so
	 * every open training details dialog shares it, and each showTrainingDetailsDialog call resets
	 * it.
	 */
	private static boolean sDiscardConfirmed;

	public static void showTrainingDetailsDialog(final Context context, final Training training, boolean canDiscard, final TrainingDetailsListener l) {
		// Without discarding, the negative button is a plain cancel, so the flag starts true and
		// one tap closes the dialog; otherwise the first tap only warns.
		sDiscardConfirmed = !canDiscard;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		final View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_training_details, null);
		builder.setView(dialogView);

		final EditText lName =  dialogView.findViewById(R.id.dlg_training_detail_name);
		final EditText lDescription =  dialogView.findViewById(R.id.dlg_training_detail_desc);

		builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				training.setName(lName.getText().toString());
				training.setDescription(lDescription.getText().toString());
				// The training is changed in place before the listener runs; the dialog itself
				// persists nothing.
				l.onSave();
			}
		});
		// The handler is null here because the default handler would always close the dialog; the
		// real handler is attached after show().
		builder.setNegativeButton(canDiscard ? R.string.ride_discard : android.R.string.cancel, null);
		// Back presses and outside taps are ignored, so only the two buttons can close the dialog.
		builder.setCancelable(false);

		String training_name = training.getName();
		lName.setText(training_name);
		lName.setSelection(training_name.length());
		lDescription.setText(training.getDescription());

		final AlertDialog dialog = builder.create();
		dialog.show();

		// getButton only returns the button once the dialog is shown, which is why this comes
		// after show().
		Button b = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(sDiscardConfirmed) {
					l.onDiscard();
					dialog.dismiss();
				} else {
					Toast toast = Toast.makeText(context, R.string.ride_confirm_discard, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					// Example: with canDiscard true, the first tap shows the confirm toast and
					// sets the flag; the second tap calls onDiscard and dismisses.
					sDiscardConfirmed = true;
				}
			}
		});
	}

	public interface UploadListener {
		void onComplete();
		/**
		 * Each call made in this class sets exactly one of the two flags, naming the service whose
		 * token is missing or was rejected.
		 */
		void onUnauthorized(boolean needStravaAuth, boolean needTrainingPeaksAuth);
	}

	/**
	 * The anonymous AsyncTask keeps the context for its whole run; the lint warning about that is
	 * suppressed.
	 */
	@SuppressLint("StaticFieldLeak")
	public static void uploadTrainings(final Context context, final List<Training> trainings, final boolean uploadToStrava, final boolean uploadToTrainingPeaks, final UploadListener listener) {

		// Tokens are checked before any work starts: a missing Strava token returns at once,
		// without checking TrainingPeaks or uploading anything.
		if(uploadToStrava) {
			boolean hasStravaAccessToken = StravaManager.getInstance().loadAccessToken() != null;
			if(!hasStravaAccessToken) {
				listener.onUnauthorized(true, false);
				return;
			}
			ICW.trackAction(context, "StravaUpload");
		}

		if(uploadToTrainingPeaks) {
			boolean hasTrainingPeaksAccessToken = TrainingPeaksManager.getInstance().loadAccessToken() != null;
			if(!hasTrainingPeaksAccessToken) {
				listener.onUnauthorized(false, true);
				return;
			}
			ICW.trackAction(context, "TrainingPeaksUpload");
		}

		// doInBackground runs off the main thread; onPreExecute, onProgressUpdate and
		// onPostExecute run on the main thread and are the only places that touch the
		// ProgressDialog.
		new AsyncTask<Void, Integer, Boolean>() {
			private Database mDb;
			private ProgressDialog mProgressDialog;
			// Set when the progress dialog is cancelled and read between trainings, so a training
			// already being sent still finishes.
			private boolean mCancelled;
			// Error text taken from Strava's reply or error body; onPostExecute appends it to the
			// failure toast.
			private String mStravaError;
			private boolean mStravaUnauthorized;
			private boolean mTrainingPeaksUnauthorized;

			@Override
			protected void onPreExecute() {
				mProgressDialog = new ProgressDialog(context);
				mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// The listener is told complete at once, so onPostExecute skips its own
						// listener call to avoid calling it twice.
						mCancelled = true;
						mProgressDialog.dismiss();
						if (listener != null)
							listener.onComplete();
					}
				});

				mProgressDialog.show();
			}

			@Override
			protected void onPostExecute(Boolean result) {
				String m;
				// result is false on the first failed upload; the message prefers an auth problem,
				// Strava first, over the general error text.
				if (result) {
					m = context.getString(R.string.dialog_fit_upload_success);
				} else {
					if (mStravaUnauthorized)
						m = context.getString(R.string.dialog_strava_upload_unauthorized);
					else if (mTrainingPeaksUnauthorized)
						m = context.getString(R.string.dialog_training_peaks_upload_unauthorized);
					else {
						m = context.getString(R.string.dialog_fit_upload_error);
						if (mStravaError != null)
							m += " (Strava: " + mStravaError + ")";
					}
				}
				// Failure toasts stay longer and are centred; success toasts are short and keep
				// the default position.
				Toast toast = Toast.makeText(context, m, result ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
				if (!result) {
					toast.setGravity(Gravity.CENTER, 0, 0);
				}
				toast.show();

				mProgressDialog.dismiss();

				if (!mCancelled && listener != null) {
					if (mStravaUnauthorized) {
						listener.onUnauthorized(true, false);
					} else if (mTrainingPeaksUnauthorized) {
						listener.onUnauthorized(false, true);
					} else {
						listener.onComplete();
					}
				}
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				// values[0] is the number of trainings finished so far, e.g. 2 of 5 after the
				// second pass of the loop.
				String str = context.getString(R.string.dialog_fit_upload_progress, values[0], trainings.size());
				mProgressDialog.setMessage(str);
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				// Publishing 0 first gives the dialog its text before the first upload completes.
				publishProgress(0);

				mDb = ICW.from(context).getDatabase();

				int i = 1;

				// Each training goes to Strava first, then to TrainingPeaks. The first failure
				// ends the batch, so later trainings are not sent while earlier ones stay
				// uploaded. A cancelled run breaks out and still returns true.
				for (Training training : trainings) {
					if (mCancelled) {
						break;
					}

					if (uploadToStrava && !uploadToStrava(training)) {
						return false;
					}

					if (uploadToTrainingPeaks && !uploadToTrainingPeaks(training)) {
						return false;
					}

					publishProgress(i);
					i++;
				}

				return true;
			}

			private boolean uploadToStrava(Training training) {
				// Cleared on each call, so the flag reflects only the latest attempt.
				mStravaUnauthorized = false;

				try {
					String strava_description = training.getDescription();
					strava_description += "\n\n" + context.getString(R.string.file_upload_app_link);

					Workout workout = mDb.getWorkoutById(training.getOriginalWorkoutId());
					// The coaching link is added only when the original workout still exists and
					// counts as a pro or plan workout.
					if (workout != null && Util.isProOrPlanWorkout(context, workout)) {
						strava_description += "\n\n" + context.getString(R.string.file_upload_komcoaching_link);
					}

					int stravaPrivate = ICW.from(context).isStravaPrivate() ? 1 : 0;
					// Sends the training's FIT data file with the literal type "ride" and format
					// "fit", plus the private setting as 1 or 0. A reply that carries an error
					// string counts as a failure.
					mStravaError = StravaManager.getInstance().getApi().upload("ride", training.getName(), strava_description, stravaPrivate, 1, 0, "fit", null, new TypedFile("application/vnd.ant.fit", mDb.getTrainingDataFile(training.getProfileId(), training.getId()))).getError();
					return mStravaError == null;
				} catch (RetrofitError e) {
					Response r = e.getResponse();
					if (r != null) {
						int status = r.getStatus();
						// A 401 clears the stored Strava token, so the next upload requires
						// authorising again; onPostExecute then reports it to the listener.
						if(status == 401) {
							mStravaUnauthorized = true;
							StravaManager.getInstance().saveAccessToken(null);
						} else {
							TypedInput body = r.getBody();
							// For other statuses, the code tries to read an "error" field from a
							// JSON body; any read or parse failure is ignored and leaves
							// mStravaError unchanged.
							if (body instanceof TypedByteArray) {
								try {
									String body_str = new String(((TypedByteArray)body).getBytes(), "utf-8");
									JSONObject body_json = new JSONObject(body_str);
									mStravaError = body_json.getString("error");
								} catch (Exception e1) {
								}
							}
						}
					}
					// Also reached for errors with no HTTP response, such as network failures.
					return false;
				}
			}

			private boolean uploadToTrainingPeaks(Training training) {
				mTrainingPeaksUnauthorized = false;

				// The whole FIT file is read into memory and Base64-encoded once, so a retry
				// reuses the same payload.
				byte[] fitData = Util.readFileContentAsBytes(mDb.getTrainingDataFile(training.getProfileId(), training.getId()));
				String fitDataEncoded = Base64.encodeToString(fitData, Base64.DEFAULT);

				try {
					sendToTrainingPeaks(training, fitDataEncoded);
					return true;
				} catch (RetrofitError error) {
					error.printStackTrace();
					Response r = error.getResponse();
					if (r != null) {
						int status = r.getStatus();
						// On 401 the token is refreshed once, the new pair is stored and the
						// upload is retried. A failed retry returns false without marking the
						// service unauthorized, while a failed refresh clears both tokens and
						// marks it.
						if(status == 401) {
							Log.i("XXX", "need to refresh the access token");
							TrainingPeaksManager manager = TrainingPeaksManager.getInstance();
							try {
								// Store the refreshed tokens so that later uploads use them
								TrainingPeaksAuthResponse result = manager.refreshAccessToken();
								manager.saveTokens(result.getAccessToken(), result.getRefreshToken());

								try {
									sendToTrainingPeaks(training, fitDataEncoded);
									return true;
								} catch (RetrofitError err2) {
									err2.printStackTrace();
								}
							} catch (RetrofitError error2) {
								mTrainingPeaksUnauthorized = true;
								TrainingPeaksManager.getInstance().saveTokens(null, null);
							}

						} else {
							// For other statuses, the body is only logged, so the failure toast
							// carries no TrainingPeaks detail.
							TypedInput body = r.getBody();
							if (body instanceof TypedByteArray) {
								try {
									String body_str = new String(((TypedByteArray)body).getBytes(), "utf-8");
									Log.i("XXX", body_str);
								} catch (Exception e1) {
								}
							}
						}
					}
					return false;
				}
			}

			// Combines the fixed app name and sport "bike" with the training's FIT file name,
			// name, and description plus the app link. Both callers ignore the returned list.
			private List<TrainingPeaksUploadResponse> sendToTrainingPeaks(Training training, String fitDataEncoded) {
				TrainingPeaksUploadRequest request = new TrainingPeaksUploadRequest(
					"Indoor Cycling Workout",
					training.getFitFilename(context),
					training.getName(),
					training.getDescription() + "\n\n" + context.getString(R.string.file_upload_app_link),
					"bike",
					fitDataEncoded
				);
				return TrainingPeaksManager.getInstance().getApi().upload(request);
			}
		}.execute();
	}

	/**
	 * Loads a bundled page, built from the local HTML root string plus the file name, into a
	 * WebView shown as the dialog's content.
	 */
	public static void showTroubleshootDialog(Activity c) {
		AlertDialog.Builder builder = new AlertDialog.Builder(c);

		WebView webView = new WebView(c);
		webView.loadUrl(c.getString(R.string.local_html_root) + "troubleshoot.html");

		builder.setView(webView);

		builder.setPositiveButton(android.R.string.ok, null);
		builder.show();
	}

	public interface WorkoutDetailsValidator {
		String validate(String name, String description);
	}

	/**
	 * In read-only mode, text views take the place of the edit fields, but the OK handler still
	 * passes the hidden edit fields' contents to the validator. The dialog never writes back to
	 * the workout.
	 */
	public static void showWorkoutDetailsDialog(final Context context, final Workout workout, boolean readOnly, final WorkoutDetailsValidator validator) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		final LayoutInflater inflater = LayoutInflater.from(context);

		final View dialogView = inflater.inflate(R.layout.dialog_workout_details, null);
		builder.setView(dialogView);

		builder.setPositiveButton(android.R.string.ok, null);
		builder.setNegativeButton(android.R.string.cancel, null);

		final EditText lName =  dialogView.findViewById(R.id.dlg_workout_detail_name);
		final TextView lNameReadOnly =  dialogView.findViewById(R.id.dlg_workout_detail_name_ro);
		final EditText lDescription =  dialogView.findViewById(R.id.dlg_workout_detail_desc);
		final TextView lDescriptionReadOnly =  dialogView.findViewById(R.id.dlg_workout_detail_desc_ro);

		String workout_name = workout.getName();
		lName.setText(workout_name);
		lNameReadOnly.setText(workout_name);
		lName.setSelection(workout_name.length());
		lDescription.setText(workout.getDescription());
		lDescriptionReadOnly.setText(workout.getDescription());

		lName.setVisibility(readOnly ? View.GONE : View.VISIBLE);
		lNameReadOnly.setVisibility(readOnly ? View.VISIBLE : View.GONE);
		lDescription.setVisibility(readOnly ? View.GONE : View.VISIBLE);
		lDescriptionReadOnly.setVisibility(readOnly ? View.VISIBLE : View.GONE);

		final AlertDialog dialog = builder.create();
		dialog.show();

		// Replaced after show() so that a validation error can keep the dialog open.
		Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(validator != null) {
					String new_name = lName.getText().toString().trim();
					String new_description = lDescription.getText().toString().trim();
					// The validator receives trimmed text. A null result means valid and closes
					// the dialog; any other string is shown in a toast placed at the name field's
					// screen position, alongside the name error marker.
					String r = validator.validate(new_name, new_description);
					if (r == null) {
						dialog.dismiss();
					} else {
						WarningView wv = dialogView.findViewById(R.id.dlg_workout_detail_name_err);
						wv.show();
						Toast toast = Toast.makeText(context, r, Toast.LENGTH_SHORT);
						int[] loc = new int[2];
						lName.getLocationOnScreen(loc);
						toast.setGravity(Gravity.TOP | Gravity.LEFT, loc[0], loc[1]);
						toast.show();
					}
				} else {
					dialog.dismiss();
				}
			}
		});

	}

	private static void showExportHelpDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		WebView webView = new WebView(context);
		webView.loadUrl(context.getString(R.string.local_html_root) + "export_help.html");

		builder.setView(webView);

		builder.setPositiveButton(android.R.string.ok, null);
		builder.show();
	}

	public static void showShareWorkoutDialog(final Context context, final Workout workout) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(R.string.dlg_share_workout_title);
		// Item order fixes the index the click handler maps to a format: 0 is ICW, 1 is ERG, 2 is
		// MRC.
		builder.setItems(new String[]{
						context.getString(R.string.dlg_share_workout_icw),
						context.getString(R.string.dlg_share_workout_erg),
						context.getString(R.string.dlg_share_workout_mrc),
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				FileProvider.FileExtension extension;
				switch (i) {
					case 0: extension = FileProvider.FileExtension.ICW;	break;
					case 1:	extension = FileProvider.FileExtension.ERG; break;
					case 2:	extension = FileProvider.FileExtension.MRC; break;
					case 3:	extension = FileProvider.FileExtension.ZWO; break;
					default: extension = null; break;
				}

				ICW.trackAction(context, "ShareWorkoutFile");

				Intent share = new Intent(Intent.ACTION_SEND);

				share.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.workout_designer_share_subject, workout.getName()));
				share.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.workout_designer_share_text));

				// The URI's MIME type becomes the intent type, so the chooser lists apps that
				// accept it.
				Uri uri = FileProvider.getWorkoutUri(context, workout, extension);
				share.putExtra(Intent.EXTRA_STREAM, uri);
				share.setType(FileProvider.getMimeType(uri));
				context.startActivity(Intent.createChooser(share, context.getString(R.string.workout_designer_chooser)));
			}
		});

		builder.setNegativeButton(android.R.string.cancel, null);
		// Opens the export help page; the share dialog itself closes on this tap.
		builder.setNeutralButton(R.string.dlg_share_workout_help, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				showExportHelpDialog(context);
			}
		});

		builder.show();
	}
}
