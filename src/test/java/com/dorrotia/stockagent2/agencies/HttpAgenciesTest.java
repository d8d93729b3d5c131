/*
 * Tests each HTTP agency by serving its pages with servePage, running one update, and checking
 * where the parsed balance lands. The amount must appear on the account, under the agency's
 * mCurrentAmount preference and as the daily_amount in stock_amount. update runs one agency with
 * an enabled login, and assertFetched compares all three places against one dollar string. The
 * error tests check the end state and the code written to the log. The silent runs check the
 * subtitle built from an extra page.
 */
package com.dorrotia.stockagent2.agencies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.accounts.Account;
import app.accounts.NetworkTask;
import app.core.BuildInfo;
import app.core.DatabaseHolder;
import app.core.PreferencesHelper;
import app.core.StockLogger;

import android.database.Cursor;

import com.dorrotia.stockagent2.AppTestCase;

import org.junit.Test;

/** Each HTTP agency (contributorType 1) logs in and reads its balance from the sites' stand-in. */
public class HttpAgenciesTest extends AppTestCase {

    /** Runs the agency's update as the update service does, with the login stored on the accounts screen. */
    private Account update(int agencyId, String packageSuffix, boolean silent) throws Exception {
        addAgency(packageSuffix, "me", "secret", true);
        Account account = new Account(agencyId, null, null, context);
        // The silent flag is passed straight through; the silent tests below show that it also
        // makes the run fetch the page shown as the subtitle.
        account.startUpdate(silent);
        NetworkTask task = account.updateTask;
        // The task is taken right after startUpdate and awaited, so callers see the account only
        // after the run has ended.
        awaitTask(task);
        return account;
    }

    /** Runs the agency's update and checks where the amount (in dollars, as the app shows it) lands. */
    private void assertFetched(int agencyId, String packageSuffix, String amount) throws Exception {
        Account account = update(agencyId, packageSuffix, false);
        assertEquals(amount, account.currentAmount);
        assertEquals(amount, PreferencesHelper.prefs.getString(packageSuffix + "mCurrentAmount", ""));
        Cursor c = DatabaseHolder.getDatabase().agencyDb.getReadableDatabase()
                .rawQuery("SELECT daily_amount FROM stock_amount WHERE agency_id=?", new String[]{String.valueOf(agencyId)});
        c.moveToFirst();
        // The table holds a number, so the leading sign is dropped before comparing: "$12.34"
        // gives 12.34, within 0.001.
        assertEquals(Double.parseDouble(amount.substring(1)), c.getDouble(0), 0.001);
        c.close();
    }

    @Test
    public void shotshop() throws Exception {
        servePage("Shotshop", "c", "Aktuelles Guthaben (netto)<span class=\"emphasis\">$12.34</span>");
        assertFetched(3, "Shotshop", "$12.34");
    }

    @Test
    public void pitopia() throws Exception {
        servePage("Pitopia", "d", "<td class=\"rightalign\">$12.34</td><td class=\"s\">offen</td>");
        assertFetched(6, "Pitopia", "$12.34");
    }

    @Test
    public void whitelife() throws Exception {
        servePage("Whitelife", "a", "<td>Guthaben:</td><td align=\"right\">$12.34</td>");
        assertFetched(29, "Whitelife", "$12.34");
    }

    @Test
    public void audiomicro() throws Exception {
        servePage("Audiomicro", "b", "<strong>Total Royalty Amount Of Current Page = $12.34</strong>");
        assertFetched(30, "Audiomicro", "$12.34");
    }

    @Test
    public void clipdealer() throws Exception {
        // The first page holds only a form value and the balance is on the second page, so the run
        // must read both in order.
        servePage("Clipdealer", "a", "<input name=\"state\" value=\"s1\">");
        servePage("Clipdealer", "c", "<tr><th>Ready for payment</th><td>a</td><td>b</td><td>$12.34</td></tr>");
        assertFetched(31, "Clipdealer", "$12.34");
    }

    @Test
    public void panthermedia() throws Exception {
        servePage("Panthermedia", "c", "<b>Current remuneration:&nbsp;&nbsp;$12.34</b>");
        assertFetched(35, "Panthermedia", "$12.34");
    }

    @Test
    public void vectorstock() throws Exception {
        servePage("Vectorstock", "a", "<meta name=\"csrf-name\" content=\"n1\"><meta name=\"csrf-value\" content=\"v1\">");
        // This page gives the number without a sign and names USD in an attribute, yet the result
        // still formats as $12.34.
        servePage("Vectorstock", "c", "<span>Earnings</span><span class=\"value\">12.34</span><i data-value=\"USD\"></i>");
        assertFetched(40, "Vectorstock", "$12.34");
    }

    @Test
    public void fineartamerica() throws Exception {
        servePage("Fineartamerica", "b", "<p>Current Balance: $12.34</p>");
        assertFetched(42, "Fineartamerica", "$12.34");
    }

    @Test
    public void fineartprint() throws Exception {
        servePage("Fineartprint", "a", "<a href=\"c?user_id=7\">x</a> You have accumulated $12.34 in your commission account");
        assertFetched(44, "Fineartprint", "$12.34");
    }

