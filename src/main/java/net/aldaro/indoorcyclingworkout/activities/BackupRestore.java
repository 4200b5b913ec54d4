package net.aldaro.indoorcyclingworkout.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.aldaro.indoorcyclingworkout.ICW;
import net.aldaro.indoorcyclingworkout.R;
import net.aldaro.indoorcyclingworkout.data.BackupRestoreTool;

import org.json.JSONObject;

/**
 * Makes archives of the app's data folder (files and shared_prefs) in ICW.BACKUP_DIR, lists
 * them, and restores one of them or a file picked with the system's picker.
 */
public class BackupRestore extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private static final int REQUEST_PICK = 1;

	private File[] archives;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.label_backup_restore);

		setContentView(R.layout.activity_backup_restore);

		findViewById(R.id.backup_restore_backup).setOnClickListener(this);
		findViewById(R.id.backup_restore_pick).setOnClickListener(this);
		ListView list = (ListView) findViewById(R.id.backup_restore_list);
		list.setEmptyView(findViewById(R.id.backup_restore_empty));
		list.setOnItemClickListener(this);

		refreshList();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.backup_restore_backup:
				backup();
				break;
			case R.id.backup_restore_pick:
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("*/*");
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				startActivityForResult(intent, REQUEST_PICK);
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final File archive = archives[position];
		confirmRestore(new Runnable() {
			@Override
			public void run() {
				BackupRestoreTool.RestoreConfig config = new BackupRestoreTool.RestoreConfig();
				try {
					config.isFrom = new FileInputStream(archive);
				} catch (FileNotFoundException e) {
					showResult(false, R.string.backup_restore_restore_failed);
					return;
				}
				restore(config);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_PICK && resultCode == RESULT_OK && data != null && data.getData() != null) {
			confirmRestore(new Runnable() {
				@Override
				public void run() {
					BackupRestoreTool.RestoreConfig config = new BackupRestoreTool.RestoreConfig();
					config.uriFrom = data.getData();
					restore(config);
				}
			});
		}
	}

	private void backup() {
		String name = "icw-" + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date()) + ".zip";
		BackupRestoreTool.BackupConfig config = new BackupRestoreTool.BackupConfig();
		config.context = this;
		config.pathFrom = getApplicationInfo().dataDir;
		config.pathTo = new File(ICW.BACKUP_DIR, name).getPath();
		Exception e = BackupRestoreTool.backup(config);
		showResult(e == null, e == null ? R.string.backup_restore_backup_done : R.string.backup_restore_backup_failed);
		refreshList();
	}

	private void confirmRestore(final Runnable restore) {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(R.string.backup_restore_confirm_title);
		b.setMessage(R.string.backup_restore_confirm_message);
		b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				restore.run();
			}
		});
		b.setNegativeButton(android.R.string.cancel, null);
		b.show();
	}

	private void restore(BackupRestoreTool.RestoreConfig config) {
		config.context = this;
		config.pathTo = getApplicationInfo().dataDir;
		boolean restored = BackupRestoreTool.restore(config);
		if (restored) {
			reloadPreferences();
			ICW.from(this).reloadDatabase();
		}
		showResult(restored, restored ? R.string.backup_restore_restore_done : R.string.backup_restore_restore_failed);
	}

	/**
	 * The app's preferences stay cached in memory: the restored file is set aside while
	 * deleteSharedPreferences drops the cache (and deletes the file), so that the next read
	 * loads the restored one.
	 */
	private void reloadPreferences() {
		String name = getPackageName() + "_preferences";
		File file = new File(new File(getApplicationInfo().dataDir, "shared_prefs"), name + ".xml");
		File restored = new File(file.getPath() + ".restored");
		file.renameTo(restored);
		deleteSharedPreferences(name);
		restored.renameTo(file);
	}

	private void showResult(boolean success, int messageId) {
		Toast.makeText(this, messageId, success ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
	}

	private void refreshList() {
		File[] files = ICW.BACKUP_DIR.listFiles();
		archives = files == null ? new File[0] : files;
		// newest first: the names begin with the date
		Arrays.sort(archives, Collections.reverseOrder());

		List<Map<String, String>> items = new ArrayList<Map<String, String>>();
		for (File archive : archives) {
			Map<String, String> item = new HashMap<String, String>();
			item.put("name", archive.getName());
			item.put("manifest", describe(archive));
			items.add(item);
		}
		ListView list = (ListView) findViewById(R.id.backup_restore_list);
		list.setAdapter(new SimpleAdapter(this, items, android.R.layout.simple_list_item_2,
				new String[] {"name", "manifest"}, new int[] {android.R.id.text1, android.R.id.text2}));
	}

	private String describe(File archive) {
		JSONObject manifest = null;
		try {
			manifest = BackupRestoreTool.readVersionAndManifest(new FileInputStream(archive));
		} catch (FileNotFoundException e) {
			// shown as not an archive
		}
		if (manifest == null) {
			return getString(R.string.backup_restore_not_an_archive);
		}
		return getString(R.string.backup_restore_manifest,
				manifest.optString(BackupRestoreTool.MANIFEST_ICW_VERSION),
				manifest.optString(BackupRestoreTool.MANIFEST_DEVICE_MODEL));
	}
}
