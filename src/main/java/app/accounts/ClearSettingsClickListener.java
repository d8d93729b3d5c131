/*
 * Handles the confirm dialog for clearing the log. On the positive button it removes every entry
 * from the logger's preferences, only when BuildInfo.debugEnabled is set, and in every case
 * empties the activity's log view. Other buttons do nothing.
 */
package app.accounts;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import app.core.BuildInfo;
import app.core.StockLogger;

import com.dorrotia.stockagent2.LoggingActivity;

public class ClearSettingsClickListener implements DialogInterface.OnClickListener {
    public final LoggingActivity activity;

    public ClearSettingsClickListener(LoggingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            StockLogger logger = StockLogger.getInstance();
            if (BuildInfo.debugEnabled) {
                if (logger.prefs == null) {
                    logger.initialized = false;
                    logger.init(null, "CLR1");
                }
                SharedPreferences.Editor editor = logger.prefs.edit();
                editor.clear();
                editor.apply();
            }
            activity.logView.setText("");
        }
    }
}
