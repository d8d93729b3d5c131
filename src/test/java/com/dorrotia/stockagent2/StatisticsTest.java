/*
 * Tests the statistics screen by seeding daily amounts for three agencies, opening HTMLActivity
 * from the main menu, choosing March 2015 through the spinners and reading both the chart page
 * loaded into the WebView and the info line above it. page() runs queued work and plays the
 * renderer reaching 100 percent, so every action is followed by page() before its result is read.
 * HTMLActivity keeps its chart settings in static fields, which resetChart sets to fixed values
 * before each test so no test sees another's choices. The print test swaps the WebView's provider
 * and the print service for proxies to capture what is printed, and the last test opens the agency
 * page through a row click and waits for its silent run.
 */
package com.dorrotia.stockagent2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.print.IPrintManager;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebViewProvider;
import android.widget.TextView;

import app.core.DatabaseHolder;
import app.core.PreferencesHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

import stock.agency.StockRepository;

/** The statistics screen (HTMLActivity action 2) on stored daily amounts, and the agency page (action 1). */
public class StatisticsTest extends AppTestCase {

    /**
     * The activity under test, set by openStatistics or directly by the agency page test.
     */
    private HTMLActivity stats;

    @Before
    public void resetChart() {
        // These statics survive across activity instances and tests in one run, so each test
        // starts from the same values.
        HTMLActivity.chartType = -1;
        HTMLActivity.periodType = -1;
        HTMLActivity.agencyId = -99;
        HTMLActivity.sortMode = 3;
        HTMLActivity.selectedAgencyPosition = 0;
        HTMLActivity.progressDialog = null;
    }

