/*
 * Date helpers for the UI and the preferences. They format a Date for the device locale, list the
 * days of a month and the month names, and pull the month or year out of a date string. Parse
 * failures are caught. getDaysOfMonth and getMaxDayOfMonth then work from the current date held by
 * a fresh Calendar, and getYear falls back to the text itself.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DateUtils {

    /**
     * Returns "" without saving when PreferencesHelper has not been initialised. Otherwise it
     * stores the current time twice, as localized date-and-time text and as epoch millis, then
     * writes it to the log.
     */
    public static String saveLastUpdateDate(Context context, String textToLog) {

        if (PreferencesHelper.prefs == null)
            return "";

        Calendar cal = Calendar.getInstance();
        // Seconds are cleared so the stored millis and the minute-precision text agree to the
        // minute; milliseconds are left as they are.
        cal.set(Calendar.SECOND, 0);
        Date d = cal.getTime();
        String dateTime = formatLocalized(context, d, true, true);

        SharedPreferences.Editor editor = PreferencesHelper.prefs.edit();
        editor.putString("dateOfLastUpdate", dateTime);
        editor.putLong("dateOfLastUpdateLong", d.getTime());
        editor.apply();

        StockLogger.getInstance().writeLog("*** Saved date " + textToLog + ": " + dateTime, true, "green");

        return dateTime;
    }

    /**
     * Lists as many consecutive days as the parsed date's month has, starting at the parsed day
     * rather than the 1st. Day 15 of a 30-day month yields 30 strings, and the last 14 fall in the
     * next month. An empty sourceFormat defaults to dd-MM-yyyy, and an empty outputFormat reuses
     * sourceFormat.
     */
    public static List<String> getDaysOfMonth(String forThisMonth, String sourceFormat, String outputFormat) {
        List<String> dates = new ArrayList<>();
        if (sourceFormat.isEmpty()) sourceFormat = "dd-MM-yyyy";
        SimpleDateFormat form = new SimpleDateFormat(sourceFormat);
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(form.parse(forThisMonth));
        } catch (ParseException e) {
            // On a parse failure cal keeps the current time, so the list starts today.
            e.printStackTrace();
        }
        if (outputFormat.isEmpty()) outputFormat = sourceFormat;
        // The output is formatted in English, unlike the parser, which uses the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat(outputFormat, Locale.ENGLISH);

        int numDaysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int i = 0; i < numDaysInMonth; i++) {
            dates.add(sdf.format(cal.getTime()));
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }

        return dates;
    }

    public static List<String> getMonthNames(String outputFormat) {
        List<String> months = new ArrayList<>();

        SimpleDateFormat form = new SimpleDateFormat("dd-MM-yyyy");
        Calendar cal = Calendar.getInstance();
        try {
            // The count starts from the 1st of January, so adding one month at a time never clips
            // a day. Names use the default locale.
            cal.setTime(form.parse("01-01-2014"));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        SimpleDateFormat sdf = new SimpleDateFormat(outputFormat);
        for (int i = 0; i < 12; i++) {
            months.add(sdf.format(cal.getTime()));
            cal.add(Calendar.MONTH, 1);
        }

        return months;
    }

    /**
     * month and year are numeric text joined into a 01-MM-yyyy date; month 4 gives 30. If the date
     * fails to parse, the current month's length is returned.
     */
    public static int getMaxDayOfMonth(String year, String month) {
        int result;

        SimpleDateFormat form = new SimpleDateFormat("dd-MM-yyyy");
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(form.parse("01-" + month + "-" + year));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        result = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        return result;
    }

    public static String formatDateTime(Context context, Date dt) {

        return formatLocalized(context, dt, true, true);
    }

    /**
     * Uses the locale's SHORT date pattern, plus a time pattern of HH:mm, or h:mm a when the
     * locale name begins with en. The result is time only, date only, or both joined by " - ".
     * Both flags false also gives date and time.
     */
    public static String formatLocalized(Context context, Date dt, boolean date, boolean time) {

        Locale locale = context.getResources().getConfiguration().locale;

        String pattern = ((SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, locale)).toPattern();
        String timePattern = "HH:mm";
        String localeName = locale.toString();
        if (localeName.substring(0, 2)
                .compareToIgnoreCase("en") == 0)
            timePattern = "h:mm a";

        SimpleDateFormat format;
        if (!date && time)
            format = new SimpleDateFormat(timePattern, locale);
        else if (date && !time)
            format = new SimpleDateFormat(pattern, locale);
        else
            format = new SimpleDateFormat(pattern + " - " + timePattern, locale);

        return format.format(dt);
    }

    /**
     * Returns the month of dateText as 1-12.
     */
    public static int parseMonth(String dateText, String pattern) {

        // dateText must match pattern, because there is no fallback when parsing fails.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        Date date = null;
        try {
            date = sdf.parse(dateText);
        } catch (ParseException e) {
        }

        SimpleDateFormat monthFormat = new SimpleDateFormat("M");

        return Integer.parseInt(monthFormat.format(date));
    }

    /**
     * month is 1-based.
     */
    public static String getMonthName(Context context, int month) {

        Calendar cal = Calendar.getInstance();
        // The day is set to 1 before the month so that, when run on the 31st, picking a 30-day
        // month does not roll into the following one.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.MONTH, month - 1);

        Locale locale = context.getResources().getConfiguration().locale;
        // The month name comes from the device's configured locale.
        SimpleDateFormat format = new SimpleDateFormat("MMMM", locale);

        return format.format(cal.getTime());
    }

    /**
     * Returns the four-digit year of dateText when it parses with pattern.
     */
    public static String getYear(String dateText, String pattern) {

        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        Date date = null;
        try {
            date = sdf.parse(dateText);
        } catch (ParseException e) {
        }

        if(date == null) // unparseable: fall back to the leading characters
            return dateText.substring(0, 3);

        SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");

        return yearFormat.format(date);
    }
}
