package com.dorrotia.stockagent2;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The configuration screen for the {@link StockAgentAppWidget StockAgentAppWidget} AppWidget.
 */
public class StockAgentAppWidgetConfigureActivity extends ThemedActivity {

    public int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    /**
     * Draws the widget before returning RESULT_OK with the same id, so the host adds a widget that
     * already has content.
     */
    public final View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Context context = StockAgentAppWidgetConfigureActivity.this;

            // When the button is clicked, create the widget
            StockAgentAppWidget.updateWidgetViews(context, AppWidgetManager.getInstance(context), appWidgetId);

            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            setResult(RESULT_OK, resultValue);
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the result in case the user backs out
        setResult(RESULT_CANCELED);

        setContentView(R.layout.stock_agent_app_widget_configure);
        findViewById(R.id.add_button).setOnClickListener(addClickListener);

        // Find the widget id from the intent.
        final Intent intent = getIntent();
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            // If the extras or the id key are missing, appWidgetId stays at INVALID_APPWIDGET_ID and the
            // check below ends the activity.
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If this activity was started with an intent without an app widget ID, we finish
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // Finishing here keeps the RESULT_CANCELED set above, so the host drops the widget.
            finish();
        }
    }
}
