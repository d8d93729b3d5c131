/*
 * Turns stored daily stock amounts into chart-ready strings for a statistics view. The monthly
 * method runs a raw SQL sum grouped by month and agency, gives every month label a zero for each
 * agency that had a nonzero amount, and then writes one row per month. The per-agency method loads
 * totals per agency and adds zeros for adapter agencies. It sorts them with one of the shared
 * comparators and writes one row per agency plus pie slice colours. Both read the global database
 * holder, the agency adapter and the currency mode, and return four strings that start as a
 * no-data message.
 */
package statistics;

import app.accounts.Account;
import app.core.CurrencyFormatter;
import app.core.DatabaseHolder;
import app.core.DateUtils;
import app.core.PreferencesHelper;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;

import com.dorrotia.stockagent2.MainActivityBase;
import com.dorrotia.stockagent2.R;
import com.dorrotia.stockagent2.StockAgency;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import stock.agency.StockRepository;

public class StockStatistics {

    /**
     * Orders map entries by their Double value, smallest first; buildAgencyStatistics picks it
     * when orderMode is 2.
     */
    public static final Comparator<Map.Entry<?, Double>> ascendingByValue = new Comparator<Map.Entry<?, Double>>() {
        public int compare(Map.Entry<?, Double> o1, Map.Entry<?, Double> o2) {
            return o1.getValue().compareTo(o2.getValue());
        }
    };

    /**
     * Orders map entries by their Double value, largest first; chosen when orderMode is 3.
     */
    public static final Comparator<Map.Entry<?, Double>> descendingByValue = new Comparator<Map.Entry<?, Double>>() {
        public int compare(Map.Entry<?, Double> o1, Map.Entry<?, Double> o2) {
            return o2.getValue().compareTo(o1.getValue());
        }
    };

    /**
     * Casts each key to Integer, so it only suits maps keyed by agency id, and compares the agency
     * key text ignoring case; this is the default order for any other orderMode.
     */
    public static final Comparator<Map.Entry<?, Double>> byAgencyName = new Comparator<Map.Entry<?, Double>>() {
        public int compare(Map.Entry<?, Double> o1, Map.Entry<?, Double> o2) {
            return StockAgency.getKey((Integer) o1.getKey()).compareToIgnoreCase(StockAgency.getKey((Integer) o2.getKey()));
        }
    };

    /**
     * Named HashMap types used as values here: agency id to amount, and month label to a
     * per-agency map.
     */
    public static class AgencyValueMap extends HashMap<Integer, Double> {}
    public static class LabelTotalMap extends HashMap<String, Double> {}
    public static class MonthAgencyMap extends HashMap<String, AgencyValueMap> {}

