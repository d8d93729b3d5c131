/*
 * Checks the log screen that debug mode enables: entries written through StockLogger appear newest
 * first, new ones show up while the screen is open, and clearing through a confirmation empties
 * both the view and the stored log. Debug mode depends on a flag file that must exist before
 * startApp, and it is removed in finally so later tests start without it.
 */
package com.dorrotia.stockagent2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import app.core.BuildInfo;
import app.core.StockLogger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** The log screen in debug mode (switched on by vop.set in the app's external files folder). */
public class LoggingTest extends AppTestCase {

    @Test
    public void logScreenShowsNewestFirstAddsLiveAndClears() throws Exception {
        // The flag file must exist before the app starts; the assertion below confirms it switched
        // debug mode on.
        File debugFlag = new File(context.getExternalFilesDir(null), "vop.set");
        debugFlag.createNewFile();
        try {
            MainActivity main = startApp();
            assertTrue(BuildInfo.debugEnabled);
            StockLogger.getInstance().writeLog("first", false, "");
            StockLogger.getInstance().writeLog("second", false, "red");

            shadowOf(main).clickMenuItem(R.id.action_logging);
            LoggingActivity logging = Robolectric.buildActivity(LoggingActivity.class,
                    shadowOf(main).getNextStartedActivity()).setup().get();
            TextView view = logging.findViewById(R.id.textViewLogging);
            // The view lists later entries above earlier ones, each on its own line.
            assertTrue(view.getText().toString(), view.getText().toString().startsWith("second\nfirst\n"));

            // Writing while the screen is open updates the same view without rebuilding the
            // activity.
            StockLogger.getInstance().writeLog("third", false, "");
            assertTrue(view.getText().toString().startsWith("third\nsecond\nfirst\n"));

            logging.findViewById(R.id.buttonClearLog).performClick();
            // Clearing happens only after the positive button is clicked; the looper is then idled
            // so its effect is applied before the checks.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("", view.getText().toString());
            // The stored log lives under the content key of the StockAgentLogging preferences, and
            // clearing removes that key rather than emptying it.
            assertFalse(context.getSharedPreferences("StockAgentLogging", Context.MODE_PRIVATE).contains("content"));
        } finally {
            // Removing the flag here keeps debug mode from leaking into other tests, even when an
            // assertion fails.
            debugFlag.delete();
        }
    }
}
