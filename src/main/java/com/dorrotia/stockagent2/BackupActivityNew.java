/*
 * Drives a backup or a restore through the storage access framework as a chain of document
 * pickers. Each result in onActivityResult stores the picked Uri, shows its name and starts the
 * next picker, and the fourth result opens a confirm dialog whose listener does the work. Request
 * codes 10 to 13 create the preferences document and the .0, .1 and .2 table documents; codes 20
 * to 23 open them for a restore. The Uri fields and baseName are the state shared with the
 * listeners, while the static log text and progress dialog let their background work report back.
 */
package com.dorrotia.stockagent2;

import app.accounts.BackupConfirmListener;
import app.accounts.RestoreClickListener;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Activity to save preferences and tables of the database through the storage access framework.<br>
 * The user picks four documents (preferences, then the tables ".0", ".1", ".2") and confirms;
 * BackupConfirmListener and RestoreClickListener do the work.
 */
public class BackupActivityNew extends ThemedActivity {
	
	/**
	 * Static so the listeners' worker threads and result runnables can reach the dialog. logText
	 * lives as long as the process, so the log keeps growing across activity restarts.
	 */
	static public ProgressDialog progressDialog;
	/**
	 * Starts empty once per process; appendLog only ever adds to it.
	 */
	static public String logText = "";
	public TextView logView = null;
	public TextView baseNameView = null;
	public TextView restoreNameView0 = null;
	public TextView restoreNameView1 = null;
	public TextView restoreNameView2 = null;
	// Documents picked for a backup (created) and for a restore (opened).
	public Uri saveBaseUri = null;
	public Uri saveUri0 = null;
	public Uri saveUri1 = null;
	public Uri saveUri2 = null;
	public Uri restoreBaseUri = null;
	public Uri restoreUri0 = null;
	public Uri restoreUri1 = null;
	public Uri restoreUri2 = null;
	// Name of the preferences document; the table documents are named after it.
	public String baseName = "";
	
	/**
	 * Adds the line to the process-wide text, then shows the whole text again; logView must
	 * already be set by onCreate, and setText needs the main thread.
	 */
	public static void appendLog(BackupActivityNew backupActivity, String s) {
		logText = logText + s + "\n";
		backupActivity.logView.setText(logText);
	}
	
	/**
	 * Called from worker threads too, so it touches only the Uri fields.
	 */
	public static void clearSaveSelection(BackupActivityNew backupActivity) {
		backupActivity.saveBaseUri = null;
		backupActivity.saveUri0 = null;
		backupActivity.saveUri1 = null;
		backupActivity.saveUri2 = null;
	}
	
