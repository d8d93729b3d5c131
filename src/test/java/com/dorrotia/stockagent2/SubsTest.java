/*
 * Drives the subscriptions screen under Robolectric. The first test reaches it through the main
 * activity's menu, checks the prompt and the "..." placeholder labels, and taps both buy buttons.
 * It then expects two refusals in the log and no purchase. The second test opens the store view
 * through the manage button and checks that the update button leaves the same placeholders and no
 * purchase. The click helper finds buttons by their visible text, so both tests follow the string
 * resources rather than view ids.
 */
package com.dorrotia.stockagent2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.core.BuildInfo;
import app.core.StockLogger;

import com.dorrotia.stockagent2.subs.SubsActivity;
import com.dorrotia.stockagent2.subs.SubscriptionManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

public class SubsTest extends AppTestCase {

    @Test
    public void subsMenuShowsUnpaidPlansAndRefusesToSubscribeWithoutBilling() {
        MainActivity main = startApp();
        shadowOf(main).clickMenuItem(R.id.action_subs);
        // The menu click only records the intent it would start; building the activity from that
        // intent runs the screen the menu asked for.
        SubsActivity subs = Robolectric.buildActivity(SubsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Debug logging is switched on and the logger bound to this activity before the buy
        // clicks, so their entries reach the StockAgentLogging preferences read below.
        BuildInfo.debugEnabled = true;
        StockLogger.getInstance().init(subs, "TEST");

        assertEquals(subs.getString(R.string.subscription_period_prompt), subs.subStateView.getText().toString());
        assertEquals(View.GONE, subs.subInfo2View.getVisibility());
        assertEquals("...", subs.sub1BuyButton.getText().toString());
        assertEquals("...", subs.sub2BuyButton.getText().toString());

        subs.sub1BuyButton.performClick();
        subs.sub2BuyButton.performClick();
        String log = subs.getSharedPreferences("StockAgentLogging", Context.MODE_PRIVATE).getString("content", "");
        // split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of marker occurrences even when the log ends with one; 2 means one entry per
        // button.
        assertEquals(2, log.split("IA 555\\(004\\)", -1).length - 1);
        assertFalse(SubscriptionManager.purchased);
    }

    @Test
    public void manageOpensTheStoreAndUpdateViewReloads() {
        SubsActivity subs = Robolectric.buildActivity(SubsActivity.class).setup().get();

        click(subs, R.string.sub_manage);
        Intent store = shadowOf(subs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("https://play.google.com/store/account/subscriptions"), store.getData());

        click(subs, R.string.sub_update);
        assertEquals("...", subs.sub1BuyButton.getText().toString());
        assertFalse(SubscriptionManager.purchased);
    }

    /**
     * Searches the whole window for views whose text equals the resource string and clicks the
     * first one. get(0) throws when nothing matches, and performClick returning true asserts that
     * a click listener handled it.
     */
    private static void click(SubsActivity subs, int textId) {
        ArrayList<View> found = new ArrayList<>();
        subs.getWindow().getDecorView().findViewsWithText(found, subs.getString(textId), View.FIND_VIEWS_WITH_TEXT);
        assertTrue(found.get(0).performClick());
    }
}
