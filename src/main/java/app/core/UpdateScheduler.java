/*
 * Arms AlarmManager broadcasts to StockAgentAppWidget: a one-off initial update, an auto update at
 * a time the caller picks, and a daily update at 23:50. Each alarm uses its own action and request
 * code (2, 0 and 1), so they do not replace one another; from API 23 on they are exact and allowed
 * while idle. scheduleAutoUpdate records the next time, logs it and re-arms the 23:50 alarm, while
 * cancelAutoUpdate removes only the auto alarm. getUpdateIntervalMillis turns the interval
 * preference for the current charging and wifi state into milliseconds.
 */
package app.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dorrotia.stockagent2.StockAgentAppWidget;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class UpdateScheduler {

    public Calendar nextUpdate = null;
    public boolean			alarmSet = false;
    /**
     * Set after the first initial update is armed; while true, scheduleInitialUpdate does nothing.
     */
    public static boolean initialUpdateDone;

    public UpdateScheduler () {
        StockLogger.getInstance().writeLog("Alarm initialisiert!", true, "red");
    }

    public static void scheduleInitialUpdate(Context context, int delayMillis) {

        if (initialUpdateDone) {
            return;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MILLISECOND, delayMillis);

        Intent intent = new Intent("STOCKAGENTNX_WIDGET_INITIAL_UPDATE");
        intent.setClass(context, StockAgentAppWidget.class);
        // FLAG_CANCEL_CURRENT drops any earlier pending intent for this action and code before
        // making a new one.
        PendingIntent sender = PendingIntent.getBroadcast(context, 2, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
        }
        else {
            am.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
        }

        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        String nextUpdateText = formatter.format(calendar.getTime());
        StockLogger.getInstance().writeLog("*** Initial Update " + nextUpdateText, true, "blue");

        initialUpdateDone = true;
    }

    /**
     * next must not be null; it is kept in nextUpdate for getNextUpdateText.
     */
    public void scheduleAutoUpdate(Context context, Calendar next, String description) {

        nextUpdate = next;

        Intent intent = new Intent("STOCKAGENTNX_WIDGET_AUTO_UPDATE");
        intent.setClass(context, StockAgentAppWidget.class);
        // Action, target and request code 0 match cancelAutoUpdate, which rebuilds the same intent
        // to cancel this alarm.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextUpdate.getTimeInMillis(), sender);
        }
        else {
            am.setExact(AlarmManager.RTC_WAKEUP, nextUpdate.getTimeInMillis(), sender);
        }

        StockLogger.getInstance().writeLog("*** (" + description + ") Next Update " + getNextUpdateText(context), true, "blue");
        alarmSet = true;
        StockLogger.getInstance().writeLog("Alarm scharf!", true, "red");

        // Each auto schedule also re-arms the 23:50 alarm.
        scheduleMidnightUpdate(context);
    }

    public void cancelAutoUpdate(Context context) {

        if (context == null) {
            return;
        }

        Intent intent = new Intent("STOCKAGENTNX_WIDGET_AUTO_UPDATE");
        intent.setClass(context, StockAgentAppWidget.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        if (sender == null) {
            return;
        }

        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // Cancels any alarm whose intent matches this action, target and request code.
        am.cancel(sender);

        alarmSet = false;
        StockLogger.getInstance().writeLog("Alarm gestoppt!", true, "red");
    }

    public static int getUpdateIntervalMillis(Context context, boolean charging, boolean wifi) {

        // Makes sure preferences are loaded before getPrefs is read.
        PreferencesHelper.init(context);

        String updateInterval = "";
        // Exactly one of the four keys is read, picked by charging and wifi.
        if (charging && wifi) {
            updateInterval = PreferencesHelper.getPrefs().getString("update_interval_list_appwidget_charging_wifi",""); // Charging
        }
        else if (!charging && wifi) {
            updateInterval = PreferencesHelper.getPrefs().getString("update_interval_list_appwidget_nocharging_wifi",""); // No Charging
        }
        else if (charging && !wifi) {
            updateInterval = PreferencesHelper.getPrefs().getString("update_interval_list_appwidget_charging_nowifi",""); // Charging
        }
        else if (!charging && !wifi) {
            updateInterval = PreferencesHelper.getPrefs().getString("update_interval_list_appwidget_nocharging_nowifi",""); // No Charging
        }

        int minutes;
        if (!updateInterval.isEmpty()) {
            try {
                // Codes map to minutes: code 5 gives 30 minutes, so 30*60*1000 = 1,800,000 ms.
                // Codes 1 and 2 both give 10 minutes; code 10 gives -1 minute, so -60,000 ms.
                switch (Integer.parseInt(updateInterval)) {
                    case 1: 	minutes = 10;		break;
                    case 2:		minutes = 10;		break;
                    case 3:		minutes = 15;		break;
                    case 4:		minutes = 20;		break;
                    case 5:		minutes = 30;		break;
                    case 7: 	minutes = 120;		break;
                    case 8: 	minutes = 180;		break;
                    case 9: 	minutes = 240;		break;
                    case 10:	minutes = -1;		break;
                    case 6:
                    // Code 6 and unknown codes give 60 minutes, as do empty or non-numeric values
                    // below.
                    default:	minutes = 60;		break;
                }
            }
            catch (NumberFormatException e) {
                e.printStackTrace();
                minutes = 60;
            }
        }
        else {
            minutes = 60;
        }

        // The largest case, 240 minutes, is 14,400,000 ms, well inside int range.
        return minutes*60*1000;
    }

    public String getNextUpdateText(Context context) {

        // Empty until scheduleAutoUpdate has set a time.
        if (nextUpdate == null) {
            return "";
        }

        return DateUtils.formatLocalized(context, nextUpdate.getTime(), false, true);
    }

    public void scheduleMidnightUpdate(Context context) {
        // Um 23:50 Uhr für den Tageswechsel auslösen

        Calendar now = Calendar.getInstance();

        Calendar update = Calendar.getInstance();
        update.setTimeInMillis(System.currentTimeMillis());
        update.set(Calendar.HOUR_OF_DAY, 23);
        update.set(Calendar.MINUTE, 50);
        // Milliseconds are left at the current value, since only hour, minute and second are set.
        update.set(Calendar.SECOND, 0);

        // At or past 23:50 the alarm moves to tomorrow: at 23:55 it goes to 23:50 the next day,
        // while at 10:00 it stays today.
        if (update.equals(now) || update.before(now)) {
            update.add(Calendar.DAY_OF_MONTH, 1);
        }

        // Für MIDNIGHT
        Intent intent = new Intent("STOCKAGENTNX_WIDGET_UPDATE_AT_MIDNIGHT");
        intent.setClass(context, StockAgentAppWidget.class);
        // FLAG_UPDATE_CURRENT reuses the same pending intent, and setting an alarm for it replaces
        // the earlier one, so repeated calls keep one 23:50 alarm.
        PendingIntent sender = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, update.getTimeInMillis(), sender);
        }
        else {
            am.setExact(AlarmManager.RTC_WAKEUP, update.getTimeInMillis(), sender);
        }
    }

}
