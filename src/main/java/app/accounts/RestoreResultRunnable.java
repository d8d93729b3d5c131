/*
 * Finishes a restore on the UI thread, after success or failure alike. It dismisses the shared
 * progress dialog, reloads the agency list, refreshes data, then appends the message to the backup
 * log.
 */
package app.accounts;

import android.content.Context;

import com.dorrotia.stockagent2.BackupActivityNew;
import com.dorrotia.stockagent2.MainActivityBase;

public class RestoreResultRunnable implements Runnable {
    public final BackupActivityNew activity;
    public final Context context;
    public final String message;

    public RestoreResultRunnable(BackupActivityNew activity, Context context, String message) {
        this.activity = activity;
        this.context = context;
        this.message = message;
    }

    @Override
    public void run() {
        BackupActivityNew.progressDialog.dismiss();
        MainActivityBase.loadAgencies(true, false, context);
        MainActivityBase.refreshData();
        BackupActivityNew.appendLog(activity, message);
    }
}
