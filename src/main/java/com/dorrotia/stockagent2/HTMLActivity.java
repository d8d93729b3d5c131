/*
 * Shows sales charts and agency pages inside a WebView. In statistics mode, onCreate wires up the
 * month, year, period, agency, sort and checkbox controls. Each of their listeners ends in
 * refreshChart, which reads the current selections and static settings, builds Google Charts data
 * rows and options as JavaScript text, and loads the generated HTML page. In single-agency mode,
 * loadSingleAgency waits for the agency update on a worker thread and then posts the agency's HTML
 * into the WebView. Flings step the month or year spinners, and their listeners call refreshChart
 * again; the static progress dialog doubles as the "load in progress" flag for those listeners.
 */
package com.dorrotia.stockagent2;

import app.accounts.Account;
import app.accounts.AgencySpinnerAdapter;
import app.core.CurrencyFormatter;
import app.core.DatabaseHolder;
import app.core.DateUtils;
import app.core.PreferencesHelper;
import stock.agency.StockRepository;
import androidx.core.view.GestureDetectorCompat;
import statistics.StockStatistics;

import com.dorrotia.stockagent2.helper.WebViewWithGestures;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Inherits the darkTheme flag used below to pick background colours and spinner drop-down layouts.
 */
public class HTMLActivity extends ThemedActivity {

    /**
     * These static fields belong to the class, not the instance, so chart type, period, sort order
     * and agency choice carry over into the next HTMLActivity opened in the same process.
     */
    public static int actionType = 1;       // 1 means single stock page, 2 means global statistics view
    /**
     * Shared by refreshChart, loadSingleAgency, the WebChromeClient and the spinner listeners.
     * While it is non-null and showing, the spinner listeners skip refreshChart so a second load
     * is not started on top of the current one.
     */
    public static ProgressDialog progressDialog = null;
    /**
     * -1 means unset, and the constructor then replaces it with 2. The options menu switches
     * between 2 and 3; 3 is also what selects the pie-specific statistics and title wording.
     */
    public static int chartType = -1;       // 1 means 3D pie, 2 means column, 3 means pie with hole
    /**
     * Position in the agency selector, restored with setSelection when the spinner is rebuilt in
     * onCreate; position 0 is the all-agencies entry.
     */
    public static int selectedAgencyPosition = 0;
    /**
     * -1 means unset and is replaced by the constructor. Value 1 gives daily rows for the selected
     * month, 2 gives monthly rows for the selected year; swipes, chart rows and the title all
     * branch on it.
     */
    public static int periodType = -1;
    /**
     * Cycled by the sort button and passed to StockStatistics.buildAgencyStatistics;
     * buildChartTitle turns it into the sort label.
     */
    public static int sortMode = 3;         // 1=by name, 2=ascending, 3=descending
    /**
     * -99 means unset, -1 means all agencies (global statistics), and any other value is an id
     * looked up from the selected agency name through StockAgency.getIdByKey.
     */
    public static int agencyId = -99;
    public WebViewWithGestures webView = null;
    public Account agency = null;
    /**
     * Localized text of the first selector entry; a selected name equal to it sets agencyId to -1
     * instead of being looked up.
     */
    public String allAgenciesLabel;
    public CheckBox byAgencyCheckBox = null;
    public CheckBox allAgenciesCheckBox = null;
    public Button sortButton = null;
    public TextView infoText = null;
    /**
     * Cleared in onCreate when the layout has no agency spinner, in which case the agency ListView
     * is used as the selector instead.
     */
    public boolean useSpinner = true;
    public Spinner yearSpinner = null;
    public Spinner monthSpinner = null;
    public ListView agencyListView = null;
    public Spinner agencySpinner = null;
    public AgencySpinnerAdapter agencyAdapter = null;

    // ------------------------------------------------------------------------------
    //
    public class FlingListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Advances the month spinner by one and wraps December into January of the next year.
         * Example: month position 11 with year position 2 of 5 becomes month 0 and year 3. At the
         * last year, a December swipe changes nothing. Spinner selection changes reach
         * refreshChart through the spinners' item listeners.
         */
        public final void nextMonth() {
            int monthPos = monthSpinner.getSelectedItemPosition();
            int yearPos = yearSpinner.getSelectedItemPosition();
            // Positions run 0..11 here because the month spinner is filled from a twelve-entry
            // month array.
            if (++monthPos > 11) {
                monthPos = 0;
                if (yearPos != yearSpinner.getCount() - 1)
                    yearPos++;
                else
                    return;                                 // at end
            }
            // The month is set before the year, and both only after the bounds check, so an
            // out-of-range step leaves both spinners untouched.
            monthSpinner.setSelection(monthPos);
            yearSpinner.setSelection(yearPos);
        }

        /**
         * Mirror of nextMonth: January wraps to December of the previous year. At year position 0
         * a January swipe does nothing.
         */
        private void previousMonth() {
            int monthPos = monthSpinner.getSelectedItemPosition();
            int yearPos = yearSpinner.getSelectedItemPosition();
            if (--monthPos < 0) {
                monthPos = 11;
                if (yearPos > 0)
                    yearPos--;
                else
                    return;                                 // at beginning
            }
            monthSpinner.setSelection(monthPos);
            yearSpinner.setSelection(yearPos);
        }

        /**
         * Steps to the next year entry. The year list is built in ascending order, so this moves
         * forward in time; at the last entry it returns without selecting anything.
         */
        public final void nextYear() {
            int yearPos = yearSpinner.getSelectedItemPosition();
            if (yearPos != yearSpinner.getCount() - 1)
                yearPos++;
            else
                return;                                 // at end
            yearSpinner.setSelection(yearPos);
        }

        /**
         * Steps one year back and stops at position 0, the first year in the list.
         */
        public final void previousYear() {
            int yearPos = yearSpinner.getSelectedItemPosition();
            if (yearPos > 0)
                yearPos--;
            else
                return;                                 // at beginning
            yearSpinner.setSelection(yearPos);
        }

