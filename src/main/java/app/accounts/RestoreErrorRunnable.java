package app.accounts;

import com.dorrotia.stockagent2.BackupActivityNew;

/**
 * Ends a backup with its summary or its error. It must run on the UI thread because it
 * dismisses the shared progress dialog.
 */
public class RestoreErrorRunnable implements Runnable {
    public final BackupActivityNew activity;
    public final String message;

    public RestoreErrorRunnable(BackupActivityNew activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        BackupActivityNew.progressDialog.dismiss();
        BackupActivityNew.appendLog(activity, message);
    }
}
