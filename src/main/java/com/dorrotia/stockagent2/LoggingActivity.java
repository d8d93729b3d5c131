/*
 * Shows the stored log and keeps it live while visible. onResume loads the whole log as HTML and
 * registers this screen as StockLogger's listener; onPause removes it, so the logger never writes
 * into a paused screen. The clear button only asks for confirmation, and
 * ClearSettingsClickListener, given this activity, acts on the answer.
 */
package com.dorrotia.stockagent2;

import app.accounts.ClearSettingsClickListener;
import app.core.StockLogger;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shows the stored log, newest line first. While the screen is shown it is the logger's listener,
 * so StockLogger inserts new lines at the top of logView, whose text must stay an Editable.
 */
public class LoggingActivity extends ThemedActivity implements StockLogger.LogListener {

    /**
     * Written into by StockLogger through the listener; set in onCreate before onResume can
     * register the listener.
     */
    public TextView logView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logging);
        // The screen may be the first one of the process, e.g. when it is restored.
        StockLogger.getInstance().init(this, "LOG");
        logView = findViewById(R.id.textViewLogging);
        final Button clearButton = findViewById(R.id.buttonClearLog);
        // Kept in a local so the click handler passes the activity, not the anonymous listener, as
        // the dialog's context.
        final LoggingActivity loggingActivity = this;
        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ClearSettingsClickListener dialogClickListener = new ClearSettingsClickListener(loggingActivity);
                AlertDialog.Builder builder = new AlertDialog.Builder(loggingActivity);
                builder.setTitle(getString(R.string.app_name));
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setMessage(getString(R.string.sure_to_clear_log)).setPositiveButton(
                    getString(R.string.yes), dialogClickListener).setNegativeButton(
                    getString(R.string.cancel), dialogClickListener).show();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The view's buffer type is editable, so the text stays an Editable for the logger.
        logView.setText(Html.fromHtml(StockLogger.getInstance().getLog()));
        StockLogger.getInstance().listener = this;
    }

    @Override
    public void onPause() {
        // Detached before super.onPause, so no line is inserted into a screen leaving the
        // foreground.
        StockLogger.getInstance().listener = null;
        super.onPause();
    }
}