    /**
     * Returns the data rows under a header row, the colours line, the formatted year total, and
     * the formatted period average followed by a month range text; any early return leaves all
     * four slots as the no-data message.
     */
    public static String[] buildMonthlyStatistics(Context context, String year) {
        String[] result = new String[4];
        for (int i = 0; i < 4; i++) {
            result[i] = "No data in database!";
        }

        MonthAgencyMap monthAgencyMap = new MonthAgencyMap();

        String monthlySql;

        StockRepository repository = DatabaseHolder.database;

        if (repository == null)
            return result;

        // the year is placed inside an SQL string literal, so its quotes are escaped
        monthlySql = "SELECT strftime('%m-%Y',`daily_date`) AS `Monat`,agency_id,SUM(daily_amount) as daily_amount from stock_amount ";
        // Keeps rows whose daily_date begins with the given year and a dash, so the year must have
        // the same form as the date column's year part.
        monthlySql += "where daily_date like '" + String.valueOf(year).replace("'", "''") + "-%-%' ";
        monthlySql += "GROUP BY Monat,agency_id";

        if (monthlySql != null) {
            Cursor monthlyCursor = repository.agencyDb.queryRaw(monthlySql);

            if (monthlyCursor.getCount() > 0) {
                if (monthlyCursor.moveToFirst()) {

                    int nFieldAgencyId = monthlyCursor.getColumnIndex("agency_id");
                    int nFieldAmount = monthlyCursor.getColumnIndex("daily_amount");
                    int nFieldMonth = monthlyCursor.getColumnIndex("Monat");

                    String month = null;
                    AgencyValueMap agencyValueMap = null;

                    // Rows of one month are expected to arrive next to each other: a new month
                    // label starts a fresh map, and putting the same map again for each row of
                    // that month changes nothing.
                    do {
                        int agencyId = monthlyCursor.getInt(nFieldAgencyId);
                        double dailyAmount = monthlyCursor.getDouble(nFieldAmount);

                        // create new map, if month changes
                        if (month == null || !month.contentEquals((monthlyCursor.getString(nFieldMonth)))) {
                            month = monthlyCursor.getString(nFieldMonth);
                            agencyValueMap = new AgencyValueMap();
                        }
                        agencyValueMap.put(agencyId, dailyAmount);

                        monthAgencyMap.put(month, agencyValueMap);

                    } while (monthlyCursor.moveToNext());
                }
            }

            monthlyCursor.close();
        }

        if (monthAgencyMap.size() == 0)
            return result;

        // the following code sequence creates possible zero values for all dates and all selected agencies in statistics

        StringBuilder existing = new StringBuilder(";");

        for (Map.Entry<String, AgencyValueMap> row : monthAgencyMap.entrySet()) {

            AgencyValueMap agencyValues = row.getValue();

            for (Map.Entry<Integer, Double> val : agencyValues.entrySet()) {
                Integer agencyId = val.getKey();
                Double amount = val.getValue();

                if (amount != 0)
                    if (existing.toString().contains(";" + agencyId + ";") == false)
                        existing.append(";" + agencyId + ";");
            }
        }

        if (MainActivityBase.agencyAdapter == null)
            return result;

        // The cast assumes DateUtils returns an ArrayList; each month label gets a zero for every
        // adapter agency found in existing, so months without data still produce a row.
        ArrayList<String> labelDateList = (ArrayList<String>) DateUtils.getMonthNames("M");
        MonthAgencyMap completeMap = new MonthAgencyMap();

        for (String element : labelDateList) {

            AgencyValueMap agencyValueMapNew = new AgencyValueMap();

            for (int i = 0; i < MainActivityBase.agencyAdapter.getCount(); i++) {
                Account account = MainActivityBase.agencyAdapter.getItem(i);

                if (existing.toString().contains(";" + account.agencyId + ";")) {
                    agencyValueMapNew.put(account.agencyId, (double) 0);
                }

            }
            completeMap.put(element, agencyValueMapNew);

        }

        for (Map.Entry<String, AgencyValueMap> row : monthAgencyMap.entrySet()) {
            if (row == null)
                continue;

            String monthYear = row.getKey();

            if (monthYear == null)
                continue;

            // A key of 03, a dash and the year becomes 03 and then 3, matching the month labels
            // without a leading zero; a key whose month has no label is skipped.
            String month = monthYear.substring(0, 2);

            if (month.startsWith("0"))
                month = month.substring(1, 2);

            AgencyValueMap monthValues = completeMap.get(month);

            if (monthValues == null)
                continue;

            AgencyValueMap agencyValues = row.getValue();

            for (Map.Entry<Integer, Double> val : agencyValues.entrySet()) {
                int agencyId = val.getKey();
                double amount = val.getValue();

                monthValues.put(agencyId, amount);
            }
        }

        // Colours start with an empty entry and end with white, so they sit beside the header's
        // Average column, one column per listed agency, and the trailing blank column.
        StringBuilder colors = new StringBuilder("colors: ['', ");
        StringBuilder header = new StringBuilder("['Agencies', 'Average', ");

        for (int i = 0; i < MainActivityBase.agencyAdapter.getCount(); i++) {
            Account account = MainActivityBase.agencyAdapter.getItem(i);
            if (existing.toString().contains(";" + account.agencyId + ";")) {
                header.append("'").append(account.getName()).append("', ");
                colors.append("'").append(StockAgency.getColour(account.agencyId)).append("', ");
            }
        }

        header.append("' ', { role: 'annotation' }],\n");
        colors.append("'#ffffff' ],");

        // calculate average value for statistics page

        String fromDate = PreferencesHelper.getPrefs().getString("statistics_start_date", "");
        // An unset preference falls back to a fixed start date.
        if (fromDate.isEmpty())
            fromDate = "2014-08-01";

        int startMonth;
        double yearTotal = 0;
        double periodTotal = 0;
        double valueMonth;
        boolean bPeriod = true;
        int countMonth = 0;

        // Only when the start date lies in the requested year are months before its month left out
        // of periodTotal; otherwise startMonth is unused.
        bPeriod = DateUtils.getYear(fromDate, "yyyy-MM-dd").contentEquals(year);      // check if the start date's year matches the selected year
        if (bPeriod)
            startMonth = DateUtils.parseMonth(fromDate, "yyyy-MM-dd");
        else
            startMonth = -1;

        for (String el : labelDateList) {
            AgencyValueMap monthValues = completeMap.get(el);

            if (monthValues == null)
                continue;

            // The average is unknown until all months are summed, so a placeholder is written now
            // and replaced below.
            header.append("['").append(el).append("', $$$AVERAGE$$$, ");

            valueMonth = 0;
            for (int i = 0; i < MainActivityBase.agencyAdapter.getCount(); i++) {
                Account account = MainActivityBase.agencyAdapter.getItem(i);
                if (existing.toString().contains(";" + account.agencyId + ";")) {
                    Double amount = monthValues.get(account.agencyId);
                    if (amount == null)
                        amount = (double) 0;
                    // Sales currency-sensitive

                    if (CurrencyFormatter.currencyMode == 3)
                        amount = amount / CurrencyFormatter.euroRate;
                    else if (CurrencyFormatter.currencyMode == 4)
                        amount = amount / CurrencyFormatter.poundRate;

                    valueMonth = valueMonth + amount;

                    // Locale.US keeps the decimal point a dot on any device locale, which the
                    // array text needs.
                    header.append(String.format(Locale.US, "%.2f", amount)).append(", ");
                }
            }

            yearTotal = yearTotal + valueMonth;

            // Outside the start year, periodTotal just follows yearTotal, so the average spans the
            // whole year.
            if (bPeriod) {
                if (Integer.parseInt(el) >= startMonth)
                    periodTotal = periodTotal + valueMonth;
            } else
                periodTotal = yearTotal;

            header.append("0.00000000001, ");   // for correct presentation of chart

            // The annotation column carries the month total as text, or stays empty when the month
            // sums to zero.
            if (valueMonth != 0) {
                header.append("'").append(String.format(Locale.US, "%.2f", valueMonth)).append("'");
            } else {
                header.append("''");
            }

            header.append("],\n");
        }

        // calculate average value for statistics page

        int monthNumFirst = 1;
        int monthNumLast;

        int monthCountCurrentYear;
        String yearActual;
        Calendar cal;
        cal = Calendar.getInstance();
        yearActual = String.format("%d", cal.get(Calendar.YEAR));
        monthCountCurrentYear = 12;

        // For the current year only months up to now count; Calendar.MONTH is zero-based, hence
        // the plus one.
        if (year.contentEquals(yearActual))
            monthCountCurrentYear = cal.get(Calendar.MONTH) + 1;    // (0 .. 11)

        if (bPeriod) {
            monthNumFirst = startMonth;
            monthNumLast = monthCountCurrentYear;
            // With startMonth 4 and the ninth month as last, countMonth is 9 - 3 = 6, the months
            // from 4 to 9 inclusive.
            countMonth = monthNumLast - (monthNumFirst - 1);
        } else {
            monthNumLast = monthCountCurrentYear;
            countMonth = monthCountCurrentYear;
        }

        String headerContent = header.toString();
        // Every row gets the same average, periodTotal divided by countMonth.
        headerContent = headerContent.replace("$$$AVERAGE$$$", String.format(Locale.US, "%.2f", (periodTotal / countMonth)));

        result[0] = headerContent;
        result[1] = colors.toString();

        // Mode 3 shows the amount with a trailing euro sign, mode 4 with a leading pound sign, any
        // other mode with a dollar sign, matching the rate divisions above.
        result[2] = CurrencyFormatter.currencyMode == 3 ? String.format(Locale.US, "%.2f€", yearTotal) : CurrencyFormatter.currencyMode == 4 ? String.format(Locale.US, "£%.2f", yearTotal) : String.format(Locale.US, "$%.2f", yearTotal);

        result[3] = CurrencyFormatter.currencyMode == 3 ? String.format(Locale.US, "%.2f€", (periodTotal / countMonth)) :
                CurrencyFormatter.currencyMode == 4 ? String.format(Locale.US, "£%.2f", (periodTotal / countMonth)) : String.format(Locale.US, "$%.2f", (periodTotal / countMonth));

        Resources res = context.getResources();
        // show time period for data evaluation --> "from month <x> to month <y>"
        if (monthNumFirst != monthNumLast) {
            result[3] += " " + res.getString(R.string.from_month) + " " + DateUtils.getMonthName(context, monthNumFirst) + " " + res.getString(R.string.to_month) + " " + DateUtils.getMonthName(context, monthNumLast);
        } else {
            result[3] += " " + res.getString(R.string.in_month) + " " + DateUtils.getMonthName(context, monthNumFirst);
        }

        return result;
    }