        /**
         * Maps a one-finger fling to a period step. A horizontal fling moves by month when
         * periodType is 1 and by year otherwise. A vertical fling always moves by year. Returning
         * true consumes the gesture; false lets the WebView handle it as a normal scroll or zoom.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Either event can be null when the gesture started outside the view, so the distance
            // checks below would have nothing to compare.
            if (e1 == null || e2 == null) return false;
            // Multi-finger gestures are left to the WebView for pinch zoom.
            if(e1.getPointerCount() > 1 || e2.getPointerCount() > 1)
                return false;
            else {
                try {
                    // The paging slop from ViewConfiguration is multiplied by the screen density
                    // again, so the distance needed grows on denser screens. For example, a 16 px
                    // slop at density 2 needs more than 32 px of travel.
                    float metrics = getResources().getDisplayMetrics().density;
                    ViewConfiguration vc = ViewConfiguration.get(getApplicationContext());
                    final float slop = vc.getScaledPagingTouchSlop()*metrics;
                    // Five times the platform minimum fling speed is required, so slow drags that
                    // only scroll the chart do not change the period.
                    int velocity = vc.getScaledMinimumFlingVelocity();
                    velocity *= 5;          // make it a little less sensitive
                    // The horizontal tests come first, so a diagonal fling that passes both the
                    // horizontal and vertical thresholds counts as horizontal.
                    if ((e1.getX() - e2.getX() > slop) && (Math.abs(velocityX) > velocity)) {   // touch starts right and stops left
                        if(periodType == 1)
                            nextMonth();
                        else
                            nextYear();
                        return true;
                    } else if ((e2.getX() - e1.getX() > slop) && (Math.abs(velocityX) > velocity)) {    // touch starts left and moves right
                        if(periodType == 1)
                            previousMonth();
                        else
                            previousYear();
                        return true;
                    } else if ((e1.getY() - e2.getY() > slop) && (Math.abs(velocityY) > velocity)
                            && webView.getScrollY() >= webView.getScale()*(webView.getContentHeight() - webView.getHeight())) {    // upward swipe at the bottom of the page
                        previousYear();
                        return true;
                    } else if ((e2.getY() - e1.getY() > slop) && (Math.abs(velocityY) > velocity)) {    // downward swipe
                        nextYear();
                        return true;
                    }
                } catch (Exception e) {
                /* nothing */
                }
                return false;
            }
        }
    }

    /**
     * Rebuilds the whole chart page from the current selections. It first picks the chart type and
     * its base options. It then fills chartDataRows (the DataTable rows), chartParams (the options
     * object body), chartTotal and chartAverage from one of five paths. These are: global
     * per-agency or pie, global stacked daily, global stacked monthly, single-agency monthly, and
     * single-agency daily. Finally it adds the currency axis format and title, and loads the HTML
     * into the WebView. It needs the views created in the statistics branch of onCreate.
     */
    public final void refreshChart(){

        // Any dialog left from an earlier load is dismissed before the new one is stored, so only
        // one is ever referenced. The WebChromeClient dismisses the new one once page progress
        // reaches 99.
        if (progressDialog != null) progressDialog.dismiss();
        progressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_DARK);
        progressDialog.setMessage(getString(R.string.updating)+ " " + getString(R.string.three_dots));
        progressDialog.setIndeterminate(true);
        progressDialog.show();
        // Setup some variables used in all cases
        Integer height = webView.getHeight();
        height = height / 2;
        webView.setMinimumHeight(height);
        // For the ArrayAdapter used by the month spinner, the item id equals the position, so
        // adding one gives the month number. Example: position 2 gives 3, padded to "03" to match
        // the yyyy-MM date prefix used in queries.
        long month = monthSpinner.getSelectedItemId()+1;
        String monthSelected = String.valueOf(month);
        if(month < 10)
            monthSelected = "0" + monthSelected;
        String yearSelected = yearSpinner.getSelectedItem().toString();
        String chartParams = "";
        String typeName = "";
        // Chart types 1 and 3 both draw a Google PieChart and differ only in the option added:
        // is3D for 1, pieHole for 3.
        if(chartType == 1) { // 3D pie
            typeName = "PieChart";
            chartParams += "is3D: true, \n";
        }
        else
        if(chartType == 3) { // pie
            typeName = "PieChart";
            chartParams += "pieHole: 0.4, \n";
        }
        else
        if(chartType == 2) { // column
            typeName = "ComboChart";

            // the average is drawn as a line series that is excluded from the legend
            if(periodType == 1 && !byAgencyCheckBox.isChecked()) {
                // grey weekend bars on a separate axis in addition to the red average line
                chartParams += "bar: {groupWidth: \"95%\"}, \nseriesType: 'bars', \nseries: {0: {type: 'line', \n" +
                "lineWidth: 3, \ncolor: '#FF0000', \nvisibleInLegend: false, \nareaOpacity: 0},\n" +
                "1: {type: 'bar',\nlineWidth: 0,\ntargetAxisIndex: 2,\nvisibleInLegend: false,\nenableInteractivity: false,\ncolor: '#F2F2F2'}\n" +
                "},\n";
            } else {
                chartParams += "bar: {groupWidth: \"95%\"}, \nseriesType: 'bars', \nseries: {0: {type: 'line', \n" +
                        "lineWidth: 3, \ncolor: '#FF0000', \nvisibleInLegend: false, \nareaOpacity: 0},\n" +
                        "},\n";
            }
        }
        String chartDataRows = "";
        String chartTotal = "";
        String chartAverage = "";
        String chartTitle;

        //
        //--- sort out the cases ----------------------------------------------------------------------------------------------
        //
        if(agencyId == -1) {
            boolean isByAgency = byAgencyCheckBox.isChecked();
            String[] monthlyAgencyStats;
            if(periodType == 1) {
                // Per-agency totals come from StockStatistics when the by-agency box is checked or
                // the chart is a pie with a hole. With the box unchecked and a column or 3D pie
                // chart, the stacked per-day breakdown is built here from the database instead.
                if(isByAgency || chartType == 3) {
                    if(chartType == 2)
                        chartParams += "legend: { position: \"none\" }, \n";
                    else
                        chartParams += "legend: { position: 'right', maxLines: 4, textStyle: {color: 'black', fontSize: 11 } }, \n";
                    // The first flag is true only when per-agency or hole-pie output is wanted and
                    // the all-agencies box is unchecked. The next two flags are true only for the
                    // hole pie. The month argument is the zero-padded month number.
                    monthlyAgencyStats = StockStatistics.buildAgencyStatistics(
                            (chartType == 3 || isByAgency) && !allAgenciesCheckBox.isChecked(),
                            chartType==3, chartType==3, monthSelected, yearSelected, sortMode);
                } else {
                    //
                    // stacked daily sales per agency for the selected month:
                    //
                    chartParams += "isStacked: true, \nlegend: { position: 'top', maxLines: 4, textStyle: {color: 'black', fontSize: 11 } }, \n";
                    // All four slots start with the no-data text, so if the database is missing or
                    // has no rows, chartDataRows later equals the sentinel and the no-data page is
                    // shown.
                    monthlyAgencyStats = new String[4];
                    for(int cx = 0; cx < 4; cx++)
                        monthlyAgencyStats[cx] = "No data in database!";
                    HashMap<String, StockStatistics.AgencyValueMap> dailyTotals = new StockStatistics.MonthAgencyMap();
                    StockRepository database = DatabaseHolder.database;
                    if(database != null) {
                        // Sums daily_amount per formatted day and agency for rows whose daily_date
                        // starts with the selected year and month. The day is formatted as
                        // dd-mm-yyyy so it matches the first ten characters of the DateUtils day
                        // strings used as keys below.
                        Cursor cursor = database.agencyDb.queryRaw("SELECT strftime('%d-%m-%Y',`daily_date`) AS `Monat`,agency_id,SUM(daily_amount) as daily_amount from stock_amount where daily_date like '"
                                + yearSelected + "-" + monthSelected + "-%' GROUP BY Monat,agency_id");
                        // Rows are read in cursor order. A new per-agency map is started whenever
                        // the day label differs from the previous row's, and that map is stored
                        // under the day in dailyTotals.
                        if(cursor.getCount() > 0 && cursor.moveToFirst()) {
                            int agencyIndex = cursor.getColumnIndex("agency_id");
                            int amountIndex = cursor.getColumnIndex("daily_amount");
                            int dayIndex = cursor.getColumnIndex("Monat");
                            StockStatistics.AgencyValueMap dayTotals = null;
                            String currentDay = null;
                            do {
                                int rowAgencyId = cursor.getInt(agencyIndex);
                                double rowAmount = cursor.getDouble(amountIndex);
                                if(currentDay == null || !currentDay.contentEquals(cursor.getString(dayIndex))) {
                                    currentDay = cursor.getString(dayIndex);
                                    dayTotals = new StockStatistics.AgencyValueMap();
                                }
                                dayTotals.put(rowAgencyId, rowAmount);
                                dailyTotals.put(currentDay, dayTotals);
                            } while(cursor.moveToNext());
                        }
                        cursor.close();
                        if(dailyTotals.size() != 0) {
                            // ids of agencies with any sales, as ";id;" tokens
                            StringBuilder usedAgencies = new StringBuilder(";");
                            for (Map.Entry<String, StockStatistics.AgencyValueMap> dayEntry : dailyTotals.entrySet()) {
                                for (Map.Entry<Integer, Double> agencyTotal : dayEntry.getValue().entrySet()) {
                                    if (agencyTotal.getValue() != 0.0) {
                                        String key = ";" + agencyTotal.getKey() + ";";
                                        if (!usedAgencies.toString().contains(key))
                                            usedAgencies.append(key);
                                    }
                                }
                            }
                            // Column order comes from the shared agency adapter of
                            // MainActivityBase. If it is null, the slots keep the no-data text
                            // even though rows were found.
                            if(MainActivityBase.agencyAdapter != null) {
                                // every day of the month gets a zero entry for each used agency
                                HashMap<String, StockStatistics.AgencyValueMap> filledDays = new StockStatistics.MonthAgencyMap();
                                // The day strings are expected as "dd-MM-yyyy EEE". The first ten
                                // characters are used as the date key and characters 11–12 as the
                                // start of the weekday name.
                                List<String> daysOfMonth = DateUtils.getDaysOfMonth("01-" + monthSelected + "-" + yearSelected, "dd-MM-yyyy", "dd-MM-yyyy EEE");
                                for (String day : daysOfMonth) {
                                    StockStatistics.AgencyValueMap zeroTotals = new StockStatistics.AgencyValueMap();
                                    for(int agnIndex = 0; agnIndex < MainActivityBase.agencyAdapter.getCount(); agnIndex++) {
                                        Account a = MainActivityBase.agencyAdapter.getItem(agnIndex);
                                        if (usedAgencies.toString().contains(";" + a.agencyId + ";"))
                                            zeroTotals.put(a.agencyId, 0.0);
                                    }
                                    // Every day of the month gets a zero for each agency that sold
                                    // anything during the month. Days without sales therefore
                                    // still produce a full row with the same column count as the
                                    // header.
                                    filledDays.put(day.substring(0, 10), zeroTotals);
                                }
                                // Real totals then overwrite the zeros. A day key missing from
                                // filledDays is skipped rather than adding a row outside the
                                // month.
                                for (Map.Entry<String, StockStatistics.AgencyValueMap> dayEntry : dailyTotals.entrySet()) {
                                    StockStatistics.AgencyValueMap target = filledDays.get(dayEntry.getKey());
                                    if (target == null)
                                        continue;
                                    for (Map.Entry<Integer, Double> agencyTotal : dayEntry.getValue().entrySet())
                                        target.put(agencyTotal.getKey(), agencyTotal.getValue());
                                }
                                // The two empty colours line up with the Average and Weekend
                                // columns, followed by one colour per used agency in adapter order
                                // and white for the final blank-named column.
                                StringBuilder colors = new StringBuilder("colors: ['', '', ");
                                StringBuilder rows = new StringBuilder("['Agencies', 'Average', 'Weekend', ");
                                for(int agnIndex = 0; agnIndex < MainActivityBase.agencyAdapter.getCount(); agnIndex++) {
                                    Account a = MainActivityBase.agencyAdapter.getItem(agnIndex);
                                    if (usedAgencies.toString().contains(";" + a.agencyId + ";")) {
                                        rows.append("'").append(escapeJsString(a.getName())).append("',");
                                        colors.append("'").append(StockAgency.getColour(a.agencyId)).append("', ");
                                    }
                                }
                                // The header ends with a blank-named numeric column and an
                                // annotation role column, which holds the daily total label drawn
                                // above each stacked bar.
                                rows.append("' ', { role: 'annotation' }],\n");
                                colors.append("'#ffffff' ],");
                                double monthlyTotal = 0.0;
                                for (String day : daysOfMonth) {
                                    String dayKey = day.substring(0, 10);
                                    StockStatistics.AgencyValueMap dayTotals = filledDays.get(dayKey);
                                    if (dayTotals == null)
                                        continue;
                                    // A leading zero is dropped from the day label, so "05" is
                                    // shown as "5".
                                    String dayNumber = dayKey.substring(0, 2);
                                    if(dayNumber.startsWith("0"))
                                        dayNumber = dayNumber.substring(1, 2);
                                    String dd = day.substring(11, 13);
                                    // Only the first two characters of the weekday name are
                                    // compared with "Sa" and "Su"; the 1 or 0 result fills the
                                    // Weekend column that the grey bar series draws.
                                    String isWeekend = dd.compareTo("Sa") != 0 && dd.compareTo("Su") != 0 ? "0" : "1";
                                    // The average is not known until all days are summed, so a
                                    // placeholder is written and replaced after the loop.
                                    rows.append("['").append(dayNumber).append("', $$$AVERAGE$$$, ").append(isWeekend).append(", ");
                                    double dailyTotal = 0.0;
                                    for(int agnIndex = 0; agnIndex < MainActivityBase.agencyAdapter.getCount(); agnIndex++) {
                                        Account a = MainActivityBase.agencyAdapter.getItem(agnIndex);
                                        if (usedAgencies.toString().contains(";" + a.agencyId + ";")) {
                                            Double tempTotal = dayTotals.get(a.agencyId);
                                            double tempAmount = tempTotal == null ? 0.0 : tempTotal;
                                            // Mode 3 converts amounts with euroRate and mode 4
                                            // with poundRate; any other mode leaves them
                                            // unconverted. Each agency amount is formatted with
                                            // two decimals and a US locale, so the decimal
                                            // separator is always a dot in the JavaScript.
                                            if(CurrencyFormatter.currencyMode == 3)
                                                tempAmount /= CurrencyFormatter.euroRate;
                                            else if(CurrencyFormatter.currencyMode == 4)
                                                tempAmount /= CurrencyFormatter.poundRate;
                                            dailyTotal += tempAmount;
                                            rows.append(String.format(Locale.US, "%.2f", tempAmount)).append(", ");
                                        }
                                    }
                                    monthlyTotal += dailyTotal;
                                    rows.append("0.00000000001, ");
                                    // A zero day gets an empty annotation so no "0.00" label is
                                    // drawn on empty bars.
                                    if (dailyTotal != 0.0)
                                        rows.append("'").append(String.format(Locale.US, "%.2f", dailyTotal)).append("'");
                                    else
                                        rows.append("''");
                                    rows.append("],\n");
                                }
                                // The divisor is today's day of the month when the selected month
                                // is the current month, otherwise the number of days in the month.
                                // Example: a 450.00 total with today being the 15th gives an
                                // average of 30.00.
                                Calendar calendar = Calendar.getInstance();
                                int daysMaxPeriod = -1;
                                if(yearSelected.contentEquals(String.format("%d", calendar.get(Calendar.YEAR)))) {
                                    // The zero-padded month is reduced to its plain number before
                                    // comparing with Calendar.MONTH + 1, which is never padded.
                                    String monthNumber = monthSelected.substring(0, 1).contentEquals("0") ? monthSelected.substring(1, 2) : monthSelected;
                                    if(monthNumber.contentEquals(String.format("%d", calendar.get(Calendar.MONTH) + 1)))
                                        daysMaxPeriod = calendar.get(Calendar.DAY_OF_MONTH);
                                }
                                if(daysMaxPeriod == -1)
                                    daysMaxPeriod = DateUtils.getMaxDayOfMonth(yearSelected, monthSelected);
                                double average = monthlyTotal / daysMaxPeriod;
                                // The same average value replaces every row's placeholder, so the
                                // red line is flat across the month.
                                monthlyAgencyStats[0] = rows.toString().replace("$$$AVERAGE$$$", String.format(Locale.US, "%.2f", average));
                                monthlyAgencyStats[1] = colors.toString();
                                // Slot 2 holds the total and slot 3 the average, each formatted
                                // with the currency symbol of the active mode: euro sign after,
                                // pound or dollar sign before.
                                if(CurrencyFormatter.currencyMode == 3)
                                    monthlyAgencyStats[2] = String.format(Locale.US, "%.2f\u20ac", monthlyTotal);
                                else if(CurrencyFormatter.currencyMode == 4)
                                    monthlyAgencyStats[2] = String.format(Locale.US, "\u00A3%.2f", monthlyTotal);
                                else
                                    monthlyAgencyStats[2] = String.format(Locale.US, "$%.2f", monthlyTotal);
                                if(CurrencyFormatter.currencyMode == 3)
                                    monthlyAgencyStats[3] = String.format(Locale.US, "%.2f\u20ac", average);
                                else if(CurrencyFormatter.currencyMode == 4)
                                    monthlyAgencyStats[3] = String.format(Locale.US, "\u00A3%.2f", average);
                                else
                                    monthlyAgencyStats[3] = String.format(Locale.US, "$%.2f", average);
                            }
                        }
                    }
                }
            } else {
                if(isByAgency || chartType == 3) {
                    if(chartType == 2)
                        chartParams += "legend: { position: \"none\" }, \n";
                    else
                        chartParams += "legend: { position: 'right', maxLines: 4, textStyle: {color: 'black', fontSize: 11 } }, \n";
                    // Same call as the daily case, but the empty month string asks for the whole
                    // selected year.
                    monthlyAgencyStats = StockStatistics.buildAgencyStatistics(
                            (chartType == 3 || isByAgency) && !allAgenciesCheckBox.isChecked(),
                            chartType==3, chartType==3, "", yearSelected, sortMode);
                } else {
                    chartParams += "isStacked: true, \nlegend: { position: 'top', maxLines: 4, textStyle: {color: 'black', fontSize: 11 } }, \n";
                    // Without per-agency or hole-pie output, the yearly view is the stacked
                    // month-by-month breakdown from StockStatistics.
                    monthlyAgencyStats = StockStatistics.buildMonthlyStatistics(this, yearSelected);
                }
            }
            // Each slot is read only if the returned array is long enough; a missing slot leaves
            // the empty default. Slot 1 is appended to the chart options, so it must be option
            // text such as a colours entry.
            if(monthlyAgencyStats.length > 0) {
                chartDataRows = monthlyAgencyStats[0];
            }
            if(monthlyAgencyStats.length > 1) {
                chartParams  += monthlyAgencyStats[1];
            }
            if(monthlyAgencyStats.length > 2) {
                chartTotal = monthlyAgencyStats[2];
            }
            if(monthlyAgencyStats.length > 3) {
                chartAverage  = monthlyAgencyStats[3];
            }
            // The padded month number becomes the month part of the title; buildChartTitle uses it
            // only for the daily period.
            chartTitle = monthSelected;
        } else {
            //
            // here is the case for a specific agency (not global statistics):
            //
            String[] agencyStats;
            // For column charts both flags are cleared, and the code below adds an Average column
            // (and, for days, a Weekend column) exactly when a flag is false. For pie charts the
            // flags stay true and those columns are left out.
            boolean showAverage = true, showWeekend = true;
            if(chartType == 2) {
                showAverage = false;
                showWeekend = false;
                chartParams += "isStacked: true, \nlegend: { position: \"none\" }, \n";
            } else
                chartParams += "legend: { position: 'right', maxLines: 4, textStyle: {color: 'black', fontSize: 11 } }, \n";

            // Monthly values for one agency over the selected year. One row per month is built
            // from totals keyed by month label, each with an annotation and a style colour.
            if(periodType == 2) {
                //
                // monthly values:
                //
                String chartColour = "";
                String preString = "['Month', ";
                if(showAverage == false)
                    preString += "'Average', ";
                String postString = "'Sales', { role: 'annotation' }, { role: 'style'}";
                preString += postString + "],\n";
                String[] monthStrings = new String[4];
                for(int cx = 0; cx < 4; cx++)
                    monthStrings[cx] = "No data in database!";
                StockStatistics.LabelTotalMap dailyToTotalMap = new StockStatistics.LabelTotalMap();
                StockRepository database = DatabaseHolder.database;
                if(database != null) {
                    // Type 5 with an empty month is passed to loadMonthlyTotals, which fills
                    // dailyToTotalMap with the agency's totals for the selected year.
                    int type = 5;
                    database.loadMonthlyTotals(dailyToTotalMap, type, agencyId, "", yearSelected);

                    if(dailyToTotalMap.size() != 0) {
                        double monthlyTotal = 0.0;
                        double monthlyTotal12 = 0.0;

                        //
                        // the average only counts months from the statistics start date on
                        //
                        String firstSalesDate = PreferencesHelper.getPrefs().getString("statistics_start_date", "");
                        if(firstSalesDate.isEmpty())
                            firstSalesDate = "2014-08-01";
                        String firstStatYear = DateUtils.getYear(firstSalesDate, "yyyy-MM-dd");
                        boolean isStartYear = firstStatYear.contentEquals(yearSelected);
                        int startingMonth = -1;
                        // Only in the start year is the first month restricted. The comparison
                        // below treats startingMonth as a 1-based month number.
                        if(isStartYear)
                            startingMonth = DateUtils.parseMonth(firstSalesDate, "yyyy-MM-dd");
                        List<String> monthsToCheck = DateUtils.getMonthNames("MM");
                        for (String dailyDate : monthsToCheck) {
                            Double tempTotal = dailyToTotalMap.get(dailyDate);
                            double tempAmount = tempTotal == null ? 0.0 : tempTotal;
                            // The first two characters of each month label become the row label,
                            // with a leading zero removed, and are later parsed as the month
                            // number.
                            dailyDate = dailyDate.substring(0, 2);
                            if(dailyDate.startsWith("0"))
                                dailyDate = dailyDate.substring(1, 2);

                            // use currency rate:
                            if(CurrencyFormatter.currencyMode == 3)
                                tempAmount /= CurrencyFormatter.euroRate;
                            else if(CurrencyFormatter.currencyMode == 4)
                                tempAmount /= CurrencyFormatter.poundRate;
                            String tempTotalString = String.format(Locale.US, "%.2f", tempAmount);

                            String ss = "['" + dailyDate + "', ";
                            preString += ss;
                            if (showAverage == false) {
                                preString += "$$$AVERAGE$$$, ";
                            }
                            preString += tempTotalString;
                            // A zero month gets empty annotation and style entries, so it shows no
                            // label and keeps the default series colour; other months are coloured
                            // with the agency's colour.
                            if(tempAmount == 0.0) {
                                preString += ", '', ''],\n";
                            } else {
                                preString += ", '";
                                preString += tempTotalString;
                                preString += "', ";
                                preString += "'";
                                preString += StockAgency.getColour(agencyId);
                                preString += "'],\n";
                            }
                            monthlyTotal += tempAmount;
                            // In the start year, only months from startingMonth on add to
                            // monthlyTotal12. In any other year it simply tracks the running
                            // total.
                            if(isStartYear) {
                                if(Integer.parseInt(dailyDate) >= startingMonth)
                                    monthlyTotal12 += tempAmount;
                            } else
                                monthlyTotal12 = monthlyTotal;
                        }
                        Calendar calendar = Calendar.getInstance();
                        int currentYear = calendar.get(Calendar.YEAR);
                        // The divisor counts months up to the current month in the current year,
                        // and all 12 months otherwise.
                        int curMonth = 12;
                        if(yearSelected.contentEquals(String.format("%d", currentYear)))
                            curMonth = calendar.get(Calendar.MONTH) + 1;    // Calendar months are 0-11
                        int daysMaxPeriod;
                        // Example: start month 8 in a past start year gives 12 − 7 = 5 months
                        // (August to December), and monthlyTotal12 holds only those months.
                        if(isStartYear)
                            daysMaxPeriod = curMonth - (startingMonth-1);
                        else {
                            // Outside the start year, counting starts at month 1, which also feeds
                            // the "from ... to ..." text below.
                            startingMonth = 1;
                            daysMaxPeriod = curMonth;
                        }
                        //
                        // calculate average:
                        //
                        if (showAverage == false) {
                            // The placeholder exists only for column charts, so for pies this
                            // replace finds nothing.
                            preString = preString.replace("$$$AVERAGE$$$", String.format(Locale.US, "%.2f", (monthlyTotal12 / daysMaxPeriod)));
                        }
                        //
                        // finalise JSON string preString:
                        //
                        agencyStats = new String[4];
                        // chartColour stays empty here, so nothing is appended to the chart
                        // options from slot 1 on this path.
                        agencyStats[0] = preString;
                        agencyStats[1] = chartColour;
                        agencyStats[2] = "";
                        if(CurrencyFormatter.currencyMode == 3)
                            agencyStats[2] = String.format(Locale.US, "%.2f\u20ac", monthlyTotal);
                        else if(CurrencyFormatter.currencyMode == 4)
                            agencyStats[2] = String.format(Locale.US, "\u00A3%.2f", monthlyTotal);
                        else
                            agencyStats[2] = String.format(Locale.US, "$%.2f", monthlyTotal);
                        //
                        // add avg and number of months:
                        //
                        agencyStats[3] = "";
                        if(CurrencyFormatter.currencyMode == 3)
                            agencyStats[3] = String.format(Locale.US, "%.2f\u20ac", (monthlyTotal12 / daysMaxPeriod));
                        else if(CurrencyFormatter.currencyMode == 4)
                            agencyStats[3] = String.format(Locale.US, "\u00A3%.2f", (monthlyTotal12 / daysMaxPeriod));
                        else
                            agencyStats[3] = String.format(Locale.US, "$%.2f", (monthlyTotal12 / daysMaxPeriod));

                        Resources res  = getResources();
                        // The average gets a month range, such as "from <first month> to <current
                        // month>", or a single month when both ends are the same month.
                        if(startingMonth != curMonth)
                            agencyStats[3] = agencyStats[3] + " " + res.getString(R.string.from_month)+" " +DateUtils.getMonthName(this, startingMonth) +
                                    " " + res.getString(R.string.to_month)+" " +DateUtils.getMonthName(this, curMonth);
                        else
                            agencyStats[3] = agencyStats[3] + " " + res.getString(R.string.in_month)+" " +DateUtils.getMonthName(this, startingMonth);
                    }
                    else{
                        // When the database returns nothing, the no-data sentinel array is used,
                        // which switches the page to the no-data HTML.
                        agencyStats = monthStrings;
                    }
                }
                else{
                    agencyStats = monthStrings;
                }
                chartTitle = monthSelected;
            } else {

                //
                // daily values for the month:
                //
                String[] monthStrings = new String[4];
                for(int cx = 0; cx < 4; cx++)
                    monthStrings[cx] = "No data in database!";
                StockStatistics.LabelTotalMap dailyToTotalMap = new StockStatistics.LabelTotalMap();
                StockRepository database = DatabaseHolder.database;
                if(database != null) {
                    int type = 4;
                    // Type 4 with the selected month is passed to loadMonthlyTotals, filling the
                    // map keyed by day for this agency.
                    database.loadMonthlyTotals(dailyToTotalMap, type, agencyId, monthSelected, yearSelected);
                    if(dailyToTotalMap.size() != 0) {
                        String preString = "['Day', ";
                        String chartColour = "";
                        if(showAverage == false)
                            preString += "'Average', ";
                        if(showWeekend == false)
                            preString += "'Weekend', ";
                        preString += "'Sales', { role: 'annotation' }, { role: 'style'}],\n";
                        double monthlyTotal = 0;
                        List<String> daysOfMonth = DateUtils.getDaysOfMonth("01-" + monthSelected + "-" + yearSelected, "dd-MM-yyyy", "dd-MM-yyyy EEE");	// day.month.year
                        for (String dailyDate : daysOfMonth) {
                            // The first ten characters of the DateUtils day string must match the
                            // keys written by loadMonthlyTotals. Days missing from the map count
                            // as zero.
                            String dayKey = dailyDate.substring(0, 10);
                            Double tempTotal = dailyToTotalMap.get(dayKey);
                            double tempAmount = tempTotal == null ? 0.0 : tempTotal;
                            String dayNumber = dayKey.substring(0, 2);
                            if(dayNumber.startsWith("0"))
                                dayNumber = dayNumber.substring(1, 2);
                            // use currency rate:
                            if(CurrencyFormatter.currencyMode == 3)
                                tempAmount /= CurrencyFormatter.euroRate;
                            else if(CurrencyFormatter.currencyMode == 4)
                                tempAmount /= CurrencyFormatter.poundRate;
                            String tempTotalString = String.format(Locale.US, "%.2f", tempAmount);

                            String ss = "['" + dayNumber + "', ";
                            preString += ss;
                            if (showAverage == false)
                                preString += "$$$AVERAGE$$$, ";
                            // The weekend flag column is written only when the header gained the
                            // 'Weekend' column, so the row width always matches the header.
                            if (showWeekend == false) {
                                String dd = dailyDate.substring(11, 13);
                                String isWeekend = "0";
                                if (dd.compareTo("Sa") == 0 || dd.compareTo("Su") == 0)
                                    isWeekend = "1";
                                ss = isWeekend + ", ";
                                preString += ss;
                            }
                            preString += tempTotalString;
                            if(tempAmount == 0.0) {
                                preString += ", '', ''],\n";
                            } else {
                                preString += ", '";
                                preString += tempTotalString;
                                preString += "', ";
                                preString += "'";
                                preString += StockAgency.getColour(agencyId);
                                preString += "'],\n";
                            }
                            monthlyTotal += tempAmount;
                        }
                        Calendar calendar = Calendar.getInstance();
                        int curYear = calendar.get(Calendar.YEAR);
                        int curMonth = -1;
                        // The divisor is today's day of the month when the selected month is the
                        // current one, otherwise the number of days in the month. Example: a
                        // 300.00 total in a 30-day past month gives 10.00.
                        if(yearSelected.contentEquals(String.format("%d", curYear))) {
                            curMonth = calendar.get(Calendar.MONTH) + 1;    // Calendar months are 0-11
                            String monthNumber = monthSelected.startsWith("0") ? monthSelected.substring(1) : monthSelected;
                            if(monthNumber.contentEquals(String.format("%d", curMonth )))
                                curMonth = calendar.get(Calendar.DAY_OF_MONTH);
                            else
                                curMonth = -1;
                        }
                        if(curMonth == -1)
                            curMonth = DateUtils.getMaxDayOfMonth(yearSelected, monthSelected);
                        int daysMaxPeriod = curMonth;
                        //
                        // calculate average:
                        //
                        if(showAverage == false) {
                            // Every row's average placeholder gets the same value, drawing a flat
                            // line for column charts.
                            preString = preString.replace("$$$AVERAGE$$$", String.format(Locale.US, "%.2f", (monthlyTotal / daysMaxPeriod)));
                        }
                        //
                        // finalise JSON string preString:
                        //
                        agencyStats = new String[4];
                        agencyStats[0] = preString;
                        agencyStats[1] = chartColour;
                        agencyStats[2] = "";
                        if(CurrencyFormatter.currencyMode == 3)
                            agencyStats[2] = String.format(Locale.US, "%.2f\u20ac", monthlyTotal);
                        else if(CurrencyFormatter.currencyMode == 4)
                            agencyStats[2] = String.format(Locale.US, "\u00A3%.2f", monthlyTotal);
                        else
                            agencyStats[2] = String.format(Locale.US, "$%.2f", monthlyTotal);
                        //
                        // add avg:
                        //
                        agencyStats[3] = "";
                        if(CurrencyFormatter.currencyMode == 3){
                            agencyStats[3] = String.format(Locale.US, "%.2f\u20ac", (monthlyTotal / daysMaxPeriod));
                        }
                        else if(CurrencyFormatter.currencyMode == 4) {
                            agencyStats[3] = String.format(Locale.US, "\u00A3%.2f", (monthlyTotal / daysMaxPeriod));
                        }
                        else
                            agencyStats[3] = String.format(Locale.US, "$%.2f", (monthlyTotal / daysMaxPeriod));
                    }
                    else{
                        agencyStats = monthStrings;
                    }
                }
                else{
                    agencyStats = monthStrings;
                }
                chartTitle = monthSelected;
            }

            // Copies the agency result slots into the shared page variables, exactly as the global
            // branch does.
            if(agencyStats.length > 0) {
                chartDataRows = agencyStats[0];
            }
            if(agencyStats.length > 1) {
                chartParams  += agencyStats[1];
            }
            if(agencyStats.length > 2) {
                chartTotal = agencyStats[2];
            }
            if(agencyStats.length > 3) {
                chartAverage  = agencyStats[3];
            }
        }
        //
        // add currency to chart params
        //
        int currencyMode = CurrencyFormatter.currencyMode;
        // The axis format follows the currency mode. Any mode other than 3 or 4 falls through the
        // default label into the dollar format.
        switch(currencyMode) {
            default: 
            case 2:
                chartParams += "vAxis: {minValue: 0, format:'$#.##'}, \n";
                break;
            case 3:
                chartParams += "vAxis: {minValue: 0, format:'#.##\u20ac'}, \n";		// euro
                break;
            case 4:
                chartParams += "vAxis: {minValue: 0, format:'\u00A3#.##'}, \n";     // pound
                break;
        }
        //
        // finish and output the data (chartDataRows) and title/properties (chartParams):
        //
        chartTitle = buildChartTitle(chartTitle, yearSelected, chartTotal, chartAverage);
        infoText.setText(chartTitle);
        // The title is escaped before being placed inside single quotes in the options object, so
        // quotes or angle brackets in agency names or localized strings cannot end the JavaScript
        // string.
        chartParams = "title: '" + escapeJsString(chartTitle) + "'," + chartParams;
        Date todayDate = new Date();
        SimpleDateFormat sdf2 = new SimpleDateFormat("d/M/yyyy", Locale.US);
        String currentDateString = sdf2.format(todayDate);
        String formattedHTML = "";
        // The no-data page is chosen only when the data rows are exactly the sentinel text;
        // partial or empty rows still go to the chart page.
        if(chartDataRows.contentEquals("No data in database!")) {
            //
            // create no data in db HTML:
            //
            String noDataText = getString(R.string.noValidDataInDB);
            // Both branches end inside an open div, the date div or the no-data div, which the
            // shared tail below closes.
            formattedHTML = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" " +
                    "\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n" +
                    "<html>\n" +
                    "  <head>\n" +
                    "  </head>\n" +
                    "  <body>\n" +
                    "    <div style=\"position:absolute; top:2px; left:10px;\">" + currentDateString + "</div>\n" +
                    "    <div style=\"position:absolute; top:50px; left:50px; font-weight: bold; font-size:1.5em\">" + noDataText;
        } else {
            //
            // regular processing of all data:
            //
            formattedHTML = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" " +
                    "\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n" +
                    "<html>\n" +
                    "  <head>\n" +
                    "    <script type=\"text/javascript\" src=\"https://www.google.com/jsapi\"></script>\n" +
                    "    <script type=\"text/javascript\">\n" +
                    "      google.load(\"visualization\", \"1\", {packages:[\"corechart\"]});\n" +
                    "      google.setOnLoadCallback(drawChart);\n" +
                    "      function drawChart() {\n" +
                    "        var data = google.visualization.arrayToDataTable([\n" +
                chartDataRows +
                    "        ]);\n" +
                    "        var options = {\n" +
                chartParams +
                "           annotations: {\n" +
                "             alwaysOutside: true,\n" +
                "             highContrast: false,\n" +
                "             textStyle: {\n" +
                "                italic: true,\n" +
                "                color: '#222222',\n" +
                "             }\n" +
                "           },\n" +
                    "           chartArea:{left:\"4%\", width:\"96%\",height:\"75%\"}\n" +
                    "        };\n" +
                    "        var chart = new google.visualization." + typeName + "(document.getElementById('chart_element'));\n" +
                    "        chart.draw(data, options);\n" +
                    "      }\n" +
                    "    </script>\n" +
                    "  </head>\n" +
                    "  <body>\n" +
                    "    <div id=\"chart_element\" style=\"position:absolute; top:20px; width: 100%; height: " + height.toString() + "px;\"></div>\n" +
                    "    <div style=\"position:absolute; top:2px; left:10px;\">" + currentDateString;
        }
        //
        // and finish all the cases:
        //
        formattedHTML += "</div>\n" +
                "    <div style=\"position:absolute; top:2px; right:10px; font-weight: bold;\">\u00a9 StockAgent, www.vendor.example " + yearSelected + "</div>\n" +
                "  </body>\n" +
                "</html>\n";
        //
        // use the translated label for the average series:
        //
        formattedHTML = formattedHTML.replace("'Average'", "'" + getString(R.string.average) + "'");
        try {
            // Any exception from loading the page is swallowed; the progress dialog is then left
            // for the WebChromeClient or the next refresh to dismiss.
            webView.loadDataWithBaseURL("http://www.google.com", formattedHTML, "text/html", "UTF-8", "");
        } catch (Exception e) {
            /* nothing */
        }
    }

    //  Constructor to fill in default values
    public HTMLActivity(){
        if (-1 == chartType){
            chartType = 2; // column
        }
        if(-99 == agencyId) {
            agencyId = -1;
        }
        if(-1 == periodType){
            periodType = 1; // 1 means daily, 2 means monthly.
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.activity_html);

            ActionBar actionBar = getActionBar();
            if (actionBar != null)
                actionBar.setDisplayHomeAsUpEnabled(true); // this is backwards key arrow in action bar

            allAgenciesLabel = getString(R.string.allAgencies);

            webView = findViewById(R.id.html_content);
            WebSettings webSettings = webView.getSettings();
            webSettings.setSaveFormData(true);
            // JavaScript must be enabled because the chart page is drawn by the Google Charts
            // script. Wide viewport with overview mode fits the page width to the screen.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setSupportZoom(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setDomStorageEnabled(true);
            // Gestures reach FlingListener through the WebView subclass, which lets swipes change
            // the period while the page is displayed.
            webView.setGestureDetector(new GestureDetectorCompat(this, new FlingListener()));
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    super.onProgressChanged(view, progress);
                    // Dismissing at 99 percent or more ends the loading state, and setting the
                    // field to null lets the spinner listeners refresh again.
                    if (progressDialog != null) {
                        if(progress >= 99) {
                            try {
                                progressDialog.dismiss();
                            } catch (Exception e) {
                                /* nothing */
                            }
                            progressDialog = null;
                        }
                    }
                }
            });
            final Activity activity = this;
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    Toast.makeText(activity, "Error:\n" + description, Toast.LENGTH_SHORT).show();
                }
            });

            // Without extras, only the WebView is set up and no content is loaded.
            Bundle extra = getIntent().getExtras();
            if (extra == null)
                return;

            // A missing "action" key gives 0 from Bundle.getInt, which matches neither case and
            // leaves the page empty.
            actionType = extra.getInt("action");

            switch(actionType) {
                case 2:
                    setTitle(getString(R.string.statistics));
                    infoText = findViewById(R.id.textInfo);
                    agencySpinner = findViewById(R.id.spinnerStatsAgency);
                    // Layouts without the agency spinner provide a list view instead, and
                    // useSpinner records which one the selector code must use.
                    if(agencySpinner == null) {
                        useSpinner = false;
                        agencyListView = findViewById(R.id.listViewStatsAgency);
                    }
                    //
                    // apply the theme to the top box and top frame:
                    //
                    RelativeLayout r = findViewById(R.id.htmlTopBox);
                    if(r != null)
                        r.setBackgroundColor(darkTheme ? 0xFF292929 : 0xFFF9F9F9);
                    r = findViewById(R.id.htmlTopFrame);
                    if(r != null)
                        r.setBackgroundColor(darkTheme ? 0xFF292929 : 0xFFF9F9F9);
                    //
                    // set up and populate month spinner:
                    //
                    Date todayDate = new Date();
                    SimpleDateFormat sdf2 = new SimpleDateFormat("M");
                    String monthNumber = sdf2.format(todayDate);
                    // SimpleDateFormat "M" gives the current month as 1–12, so decrementing it
                    // yields the 0-based spinner position.
                    int mm = Integer.parseInt(monthNumber);
                    mm--;   // spinner positions start at 0
                    monthSpinner = findViewById(R.id.spinnerMonth);
                    ArrayAdapter<CharSequence> monthAdapter = ArrayAdapter.createFromResource(this,
                            R.array.month_array, android.R.layout.simple_spinner_item);
                    monthAdapter.setDropDownViewResource(darkTheme ? R.layout.simple_spinner_item_dark : R.layout.simple_spinner_item_light);
                    // The initial selection is set right after the adapter, before the listener is
                    // attached.
                    monthSpinner.setAdapter(monthAdapter);
                    if(mm >= 0)
                        monthSpinner.setSelection(mm);
                    monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // While a load is running, selection changes do not start another
                            // refresh.
                            if (progressDialog != null && progressDialog.isShowing()){
                                return; // Don't try to load this if we are already loading.
                            }
                            refreshChart();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                    // The month spinner is hidden in monthly mode but keeps its selection, so
                    // switching back to daily reuses the chosen month.
                    if(periodType == 1)
                        monthSpinner.setVisibility(View.VISIBLE);
                    else
                        monthSpinner.setVisibility(View.INVISIBLE);

                    yearSpinner = findViewById(R.id.spinnerYear);
                    int startingYear = 2014;
                    ArrayList<String> list = new ArrayList<String>();
                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
                    dataAdapter.setDropDownViewResource(darkTheme ? R.layout.simple_spinner_item_dark : R.layout.simple_spinner_item_light);
                    dataAdapter.setNotifyOnChange(true);
                    //
                    // years from the first statistics year up to the current year
                    //
                    String currentYear = (new SimpleDateFormat("yyyy")).format(todayDate);
                    boolean complete = false;
                    int nextYear = startingYear;
                    // Adds one entry per year from the fixed starting year up to and including the
                    // current year, as formatted by SimpleDateFormat "yyyy". The last entry is
                    // therefore the current year, which is then selected.
                    while(!complete) {
                        String yearName = String.format("%d", nextYear++);
                        if(yearName.compareTo(currentYear) == 0)
                            complete = true;
                        dataAdapter.add(yearName);
                    }
                    yearSpinner.setAdapter(dataAdapter);
                    int selected = dataAdapter.getPosition(currentYear);
                    if(selected >= 0)
                        yearSpinner.setSelection(selected);
                    yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            if (progressDialog != null && progressDialog.isShowing()){
                                return; // Don't try to load this if we are already loading.
                            }
                            refreshChart();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });

                    // daily and monthly radio button handling
                    View.OnClickListener allRadioListener = new View.OnClickListener() {
                        // The radio button is identified by comparing its text with the localized
                        // monthly and daily strings. A button with any other text leaves
                        // periodType as it is but still refreshes.
                        public void onClick(View view) {
                            String selected = ((RadioButton) view).getText().toString();
                            if (selected.contentEquals(getString(R.string.monthly))) {
                                periodType = 2;
                                monthSpinner.setVisibility(View.INVISIBLE);
                            } else if (selected.contentEquals(getString(R.string.daily))) {
                                periodType = 1;
                                monthSpinner.setVisibility(View.VISIBLE);
                            }
                            refreshChart();
                        }
                    };

                    RadioButton rb = findViewById(R.id.radioButtonDaily);
                    // The radio buttons are checked to match the static periodType, which may
                    // carry over from an earlier instance.
                    if(periodType == 1)
                        rb.setChecked(true);
                    RadioButton rb2 = findViewById(R.id.radioButtonMonthly);
                    if(periodType == 2)
                        rb2.setChecked(true);
                    rb.setOnClickListener(allRadioListener);
                    rb2.setOnClickListener(allRadioListener);
                    //
                    // set up global/specific agency stats selector:
                    //
                    byAgencyCheckBox = findViewById(R.id.checkBoxByAgency);
                    // The by-agency box only makes sense for all agencies, so it is visible only
                    // while agencyId is -1.
                    byAgencyCheckBox.setVisibility(agencyId == -1 ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
                    View.OnClickListener byAgencyListener = new View.OnClickListener() {
                        public void onClick(View view) {
                            // The sort button and the all-agencies box apply only to global
                            // per-agency statistics, so they are visible only when both conditions
                            // hold. This rule is repeated in every listener that changes either
                            // condition.
                            sortButton.setVisibility(agencyId == -1 && byAgencyCheckBox.isChecked() ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
                            allAgenciesCheckBox.setVisibility(agencyId == -1 && byAgencyCheckBox.isChecked() ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
                            refreshChart();
                        }
                    };
                    byAgencyCheckBox.setOnClickListener(byAgencyListener);
                    allAgenciesCheckBox = findViewById(R.id.checkBoxAllAgencies);
                    allAgenciesCheckBox.setVisibility(agencyId == -1 && byAgencyCheckBox.isChecked() ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
                    View.OnClickListener allAgenciesListener = new View.OnClickListener() {
                        public void onClick(View view) {
                            refreshChart();
                        }
                    };
                    allAgenciesCheckBox.setOnClickListener(allAgenciesListener);
                    //
                    // set up sort button:
                    //
                    sortButton = findViewById(R.id.buttonSortAgencies);
                    sortButton.setVisibility(agencyId == -1 && byAgencyCheckBox.isChecked() ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
                    View.OnClickListener sortListener = new View.OnClickListener() {
                        public void onClick(View view) {
                            // Cycles the sort mode as 2 → 3 → 1 → 2; mode 1 or any unexpected
                            // value moves to 2.
                            switch(sortMode)
                            {
                                // 1=by name, 2=ascending, 3=descending (cycle through)
                                case 2:
                                    sortMode = 3;
                                    break;
                                case 3:
                                    sortMode = 1;
                                    break;
                                default:
                                    sortMode = 2;
                                    break;
                            }
                            refreshChart();
                        }
                    };
                    sortButton.setOnClickListener(sortListener);
                    //
                    // populate selector:
                    //
                    ArrayList<String> agencyNames = new ArrayList<String>();
                    {
                        // The all-agencies label comes first, so position 0 always maps to
                        // agencyId -1. Agency names follow in the order of MainActivityBase's
                        // adapter, skipping null accounts and null names.
                        agencyNames.add(allAgenciesLabel);
                        for(int agnIndex = 0; agnIndex < MainActivityBase.agencyAdapter.getCount(); agnIndex++) {
                            Account a = MainActivityBase.agencyAdapter.getItem(agnIndex);
                            if(a != null) {
                                String a_name = a.getName();
                                if (a_name != null)
                                    agencyNames.add(a_name);
                            }
                        }
                    }
                    if(agencyAdapter == null) {
                        if(useSpinner == true) {
                            agencyAdapter = new AgencySpinnerAdapter(this, R.layout.spinner_item_agency, R.id.editspinner_agency_name, agencyNames);
                            agencySpinner.setAdapter(agencyAdapter);
                            if (selectedAgencyPosition != -1) {
                                // Restores the stored position with animation. The listener is
                                // attached afterwards.
                                agencySpinner.setSelection(selectedAgencyPosition, true);
                            }
                            agencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    // The position is stored statically for the next onCreate. The
                                    // name is mapped back to an id through StockAgency.getIdByKey,
                                    // so the selector relies on agency names matching the keys
                                    // StockAgency knows.
                                    selectedAgencyPosition = position;
                                    String selected = (String) parent.getItemAtPosition(position);
                                    if (selected.contentEquals(allAgenciesLabel))
                                        agencyId = -1;
                                    else {
                                        agencyId = StockAgency.getIdByKey(selected);
                                        // Choosing a specific agency unchecks by-agency, since
                                        // per-agency breakdowns exist only in the global view.
                                        byAgencyCheckBox.setChecked(false); /* false for specific agency */
                                    }
                                    byAgencyCheckBox.setVisibility(agencyId == -1 ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
                                    allAgenciesCheckBox.setVisibility(agencyId == -1 && byAgencyCheckBox.isChecked() ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
                                    sortButton.setVisibility(agencyId == -1 && byAgencyCheckBox.isChecked() ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
                                    refreshChart();
                                }
                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {
                                }
                            });
                        } else {
                            agencyAdapter = new AgencySpinnerAdapter(this, R.layout.spinner_item_agency, agencyNames);
                            agencyListView.setAdapter(agencyAdapter);
                            agencyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                                {
                                    selectedAgencyPosition = position;
                                    // The list is told to redraw its rows after the selected
                                    // position is stored, before the chart refresh.
                                    agencyAdapter.notifyDataSetChanged();
                                    String selected = (String) parent.getItemAtPosition(position);
                                    if (selected.contentEquals(allAgenciesLabel)) {
                                        agencyId = -1;
                                    }
                                    else {
                                        agencyId = StockAgency.getIdByKey(selected);
                                        byAgencyCheckBox.setChecked(false); /* false for specific agency */
                                    }
                                    byAgencyCheckBox.setVisibility(agencyId == -1 ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
                                    allAgenciesCheckBox.setVisibility(agencyId == -1 && byAgencyCheckBox.isChecked() ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
                                    sortButton.setVisibility(agencyId == -1 && byAgencyCheckBox.isChecked() ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
                                    refreshChart();
                                }
                            });
                        }
                    }
                    break;

                case 1:
                    // single agency page: hide the statistics controls

                    RelativeLayout frame = findViewById(R.id.htmlTopFrame);
                    if(frame != null)
                        frame.setVisibility(View.GONE);
                    frame = findViewById(R.id.htmlListFrame);
                    if(frame != null)
                        frame.setVisibility(View.GONE);
                    frame = findViewById(R.id.htmlTopBox);
                    if(frame != null)
                        frame.setVisibility(View.GONE);
                    LinearLayout bottomLayout = findViewById(R.id.bottomLayout);
                    if(bottomLayout != null)
                        bottomLayout.setVisibility(View.GONE);

                    loadSingleAgency(extra);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the agency by the "agencyID" extra and returns silently if none matches. Otherwise it
     * shows a progress dialog and starts the agency's update. A worker thread waits on updateTask,
     * and the page load is posted to the UI thread once it finishes. The page is the agency's
     * subtitle HTML, with StockAgency's website for that agency as the base URL.
     */
    public final void loadSingleAgency(Bundle extra){
        agency = MainActivityBase.findAgency(extra.getInt("agencyID"));
        if (agency == null) { return; }
        setTitle(getString(R.string.app_name) + " - " + agency.getName());
        if (progressDialog != null) progressDialog.dismiss();
        progressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_DARK);
        progressDialog.setMessage(getString(R.string.updating)+ " " + agency.getName() + " " + getString(R.string.three_dots));
        progressDialog.setIndeterminate(true);
        progressDialog.show();
        // startUpdate must run before the thread starts, because the thread blocks on
        // agency.updateTask.
        agency.startUpdate(true);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocking on the update result happens off the UI thread. Failures or
                    // interruptions are ignored, so the page is still loaded from whatever
                    // subtitle the agency holds.
                    agency.updateTask.get();
                } catch (Exception e) {/* nothing */}
                if (agency != null) {
                    // View.post runs the load on the UI thread, where WebView calls must be made.
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            String url = StockAgency.getWebsite(agency.agencyId);
                            String data = agency.subtitle;
                            webView.loadDataWithBaseURL(url, data, "text/html", "UTF-8", "");
                        }
                    });
                }
            }
        });
        t.start();
    }

    /**
     * Builds the title in this order: the period word (or the plain sales word for hole pies),
     * then forSpace, the agency name or all-agencies label, inSpace, and month/year for daily or
     * the year alone for monthly. A parenthesis follows with the total, the average and a suffix.
     * The suffix is per-agency with the sort label when by-agency is checked, per-agency for hole
     * pies, and otherwise per-day or per-month.
     */
    public final String buildChartTitle(String monthSelected, String yearSelected, String chartTotal, String chartAverage) {
        String chartTitle;
        if(chartType == 3) { //pie
            chartTitle = "";
            chartTitle += getString(R.string.Sales);
        } else {
            if(periodType == 1)
                //
                // detail case: day
                //
                chartTitle = "" + getString(R.string.DailySales);
            else
            if(periodType == 2)
                //
                // global case: month
                //
                chartTitle = "" + getString(R.string.MonthlySales);
            else
                chartTitle = "";
        }
        chartTitle += " ";
        chartTitle += getString(R.string.forSpace);
        chartTitle += " ";
        // A specific agency is named through StockAgency.getKey rather than the account's display
        // name.
        if(agencyId == -1)
            chartTitle += getString(R.string.allAgencies);
        else
            chartTitle += StockAgency.getKey(agencyId);
        chartTitle += " ";
        chartTitle += getString(R.string.inSpace);
        chartTitle += " ";
        if(periodType == 1)
            chartTitle += monthSelected + "/" + yearSelected;
        else
            chartTitle += yearSelected;
        String space = " ";
        // Reads the by-agency checkbox directly, so this method needs the statistics views from
        // onCreate.
        boolean isByAgency = byAgencyCheckBox.isChecked();
        chartTitle += space + "(" + getString(R.string.total) + " " + chartTotal + ", " + getString(R.string.average) + " " + chartAverage + " ";
        if(isByAgency) {
            chartTitle += getString(R.string.perAgency) + ", ";
            switch(sortMode)
            {
                // 1=by name, 2=ascending, 3=descending (cycle through)
                case 2:
                    chartTitle += getString(R.string.sortedAscending);
                    break;
                case 3:
                    chartTitle += getString(R.string.sortedDescending);
                    break;
                default:
                    chartTitle += getString(R.string.sortedByName);
                    break;
            }
        }
        else
        if(chartType == 3)
            chartTitle += getString(R.string.perAgency);
        else
        if(periodType == 1)
            chartTitle += getString(R.string.perDay);
        else
            chartTitle += getString(R.string.perMonth);
        chartTitle += ")";
        return chartTitle;
    }

    private static String escapeJsString(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '<': sb.append("\\x3c"); break;
                case '>': sb.append("\\x3e"); break;
                case '&': sb.append("\\x26"); break;
                default:
                    if (c < 0x20 || c == 0x2028 || c == 0x2029)
                        sb.append(String.format(Locale.US, "\\u%04x", (int) c));
                    else
                        sb.append(c);
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * Constant aliases for the menu ids that switch between the hole pie and the column chart.
     */
    private static final int ID_MENU_CHART_TYPE_PIE = R.id.action_global_pie;
    private static final int ID_MENU_CHART_TYPE_COLUMN = R.id.action_global_column;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.html, menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Each menu title is rewrapped in a span coloured with the theme's text colour, so
            // items stay readable on both light and dark themes.
            SpannableString s = new SpannableString(menu.getItem(i).getTitle().toString());
            s.setSpan(new ForegroundColorSpan(ThemedActivity.getTextColor()), 0, s.length(), 0);
            item.setTitle(s);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // The WebView is hidden and the static dialog is dismissed and cleared, so a later
        // instance does not find a dialog tied to this finished activity and skip its refreshes.
        webView.setVisibility(View.GONE);
        if (progressDialog != null) progressDialog.dismiss();
        progressDialog = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar up arrow enabled in onCreate simply closes this activity.
            case android.R.id.home:
                finish();
                return true;
            case ID_MENU_CHART_TYPE_PIE:
                // The pie menu entry selects type 3, the pie with a hole, which also switches the
                // global statistics to per-agency data.
                chartType = 3;
                refreshChart();
                return true;
            case ID_MENU_CHART_TYPE_COLUMN:
                chartType = 2;
                refreshChart();
                return true;
            case R.id.action_print: { // print
                PrintManager printManager = (PrintManager) this
                        .getSystemService(Context.PRINT_SERVICE);
                if (null == printManager) {
                    return true;
                }
                // returns null when webview is not ready
                PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();
                if (null == printAdapter) {
                    return true;
                }
                printManager.print(getString(R.string.app_name) + " Document", printAdapter,
                        new PrintAttributes.Builder().build());
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Printing is offered in both modes. The chart type entries are shown only in the
        // statistics view, where refreshChart's controls exist.
        menu.findItem(R.id.action_print).setVisible(true);
        menu.findItem(ID_MENU_CHART_TYPE_PIE).setVisible(actionType == 2);
        menu.findItem(ID_MENU_CHART_TYPE_COLUMN).setVisible(actionType == 2);
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // No extra state is saved: chart type, period, sort order and agency choice live in the
        // static fields rather than in the bundle.
        super.onSaveInstanceState(outState);
    }
}
