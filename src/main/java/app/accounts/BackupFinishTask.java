package app.accounts;

import android.content.Context;

import com.dorrotia.stockagent2.BackupActivity;
import com.dorrotia.stockagent2.MainActivityBase;

public class BackupFinishTask implements Runnable {

    public final BackupActivity activity;
    public final Context context;
    public final String message;

    public BackupFinishTask(BackupActivity activity, Context context, String message) {
        this.activity = activity;
        this.context = context;
        this.message = message;
    }

    /**
     * Runs after a restore. Agencies are reloaded before refreshData, so the refresh sees the
     * restored list. The message is logged last.
     */
    @Override
    public void run() {

        BackupActivity.restoreDialog.dismiss();

        MainActivityBase.loadAgencies(true, false, context);
        MainActivityBase.refreshData();

        BackupActivity.appendLog(activity, message);

    }

}
