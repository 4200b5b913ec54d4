package net.aldaro.indoorcyclingworkout.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

import net.aldaro.indoorcyclingworkout.ICW;
import net.aldaro.indoorcyclingworkout.R;
import net.aldaro.indoorcyclingworkout.data.Database;
import net.aldaro.indoorcyclingworkout.data.Profile;

/**
 * Lists the profiles: a tap edits one, a long press deletes it after a confirmation, the menu adds
 * one. The list is the database's own, kept current through its profile observer.
 */
public class ProfilesList extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, Database.ProfileObserver {
	private Database database;
	private ArrayAdapter<Profile> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		database = ICW.from(this).getDatabase();

		setTitle(R.string.label_profiles);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_profiles_list);

		adapter = new ArrayAdapter<Profile>(this, android.R.layout.simple_list_item_1, database.getProfiles());
		ListView list = (ListView) findViewById(R.id.profiles_list);
		list.setEmptyView(findViewById(R.id.profiles_empty));
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);

		database.registerProfileObserver(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		database.unregisterProfileObserver(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_profiles_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_add_profile) {
			ProfileEditor.launch(this, null);
		} else if (id == android.R.id.home) {
			finish();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ProfileEditor.launch(this, adapter.getItem(position).getId());
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final Profile profile = adapter.getItem(position);
		new AlertDialog.Builder(this)
				.setMessage(getString(R.string.profiles_delete_confirm, profile.getName()))
				.setPositiveButton(R.string.profiles_delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteProfile(profile);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
		return true;
	}

	private void deleteProfile(Profile profile) {
		ICW icw = ICW.from(this);
		database.deleteProfile(profile);
		// Another profile becomes current; with none left, the next one saved in the editor will.
		List<Profile> profiles = database.getProfiles();
		if (icw.getProfile() == profile && profiles.size() > 0) {
			icw.setProfile(profiles.get(0));
		}
	}

	@Override
	public void onProfileAddedOrRemoved() {
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onProfileModified() {
		adapter.notifyDataSetChanged();
	}
}
