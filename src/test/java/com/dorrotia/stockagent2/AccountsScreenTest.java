/*
 * Robolectric tests of the accounts screen, driven through its list and buttons. Each test stores
 * agency rows with addAgency, opens the screen directly or from the main menu, picks an agency by
 * name and checks the login fragment's static views, the database and the preferences. Login tests
 * serve the agency's page through servePage and wait for the agency's update task. Tests that
 * check the main list open from the main menu so that MainActivityBase.agencyAdapter exists.
 */
package com.dorrotia.stockagent2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.accounts.NetworkTask;
import app.core.DatabaseHolder;
import app.core.PreferencesHelper;

import com.dorrotia.stockagent2.agencies.Alamy;
import com.dorrotia.stockagent2.subs.SubsActivity;
import com.dorrotia.stockagent2.subs.SubscriptionManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stock.agency.AgencyRecord;

/** The accounts screen (AccountsActivity with AccountsLoginFragment), the web login it opens and the about screen. */
public class AccountsScreenTest extends AppTestCase {

    /**
     * The page a successful test login gets; the amount in the span must appear as OK (12.34).
     */
    private static final String SHOTSHOP_PAGE = "Aktuelles Guthaben (netto)<span class=\"emphasis\">$12.34</span>";

    private AccountsActivity accounts;

    /**
     * JUnit runs this after the superclass's resetApp; the adapter, its items and the static web
     * view would otherwise carry one test's screen into the next.
     */
    @Before
    public void resetAccountsScreen() {
        AccountsActivity.accountItems.clear();
        AccountsActivity.accountsAdapter = null;
        Alamy.webView = null;
    }

    /** Opens the accounts screen; fromMain: first starts the app and opens it from the main menu, as a user does. */
    private void openAccounts(boolean fromMain) {
        // Opening directly skips MainActivity, so the main list's adapter stays null.
        Intent intent = new Intent(context, AccountsActivity.class);
        if (fromMain) {
            MainActivity main = startApp();
            shadowOf(main).clickMenuItem(R.id.action_accounts);
            // Reuses the intent the menu click started, so the screen gets exactly what the app
            // sends.
            intent = shadowOf(main).getNextStartedActivity();
        }
        accounts = Robolectric.buildActivity(AccountsActivity.class, intent).setup().get();
        // Drops starts made during setup, so getNextStartedActivity later sees only what the test
        // caused.
        shadowOf(accounts).clearNextStartedActivities();
    }

    /**
     * Linear search by name; an unknown name fails the test with that name as the message.
     */
    private int position(String name) {
        for (int i = 0; i < AccountsActivity.accountsAdapter.getCount(); i++)
            if (AccountsActivity.accountsAdapter.getItem(i).getName().equals(name)) return i;
        throw new AssertionError(name);
    }

    private void pick(String name) {
        ListView list = accounts.getListView();
        int pos = position(name);
        // The view is null, so the list's click listener must work from position and id alone.
        list.performItemClick(null, pos, list.getItemIdAtPosition(pos));
    }

    private int lockOf(String name) {
        // Builds a fresh row from the adapter, so it reflects the current purchase flag without
        // refreshing the list.
        View row = AccountsActivity.accountsAdapter.getView(position(name), null, accounts.getListView());
        ImageView state = row.findViewById(R.id.imageViewState);
        // Returns 0 for no icon, otherwise the drawable's resource id, so it compares directly
        // with R.drawable values.
        return state.getDrawable() == null ? 0 : shadowOf(state.getDrawable()).getCreatedFromResId();
    }

    private void runLoginTest() throws InterruptedException {
        shadowOf(accounts.<View>findViewById(R.id.buttonTest)).checkedPerformClick();
        // Waits on the task of the agency picked last.
        awaitTask(AccountsLoginFragment.currentAgency.updateTask);
    }

    @Test
    public void listsAllAgenciesEnabledFirstAndLocksPremiumUntilPaid() {
        addAgency("Shotshop", "me", "secret", true);
        addAgency("Alamy", "me", "secret", true);
        openAccounts(false);

        // All 45 agencies are listed, not just the stored ones.
        assertEquals(45, AccountsActivity.accountsAdapter.getCount());
        // The two stored agencies head the list in the order they were added, then the others
        // follow.
        String[] first = {"Shotshop", "Alamy", "123RF", "500px"};
        for (int i = 0; i < first.length; i++)
            assertEquals(first[i], AccountsActivity.accountsAdapter.getItem(i).getName());
        // The lock icon depends on the theme, so the expected id is chosen the same way.
        int lock = ThemedActivity.darkTheme ? R.drawable.ic_action_secure_dark : R.drawable.ic_action_secure;
        assertEquals(lock, lockOf("500px"));
        assertEquals(0, lockOf("123RF"));

        // A locked agency opens the subscription screen and leaves the login frame hidden.
        pick("500px");
        assertEquals(SubsActivity.class.getName(), shadowOf(accounts).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.GONE, AccountsLoginFragment.agencyFrame.getVisibility());

        // Set directly without a purchase flow; lockOf rebuilds the row, so the lock is gone at
        // once.
        SubscriptionManager.purchased = true;
        assertEquals(0, lockOf("500px"));
        pick("500px");
        assertNull(shadowOf(accounts).getNextStartedActivity());
        assertEquals(View.VISIBLE, AccountsLoginFragment.agencyFrame.getVisibility());
    }