    /**
     * Returns the rows with their header, the pie slice colours, the formatted total, and the
     * formatted average per counted agency, which is empty when none is counted; early returns
     * leave the no-data message.
     */
    public static String[] buildAgencyStatistics(boolean skipZeroValues, boolean skipNegativeValues, boolean withPie, String labelDate, String year, int orderMode) {
        String[] result = new String[4];

        for (int i = 0; i < 4; i++) {
            result[i] = "No data in database!";
        }

        AgencyValueMap agencyMap = new AgencyValueMap();

        if (DatabaseHolder.database == null)
            return result;

        // An empty labelDate loads with mode 3 and no label, otherwise mode 2 with the given
        // label.
        if (labelDate.isEmpty()) {
            DatabaseHolder.database.loadDailyTotals(agencyMap, 3, "", year);
        } else {
            DatabaseHolder.database.loadDailyTotals(agencyMap, 2, labelDate, year);
        }

        if (agencyMap.size() == 0)
            return result;

        if (MainActivityBase.agencyAdapter == null)
            return result;

        // the following code sequence creates possible zero values for all selected agencies in statistics

        // Iterieren über alle beim User ausgewählten Agenturen
        for (int i = 0; i < MainActivityBase.agencyAdapter.getCount(); i++) {
            Account account = MainActivityBase.agencyAdapter.getItem(i);

            // Adds zeros so every adapter agency appears even without stored totals.
            if (agencyMap.containsKey(account.agencyId) == false) {
                agencyMap.put(account.agencyId, (double) 0);
            }
        }

        StringBuilder header;
        // The pie form drops the Average column, and its placeholder is removed from each row
        // below.
        if (withPie)
            header = new StringBuilder("['Agency', 'Sales', { role: 'annotation' }, { role: 'style' }],\n");
        else
            header = new StringBuilder("['Agency', 'Average', 'Sales', { role: 'annotation' }, { role: 'style' }],\n");

        StringBuilder pieSlices = new StringBuilder();
        double totalPieSaleAgencies = 0;    // summarizes all Agencies values in piechart
        int countAgencies = 0;

        Set<Map.Entry<Integer, Double>> set = agencyMap.entrySet();
        ArrayList<Map.Entry<Integer, Double>> sortedList = new ArrayList<>(set);
        Comparator<Map.Entry<?, Double>> comparator;

        switch (orderMode) {
            case 3:
                comparator = descendingByValue;
                break;

            case 2:
                comparator = ascendingByValue;
                break;

            default:
                comparator = byAgencyName;
                break;
        }

        Collections.sort(sortedList, comparator);

        for (Map.Entry<Integer, Double> mapEntry : sortedList) {

            int agencyId = mapEntry.getKey();

            boolean bFound = false;

            // test if agency number is selected
            for (int i = 0; i < MainActivityBase.agencyAdapter.getCount() && !bFound; i++) {
                Account account = MainActivityBase.agencyAdapter.getItem(i);
                if (agencyId == account.agencyId) {
                    bFound = true;
                }
            }

            // take it, otherwise skip it
            if (!bFound)
                continue;

            String title = StockAgency.getKey(agencyId);

            double valueAgencyAmount = mapEntry.getValue();

            // When skipZeroValues is set, zero amounts are dropped before they are counted.
            if (skipZeroValues && valueAgencyAmount == 0)
                continue;

            // Sales currency-sensitive
            if (CurrencyFormatter.currencyMode == 3)
                valueAgencyAmount = valueAgencyAmount / CurrencyFormatter.euroRate;
            else if (CurrencyFormatter.currencyMode == 4)
                valueAgencyAmount = valueAgencyAmount / CurrencyFormatter.poundRate;

            // Negative amounts are left out before they add to the total, the count and the
            // slices, so the slice indices stay those of the emitted rows.
            if (skipNegativeValues) {   // 0 is always valid
                // Zero passes this check, so zero rows are still emitted unless skipZeroValues
                // dropped them.
                if (valueAgencyAmount < 0)
                    continue;
            }

            totalPieSaleAgencies = totalPieSaleAgencies + valueAgencyAmount;

            String itemAmount = String.format(Locale.US, "%.2f", valueAgencyAmount);
            String colour = StockAgency.getColour(agencyId);
            // The slice index is countAgencies before the increment, so two kept rows give 0:
            // {color: 'a'},1: {color: 'b'}, in row order.
            pieSlices.append(countAgencies + ": {color: '").append(colour).append("'},");
            countAgencies++;

            header.append("['").append(title).append("', $$$AVERAGE$$$, ").append(itemAmount);

            // A zero amount leaves the annotation and style columns empty, so it shows no label or
            // colour.
            if (valueAgencyAmount == 0)
                header.append(", '', ''],\n");
            else
                header.append(", '").append(itemAmount).append("', '").append(colour).append("'],\n");
        }

        if (countAgencies > 0) {
            // Wraps the entries in a slices object only when there are any; otherwise result[1]
            // stays empty.
            pieSlices = new StringBuilder("slices: {" + pieSlices + "},");
        }

        String headerResult = header.toString();

        // The pie form removes the placeholder with its separator, the bar form writes the average
        // over counted agencies into every row.
        if (withPie)
            headerResult = headerResult.replace("$$$AVERAGE$$$, ", "");
        else
            headerResult = headerResult.replace("$$$AVERAGE$$$, ", String.format(Locale.US, "%.2f, ", totalPieSaleAgencies / countAgencies));

        result[0] = headerResult;

        result[1] = pieSlices.toString();

        result[2] = CurrencyFormatter.currencyMode == 3 ? String.format(Locale.US, "%.2f€", totalPieSaleAgencies) : CurrencyFormatter.currencyMode == 4 ? String.format(Locale.US, "£%.2f", totalPieSaleAgencies) : String.format(Locale.US, "$%.2f", totalPieSaleAgencies);

        result[3] = "";

        // With no counted agency result[3] stays empty.
        if (countAgencies != 0)
            result[3] = CurrencyFormatter.currencyMode == 3 ? String.format(Locale.US, "%.2f€", totalPieSaleAgencies / countAgencies) :
                    CurrencyFormatter.currencyMode == 4 ? String.format(Locale.US, "£%.2f", totalPieSaleAgencies / countAgencies) :
                            String.format(Locale.US, "$%.2f", totalPieSaleAgencies / countAgencies);

        return result;
    }


}
