/*
 * Tests each WebView agency without a renderer. start clears the agency's statics and begins an
 * update. render finishes the page, hands the script result to the agency's callback and advances
 * the main looper so the agency's poll sees the balance. assertAmount then checks the account, the
 * mCurrentAmount preference and the stock_amount row, using the formatter's own conversion. Other
 * tests feed HTTP errors for the main frame or for a subresource, and a double page finish, to
 * check the end state, the stored amount and the poll timing.
 */
package com.dorrotia.stockagent2.agencies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.accounts.Account;
import app.accounts.NetworkTask;
import app.core.BuildInfo;
import app.core.CurrencyFormatter;
import app.core.DatabaseHolder;
import app.core.PreferencesHelper;
import app.core.StockLogger;

import android.database.Cursor;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.dorrotia.stockagent2.AppTestCase;
import com.dorrotia.stockagent2.StockAgency;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.Test;

/**
 * Each WebView agency (contributorType 2) reads its balance from the page its WebView shows. Robolectric loads no page,
 * so the test plays the renderer: the page finishes, and the script returns the page as Chromium does, as a JSON string.
 */
public class WebViewAgenciesTest extends AppTestCase {

    /**
     * Holds the account of the running test; render and the asserts read it, so start must run
     * first.
     */
    private Account account;