    @Test
    public void pickingAgencyOpensLoginWithStoredUserAndPassword() {
        addAgency("Shotshop", "me", "secret", true);
        openAccounts(false);

        pick("Shotshop");

        assertEquals(View.VISIBLE, AccountsLoginFragment.agencyFrame.getVisibility());
        assertEquals("Shotshop", AccountsActivity.loginFragment.agencyNameView.getText().toString());
        assertEquals("me", AccountsLoginFragment.userInput.getText().toString());
        assertEquals("secret", AccountsLoginFragment.passwordInput.getText().toString());
        assertTrue(AccountsLoginFragment.useAgencyToggle.isEnabled());
        assertTrue(AccountsLoginFragment.useAgencyToggle.isChecked());
    }

    @Test
    public void testLoginShowsOkTicksToggleAndSavesLogin() throws Exception {
        servePage("Shotshop", "c", SHOTSHOP_PAGE);
        openAccounts(true);
        pick("Shotshop");
        AccountsLoginFragment.userInput.setText("me");
        AccountsLoginFragment.passwordInput.setText("secret");

        runLoginTest();

        assertEquals(View.VISIBLE, AccountsLoginFragment.okLabel.getVisibility());
        assertEquals("OK (12.34)", AccountsLoginFragment.okLabel.getText().toString());
        assertTrue(AccountsLoginFragment.useAgencyToggle.isChecked());
        assertFalse(AccountsActivity.loginFragment.progressDialog.isShowing());
        // Agency id 3 is the tested agency, which now heads the main list.
        assertEquals(3, MainActivityBase.agencyAdapter.getItem(0).agencyId);
        AgencyRecord saved = DatabaseHolder.getDatabase().findAgency("Shotshop");
        assertEquals("me", saved.user);
        assertEquals("secret", saved.pwd);
        Cursor c = DatabaseHolder.getDatabase().agencyDb.getReadableDatabase()
                .rawQuery("SELECT pwd FROM agency WHERE classname=?", new String[]{"Shotshop"});
        // The stored column must differ from the plain password, showing that it is kept
        // transformed.
        c.moveToFirst();
        assertNotEquals("secret", c.getString(0));
        c.close();
        // After a saved login the widget is asked to recreate its agency list.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "STOCKAGENTNX_WIDGET_RECREATE_AGENCIES_AND_UPDATE".equals(i.getAction())));

        // The first login stored the agency as used: a new start of the app lists it.
        MainActivityBase.agencies.clear();
        startApp();
        assertEquals(1, MainActivityBase.agencyListView.getCount());
        assertEquals(3, MainActivityBase.agencyAdapter.getItem(0).agencyId);
    }

    @Test
    public void failingTestLoginShowsFailed() throws Exception {
        // A page without the expected amount makes the test login fail.
        servePage("Shotshop", "c", "<html>Login</html>");
        openAccounts(true);
        pick("Shotshop");

        runLoginTest();

        assertEquals(View.VISIBLE, AccountsLoginFragment.failedLabel.getVisibility());
        assertEquals("FAILED", AccountsLoginFragment.failedLabel.getText().toString());
        assertFalse(AccountsLoginFragment.useAgencyToggle.isChecked());
        // No agency was stored before opening from the main menu, and a failed test adds none.
        assertEquals(0, MainActivityBase.agencyAdapter.getCount());
    }

    @Test
    public void savingFixedCurrencyAgencyStoresCurrencyChoiceAndState() {
        addAgency("Fotolia", "me", "secret", false);
        openAccounts(true);
        // Set before the pick, so a premium lock cannot keep the login frame closed.
        SubscriptionManager.purchased = true;
        pick("Fotolia");
        // Index 1 is the choice asserted as stored below.
        AccountsActivity.loginFragment.currencySpinner.setSelection(1);

        // Switching the toggle on saves the currency choice together with the enabled state.
        shadowOf(AccountsLoginFragment.useAgencyToggle).checkedPerformClick();

        assertEquals(1, PreferencesHelper.prefs.getInt("Fotolia_fixedCurrencyOnWebsite", -1));
        assertTrue(DatabaseHolder.getDatabase().findAgency("Fotolia").enabled);
    }