    @Test
    public void indivstock() throws Exception {
        // The page gives credits together with the rate 1 Credit = $1, so 12.34 credits come out
        // as $12.34.
        servePage("Indivstock", "b", "<div class=\"stockfoto-information-resolution\"><h1 class=\"uppercase gross\">12.34 credits</h1>"
                + "<p>1 Credit = $1</p></div>");
        assertFetched(53, "Indivstock", "$12.34");
    }

    @Test
    public void picfair() throws Exception {
        servePage("Picfair", "a", "<meta name=\"authenticity_token\" content=\"t1\">");
        servePage("Picfair", "c", "<span class='balance-value'>$12.34</span>");
        assertFetched(56, "Picfair", "$12.34");
    }

    /** Swoozo's amounts are euros (10,00 € at the default rate 1.14 is $11.40). */
    @Test
    public void swoozo() throws Exception {
        servePage("Swoozo", "b", "All categories<div><div>10,00</div></div>");
        assertFetched(57, "Swoozo", "$11.40");
    }

    @Test
    public void getty() throws Exception {
        servePage("Getty", "a", "<input name=\"authenticity_token\" value=\"t1\">");
        // The balance comes as a symbol and an amount in separate JSON fields, which the run joins
        // into $12.34.
        servePage("Getty", "f", "{\"Periods\":[{\"Value\":\"2024-05\"}],\"Currencies\":[{\"Selected\":true,\"Value\":\"USD:1\"}]}");
        servePage("Getty", "g", "{\"DisplayCurrencySymbol\":\"$\",\"DisplayAmount\":\"12.34\"}");
        assertFetched(71, "Getty", "$12.34");
    }

    @Test
    public void lifeographies() throws Exception {
        servePage("Lifeographies", "a", "<div class=\"title_content_stats_1_blue\">12.34 USD</div>");
        assertFetched(72, "Lifeographies", "$12.34");
    }

    /** Ingram's amounts are pounds (£20.00 at the default rate 1.2895 is $25.79). */
    @Test
    public void ingram() throws Exception {
        servePage("Ingram", "c", "Royalties since last pay-out<span class=\"infovalue\">\u00a3&nbsp;20.00</span>");
        assertFetched(79, "Ingram", "$25.79");
    }

    @Test
    public void pageWithoutMarkerEndsInAgencyErrorAndKeepsAmount() throws Exception {
        BuildInfo.debugEnabled = true;
        StockLogger.getInstance().init(context, "TEST");
        PreferencesHelper.prefs.edit().putString("ShotshopmCurrentAmount", "$5.00").commit();
        servePage("Shotshop", "c", "<html>Bitte anmelden</html>");
        Account account = update(3, "Shotshop", false);
        // The page lacks the balance marker, so the run ends in state 3 and E1 is logged. The
        // stored $5.00 stays on the account and in the preferences.
        assertEquals(3, account.updateState);
        assertEquals("$5.00", account.currentAmount);
        assertEquals("$5.00", PreferencesHelper.prefs.getString("ShotshopmCurrentAmount", ""));
        assertTrue(StockLogger.getInstance().getLog().contains("\tE1<br>"));
    }

    @Test
    public void serverNotThereGivesG0Error() throws Exception {
        BuildInfo.debugEnabled = true;
        StockLogger.getInstance().init(context, "TEST");
        // No page is served for this agency, so the request itself fails and the log records G0
        // instead of a parse error.
        Account account = update(30, "Audiomicro", false);
        assertEquals(3, account.updateState);
        assertTrue(StockLogger.getInstance().getLog().contains("\tG0: "));
    }

    @Test
    public void silentRunFillsSubtitleWithExtraData() throws Exception {
        servePage("Audiomicro", "b", "<strong>Total Royalty Amount Of Current Page = $12.34</strong>");
        servePage("Audiomicro", "c", "<table><tr><td>Royalties</td></tr></table>");
        // A silent run also reads the second served page and places its markup unchanged in the
        // subtitle.
        Account account = update(30, "Audiomicro", true);
        assertEquals("<table><tr><td>Royalties</td></tr></table>", account.subtitle);
    }

    /** A silent run lists the sales export; a short line after the last record leaves the rows read before it. */
    @Test
    public void gettySilentRunListsExportRows() throws Exception {
        servePage("Getty", "a", "<input name=\"authenticity_token\" value=\"t1\">");
        servePage("Getty", "f", "{\"Periods\":[{\"Value\":\"2024-05\"}],\"Currencies\":[{\"Selected\":true,\"Value\":\"USD:1\"}]}");
        servePage("Getty", "g", "{\"DisplayCurrencySymbol\":\"$\",\"DisplayAmount\":\"12.34\"}");
        // One tab-separated record: the date in column 4, ten filler columns, the id 123, the
        // title "Image-Sunset", eight fillers and the earnings 3.5. The subtitle must link only
        // the part after the dash and show 3.5 as 3.50.
        servePage("Getty", "h", "Sales;May;a\tb\tc\t01-May-2024\t" + "x\t".repeat(10) + "123\tImage-Sunset\t"
                + "x\t".repeat(8) + "3.5\t;;Total\t3.5");
        Account account = update(71, "Getty", true);
        assertTrue(account.subtitle, account.subtitle.contains(">Sunset</a>") && account.subtitle.contains("<td>3.50</td>"));
    }
}
