/*
 * Exercises the main screen end to end: the agency list and its rows, footer totals and badge,
 * pull-to-refresh, row taps, the options menu and purchase state. Most checks read static views on
 * MainActivityBase and MainFooterFragment, so they always see whichever activity started last.
 * Preferences written before startApp are what the list binds, network fetches read locally served
 * pages, and awaitTask waits for each update. Helpers read rows after a layout pass, synthesize a
 * pull gesture and build the options menu the way the window would.
 */
package com.dorrotia.stockagent2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.accounts.Account;
import app.accounts.NetworkTask;
import app.core.CurrencyFormatter;
import app.core.PreferencesHelper;

import com.dorrotia.stockagent2.subs.SubsActivity;
import com.dorrotia.stockagent2.subs.SubscriptionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MainScreenTest extends AppTestCase {

    /** The list's row at this position as the screen shows it (after the pending layout pass). */
    private static View row(int position) {
        // Children exist only after layout, so idling the main looper first lets getChildAt return
        // the row currently on screen.
        shadowOf(Looper.getMainLooper()).idle();
        return MainActivityBase.agencyListView.getChildAt(position);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String today(String pattern) {
        // Dates in today's format make the stored daily and monthly diffs count as current.
        return new SimpleDateFormat(pattern).format(new Date());
    }

    /** Pulls the list down by hand: down at the top, a move well past the trigger distance, up. */
    private static void pull() {
        // All three events share one timestamp: the down is near the top at y 5, and the move and
        // up are at y 300, well past the refresh distance.
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int action : actions) {
            MotionEvent event = MotionEvent.obtain(t, t, action, 50, action == MotionEvent.ACTION_DOWN ? 5 : 300, 0);
            MainActivityBase.swipeRefreshLayout.dispatchTouchEvent(event);
            // Each event taken from the pool is returned once it has been dispatched.
            event.recycle();
        }
    }

    @Test
    public void startShowsStoredAmountInRowAndFooter() {
        addAgency("Shotshop", "me", "secret", true);
        PreferencesHelper.prefs.edit().putString("ShotshopmCurrentAmount", "$12.34").commit();

        MainActivity main = startApp();

        assertEquals(1, MainActivityBase.agencyListView.getCount());
        // getView builds a fresh row straight from the adapter, with no layout pass needed.
        View row = MainActivityBase.agencyListView.getAdapter().getView(0, null, MainActivityBase.agencyListView);
        assertEquals("Shotshop", ((TextView) row.findViewById(R.id.textViewAgencyName)).getText().toString());
        assertEquals("$12.34", ((TextView) row.findViewById(R.id.textViewAgencyResult)).getText().toString());
        assertEquals("$12.34", MainFooterFragment.footerText.getText().toString());
        // The title must contain the text 3.5.2.
        assertTrue(main.getTitle().toString().contains("3.5.2"));

        // a row last bound while loading drops its spinner when bound again after the update
        Account shotshop = MainActivityBase.agencies.get(0);
        shotshop.loading = true;
        View loading = MainActivityBase.agencyAdapter.getView(0, null, MainActivityBase.agencyListView);
        shotshop.loading = false;
        // Passing the loading row as the convertView checks that rebinding hides the spinner
        // instead of keeping its earlier state.
        View bound = MainActivityBase.agencyAdapter.getView(0, loading, MainActivityBase.agencyListView);
        assertEquals(View.GONE, bound.findViewById(R.id.progressBarAgency).getVisibility());
        // a recreated screen (theme or language change) binds its rows through itself
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A second MainActivity takes over the shared adapter, which then uses the new activity as
        // its context.
        assertEquals(again, MainActivityBase.agencyAdapter.getContext());
    }

    /** Job 1: the first-run hint shows once; then the enabled agencies by sortIndex with amounts, badge, light and totals. */
    @Test
    public void listShowsEnabledAgenciesBySortIndexAfterAFirstRunHintShownOnce() {
        startApp();
        // The first dialog shown is the first-run hint; a second start adds no dialog, because the
        // hint counts as already shown.
        AlertDialog hint = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals("Welcome to StockAgent NX", shadowOf(hint).getTitle().toString());
        int shown = ShadowDialog.getShownDialogs().size();
        startApp();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        addAgency("Shotshop", "me", "secret", true);
        addAgency("Alamy", "me", "secret", true);
        // A disabled agency and a premium agency without a purchase must both be left out of the
        // list.
        addAgency("Dreamstime", "me", "secret", false);
        addAgency("Photocase", "me", "secret", true); // premium, not purchased
        // Sort index 1 puts the second agency ahead of the first, which has 5; only the first has
        // a new-amount badge, an update state and a monthly diff.
        PreferencesHelper.prefs.edit()
                .putString("ShotshopmCurrentAmount", "$12.34").putInt("ShotshopmSortIndex", 5)
                .putString("ShotshopmDiffNewAmount", "$2.00").putInt("ShotshopmLastUpdateState", 1)
                .putString("ShotshopmDiffMonthlyAmount", "$30.00").putString("ShotshopmDiffMonthlyDate", today("yyyy-MM"))
                .putString("AlamymCurrentAmount", "$1.00").putInt("AlamymSortIndex", 1)
                .putString("dateOfLastUpdate", "01.02.2026 10:00").commit();
        startApp();

        assertEquals(2, MainActivityBase.agencyListView.getCount());
        View alamy = row(0);
        View shotshop = row(1);
        assertEquals("Alamy", text(alamy, R.id.textViewAgencyName));
        assertEquals("$1.00", text(alamy, R.id.textViewAgencyResult));
        assertEquals(View.GONE, alamy.findViewById(R.id.badgeView).getVisibility());
        // Without a stored update state, the row shows no status image.
        assertNull(((ImageView) alamy.findViewById(R.id.imageViewAgencyUpdateState)).getDrawable());
        assertEquals("Shotshop", text(shotshop, R.id.textViewAgencyName));
        assertEquals("$12.34", text(shotshop, R.id.textViewAgencyResult));
        assertEquals("$2.00", text(shotshop, R.id.badgeView));
        assertEquals(View.VISIBLE, shotshop.findViewById(R.id.badgeView).getVisibility());
        assertNotNull(((ImageView) shotshop.findViewById(R.id.imageViewLogo)).getDrawable());
        assertNotNull(((ImageView) shotshop.findViewById(R.id.imageViewAgencyUpdateState)).getDrawable());

        // The footer sums the listed amounts, 12.34 + 1.00 = 13.34, and repeats the new-amount
        // badge.
        assertEquals("$13.34", MainFooterFragment.footerText.getText().toString());
        assertEquals("$2.00", MainFooterFragment.badgeView.getText().toString());
        Calendar now = Calendar.getInstance();
        double day = now.get(Calendar.DATE);
        // The monthly diff is projected over the whole month as 30.00 × days in the month ÷
        // today's day; for example, day 10 of a 30-day month gives 90.00.
        String projected = CurrencyFormatter.formatValue(30.0 * now.getActualMaximum(Calendar.DATE) / day);
        assertTrue(MainFooterFragment.averageView.getText().toString().contains(projected));
        // The subtitle shows the stored last-update text exactly as given.
        assertEquals("01.02.2026 10:00", MainActivityBase.subTitleView.getText().toString());
    }

    /** Job 2: a pull fetches every listed agency into its row and the footer, and refreshing stops after the last. */
    @Test
    public void pullToRefreshFetchesAmountsAndStopsAfterTheLastAgency() throws Exception {
        addAgency("Shotshop", "me", "secret", true);
        addAgency("Whitelife", "me", "secret", true);
        // Each agency's page is served locally with the markup its parser reads the amount from.
        servePage("Shotshop", "c", "Aktuelles Guthaben (netto)<span class=\"emphasis\">$12.34</span>");
        servePage("Whitelife", "a", "<td>Guthaben:</td><td align=\"right\">$1,000,001.00</td>");
        startApp();
        // Agencies are looked up by id; 3 and 29 are the ids the two added agencies get.
        Account shotshop = MainActivityBase.findAgency(3);
        Account whitelife = MainActivityBase.findAgency(29);

        // A pull only starts a round once the one before has stopped refreshing; the footer starts again from empty.
        for (int round = 0; round < 2; round++) {
            // A pull starts one update task per listed agency and shows the footer spinner.
            pull();
            NetworkTask first = shotshop.updateTask;
            NetworkTask second = whitelife.updateTask;
            assertNotNull(first);
            assertNotNull(second);
            assertEquals(View.VISIBLE, MainFooterFragment.progressBar.getVisibility());
            awaitTask(first);
            awaitTask(second);
            assertEquals("$12.34", text(row(MainActivityBase.agencies.indexOf(shotshop)), R.id.textViewAgencyResult));
            // Thousands separators are dropped, so 1,000,001.00 shows as 1000001.00, and the
            // footer total is 1000001.00 + 12.34 = 1000013.34.
            assertEquals("$1000001.00", text(row(MainActivityBase.agencies.indexOf(whitelife)), R.id.textViewAgencyResult));
            assertEquals("$1000013.34", MainFooterFragment.footerText.getText().toString());
            // The spinner hides only after the last task; the second round confirms that a new
            // pull is accepted afterwards and that the total is recomputed rather than added to
            // the first round's.
            assertEquals(View.GONE, MainFooterFragment.progressBar.getVisibility());
        }
    }

    private static void assertHtmlActivity(Intent intent, int agencyId) {
        assertEquals(HTMLActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("action", 0));
        assertEquals(agencyId, intent.getIntExtra("agencyID", 0));
    }

    /** Job 3: a row tap opens the web login page or the agency's page; so does a start with extra AgencyID. */
    @Test
    public void rowTapOpensTheAgencyAndSoDoesAStartWithItsId() throws Exception {
        addAgency("Shotshop", "me", "secret", true);
        addAgency("Alamy", "me", "secret", true);
        MainActivity main = startApp();
        ListView list = MainActivityBase.agencyListView;

        // Position 1 opens a WebActivity on the login page of the agency with id 9; the tap also
        // starts that agency's update, which is awaited so it cannot overlap the rest of the test.
        list.performItemClick(null, 1, 1);
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://localhost:8321/Alamy/b", web.getStringExtra("URL"));
        assertEquals(9, web.getIntExtra("AgencyID", 0));
        assertEquals("Alamy", web.getStringExtra("title"));
        awaitTask(MainActivityBase.findAgency(9).updateTask);

        list.performItemClick(null, 0, 0);
        // Position 0 opens the HTML screen for id 3 with action 1 instead.
        assertHtmlActivity(shadowOf(main).getNextStartedActivity(), 3);

        Intent notification = new Intent(context, MainActivity.class).putExtra("AgencyID", 3);
        // Starting with an AgencyID extra opens the same screen directly, without a tap.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, notification).setup().get();
        assertHtmlActivity(shadowOf(opened).getNextStartedActivity(), 3);
    }

    /** Job 4: a footer tap cycles the badge mode 1 → 2 → 3 → 1 and redraws the row and footer badges. */
    @Test
    public void footerTapCyclesBadgeMode() {
        addAgency("Shotshop", "me", "secret", true);
        PreferencesHelper.prefs.edit().putString("ShotshopmCurrentAmount", "$12.34")
                .putString("ShotshopmDiffNewAmount", "$1.00")
                .putString("ShotshopmDiffDailyAmount", "$2.00").putString("ShotshopmDiffDailyDate", today("yyyy-MM-dd"))
                .putString("ShotshopmDiffMonthlyAmount", "$3.00").putString("ShotshopmDiffMonthlyDate", today("yyyy-MM"))
                .commit();
        startApp();
        View footer = MainActivityBase.footerFragment.getView();

        // The expected badge per tap: mode 2 shows the daily diff, mode 3 the monthly diff and
        // mode 1 the new amount.
        String[] badges = {"$2.00", "$3.00", "$1.00"};
        for (int i = 0; i < 3; i++) {
            footer.performClick();
            // (i + 1) % 3 + 1 gives 2, 3 and 1 for the three taps, starting from mode 1.
            assertEquals((i + 1) % 3 + 1, MainActivityBase.badgeMode);
            assertEquals(badges[i], MainFooterFragment.badgeView.getText().toString());
            assertEquals(badges[i], text(row(0), R.id.badgeView));
        }
    }

    /** The options menu as the window builds it: created, then prepared by the activity. */
    private static Menu optionsMenu(Activity activity) {
        // A PopupMenu supplies a Menu instance; creating and then preparing it applies the
        // visibility set in onPrepareOptionsMenu.
        Menu menu = new PopupMenu(activity, MainActivityBase.agencyListView).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static String opened(Activity activity, int menuItem) {
        shadowOf(activity).clickMenuItem(menuItem);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Explicit intents yield their class name; implicit ones yield their action and data URI.
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction() + " " + intent.getData();
    }

    /** Job 5: each menu item does its job, rotate and logging only in debug mode; returning from settings applies them. */
    @Test
    public void menuItemsDoTheirJobAndReturningFromSettingsAppliesThem() throws Exception {
        addAgency("Shotshop", "me", "secret", true);
        PreferencesHelper.prefs.edit().putString("ShotshopmCurrentAmount", "$12.34").putInt("3.5.2", 1).commit();
        MainActivity main = startApp();
        Menu menu = optionsMenu(main);
        // Without the flag file, rotate and logging are hidden.
        assertFalse(menu.findItem(R.id.action_rotate).isVisible());
        assertFalse(menu.findItem(R.id.action_logging).isVisible());
        assertTrue(menu.findItem(R.id.action_accounts).isVisible());

        File debugFile = new File(context.getExternalFilesDir(null), "vop.set");
        debugFile.createNewFile();
        // Debug mode is read when this activity is created, so the flag can be deleted right
        // afterwards and only this instance sees it.
        MainActivity debug = Robolectric.buildActivity(MainActivity.class).setup().get();
        debugFile.delete();
        Menu debugMenu = optionsMenu(debug);
        assertTrue(debugMenu.findItem(R.id.action_rotate).isVisible());
        assertTrue(debugMenu.findItem(R.id.action_logging).isVisible());
        shadowOf(debug).clickMenuItem(R.id.action_rotate);
        // Rotate requests landscape orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, debug.getRequestedOrientation());
        assertEquals(LoggingActivity.class.getName(), opened(debug, R.id.action_logging));

        assertEquals(BackupActivity.class.getName(), opened(main, R.id.action_backup));
        assertEquals(BackupActivityNew.class.getName(), opened(main, R.id.action_backup_new));
        assertEquals(AccountsActivity.class.getName(), opened(main, R.id.action_accounts));
        assertEquals(AccountsActivity.class.getName(), opened(main, R.id.action_edit));
        assertEquals(AboutActivity.class.getName(), opened(main, R.id.action_about));
        assertEquals(SubsActivity.class.getName(), opened(main, R.id.action_subs));
        // Two items open web pages through VIEW intents.
        assertEquals("android.intent.action.VIEW https://social.example/app-page/", opened(main, R.id.action_history));
        assertEquals("android.intent.action.VIEW http://www.vendor.example/", opened(main, R.id.action_web));
        shadowOf(main).clickMenuItem(R.id.action_global_stat);
        Intent stat = shadowOf(main).getNextStartedActivity();
        assertEquals(HTMLActivity.class.getName(), stat.getComponent().getClassName());
        // The global statistics item opens the HTML screen with action 2 rather than 1.
        assertEquals(2, stat.getIntExtra("action", 0));
        shadowOf(main).clickMenuItem(R.id.action_notificationsettings);
        Intent notify = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notify.getAction());
        assertEquals(context.getPackageName(), notify.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        shadowOf(main).clickMenuItem(R.id.action_permissions);
        // Permissions are requested with request code 93.
        assertEquals(93, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(main).clickMenuItem(R.id.action_news);
        assertEquals("StockAgent NX News", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        shadowOf(main).clickMenuItem(R.id.action_settings);
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        // These values are written as a user would choose them in SettingsActivity before it
        // returns.
        PreferencesHelper.prefs.edit().putString("currency_list", "0").putString("badge_mode_list", "1")
                .putString("language_list", "de").putString("theme_list", "light").commit();
        // Returning OK reapplies the settings: currency list 0 gives currency mode 3, badge list 1
        // gives badge mode 2, the footer is reformatted in the new currency, the locale becomes
        // German, MainActivity is restarted and the light theme clears darkTheme.
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(3, CurrencyFormatter.currencyMode);
        assertEquals(2, MainActivityBase.badgeMode);
        assertEquals("10.82 €", MainFooterFragment.footerText.getText().toString());
        assertEquals("de", main.getResources().getConfiguration().locale.getLanguage());
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(ThemedActivity.darkTheme);
    }

    /** Job 6: the main screen asks the billing service (tag 001) and its answer adds or drops premium agencies. */
    @Test
    public void purchaseStateAddsAndDropsPremiumAgencies() {
        addAgency("Shotshop", "me", "secret", true);
        addAgency("Photocase", "me", "secret", true);
        PreferencesHelper.prefs.edit().putString("ShotshopmCurrentAmount", "$12.34")
                .putString("PhotocasemCurrentAmount", "$5.00").commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        SubscriptionManager billing = controller.get().subscriptionManager;
        // The billing manager logs under tag 001 and reports to the activity itself.
        assertEquals("001", billing.logTag);
        assertSame(controller.get(), billing.listener);
        // Before any purchase, only the non-premium agency is listed.
        assertEquals(1, MainActivityBase.agencyListView.getCount()); // the stand-in answers "unavailable"

        // Setting the static flag and then notifying the listener triggers the same refresh a
        // billing answer would.
        SubscriptionManager.purchased = true;
        billing.listener.onStateChanged();
        assertEquals(2, MainActivityBase.agencyListView.getCount());
        assertEquals("Photocase", text(row(0), R.id.textViewAgencyName));
        // The premium agency is listed first and the footer adds its amount: 12.34 + 5.00 = 17.34.
        assertEquals("$17.34", MainFooterFragment.footerText.getText().toString());

        SubscriptionManager.purchased = false;
        // Dropping the purchase removes the premium agency, and the total returns to 12.34.
        billing.listener.onStateChanged();
        assertEquals(1, MainActivityBase.agencyListView.getCount());
        assertEquals("$12.34", MainFooterFragment.footerText.getText().toString());

        // Destroying the activity detaches it from the billing manager.
        controller.destroy();
        assertNull(billing.listener);
    }
}