    /** Shotshop and Alamy sell in March 2015 (the 1st is a Sunday, the 7th a Saturday), Dreamstime only in May. */
    private void openStatistics() {
        for (String agency : new String[]{"Shotshop", "Alamy", "Dreamstime"})
            addAgency(agency, "me", "secret", true);
        StockRepository db = DatabaseHolder.getDatabase();
        // Worked totals: agency 3 has 10.00 and 5.00 in March 2015 (15.00), agency 9 has 20.00, so
        // March totals 35.00; agency 11's 12.00 in May brings 2015 to 47.00, and the 2016 entry
        // gives the year swipe a March with data.
        db.saveDailyAmount(3, 10.0, "2015-03-02");
        db.saveDailyAmount(3, 5.0, "2015-03-07");
        db.saveDailyAmount(9, 20.0, "2015-03-07");
        db.saveDailyAmount(11, 12.0, "2015-05-10");
        db.saveDailyAmount(3, 100.0, "2016-03-02");
        MainActivity main = startApp();
        shadowOf(main).clickMenuItem(R.id.action_global_stat);
        stats = Robolectric.buildActivity(HTMLActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Each selection refreshes the page, so page() is called after it before the next change.
        page();
        // the month first: the year then always changes and refreshes with both
        stats.monthSpinner.setSelection(2);
        page();
        // Index 1 therefore selects 2015.
        stats.yearSpinner.setSelection(1);    // the list starts at 2014
    }

    /** Plays the renderer finishing the page (which closes the progress dialog) and returns the page loaded last. */
    private String page() {
        // Idling first lets the activity queue its load before the progress callback arrives.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowWebView webView = shadowOf(stats.webView);
        // Reaching 100 tells the activity the page is done, which closes its progress dialog.
        webView.getWebChromeClient().onProgressChanged(stats.webView, 100);
        ShadowWebView.LoadDataWithBaseURL load = webView.getLastLoadDataWithBaseURL();
        // Null when the WebView has loaded nothing yet.
        return load == null ? null : load.data;
    }

    private String info() {
        return ((TextView) stats.findViewById(R.id.textInfo)).getText().toString();
    }

    private static void assertOrder(String page, String... names) {
        // Compares each adjacent pair by where its row starting "['name'" appears in the page.
        for (int i = 1; i < names.length; i++)
            assertTrue(names[i - 1] + " before " + names[i],
                    page.indexOf("['" + names[i - 1] + "'") < page.indexOf("['" + names[i] + "'"));
    }

    private void fling(float x1, float y1, float x2, float y2) {
        // A drag of four equal steps 10 ms apart, from down to up in 40 ms, so the screen's
        // gesture handling sees a fling from the first point to the second.
        long t = SystemClock.uptimeMillis();
        stats.webView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 4; i++)
            stats.webView.onTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4, 0));
        stats.webView.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    @Test
    public void dailySalesOfChosenMonthAndEmptyMonth() {
        openStatistics();
        String html = page();
        // 35.00 over the 31 days of March gives 1.129, shown as $1.13.
        assertEquals("Daily sales for All agencies in 03/2015 (total $35.00, Average $1.13 per day)", info());
        assertEquals("http://www.google.com", shadowOf(stats.webView).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(html.contains("new google.visualization.ComboChart("));
        // Only the two agencies with March sales get columns; agency 11 sells only in May and has
        // none.
        assertTrue(html.contains("['Agencies', 'Average', 'Weekend', 'Shotshop','Alamy',' ', { role: 'annotation' }],\n"));
        assertTrue(html.contains("colors: ['', '', '#ff9900', '#66aa00', '#ffffff' ],"));
        // The 1st is a Sunday, so its weekend column is 1; the annotation is the day's total and
        // stays empty on a day with no sales.
        assertTrue(html.contains("['1', 1.13, 1, 0.00, 0.00, 0.00000000001, ''],\n"
                + "['2', 1.13, 0, 10.00, 0.00, 0.00000000001, '10.00'],\n"));
        // The 7th is a Saturday with 5.00 + 20.00 = 25.00.
        assertTrue(html.contains("['7', 1.13, 1, 5.00, 20.00, 0.00000000001, '25.00'],\n"
                + "['8', 1.13, 1, 0.00, 0.00, 0.00000000001, ''],\n"));
        // Rows run to the 31st, the last day of March.
        assertTrue(html.contains("['31', 1.13, 0,"));

        // Index 1 is February, a month with no stored amounts.
        stats.monthSpinner.setSelection(1);
        html = page();
        assertTrue(html.contains("No valid data in the database."));
        // With no data no script is written, so no chart is drawn.
        assertFalse(html.contains("<script"));
        assertTrue(info().startsWith("Daily sales for All agencies in 02/2015"));
    }

    @Test
    public void monthlySalesOfChosenYearAverageFromStartMonth() {
        // The average then counts months from February, not from January.
        PreferencesHelper.prefs.edit().putString("statistics_start_date", "2015-02-01").commit();
        openStatistics();
        page();
        stats.findViewById(R.id.radioButtonMonthly).performClick();
        String html = page();
        // Monthly mode hides the month choice.
        assertEquals(View.INVISIBLE, stats.monthSpinner.getVisibility());
        // 47.00 over February to December
        assertEquals("Monthly sales for All agencies in 2015 (total $47.00, Average $4.27 from February to December per month)", info());
        assertTrue(html.contains("['Agencies', 'Average', 'Shotshop', 'Alamy', 'Dreamstime', ' ', { role: 'annotation' }],\n"));
        // March's annotation is its total, 15.00 + 20.00 = 35.00; April has no sales, so its
        // annotation is empty.
        assertTrue(html.contains("['3', 4.27, 15.00, 20.00, 0.00, 0.00000000001, '35.00'],\n"
                + "['4', 4.27, 0.00, 0.00, 0.00, 0.00000000001, ''],\n"
                + "['5', 4.27, 0.00, 0.00, 12.00, 0.00000000001, '12.00'],\n"));
    }

    @Test
    public void byAgencyAllAgenciesAndSortCycle() {
        openStatistics();
        page();
        // Switching to per-agency totals shows the sort and all-agencies controls.
        stats.byAgencyCheckBox.performClick();
        String html = page();
        assertEquals(View.VISIBLE, stats.sortButton.getVisibility());
        assertEquals(View.VISIBLE, stats.allAgenciesCheckBox.getVisibility());
        // 35.00 over the two agencies with sales gives $17.50 per agency, and rows start sorted by
        // total, highest first.
        assertEquals("Daily sales for All agencies in 03/2015 (total $35.00, Average $17.50 per agency, sorted descending)", info());
        // Per-agency rows hold name, average, total, annotation and colour.
        assertTrue(html.contains("['Alamy', 17.50, 20.00, '20.00', '#66aa00'],\n['Shotshop', 17.50, 15.00, '15.00', '#ff9900'],\n"));
        assertFalse(html.contains("Dreamstime"));

        stats.allAgenciesCheckBox.performClick();
        html = page();
        // Including agency 11 with 0.00 makes three agencies, so the average drops to 35.00 / 3 =
        // 11.67, and its empty annotation and colour mark no sales.
        assertTrue(html.contains("['Dreamstime', 11.67, 0.00, '', ''],\n"));
        assertOrder(html, "Alamy", "Shotshop", "Dreamstime");
        // Each press moves the sort one step: descending, then by name, then ascending.
        stats.sortButton.performClick();
        assertOrder(page(), "Alamy", "Dreamstime", "Shotshop");
        assertTrue(info().endsWith("per agency, sorted by name)"));
        stats.sortButton.performClick();
        assertOrder(page(), "Dreamstime", "Shotshop", "Alamy");
        assertTrue(info().endsWith("per agency, sorted ascending)"));
    }

    @Test
    public void oneAgencyInItsColour() {
        openStatistics();
        page();
        // The agency spinner is chosen by the label's position in its adapter.
        stats.agencySpinner.setSelection(stats.agencyAdapter.getPosition("Shotshop"));
        String html = page();
        assertEquals(View.INVISIBLE, stats.byAgencyCheckBox.getVisibility());
        // Agency 3's 15.00 over 31 days gives $0.48.
        assertEquals("Daily sales for Shotshop in 03/2015 (total $15.00, Average $0.48 per day)", info());
        assertTrue(html.contains("['Day', 'Average', 'Weekend', 'Sales', { role: 'annotation' }, { role: 'style'}],\n"));
        assertTrue(html.contains("['2', 0.48, 0, 10.00, '10.00', '#ff9900'],\n"));
        // A day without sales gets no colour and no annotation.
        assertTrue(html.contains("['7', 0.48, 1, 5.00, '5.00', '#ff9900'],\n['8', 0.48, 1, 0.00, '', ''],\n"));
    }

    @Test
    public void swipesStepMonthAndYear() {
        openStatistics();
        page();
        // A leftward horizontal swipe steps to the next month, 03/2015 to 04/2015; the rightward
        // one steps back.
        fling(300, 100, 50, 100);
        page();
        assertTrue(info(), info().contains(" in 04/2015 "));
        fling(50, 100, 300, 100);
        page();
        assertTrue(info(), info().contains(" in 03/2015 "));
        // A downward swipe steps to the next year, 03/2015 to 03/2016; the upward one steps back.
        fling(100, 50, 100, 300);
        page();
        assertTrue(info(), info().contains(" in 03/2016 "));
        fling(100, 300, 100, 50);
        page();
        assertTrue(info(), info().contains(" in 03/2015 "));
    }

    @Test
    public void menuChartTypesAndPrint() {
        openStatistics();
        page();
        shadowOf(stats).clickMenuItem(R.id.action_global_pie);
        String html = page();
        assertTrue(html.contains("new google.visualization.PieChart("));
        assertTrue(html.contains("pieHole: 0.4"));
        // The pie chart's info line drops the "Daily" wording.
        assertTrue(info().startsWith("Sales for All agencies in 03/2015"));
        shadowOf(stats).clickMenuItem(R.id.action_global_column);
        assertTrue(page().contains("new google.visualization.ComboChart("));
        // the page's print adapter comes from the renderer, which the test plays
        PrintDocumentAdapter pageAdapter = new PrintDocumentAdapter() {
            public void onLayout(PrintAttributes o, PrintAttributes n, CancellationSignal c, LayoutResultCallback r, Bundle b) {}
            public void onWrite(PageRange[] p, ParcelFileDescriptor d, CancellationSignal c, WriteResultCallback r) {}
        };
        // Every call goes on to the real provider except createPrintDocumentAdapter, which returns
        // the test's adapter.
        Object provider = ReflectionHelpers.getField(stats.webView, "mProvider");
        ReflectionHelpers.setField(stats.webView, "mProvider", Proxy.newProxyInstance(WebViewProvider.class.getClassLoader(),
                new Class<?>[]{WebViewProvider.class}, (proxy, method, args) ->
                        method.getName().equals("createPrintDocumentAdapter") ? pageAdapter : method.invoke(provider, args)));
        // Receives the first two arguments of the captured print call: the job name and the
        // wrapped adapter.
        Object[] printed = new Object[2];
        // the print system: a device's print manager has the activity as context
        PrintManager printManager = stats.getSystemService(PrintManager.class);
        ReflectionHelpers.setField(printManager, "mContext", stats);
        ReflectionHelpers.setField(printManager, "mService", Proxy.newProxyInstance(
                IPrintManager.class.getClassLoader(), new Class<?>[]{IPrintManager.class}, (proxy, method, args) -> {
                    System.arraycopy(args, 0, printed, 0, 2);    // print(name, adapter, ...)
                    return null;
                }));
        // Printing runs the activity's print path against both proxies.
        shadowOf(stats).clickMenuItem(R.id.action_print);
        // The job is named after the app, followed by " Document".
        assertEquals(stats.getString(R.string.app_name) + " Document", printed[0]);
        // The print manager wraps the adapter it is given; identity with the inner field proves
        // the page's adapter was the one printed.
        assertSame(pageAdapter, ReflectionHelpers.getField(printed[1], "mDocumentAdapter"));
    }

    @Test
    public void agencyPageShowsSilentRunResult() throws Exception {
        String balance = "Aktuelles Guthaben (netto)<span class=\"emphasis\">$12.34</span>";
        servePage("Shotshop", "c", balance);
        addAgency("Shotshop", "me", "secret", true);
        MainActivity main = startApp();
        // Clicking the first agency row records the intent that opens its page.
        MainActivityBase.agencyListView.performItemClick(null, 0, 0);
        stats = Robolectric.buildActivity(HTMLActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // the silent run's result reaches the page through the main looper
        long end = System.currentTimeMillis() + 30000;
        // Idles every 10 ms until a load is recorded, for at most 30 seconds; after that the
        // assertNotNull below fails the test.
        while (shadowOf(stats.webView).getLastLoadDataWithBaseURL() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        ShadowWebView.LoadDataWithBaseURL load = shadowOf(stats.webView).getLastLoadDataWithBaseURL();
        assertNotNull(load);
        assertEquals("https://photographer.shotshop.com", load.baseUrl);
        // The page data is exactly the served balance snippet.
        assertEquals(balance, load.data);
        // The agency page hides the top box that holds the chart controls.
        assertEquals(View.GONE, stats.findViewById(R.id.htmlTopBox).getVisibility());
    }
}
