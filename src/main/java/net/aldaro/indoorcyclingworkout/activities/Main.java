/*
 * Home screen that routes its buttons to the ride, workout, training and profile screens, and its
 * menu to settings and backup/restore. On create it opens the profile editor when no profile
 * exists. It also installs a process-wide crash handler that turns any uncaught exception into an
 * email report. Each resume refreshes the lock button and starts unlockChecker. That runnable
 * keeps rescheduling itself on the decor view until the unlock query can be started, and onDestroy
 * cancels it. The query's listener and refreshLockButton keep the lock button's visibility in step
 * with the pro unlock state.
 */
package net.aldaro.indoorcyclingworkout.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import net.aldaro.indoorcyclingworkout.ICW;
import net.aldaro.indoorcyclingworkout.R;
import net.aldaro.indoorcyclingworkout.data.Database;
import net.aldaro.indoorcyclingworkout.data.Util;

public class Main extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Util.overflowMenuHack(this);

		getActionBar().setDisplayHomeAsUpEnabled(false);

		setContentView(R.layout.activity_main);

		findViewById(R.id.main_ride).setOnClickListener(this);
		findViewById(R.id.main_workouts).setOnClickListener(this);
		findViewById(R.id.main_trainings).setOnClickListener(this);
		findViewById(R.id.main_profile).setOnClickListener(this);
		findViewById(R.id.main_locked).setOnClickListener(this);

        Database database = ICW.from(this).getDatabase();
		if (database.getProfiles().size() == 0) {
			ProfileEditor.launch(this, null);
		}

        // Replaces the default handler for every thread in the process, not just this activity's,
        // and ends by killing the process.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                e.printStackTrace();
                String report = "";
                try {
                    // 1000 is only the starting buffer size; the writer grows as the stack trace
                    // is appended.
                    Writer writer = new StringWriter(1000);
                    writer.write("This is a bug report. Please include as many details regarding the crash, such as steps to reproduce it or when the bug appeared, every little hint helps a lot. Thank you!\n\n");

                    // device information
                    try {
                        writer.write("Android " + Build.VERSION.RELEASE + " "
                                + Build.VERSION.CODENAME + " " + Build.VERSION.SDK_INT + " / "
                                + Build.MODEL + " " + Build.PRODUCT + "\n\n");

                        // Package lookup failure is caught separately, so a report still gets the
                        // stack trace without the version line.
                        PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                        String version = getPackageName() + " v" + pi.versionName + " - " + pi.versionCode + "\n";
                        writer.write(version);
                    }
                    catch (PackageManager.NameNotFoundException ex)
                    {
                        // it's ok we don't have the version No.
                    }

                    // exception information
                    e.printStackTrace(new PrintWriter(writer));

                    writer.write("\n\n");
                    // If writing throws, report stays empty and an email without a body is still
                    // offered.
                    report = writer.toString();
                } catch (IOException ioe) {}

                // set version
                String version = "";
                try {
                    PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                    // Looked up again for the subject; on failure the subject ends with a bare " -
                    // ".
                    version = pi.versionName + " - " + pi.versionCode;
                }
                catch (PackageManager.NameNotFoundException ex) { }

                // sending email
                final Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
                // NEW_TASK is added so the chooser can be started from the crashing thread's
                // context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"bugreport@mail.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, "ICW bug report - " + version);
                intent.putExtra(Intent.EXTRA_TEXT, report);
                intent.setType("message/rfc822");
                Main.this.startActivity(Intent.createChooser (intent, "ICW bug report"));
                // Exits right after launching the chooser, so the crashed process does not
                // continue in an inconsistent state.
                System.exit(1);
            }
        });
	}

    @Override
	protected void onResume() {
		super.onResume();
		ICW.trackActivity(this);
		refreshLockButton();
		// Started on every resume; if an earlier retry is still pending this adds a second chain,
		// and onDestroy removes both.
		unlockChecker.run();
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this, a pending retry would keep firing against a destroyed activity.
        getWindow().getDecorView().removeCallbacks(unlockChecker);
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case R.id.action_settings:
				startActivity(new Intent(this, Settings.class));
				break;
            case R.id.action_backup_restore:
                startActivity(new Intent(this, BackupRestore.class));
                break;
			default: return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.main_ride:
				startActivity(new Intent(this, RideSetup.class));
				break;
			case R.id.main_workouts:
				startActivity(new Intent(this, WorkoutsList.class));
				break;
			case R.id.main_trainings:
				startActivity(new Intent(this, TrainingsList.class));
				break;
			case R.id.main_profile:
				startActivity(new Intent(this, ProfilesList.class));
				break;
			case R.id.main_locked:
				// Only reachable while the lock button is visible, i.e. while pro is not unlocked.
				ICW.from(this).showUnlockDialog(this, R.string.tr_fl_t4);
				break;
		}
	}

	// retries every 2 seconds until the unlock query could be started
	private Runnable unlockChecker = new Runnable() {
		@Override
		public void run() {
			if (!ICW.from(Main.this).queryUnlocks(new ICW.UnlockListener() {
                @Override
                public void onUnlockChanged(String packageName, boolean unlocked) {
                    // Unlock changes for other package names are ignored; only the pro unlock
                    // affects this screen.
                    if (packageName.equals(getString(R.string.iab_unlock_pro))) {
                        refreshLockButton();
                    }
                }
            })) {
				// queryUnlocks returning false means the query could not be started yet, so it is
				// retried after 2000 ms.
				getWindow().getDecorView().postDelayed(this, 2000);
			}
		}
	};

	private void refreshLockButton() {
		boolean unlocked = ICW.from(this).isProUnlocked();
		View lockButton = findViewById(R.id.main_locked);
		int visibility = lockButton.getVisibility();
		// Only changes visibility on a real transition, so the fade animation is not replayed when
		// the button is already in the right state.
		if (unlocked && visibility == View.VISIBLE) {
			lockButton.setVisibility(View.INVISIBLE);
			lockButton.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
		} else if (!unlocked && visibility == View.INVISIBLE) {
			lockButton.setVisibility(View.VISIBLE);
			lockButton.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
		}
	}
}