    /**
     * Clears the agency's static WebView, URLs, flags, results and counters (they live across tests), then runs its
     * update as the update service does. Returns the running task.
     */
    private NetworkTask start(int agencyId, String packageSuffix) throws Exception {
        // Resets every static non-final field by its type: strings to "", booleans to false, ints
        // to 0, anything else to null. No setAccessible call is made, so only fields this package
        // can reach can be reset. A static of any other primitive type would make f.set throw on
        // null.
        for (Field f : Class.forName(StockAgency.getAgencyClassName(agencyId)).getDeclaredFields())
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()))
                f.set(null, f.getType() == String.class ? "" : f.getType() == boolean.class ? false
                        : f.getType() == int.class ? 0 : null);
        addAgency(packageSuffix, "me", "secret", true);
        account = new Account(agencyId, null, null, context);
        // A non-silent run, the same as the first part of a service update.
        account.startUpdate(false);
        return account.updateTask;
    }

    /**
     * The page finishes loading and the script returns it; then the main looper runs 5 s on, past the next run of the
     * polling agencies (every 2-5 s), which sees the balance and ends the wait.
     */
    private void render(String page) {
        render(page, () -> { });
    }

    /** As render(page), with something more happening in the WebView once the script has returned the page. */
    private void render(String page, Runnable then) {
        WebView webView = account.updateTask.getWebView();
        // Reporting the last loaded URL as finished makes the agency evaluate its script; the
        // callback captured by that evaluation then receives the page.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + page.replace("\\", "\\\\")
                .replace("\"", "\\\"").replace("<", "\\u003C").replace("\n", "\\n").replace("\t", "\\t") + "\"");
        then.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /** The account, the prefs and the day's row in stock_amount hold the amount the page shows, in dollars. */
    private void assertAmount(int agencyId, String packageSuffix, String shown) {
        String amount = CurrencyFormatter.formatText(shown);
        assertEquals(amount, account.currentAmount);
        assertEquals(amount, PreferencesHelper.prefs.getString(packageSuffix + "mCurrentAmount", ""));
        Cursor c = DatabaseHolder.getDatabase().agencyDb.getReadableDatabase()
                .rawQuery("SELECT daily_amount FROM stock_amount WHERE agency_id=?", new String[]{String.valueOf(agencyId)});
        c.moveToFirst();
        assertEquals(CurrencyFormatter.toDollars(amount), c.getDouble(0), 0.001);
        c.close();
    }

    private void assertFetched(String page, int agencyId, String packageSuffix, String shown) throws Exception {
        NetworkTask task = start(agencyId, packageSuffix);
        render(page);
        awaitTask(task);
        assertAmount(agencyId, packageSuffix, shown);
    }

    @Test
    public void adobestock() throws Exception {
        assertFetched("<a class=\"user-dashboard-overview-link-cashout-available\"><span>$12.34</span></a>",
                69, "Adobestock", "$12.34");
    }

    @Test
    public void alamy() throws Exception {
        assertFetched("<td>Balance carried forward:</td><td nowrap=\"1\">$12.34</td>", 9, "Alamy", "$12.34");
    }

    @Test
    public void bigstock() throws Exception {
        assertFetched("Chat\t\tHi, Ann<span class=\"btn btn-bsp-primary\">$12.34</span>", 20, "Bigstock", "$12.34");
    }

    @Test
    public void cafepress() throws Exception {
        assertFetched("AVAILABLE CAFECASH <b>$12.34</b>", 67, "Cafepress", "$12.34");
    }

    @Test
    public void canstock() throws Exception {
        assertFetched("<div>contrib:sales:index:$12.34</div>", 21, "Canstock", "$12.34");
    }

    @Test
    public void colourbox() throws Exception {
        assertFetched("<span class=\"pendingAmount\">€12.34</span>", 27, "Colourbox", "€12.34");
    }

    @Test
    public void creativemarket() throws Exception {
        assertFetched("{\"formatted_credit_amount\":\"$12.34\"}", 59, "Creativemarket", "$12.34");
    }

    @Test
    public void crushpixel() throws Exception {
        // The euro comes from an icon class rather than the text, so the expected amount is
        // written with the currency after the number.
        assertFetched("<i class=\"fa fa-eur\"></i>12.34</span>", 75, "Crushpixel", "12.34 €");
    }

    @Test
    public void depositphotos() throws Exception {
        assertFetched("<div class=\"earned-money-icon\"><p>$12.34</p></div>", 18, "Depositphotos", "$12.34");
    }

    @Test
    public void deviantart() throws Exception {
        // The cents sit in a sup element, and the agency must join them to the whole part to get
        // 12.34.
        assertFetched("Your Balance<span class=\"balance\">12.<sup>34</sup></span>", 62, "Deviantart", "$12.34");
    }

    @Test
    public void displate() throws Exception {
        assertFetched("{\"toPay\":12.34,\"x\":0}", 76, "Displate", "$12.34");
    }

    @Test
    public void dreamstime() throws Exception {
        assertFetched("<script>var payvalue = 12.34;</script>", 11, "Dreamstime", "$12.34");
    }

    @Test
    public void eyeem() throws Exception {
        assertFetched("<div class=\"g_price css-vppksv\"><span>$12.34</span></div>", 66, "Eyeem", "$12.34");
    }

    @Test
    public void fotolia() throws Exception {
        assertFetched("<a href=\"/Member/MyCredits\"><span class=\"amount-details\">12.34</span></a>",
                12, "Fotolia", "12.34€");
    }

    @Test
    public void freepik() throws Exception {
        assertFetched("<div class=\"text__state--green\"><span>$12.34</span></div>", 73, "Freepik", "$12.34");
    }

    @Test
    public void mostphotos() throws Exception {
        assertFetched("<span class=\"currency\"><em>$</em></span><span class=\"price-amount\">12.34</span>",
                15, "Mostphotos", "$12.34");
    }

    @Test
    public void photocase() throws Exception {
        assertFetched("<script>d = {'userIsSignedIn': 'Yes', \"income\":\"12.34\"};</script>", 2, "Photocase", "12.34€");
    }

    @Test
    public void pixta() throws Exception {
        // The expected amount is 1234 times the yen rate, formatted with two decimals, so the
        // page's 12.34 is read as 1234 yen.
        assertFetched("Your Account Balance<span class=\"usr-box-13\">12.34</span>", 34, "Pixta",
                String.format("$%.2f", 1234 * CurrencyFormatter.yenRate));
    }

    @Test
    public void pngtree() throws Exception {
        assertFetched("<p><span id=\"earnings\">$12.34</span></p>", 77, "Pngtree", "$12.34");
    }

    @Test
    public void pond5() throws Exception {
        assertFetched("<span>Kontostand: $12.34</span>", 22, "Pond5", "$12.34");
    }

    @Test
    public void redbubble() throws Exception {
        assertFetched("Earnings to be paid<div class=\"currency-display\">$</div>"
                + "<div class=\"payment-total-amount value\">12.34</div>",
                63, "Redbubble", "$12.34");
    }

    @Test
    public void shutterstock() throws Exception {
        assertFetched("<span data-earnings-loaded=\"\">$12.34</span>", 8, "Shutterstock", "$12.34");
    }

    @Test
    public void snapwire() throws Exception {
        assertFetched("Available Balance<h3>$12.34</h3>", 60, "Snapwire", "$12.34");
    }

    @Test
    public void society6() throws Exception {
        assertFetched("<div class=\"pending\">Pending <span>$12.34</span></div>", 78, "Society6", "$12.34");
    }

    /** The first page names the user; the agency loads that user's page, which carries the balance. */
    @Test
    public void videoblocks() throws Exception {
        NetworkTask task = start(54, "Videoblocks");
        // The first page carries only a user id. The agency must then load a second page for that
        // id, as the last loaded URL shows, and the second render gives the payout.
        render("<div data-user-id=\"42\"></div>");
        assertEquals("http://localhost:8321/Videoblocks/b?mediatype=video&userid=42",
                shadowOf(task.getWebView()).getLastLoadedUrl());
        render("{\"ok\":true,\"netPayout\":12.34,\"x\":0}");
        awaitTask(task);
        assertAmount(54, "Videoblocks", "$12.34");
    }

    @Test
    public void wirestock() throws Exception {
        assertFetched("<div class=\"dashboard__balance-main\"><h4>Balance</h4><p>$12.34</p></div>"
                + "<div class=\"dashboard__balance-info\"></div>",
                80, "Wirestock", "$12.34");
    }

    @Test
    public void yayimages() throws Exception {
        assertFetched("<p>Earnings Available</p><p class=\"py-2\">$12.34</p>", 25, "Yayimages", "$12.34");
    }

    @Test
    public void zazzle() throws Exception {
        assertFetched("{\"earningsBalance\":\"$12.34\"}", 43, "Zazzle", "$12.34");
    }

    @Test
    public void px500() throws Exception {
        assertFetched("<h3>Available earnings</h3><b>$12.34</b>", 37, "px500", "$12.34");
    }

    @Test
    public void rf123() throws Exception {
        assertFetched("<b>$12.34</b>", 16, "rf123", "$12.34");
    }

    @Test
    public void pageWithoutMarkerEndsInErrorAndKeepsStoredAmount() throws Exception {
        BuildInfo.debugEnabled = true;
        StockLogger.getInstance().init(context, "TEST");
        PreferencesHelper.prefs.edit().putString("AlamymCurrentAmount", "$5.00").commit();
        NetworkTask task = start(9, "Alamy");
        // The label here is "Balance:" rather than the marker the agency looks for, so parsing
        // fails. The run ends in state 3 with E1 logged, and the stored $5.00 is kept.
        render("<td>Balance:</td><td nowrap=\"1\">$12.34</td>");
        awaitTask(task);
        assertEquals(3, account.updateState);
        assertEquals("$5.00", account.currentAmount);
        assertEquals("$5.00", PreferencesHelper.prefs.getString("AlamymCurrentAmount", ""));
        assertTrue(StockLogger.getInstance().getLog().contains("\tE1<br>"));
    }

    @Test
    public void mainFrameHttpErrorEndsInRe3() throws Exception {
        BuildInfo.debugEnabled = true;
        StockLogger.getInstance().init(context, "TEST");
        NetworkTask task = start(22, "Pond5");
        WebView webView = task.getWebView();
        // The proxy answers every call with whether the method is isForMainFrame, so only that
        // method returns true. Any call to a method that does not return boolean would fail the
        // cast.
        WebResourceRequest mainFrame = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("isForMainFrame"));
        // A 503 on the main frame ends the run in state 3, and the log records the status code and
        // reason after RE3.
        shadowOf(webView).getWebViewClient().onReceivedHttpError(webView, mainFrame,
                new WebResourceResponse("text/html", "UTF-8", 503, "Service Unavailable", null, null));
        awaitTask(task);
        assertEquals(3, account.updateState);
        assertTrue(StockLogger.getInstance().getLog().contains("\tRE3: 503 Service Unavailable<br>"));
    }

    /** An image, script or icon of the page that fails after the page has loaded leaves the balance the page shows. */
    @Test
    public void subresourceHttpErrorKeepsBalance() throws Exception {
        String[][] agencies = {
                {"75", "Crushpixel", "<i class=\"fa fa-eur\"></i>12.34</span>", "12.34 €"},
                {"18", "Depositphotos", "<div class=\"earned-money-icon\"><p>$12.34</p></div>", "$12.34"},
                {"11", "Dreamstime", "<script>var payvalue = 12.34;</script>", "$12.34"},
                {"15", "Mostphotos", "<span class=\"currency\"><em>$</em></span><span class=\"price-amount\">12.34</span>",
                        "$12.34"},
                {"8", "Shutterstock", "<span data-earnings-loaded=\"\">$12.34</span>", "$12.34"},
                {"25", "Yayimages", "<p>Earnings Available</p><p class=\"py-2\">$12.34</p>", "$12.34"},
                {"16", "rf123", "<b>$12.34</b>", "$12.34"},
                {"27", "Colourbox", "<span class=\"pendingAmount\">€12.34</span>", "€12.34"},
                {"69", "Adobestock", "<a class=\"user-dashboard-overview-link-cashout-available\"><span>$12.34</span></a>",
                        "$12.34"},
                {"80", "Wirestock", "<div class=\"dashboard__balance-main\"><h4>Balance</h4><p>$12.34</p></div>"
                        + "<div class=\"dashboard__balance-info\"></div>", "$12.34"}};
        // This proxy answers false to every call, isForMainFrame included, so the error below
        // counts as a failed subresource.
        WebResourceRequest icon = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> false);
        // Failing agencies are collected by name, so one run reports every agency that lost its
        // balance; an empty string means all kept it.
        String failed = "";
        for (String[] agency : agencies) {
            NetworkTask task = start(Integer.parseInt(agency[0]), agency[1]);
            WebView webView = task.getWebView();
            // The 404 arrives after the script has returned the page and before the looper
            // advances, which is when a late icon failure lands.
            render(agency[2], () -> shadowOf(webView).getWebViewClient().onReceivedHttpError(webView, icon,
                    new WebResourceResponse("image/png", "UTF-8", 404, "Not Found", null, null)));
            awaitTask(task);
            if (!CurrencyFormatter.formatText(agency[3]).equals(account.currentAmount)) failed += agency[1] + " ";
        }
        assertEquals("", failed);
    }

    /** A redirect finishes a second page while a poll is queued: one poll runs every 3 s, 30 in all (about 90 s). */
    @Test
    public void secondPageFinishKeepsOnePollChain() throws Exception {
        NetworkTask task = start(27, "Colourbox");
        WebView webView = task.getWebView();
        // Two finishes for one load, with no script result fed, so polling never sees a balance
        // and the wait ends only when the polls run out.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        // At 60 s the wait must still be running and by 90 s it must have ended; this pins both
        // the spacing and the count of the polls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertFalse(Colourbox.resultReady);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(Colourbox.resultReady);
        awaitTask(task);
    }
}