	public static void clearRestoreSelection(BackupActivityNew backupActivity) {
		backupActivity.restoreBaseUri = null;
		backupActivity.restoreUri0 = null;
		backupActivity.restoreUri1 = null;
		backupActivity.restoreUri2 = null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_backup_new);
		// Assertions are normally off on a device, so a missing action bar fails with a
		// NullPointerException on the next line instead.
		assert getActionBar() != null;
		getActionBar().setDisplayHomeAsUpEnabled(true);
		final Button saveButton = findViewById(R.id.buttonPrefsSave);
		final Button restoreButton = findViewById(R.id.buttonPrefsRestore);
		baseNameView = findViewById(R.id.textViewBaseName);
		restoreNameView0 = findViewById(R.id.textViewRestoreName0);
		restoreNameView1 = findViewById(R.id.textViewRestoreName1);
		restoreNameView2 = findViewById(R.id.textViewRestoreName2);
		ScrollView sv = findViewById(R.id.scrollViewLog);
		sv.setBackgroundColor(
			getResources().getColor(darkTheme ? R.color.dark_bg : android.R.color.background_light));
		logView = findViewById(R.id.textViewLog);
		logView.setBackgroundColor(
			getResources().getColor(darkTheme ? R.color.dark_bg : android.R.color.background_light));
		logView.setTextSize(12);
		// Shows the log kept from earlier visits in this process.
		logView.setText(logText);
		saveButton.setOnClickListener(new View.OnClickListener() {
			// Save data: the preferences document first, named like BackupActivity's files.
			public void onClick(View view) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
				// The name is the timestamp in the default time zone, an underscore, the app name
				// with its spaces removed (My App becomes MyApp) and .SAbak.
				baseName = sdf.format(new Date()) + "_" + getString(R.string.app_name).replace(" ", "") + ".SAbak";
				// Code 10 starts the save chain; the picker may rename the document, which is why
				// onActivityResult reads the name back.
				createDocument(baseName, 10);
			}
		});
		// Restore data: the preferences document first.
		restoreButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Code 20 starts the restore chain; the first document picked is treated as the
				// preferences document.
				openDocument(20);
			}
		});
	}
	
	/**
	 * The title only suggests a name to the picker; the created document's real name comes back
	 * through getDisplayName.
	 */
	public void createDocument(String name, int requestCode) {
		Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("application/octet-stream");
		i.putExtra(Intent.EXTRA_TITLE, name);
		startActivityForResult(i, requestCode);
	}
	
	public void openDocument(int requestCode) {
		Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		// Any type is accepted, so nothing stops the user from picking a document that is not a
		// backup.
		i.setType("*/*");
		startActivityForResult(i, requestCode);
	}
	
	/**
	 * The document's display name, or the last path segment when the provider gives none.
	 */
	public String getDisplayName(Uri uri) {
		// Kept when the query returns no cursor or no row.
		String name = uri.getLastPathSegment();
		Cursor cursor = getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null);
		if (cursor != null) {
			// Column 0 is DISPLAY_NAME, the only column asked for.
			if (cursor.moveToFirst()) name = cursor.getString(0);
			cursor.close();
		}
		return name;
	}
	
	/**
	 * Asks "message baseName?"; the listener does the work on yes and logs "-" on cancel.
	 */
	public void confirm(String message, DialogInterface.OnClickListener dialogClickListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.app_name));
		builder.setIcon(R.mipmap.ic_launcher);
		// baseName is read when the dialog is built, so after a save chain it is the name the
		// picker gave the preferences document.
		builder.setMessage(message + "\n" + baseName + "?").setPositiveButton(
			getString(R.string.yes), dialogClickListener).setNegativeButton(
			getString(R.string.cancel), dialogClickListener).show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Called when a document was picked; a cancelled pick ends the selection.
		if (resultCode == RESULT_CANCELED) return;
		// data is read only after the cancel check, so every other result is expected to carry the
		// picked Uri.
		Uri uri = data.getData();
		String name = getDisplayName(uri);
		// Each case stores its Uri and starts the next request, so the codes form two fixed
		// sequences, 10, 11, 12, 13 then confirm and 20, 21, 22, 23 then confirm; a cancel
		// anywhere leaves the Uris picked so far set.
		switch (requestCode) {
			case 10:
				saveBaseUri = uri;
				// The table names follow the name actually given: a preferences document renamed
				// to X (1).SAbak makes the next suggestion X (1).SAbak.0.
				baseName = name;
				baseNameView.setText(name);
				createDocument(baseName + ".0", 11);
				break;
			case 11:
				saveUri0 = uri;
				// The restoreName views show the picked names during a save as well.
				restoreNameView0.setText(name);
				createDocument(baseName + ".1", 12);
				break;
			case 12:
				saveUri1 = uri;
				restoreNameView1.setText(name);
				createDocument(baseName + ".2", 13);
				break;
			case 13:
				saveUri2 = uri;
				restoreNameView2.setText(name);
				confirm(getString(R.string.save_settings), new BackupConfirmListener(this, this));
				break;
			case 20:
				restoreBaseUri = uri;
				// For a restore, baseName becomes the opened document's name, which the confirm
				// text then shows.
				baseName = name;
				baseNameView.setText(name);
				openDocument(21);
				break;
			case 21:
				restoreUri0 = uri;
				restoreNameView0.setText(name);
				openDocument(22);
				break;
			case 22:
				restoreUri1 = uri;
				restoreNameView1.setText(name);
				openDocument(23);
				break;
			case 23:
				restoreUri2 = uri;
				restoreNameView2.setText(name);
				// Ask before restoring the picked documents.
				confirm(getString(R.string.sure_to_extract_data), new RestoreClickListener(this, this));
				break;
		}
		// Reached for every result except a cancel, including codes no case handles.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow enabled in onCreate only closes this screen.
		if (item.getItemId() == android.R.id.home) {
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
