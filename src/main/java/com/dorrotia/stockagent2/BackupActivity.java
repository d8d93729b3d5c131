/*
 * Saves app preferences and database tables to files in the app's external files directory and
 * restores them. The save button builds a timestamped ".SAbak" name, exports preferences and
 * tables, and appends each returned message to a log kept in a static string, so it lasts while
 * the process lives. Restore opens FileBrowser with request code 1; on result code 2 the user
 * confirms, data lines in the part files are counted to size a progress dialog, and a worker
 * thread clears the agency list, imports files and preferences, and posts a BackupFinishTask with
 * the combined message to the UI thread.
 */
package com.dorrotia.stockagent2;

import app.accounts.BackupFinishTask;
import app.core.DatabaseHolder;
import app.core.PreferencesHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorrotia.stockagent2.filebrowser.FileBrowser;

import au.com.bytecode.opencsv.CSVReader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Activity to save preferences and tables of the database.<br> Also can restore them.
 */
public class BackupActivity extends ThemedActivity {
	
	/**
	 * Created on the UI thread before the import thread starts and handed to importFiles.
	 */
	static public ProgressDialog restoreDialog;
	/**
	 * Accumulates every log message; nothing in this class clears it.
	 */
	static public String logText = "";
	public TextView logView = null;
	
	/**
	 * Get path of backup directory.<br> The backup directory is the standard directory of the app in the android/data folder.
	 *
	 * @param context app context
	 * @return path of backup directory
	 */
	public static String getBackupDirectory(Context context) {
		// Returns "" when the directory does not exist.
		String d = "";
		File dir = context.getExternalFilesDir(null); // standard directory of the app in the android/data folder
		if (dir.exists()) d = dir.toString();
		return d;
	}
	
	public static void appendLog(BackupActivity backupActivity, String s) {
		// Sets logView's text, so it has to run on the UI thread.
		logText = logText + s + "\n";
		backupActivity.logView.setText(logText);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_backup);
		assert getActionBar() != null;
		getActionBar().setDisplayHomeAsUpEnabled(true);
		final Button saveButton = findViewById(R.id.buttonPrefsSave);
		final Button restoreButton = findViewById(R.id.buttonPrefsRestore);
		TextView tv = findViewById(R.id.textViewFilePrefs);
		tv.setBackgroundColor(
			getResources().getColor(darkTheme ? R.color.dark_bg : android.R.color.background_light));
		tv.setText(getBackupDirectory(this));
		ScrollView sv = findViewById(R.id.scrollViewLog);
		sv.setBackgroundColor(
			getResources().getColor(darkTheme ? R.color.dark_bg : android.R.color.background_light));
		logView = findViewById(R.id.textViewLog);
		logView.setBackgroundColor(
			getResources().getColor(darkTheme ? R.color.dark_bg : android.R.color.background_light));
		logView.setTextSize(12);
		logView.setText(logText);
		final BackupActivity backupActivity = this;
		saveButton.setOnClickListener(new View.OnClickListener() {
			// Save data:
			public void onClick(View view) {
			try {
				// The name is the current time as yyyy-MM-dd_HH-mm-ss, an underscore and the app
				// name with spaces removed, with ".SAbak" appended below.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
				String backupFileBase = sdf.format(new Date()) + "_" + getString(R.string.app_name).replace(
					" ", "");
				File backupFile = new File(BackupActivity.getBackupDirectory(backupActivity), backupFileBase + ".SAbak");
				appendLog(backupActivity, getString(R.string.save_settings) + "\n" + backupFile.getName() + PreferencesHelper.exportPrefs(
					backupFile));
				appendLog(backupActivity, DatabaseHolder.database.exportTablesToDir(backupFile.getPath()));
			}
			catch (Exception e) {
				e.printStackTrace();
				appendLog(backupActivity, e.toString());
			}
			}
		});
		// Restore data: shows the "FileBrowser" for selection of a file:
		restoreButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Activity a = backupActivity;
				Intent i = new Intent(a, FileBrowser.class);
				i.putExtra("path", getBackupDirectory(a));
				i.putExtra("ext", ".SAbak");
				// Request code 1 is what the confirmation handler checks before restoring.
				a.startActivityForResult(i, 1);
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Called when file was selected from FileBrowser activity
		// and the ok-/cancel button pressed:
		if (resultCode == RESULT_CANCELED) return;
		final String f = data.getStringExtra("path");
		// Only result code 2 opens the confirmation; any other non-cancel code goes straight to
		// super.
		if (resultCode == 2) {
			// When a file was selected from the "FileBrowser", ask before restoring its data:
			final BackupActivity a = this;
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which) {
					dialog.dismiss();
					if (which == DialogInterface.BUTTON_POSITIVE) {
						if (requestCode == 1) {
							// count the data lines of the backup parts (".0" to ".9") for the progress bar
							int totalLines = 0;
							// Up to ten parts, the chosen path plus ".0" to ".9", are checked and
							// missing ones skipped.
							for (int n = 0; n < 10; n++) {
								String part = f + "." + n;
								if (new File(part).exists()) {
									int lines = 0;
									try {
										CSVReader lineReader = new CSVReader(new FileReader(part), ',', '"', '\0');
										// The first two rows of each part are not counted, so a
										// part with 12 rows adds 10; after an IOException the
										// lines counted so far are still added.
										lineReader.readNext();
										lineReader.readNext();
										while (lineReader.readNext() != null) {
											lines++;
										}
										lineReader.close();
									}
									catch (IOException e) {
										e.printStackTrace();
									}
									totalLines += lines;
								}
							}
							restoreDialog = new ProgressDialog(a, ProgressDialog.THEME_HOLO_DARK);
							restoreDialog.setCancelable(false);
							restoreDialog.setMessage(getString(R.string.restoring) + " " + getString(R.string.three_dots));
							restoreDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							restoreDialog.setIndeterminate(false);
							// totalLines becomes the dialog's maximum, so a backup with no counted
							// lines gives a maximum of 0.
							restoreDialog.setMax(totalLines);
							restoreDialog.setProgress(0);
							restoreDialog.show();
							new Thread(new Runnable() {
								public void run() {
									try {
										// The agency list is emptied before the import runs on
										// this worker thread.
										MainActivityBase.agencies.clear();
										File fx = new File(f);
										String s = DatabaseHolder.database.importFiles(f, restoreDialog);
										String t = PreferencesHelper.importPrefs(fx);
										restoreDialog.dismiss();
										s = getString(R.string.restore_settings) + "\n" + fx.getName() + " " + t + "\n" + s;
										// Success and failure both hand their message to
										// BackupFinishTask on the UI thread.
										a.runOnUiThread(new BackupFinishTask(a, a, s));
									}
									catch (Exception e) {
										a.runOnUiThread(new BackupFinishTask(a, a, e.toString()));
									}
								}
							}).start();
						}
					}
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.app_name));
			builder.setIcon(R.mipmap.ic_launcher);
			builder.setMessage(
				getString(R.string.sure_to_extract_data) + "\n" + (new File(f)).getName() + "?").setPositiveButton(
				getString(R.string.yes), dialogClickListener).setNegativeButton(
				getString(R.string.cancel), dialogClickListener).show();
		}
		// Reached for every result except cancel, which returns early above.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
