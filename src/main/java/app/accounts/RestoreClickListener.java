/*
 * Handles the restore confirmation dialog. The positive button shows a shared, non-cancellable
 * progress dialog and starts a worker thread. That thread empties the in-memory agency list,
 * imports three agency CSV files and a settings file, then posts a RestoreResultRunnable to the UI
 * thread to close the dialog, reload agencies and log the outcome. The negative button only logs
 * the declined restore and clears the chosen files.
 */
package app.accounts;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import app.core.DatabaseHolder;
import app.core.PreferencesHelper;
import stock.agency.StockRepository;

import com.dorrotia.stockagent2.BackupActivityNew;
import com.dorrotia.stockagent2.MainActivityBase;
import com.dorrotia.stockagent2.R;

import java.io.InputStream;

public class RestoreClickListener implements DialogInterface.OnClickListener {
    public final BackupActivityNew activity;
    public final Context context;

    public RestoreClickListener(BackupActivityNew activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @Override public void onClick(final DialogInterface dialog, int which) {
        // The dialog is dismissed first for every button, so any value other than positive or
        // negative just closes it.
        dialog.dismiss();
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // Kept in a static field so the import and RestoreResultRunnable reach the same
                // dialog. It is determinate and starts at 0; its maximum is set later, once the
                // rows have been counted.
                BackupActivityNew.progressDialog = new ProgressDialog(activity, ProgressDialog.THEME_HOLO_DARK);
                BackupActivityNew.progressDialog.setCancelable(false);
                BackupActivityNew.progressDialog.setMessage(activity.getString(R.string.restoring) + " " + activity.getString(R.string.three_dots));
                BackupActivityNew.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                BackupActivityNew.progressDialog.setIndeterminate(false);
                BackupActivityNew.progressDialog.setProgress(0);
                BackupActivityNew.progressDialog.show();

                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // Emptied before any import. RestoreResultRunnable refills it through
                            // loadAgencies, after a failure as well as after success.
                            MainActivityBase.agencies.clear();

                            InputStream inputAgency0 = context.getContentResolver().openInputStream(activity.restoreUri0);
                            InputStream inputAgency1 = context.getContentResolver().openInputStream(activity.restoreUri1);
                            InputStream inputAgency2 = context.getContentResolver().openInputStream(activity.restoreUri2);
                            StockRepository repository = DatabaseHolder.database;
                            // The progress maximum is the total number of CSV rows across the
                            // three agency files; for example, 120 + 40 + 0 gives 150.
                            int maxProgress = repository.agencyDb.countCsvRows(inputAgency0) + repository.agencyDb.countCsvRows(inputAgency1) + repository.agencyDb.countCsvRows(inputAgency2);
                            BackupActivityNew.progressDialog.setMax(maxProgress);

                            // The agency URIs are opened again so the import reads each file from
                            // its start instead of from wherever counting stopped.
                            InputStream inputBase = context.getContentResolver().openInputStream(activity.restoreBaseUri);
                            inputAgency0 = context.getContentResolver().openInputStream(activity.restoreUri0);
                            inputAgency1 = context.getContentResolver().openInputStream(activity.restoreUri1);
                            inputAgency2 = context.getContentResolver().openInputStream(activity.restoreUri2);
                            // Each stream is paired with the name shown in its view, and the
                            // progress dialog is passed in so the import can advance it. Agencies
                            // are imported before settings.
                            String agencyText = DatabaseHolder.database.importAllStreams(inputAgency0, activity.restoreNameView0.getText().toString()
                                    , inputAgency1, activity.restoreNameView1.getText().toString()
                                    , inputAgency2, activity.restoreNameView2.getText().toString()
                                    , BackupActivityNew.progressDialog);

                            // The settings summary begins with the base file's displayed name.
                            String baseText = activity.baseNameView.getText() + " " + PreferencesHelper.importPrefsFromStream(inputBase);

                            final String restoreText = activity.getString(R.string.restore_settings) + "\n" + baseText + "\n" + agencyText;
                            // Dialog and view updates must run on the UI thread.
                            activity.runOnUiThread(new RestoreResultRunnable(activity, context, restoreText));
                            // The selected files and base name are reset only after a successful
                            // import; when an exception is thrown they stay selected.
                            BackupActivityNew.clearRestoreSelection(activity);
                            activity.baseName = "";
                        } catch (final Exception e) {
                            // A failed restore ends like a finished one, with the error as its message.
                            activity.runOnUiThread(new RestoreResultRunnable(activity, context, e.toString()));
                        }
                    }
                }).start();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                // A declined restore leaves a log line made of the restore label followed by " -".
                BackupActivityNew.appendLog(activity, activity.getString(R.string.restore) + " -");
                BackupActivityNew.clearRestoreSelection(activity);
                break;
        }
    }
}
