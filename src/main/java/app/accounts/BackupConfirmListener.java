/*
 * Handles the answer to a backup confirmation dialog. On the positive button it shows a
 * non-cancellable horizontal progress dialog and starts a worker thread. That thread writes
 * exported preferences to the activity's base save target, then writes all database tables to
 * three more targets, and posts a summary message back to the UI thread. On the negative button it
 * logs a cancelled entry and clears the save selection. The save URIs and name views must be set
 * on the activity before the positive button is pressed.
 */
package app.accounts;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.os.ParcelFileDescriptor;

import app.core.DatabaseHolder;
import app.core.PreferencesHelper;

import com.dorrotia.stockagent2.BackupActivityNew;
import com.dorrotia.stockagent2.R;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BackupConfirmListener implements DialogInterface.OnClickListener {

    public final BackupActivityNew activity;
    public final Context context;

    public BackupConfirmListener(BackupActivityNew activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // The confirmation dialog is dismissed before either branch runs, so only the progress
        // dialog stays on screen during a backup.
        dialog.dismiss();

        switch(which) {

            case DialogInterface.BUTTON_POSITIVE: {
                // The progress dialog is kept in the activity's static field rather than a local,
                // so it outlives this call and can be reached by code that later runs on the UI
                // thread.
                BackupActivityNew.progressDialog = new ProgressDialog(activity, ProgressDialog.THEME_HOLO_DARK);
                BackupActivityNew.progressDialog.setCancelable(false);
                BackupActivityNew.progressDialog.setMessage(activity.getString(R.string.backup) + " " + activity.getString(R.string.three_dots));
                BackupActivityNew.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                BackupActivityNew.progressDialog.setIndeterminate(false);
                BackupActivityNew.progressDialog.setProgress(0);
                BackupActivityNew.progressDialog.show();
                // All file writing happens off the UI thread. The only way back to the UI is
                // through runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        try {

                            ContentResolver resolver = activity.getContentResolver();
                            ParcelFileDescriptor baseDescFile = resolver.openFileDescriptor(activity.saveBaseUri, "w");
                            FileOutputStream baseFileOutputStream = new FileOutputStream(baseDescFile.getFileDescriptor());
                            // The summary starts with the settings label on its own line, then the
                            // base name. Whatever exportPrefsToStream returns is appended
                            // directly, with no separator.
                            String pathList = activity.getString(R.string.save_settings) + "\n";
                            pathList += activity.baseNameView.getText().toString();
                            pathList += PreferencesHelper.exportPrefsToStream(baseFileOutputStream);
                            // The base file is flushed and closed before any database target is
                            // opened, so the preferences export is complete even if a later step
                            // fails.
                            baseFileOutputStream.flush();
                            baseFileOutputStream.close();
                            baseDescFile.close();
                            ParcelFileDescriptor descFile0 = resolver.openFileDescriptor(activity.saveUri0, "w");
                            ParcelFileDescriptor descFile1 = resolver.openFileDescriptor(activity.saveUri1, "w");
                            ParcelFileDescriptor descFile2 = resolver.openFileDescriptor(activity.saveUri2, "w");
                            FileOutputStream fileOutputStream0 = new FileOutputStream(descFile0.getFileDescriptor());
                            FileOutputStream fileOutputStream1 = new FileOutputStream(descFile1.getFileDescriptor());
                            FileOutputStream fileOutputStream2 = new FileOutputStream(descFile2.getFileDescriptor());
                            // Three stream and name pairs are passed in. The first pair reuses the
                            // base name field, so the first table export is labelled like the
                            // preferences file.
                            String databasePathList = DatabaseHolder.database.exportAllTables(
                                    fileOutputStream0, activity.baseNameView.getText().toString(),
                                    fileOutputStream1, activity.restoreNameView1.getText().toString(),
                                    fileOutputStream2, activity.restoreNameView2.getText().toString());
                            // Each stream is flushed and closed before its descriptor is closed,
                            // so buffered bytes reach the target first.
                            fileOutputStream0.flush();
                            fileOutputStream0.close();
                            descFile0.close();
                            fileOutputStream1.flush();
                            fileOutputStream1.close();
                            descFile1.close();
                            fileOutputStream2.flush();
                            fileOutputStream2.close();
                            descFile2.close();
                            // The save selection is cleared only on the success path. After an
                            // exception it is left as it was.
                            BackupActivityNew.clearSaveSelection(activity);
                            // The same runnable type carries both the success summary (preferences
                            // part, newline, database part) and the error text of the catch blocks
                            // below.
                            activity.runOnUiThread(new RestoreErrorRunnable(activity, pathList + "\n" + databasePathList));

                        }
                        catch (FileNotFoundException e) {
                            // FileNotFoundException must be caught before IOException because it
                            // is a subclass. Both branches report only e.toString() to the UI.
                            activity.runOnUiThread(new RestoreErrorRunnable(activity, e.toString()));
                            e.printStackTrace();
                        }
                        catch (IOException e) {
                            activity.runOnUiThread(new RestoreErrorRunnable(activity, e.toString()));
                            e.printStackTrace();
                        }

                    }
                }).start();
                break;
            }
            case DialogInterface.BUTTON_NEGATIVE: {
                // A declined backup is logged as the backup label followed by " -".
                BackupActivityNew.appendLog(activity, activity.getString(R.string.backup) + " -");
                BackupActivityNew.clearSaveSelection(activity);
                break;
            }

        }

    }

}