    @Test
    public void useAgencyToggleAddsAndRemovesAgencyOnMainList() {
        addAgency("Shotshop", "me", "secret", true);
        openAccounts(true);
        assertEquals(1, MainActivityBase.agencyAdapter.getCount());
        pick("Shotshop");

        // Each click flips the stored enabled state, and the main list follows at once.
        shadowOf(AccountsLoginFragment.useAgencyToggle).checkedPerformClick();
        assertEquals(0, MainActivityBase.agencyAdapter.getCount());
        assertFalse(DatabaseHolder.getDatabase().findAgency("Shotshop").enabled);

        shadowOf(AccountsLoginFragment.useAgencyToggle).checkedPerformClick();
        assertEquals(3, MainActivityBase.agencyAdapter.getItem(0).agencyId);
        assertTrue(DatabaseHolder.getDatabase().findAgency("Shotshop").enabled);
    }

    @Test
    public void upAndDownSwapSortOrderWithNeighbour() {
        addAgency("Shotshop", "me", "secret", true);
        addAgency("Alamy", "me", "secret", true);
        openAccounts(false);
        pick("Shotshop");
        assertFalse(AccountsLoginFragment.moveUpButton.isEnabled());
        assertTrue(AccountsLoginFragment.moveDownButton.isEnabled());

        // Moving down swaps the sort indexes of the two neighbours: the first row's 3 and the
        // second row's 9 trade places.
        shadowOf(AccountsLoginFragment.moveDownButton).checkedPerformClick();
        assertEquals("Alamy", AccountsActivity.accountsAdapter.getItem(0).getName());
        // Keys are the agency's class name followed by mSortIndex.
        assertEquals(3, PreferencesHelper.prefs.getInt("AlamymSortIndex", -1));
        assertEquals(9, PreferencesHelper.prefs.getInt("ShotshopmSortIndex", -1));

        pick("Shotshop");
        assertTrue(AccountsLoginFragment.moveUpButton.isEnabled());
        shadowOf(AccountsLoginFragment.moveUpButton).checkedPerformClick();
        assertEquals("Shotshop", AccountsActivity.accountsAdapter.getItem(0).getName());
        assertEquals(3, PreferencesHelper.prefs.getInt("ShotshopmSortIndex", -1));

        // the last row cannot move down; a screen opened again lists through itself
        SubscriptionManager.purchased = true;
        ListView list = accounts.getListView();
        int last = list.getCount() - 1;
        list.performItemClick(null, last, list.getItemIdAtPosition(last));
        assertFalse(AccountsLoginFragment.moveDownButton.isEnabled());
        openAccounts(false);
        assertEquals(accounts, AccountsActivity.accountsAdapter.getContext());
    }

    @Test
    public void webLoginAfterFailedTestOpensAgencyLoginPage() throws Exception {
        openAccounts(true);
        pick("Alamy");
        // runLoginTest is not used here: the page load and the script result must be fed by hand
        // before the task can finish.
        shadowOf(accounts.<View>findViewById(R.id.buttonTest)).checkedPerformClick();
        NetworkTask task = AccountsLoginFragment.currentAgency.updateTask;
        // Finishing the page triggers the script evaluation whose callback is fed next.
        shadowOf(Alamy.webView).getWebViewClient().onPageFinished(Alamy.webView, "");
        // An empty page given as a JSON string, so the login fails and the web login button
        // appears.
        shadowOf(Alamy.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"<html></html>\"");
        awaitTask(task);
        assertEquals(View.VISIBLE, AccountsLoginFragment.webLoginButton.getVisibility());

        shadowOf(AccountsLoginFragment.webLoginButton).checkedPerformClick();

        Intent intent = shadowOf(accounts).getNextStartedActivity();
        String url = intent.getStringExtra("URL");
        assertEquals(new Alamy().getTag(), url);
        assertFalse(url.isEmpty());
        assertEquals(9, intent.getIntExtra("AgencyID", -1));
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        assertEquals("Alamy", web.getTitle().toString());
        // The WebView is the content view's only child, since WebActivity sets it directly as the
        // content.
        WebView page = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void aboutShowsVersionAgenciesAndStartsLinks() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

        assertTrue(((TextView) about.findViewById(R.id.about1)).getText().toString().contains("3.5.2"));
        String about2 = ((TextView) about.findViewById(R.id.about2)).getText().toString();
        // Takes the text after supported: up to the line break as a comma-separated list, then
        // checks its count and its first and last names.
        String[] agencies = about2.split("supported:")[1].trim().split("\n")[0].split(", ");
        assertEquals(45, agencies.length);
        assertEquals("Photocase", agencies[0]);
        assertEquals("Wirestock", agencies[44]);
        ViewGroup links = (ViewGroup) about.findViewById(R.id.about1).getParent();
        // Children 2 and 3 of the parent are the share link and the store link.
        shadowOf(links.getChildAt(2)).checkedPerformClick();
        assertEquals(Intent.ACTION_SEND, shadowOf(about).getNextStartedActivity().getAction());
        shadowOf(links.getChildAt(3)).checkedPerformClick();
        assertEquals("market://details?id=com.dorrotia.stockagent2",
                shadowOf(about).getNextStartedActivity().getDataString());
    }
}
