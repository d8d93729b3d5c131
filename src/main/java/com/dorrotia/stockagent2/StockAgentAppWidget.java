/*
 * Runs a home-screen widget that shows three amounts (new, daily, monthly) as badges, plus a label
 * with either a load counter or the next-update text, and drives the periodic refresh. Static
 * fields hold the latest amounts and progress counters: storeUpdateData writes them from the
 * update service's broadcasts, and updateWidgetViews reads them on every redraw. onReceive routes
 * broadcast actions (boot, package replaced, alarms, charging or network changes, badge clicks,
 * settings) to initialize, scheduleAlarm or startUpdateService. initialize has to run before
 * scheduleAlarm does anything, because scheduleAlarm returns while alarmScheduler is null, and
 * most paths stop early when no widget instance is placed. Redraws go through refreshWidgets,
 * which runs onUpdate for every placed widget.
 */
package com.dorrotia.stockagent2;

import app.core.CurrencyFormatter;
import app.core.PreferencesHelper;
import app.core.StockLogger;
import app.core.UpdateScheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.dorrotia.stockagent2.helper.ChargingReceiver;
import com.dorrotia.stockagent2.helper.ChargingService;
import com.dorrotia.stockagent2.helper.NetworkReceiver;
import com.dorrotia.stockagent2.helper.NetworkService;

import java.util.Calendar;
import java.util.Objects;

/**
 * Implementation of App Widget functionality.
 */
public class StockAgentAppWidget extends AppWidgetProvider
{

    /**
     * Latest amounts as raw strings from the update service. A web update clears them to empty
     * strings when it starts, and they are formatted only when drawn.
     */
    public static String amountNew = "";
    public static String amountDaily = "";
    public static String amountMonthly = "";
    /**
     * Progress counters: while showProgress is set and agencyNo is below agencyCount, the label
     * shows them as "agencyNo/agencyCount", for example "3/7".
     */
    public static int agencyNo = 0;
    public static int agencyCount = 0;
    /**
     * Set true when a web update starts, and recomputed as agencyNo < agencyCount in
     * storeUpdateData.
     */
    public static boolean showProgress = false;
    /**
     * A non-null value marks the widget as initialized. Only initialize creates it and only
     * onDisabled clears it. It is static, so every provider instance sees the same scheduler.
     */
    public static UpdateScheduler alarmScheduler = null;

    //*******************************************************
    public static void updateWidgetViews(Context context, AppWidgetManager appWidgetManager, final int appWidgetId)
    {
        String currencyListAppwidgetKey = "currency_list_appwidget";
        final int CURRENCY_DOLLAR = 2;
        final int CURRENCY_EURO = 3;
        final int CURRENCY_PFUND = 4;
        int useCurrency;
        String badgeModeListAppwidgetKey = "badge_mode_list_appwidget";
        final int BADGE_NEW = 1;
        final int BADGE_DAILY = 2;
        final int BADGE_MONTHLY = 3;
        int badgeMode;

        String spacerSizeAppwidgetKey = "spacer_size_appwidget";
        String labelSizeAppwidgetKey = "label_size_appwidget";

        PreferencesHelper.init(context);
        SharedPreferences mPrefs = PreferencesHelper.getPrefs();
        if(mPrefs == null) {return;}
        try
        {
            // "0" selects euro and "2" selects pound; anything else, including the default "1",
            // selects dollar.
            String currencyListAppwidget = mPrefs.getString(currencyListAppwidgetKey, "1");
            if(currencyListAppwidget.contentEquals("0")) {useCurrency = CURRENCY_EURO;}
            else if(currencyListAppwidget.contentEquals("2")) {useCurrency = CURRENCY_PFUND;}
            else useCurrency = CURRENCY_DOLLAR;

            // "0" (the default) selects the new badge, "1" the daily badge, and any other value
            // the monthly badge. Only the badge matching this mode can become visible.
            String badgeModeListAppwidget = mPrefs.getString(badgeModeListAppwidgetKey, "0");
            if(badgeModeListAppwidget.contentEquals("0")) {badgeMode = BADGE_NEW;}
            else if(badgeModeListAppwidget.contentEquals("1")) {badgeMode = BADGE_DAILY;}
            else badgeMode = BADGE_MONTHLY;

            {

                // requireNonNull throws if the window service is missing, and the catch below
                // absorbs it.
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                Objects.requireNonNull(wm);
                Display display = wm.getDefaultDisplay();
                if (display == null) {return;}
                final int screenRotation = display.getRotation();
                String spacerTopSizeAppwidget;
                // Rotations of 90 and 270 degrees count as landscape and read a separate
                // top-spacer size. An empty default means the layout's own size is kept.
                if (((screenRotation == Surface.ROTATION_90) || (screenRotation == Surface.ROTATION_270)))
                    spacerTopSizeAppwidget = mPrefs.getString("spacertop_landscape_size_appwidget", "");
                else
                    spacerTopSizeAppwidget = mPrefs.getString("spacertop_size_appwidget", "");

                String spacerSizeAppwidget = mPrefs.getString(spacerSizeAppwidgetKey, "");
                // The label size defaults to "12", while both spacer sizes default to empty, which
                // leaves them untouched.
                String labelSizeAppwidget = mPrefs.getString(labelSizeAppwidgetKey, "12");

                // A fresh RemoteViews, separate from the one onUpdate builds for the click
                // handlers.
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.stock_agent_app_widget);

                String updateAgencyText;
                // Label suffix: the counter while loading; otherwise the scheduler's next-update
                // text if an alarm is set, "..." if only the initial update has run, and " (off)"
                // otherwise.
                if(showProgress && (agencyCount > agencyNo)) // Agenturanzahl, wenn noch nicht fertig geladen wurde
                {
                    updateAgencyText = agencyNo + "/" + agencyCount;
                }
                else // wenn fertig -> nächstes vorgesehenes Update anzeigen oder (off)
                {
                    if((alarmScheduler != null) && (alarmScheduler.alarmSet)) {updateAgencyText = alarmScheduler.getNextUpdateText(context);}
                    else if(UpdateScheduler.initialUpdateDone) {updateAgencyText = "...";}
                    else {updateAgencyText = " (off)";}
                }
                // After setting the label, its colour is set to 0xffffd074 when the first of
                // several agencies is loading, and to white when agencyNo >= agencyCount (which
                // includes 0/0). For counts in between, these views set no colour.
                views.setTextViewText(R.id.textView_label, context.getString(R.string.app_name) + " " + updateAgencyText);

                // ändert bestehenden Text ab Agenturanzahl < Gesamt
                if ((agencyNo == 1) && (agencyNo < agencyCount)) {views.setInt(R.id.textView_label, "setTextColor", 0xffffd074);}
                else if (agencyNo >= agencyCount) {views.setInt(R.id.textView_label, "setTextColor", 0xffffffff);} // WHITE

                //----------------------------------------------
                // Dabei Formatierung starten
                String sAmountDaily = "";
                // The three currency checks exclude one another, so exactly one formatter runs
                // even though the euro check is a separate if.
                if(useCurrency == CURRENCY_DOLLAR) {sAmountDaily = CurrencyFormatter.formatDollars(amountDaily);}
                else if(useCurrency == CURRENCY_PFUND) {sAmountDaily = CurrencyFormatter.formatPound(amountDaily);}
                if(useCurrency == CURRENCY_EURO) {sAmountDaily = CurrencyFormatter.formatEuro(amountDaily);}
                // The currency symbols are stripped so the badge shows only the number, and the
                // bare text is then parsed for the zero test.
                sAmountDaily = sAmountDaily.replace("€", "");
                sAmountDaily = sAmountDaily.replace("$", "");
                sAmountDaily = sAmountDaily.replace("£", "");
                double dAmountFormatted = CurrencyFormatter.parseAmount(sAmountDaily);
                // The badge is visible only in daily mode with a non-zero amount. Its text is set
                // either way, so switching mode later shows the current value.
                if((badgeMode == BADGE_DAILY) && (dAmountFormatted != 0.0)) {views.setViewVisibility(R.id.textViewBadgeDaily, View.VISIBLE);}
                else {views.setViewVisibility(R.id.textViewBadgeDaily, View.INVISIBLE);}
                views.setTextViewText(R.id.textViewBadgeDaily, sAmountDaily);
                // Above Android 11 (SDK R), the main layout gets a 28-pixel top padding.
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.R) views.setViewPadding(R.id.widgetMainLayout, 0, 28, 0, 0);

                //----------------------------------------------
                String sAmountNew = "";
                // Same steps as the daily amount, with the new amount and BADGE_NEW.
                if(useCurrency == CURRENCY_DOLLAR) {sAmountNew = CurrencyFormatter.formatDollars(amountNew);}
                else if(useCurrency == CURRENCY_PFUND) {sAmountNew = CurrencyFormatter.formatPound(amountNew);}
                if(useCurrency == CURRENCY_EURO) {sAmountNew = CurrencyFormatter.formatEuro(amountNew);}
                sAmountNew = sAmountNew.replace("€", "");
                sAmountNew = sAmountNew.replace("$", "");
                sAmountNew = sAmountNew.replace("£", "");
                dAmountFormatted = CurrencyFormatter.parseAmount(sAmountNew);
                if((badgeMode == BADGE_NEW) && (dAmountFormatted != 0.0)) {views.setViewVisibility(R.id.textViewBadgeNew, View.VISIBLE);}
                else {views.setViewVisibility(R.id.textViewBadgeNew, View.INVISIBLE);}
                views.setTextViewText(R.id.textViewBadgeNew, sAmountNew);
                //----------------------------------------------
                String sAmountMonthly = "";
                // Same steps again, with the monthly amount and BADGE_MONTHLY.
                if(useCurrency == CURRENCY_DOLLAR) {sAmountMonthly = CurrencyFormatter.formatDollars(amountMonthly);}
                else if(useCurrency == CURRENCY_PFUND) {sAmountMonthly = CurrencyFormatter.formatPound(amountMonthly);}
                if(useCurrency == CURRENCY_EURO) {sAmountMonthly = CurrencyFormatter.formatEuro(amountMonthly);}
                sAmountMonthly = sAmountMonthly.replace("€", "");
                sAmountMonthly = sAmountMonthly.replace("$", "");
                sAmountMonthly = sAmountMonthly.replace("£", "");
                dAmountFormatted = CurrencyFormatter.parseAmount(sAmountMonthly);
                if((badgeMode == BADGE_MONTHLY) && (dAmountFormatted != 0.0)) {views.setViewVisibility(R.id.textViewBadgeMonthly, View.VISIBLE);}
                else {views.setViewVisibility(R.id.textViewBadgeMonthly, View.INVISIBLE);}
                views.setTextViewText(R.id.textViewBadgeMonthly, sAmountMonthly);
                //----------------------------------------------

                if (!spacerSizeAppwidget.isEmpty()) {try {views.setFloat(R.id.textView_spacer, "setTextSize", Float.valueOf(spacerSizeAppwidget).floatValue());} catch (NumberFormatException ignore){}}
                // Like the spacer line above, empty preference strings are skipped and unparsable
                // ones are ignored through NumberFormatException, so the layout's size stays in
                // place.
                if (!spacerTopSizeAppwidget.isEmpty()) {try {views.setFloat(R.id.textView_spacer_top, "setTextSize", Float.valueOf(spacerTopSizeAppwidget).floatValue());} catch (NumberFormatException ignore){}}
                if (!labelSizeAppwidget.isEmpty()) {try {views.setFloat(R.id.textView_label, "setTextSize", Float.valueOf(labelSizeAppwidget).floatValue());} catch (NumberFormatException ignore){}}

                // Update-Fortschrittsbalken nur anzeigen, solange noch Agenturen abgefragt werden
                if ((showProgress) && (agencyNo < agencyCount))
                    views.setViewVisibility(R.id.progressBarWidget, View.VISIBLE);
                else views.setViewVisibility(R.id.progressBarWidget, View.INVISIBLE);
                // The bar has a maximum of agencyCount and a progress of agencyNo, and is
                // determinate. It is visible only while showProgress is set and agencyNo <
                // agencyCount.
                views.setProgressBar(R.id.progressBarWidget, agencyCount, agencyNo, false);

                // Instruct the widget manager to update the widget
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.layout.stock_agent_app_widget);
                // The views are pushed both as a full update and as a partial update, with a
                // data-changed notification around them that uses the layout id.
                appWidgetManager.updateAppWidget(appWidgetId, views);
                appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.layout.stock_agent_app_widget);
            }
        }
        catch(Exception e)
        {
            // On any failure the widget keeps whatever it showed before.
            e.printStackTrace();
        }
    }

    //*******************************************************
    public final void initialize(Context context, String from)
    {
        // Already initialized: only redraw. The full setup below therefore runs at most once until
        // onDisabled clears the scheduler.
        if(alarmScheduler != null)
        {
            refreshWidgets(context);
            return;
        }

        // With no placed widget, alarmScheduler stays null, so a later call tries the whole setup
        // again.
        if(getWidgetCount(context) <= 0)
        {
            return;
        }

        // From Lollipop on, the singleton services are created if missing, and jobs for them are
        // scheduled to run 1 to 2 seconds later, persisted across reboots. The inner SDK checks
        // repeat the outer one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(NetworkService.instance == null)
                NetworkService.instance = new NetworkService();
            NetworkService receiver = NetworkService.instance;
            Objects.requireNonNull(receiver);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                ComponentName serviceName = new ComponentName(context, NetworkService.class);
                // Job id 0 is used for the network job and 1 for the charging job. Scheduling
                // again with the same id replaces the pending job, so repeated setups don't stack
                // up jobs.
                JobInfo jobInfo = new JobInfo.Builder(0, serviceName)
                        .setMinimumLatency(1000)
                        .setOverrideDeadline(2000)
                        .setPersisted(true)
                        .build();
                JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                Objects.requireNonNull(jobScheduler);
                jobScheduler.schedule(jobInfo);
            }

            if(ChargingService.instance == null)
                ChargingService.instance = new ChargingService();
            ChargingService chargingService = ChargingService.instance;
            Objects.requireNonNull(chargingService);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                ComponentName serviceName = new ComponentName(context, ChargingService.class);
                JobInfo jobInfo = new JobInfo.Builder(1, serviceName)
                        .setMinimumLatency(1000)
                        .setOverrideDeadline(2000)
                        .setPersisted(true)
                        .build();
                JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                Objects.requireNonNull(jobScheduler);
                jobScheduler.schedule(jobInfo);
            }
        }


        // Assigned before scheduleAlarm is called below, because scheduleAlarm returns at once
        // while the scheduler is null.
        alarmScheduler = new UpdateScheduler();

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        // Registers this instance with the application context. ACTION_SCREEN_ON is delivered only
        // to receivers registered at runtime. Configuration changes go to their own case in
        // onReceive, and screen-on reaches the default case.
        context.getApplicationContext().registerReceiver(this, intentFilter);

        final IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction(Intent.ACTION_SCREEN_ON);
        context.getApplicationContext().registerReceiver(this, intentFilter2);

        // Only a connected device gets an alarm, and it is not forced. Offline, the service is
        // started on the agency-creation path, which logs "not connected".
        boolean isConnected = (NetworkReceiver.checkNetwork(context));
        if(isConnected)
        {
            boolean isCharging = ChargingReceiver.checkCharging(context);
            NetworkReceiver.checkNetwork(context);
            // isWifi is read from NetworkReceiver's static field after checkNetwork has run.
            boolean isWiFi = NetworkReceiver.isWifi;
            scheduleAlarm("INIT " + from, context, false, isWiFi, isCharging, isConnected);
        }
        else {startUpdateService(context, true, false, false, "INIT " + from + " not connected!");}

        refreshWidgets(context);
    }

    //*******************************************************
    public final void scheduleAlarm(String from, Context context, boolean force, boolean isWiFi, boolean isCharging, boolean isConnected)
    {
        // Schedules the next auto update from the interval for the current charging and Wi-Fi
        // state. It does nothing before initialize or when no widget is placed.
        if (alarmScheduler == null)
        {
            return;
        }

        if(getWidgetCount(context) <= 0)
        {
            return;
        }

        // Being offline is only logged; scheduling still goes ahead.
        if(!isConnected) {StockLogger.getInstance().writeLog(from + " Set Alarm ... not connected!", true, "red");}

        // A negative interval means automatic updates are off: the alarm is cancelled and the
        // service is started with clearAgencies set.
        int mSecUntilNextUpdate = UpdateScheduler.getUpdateIntervalMillis(context, isCharging, isWiFi);
        if(mSecUntilNextUpdate < 0)
        {
            alarmScheduler.cancelAutoUpdate(context);
            startUpdateService(context, true, true, false, from + " off");
            StockLogger.getInstance().writeLog("WIDGET Alarm gestoppt! (1)", true, "red");
        }
        else
        {
            long dateOfLastUpdateLong = 0;
            // Without a stored last update the value is 0, so the computed date lies far in the
            // past and an update starts at once.
            if(PreferencesHelper.prefs != null) {dateOfLastUpdateLong = PreferencesHelper.prefs.getLong("dateOfLastUpdateLong", 0);}

            Calendar dateOfNextScheduledUpdate = Calendar.getInstance(); if(dateOfNextScheduledUpdate==null) {return;}
            dateOfNextScheduledUpdate.setTimeInMillis(dateOfLastUpdateLong + mSecUntilNextUpdate);
            // Seconds are zeroed but milliseconds stay. For example, a last update at 10:00:40
            // with a 900000 ms interval gives a next date of 10:15:00.
            dateOfNextScheduledUpdate.set(Calendar.SECOND, 0); // Werte ansonsten additiv

            Calendar dateNow = Calendar.getInstance(); if(dateNow==null) {return;}
            // Adding one second makes a due time equal to now also count as past.
            dateNow.add(Calendar.SECOND, 1); // Sekunde vorausrechnen!

            // Example: next date 10:15:00 and now 10:14:59.5, so now plus one second is
            // 10:15:00.5. The date is before that, so an update starts now and the next alarm is
            // set one interval later, at 10:30:00.5.
            if(force || (dateOfNextScheduledUpdate.before(dateNow)))
            {
                // The log tag is the caller's tag plus "w" and two 0/1 flags for Wi-Fi and
                // charging, for example "ALARMSET w 1 0".
                startUpdateService(context, false, false, false, String.format(from + " w %d %d", (isWiFi) ? 1 : 0, (isCharging) ? 1 : 0));
                // dateNow already includes the extra second, so the new alarm falls one interval
                // plus one second from now.
                dateNow.add(Calendar.MILLISECOND, mSecUntilNextUpdate);
                alarmScheduler.cancelAutoUpdate(context);
                StockLogger.getInstance().writeLog("WIDGET Alarm gestoppt! (2)", true, "red");
                alarmScheduler.scheduleAutoUpdate(context, dateNow, from);
            }
            else
            {
                // Not due yet: only the agency-creation path runs (tagged "p"), and the alarm is
                // set for the computed date.
                startUpdateService(context, true, false, false, String.format(from + " p %d %d", (isWiFi) ? 1 : 0, (isCharging) ? 1 : 0));
                alarmScheduler.scheduleAutoUpdate(context, dateOfNextScheduledUpdate, from);
            }
        }

        // Redraws so the label shows the new next-update text or " (off)".
        refreshWidgets(context);
    }

    //*******************************************************
    // Update Daten besorgen und Widget aktualisieren
    public final void startUpdateService(Context context, boolean createAgencies, boolean clearAgencies, boolean force, String from)
    {
        // With createAgencies false, a web update runs. Unless forced, network and interval are
        // checked again first, and the method only redraws when offline or when updates are off.
        // With createAgencies true, the service is asked to create agencies without resetting the
        // static state. Both paths pass clearAgencies on.
        if(getWidgetCount(context) <= 0)
        {
            return;
        }

        StockLogger.getInstance().init(context, "UPAG");
        // An empty tag skips the event log. The configuration-change and default cases pass "".
        if(!from.isEmpty()) {StockLogger.getInstance().writeLog("*** Event " + from + " ****", true, "orange");}

        //Eigentliches requesting/parsing über einen Service
        if (!createAgencies) // hauptsächlich Webupdate
        {
            // Only the badge-click case forces, so a manual tap works even when automatic updates
            // are off.
            if(!force)
            {
                // Sind wir dran, verbunden, freizeit, Akku ok?
                boolean isConnected = NetworkReceiver.checkNetwork(context);
                boolean isWiFi = NetworkReceiver.isWifi;
                boolean isCharging = ChargingReceiver.checkCharging(context);
                int intervalMillis = UpdateScheduler.getUpdateIntervalMillis(context, isCharging, isWiFi);
                if ((!isConnected) || (intervalMillis < 0))
                {
                    refreshWidgets(context);
                    return;
                }
            }

            // Progressbar anzeigen
            amountNew = ""; amountDaily = ""; amountMonthly = ""; agencyNo = 0; showProgress = true;

            // The amounts and agencyNo were reset just above, but agencyCount keeps the previous
            // total, so the label starts at "0/previous total" until the service reports.
            final Intent intent = new Intent(context, StockAgentUpdateService.class);
            intent.putExtra("STOCKAGENT_SERVICE_INPUT_DATA_CLEAR_AGENCIES", clearAgencies);
            intent.setAction("STOCKAGENT_SERVICE_ACTION_UPDATE_FROM_ALARM");
            // From Android O on, the service is started as a foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.getApplicationContext().startForegroundService(intent);
            else context.getApplicationContext().startService(intent);
        }
        else {
            //Agenturliste erzeugen
            final Intent intent = new Intent(context, StockAgentUpdateService.class);
            intent.putExtra("STOCKAGENT_SERVICE_INPUT_DATA_CLEAR_AGENCIES", clearAgencies);
            intent.setAction("STOCKAGENT_SERVICE_ACTION_CREATE_AGENCIES");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.getApplicationContext().startForegroundService(intent);
            else context.getApplicationContext().startService(intent);
            // Only this path redraws here; the web path relies on the caller's later
            // refreshWidgets, such as the one at the end of onReceive.
            refreshWidgets(context);
        }
    }

    //*******************************************************
    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {
        // Removes the "appwidget_<id>" key for each deleted widget from a private preferences file
        // named after this class. apply() saves in the background.
        StockLogger.getInstance().init(context, "DEL");
        StockLogger.getInstance().writeLog("Widget deleted", true, "orange");
        // When the user deletes the widget, delete the preference associated with it.
        for (int appWidgetId : appWidgetIds)
        {
            SharedPreferences.Editor mPrefsEditor = context.getSharedPreferences("com.dorrotia.stockagent2.StockAgentAppWidget", Context.MODE_PRIVATE).edit();
            mPrefsEditor.remove("appwidget_" + appWidgetId);
            mPrefsEditor.apply();
        }
    }

    //*******************************************************
    @Override
    public void onDisabled(Context context)
    {
        // Runs when the last widget is removed. It cancels the auto-update alarm and the midnight
        // alarm. AlarmManager.cancel only matches an alarm whose PendingIntent has the same
        // action, target class and request code 1.
        StockLogger.getInstance().init(context, "DISA");
        StockLogger.getInstance().writeLog("Widget disabled", true, "orange");
        if(alarmScheduler != null)
        {
            StockLogger.getInstance().writeLog("exitAlarm", true, "red");
            alarmScheduler.cancelAutoUpdate(context);
            // Mitternachts-Update abbrechen
            Intent midnightIntent = new Intent("STOCKAGENTNX_WIDGET_UPDATE_AT_MIDNIGHT");
            midnightIntent.setClass(context, StockAgentAppWidget.class);
            PendingIntent midnightPendingIntent = PendingIntent.getBroadcast(context, 1, midnightIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Objects.requireNonNull(am);
            am.cancel(midnightPendingIntent);
            // Cleared so a later initialize performs the full setup again.
            alarmScheduler = null;
        }
    }

    //*******************************************************
    @Override
    public void onEnabled(Context context)
    {
        // Runs when the first widget is placed. It redraws at once, then initializes now if a
        // scheduler exists or the initial update already ran, and otherwise asks UpdateScheduler
        // for an initial update with 10000.
        StockLogger.getInstance().init(context, "ENA");
        StockLogger.getInstance().writeLog("Widget enabled", true, "orange");
        refreshWidgets(context);

        if ((alarmScheduler != null) || (UpdateScheduler.initialUpdateDone))
        {

            initialize(context, "ENA");
        }
        else {UpdateScheduler.scheduleInitialUpdate(context, 10000);}
    }

    //*******************************************************
    public final int getWidgetCount(Context context)
    {
        // Number of placed instances of this provider, or 0 when the context or manager is
        // missing. Most entry points use it as a gate.
        if(context == null) {return 0;}
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if(appWidgetManager == null) {return 0;}
        ComponentName componentName = new ComponentName(context.getPackageName(), StockAgentAppWidget.class.getName());
        int appWidgetIds[] = appWidgetManager.getAppWidgetIds (componentName);
        return (appWidgetIds.length);
    }

    //*******************************************************
    public final void refreshWidgets(Context context)
    {
        // Redraws every placed widget through onUpdate; with no ids the loop there does nothing.
        if(context == null)  {return;}
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if(appWidgetManager == null) {return;}
        ComponentName componentName = new ComponentName(context.getPackageName(), StockAgentAppWidget.class.getName());
        final int[] appWidgetIds = appWidgetManager.getAppWidgetIds (componentName);
        onUpdate(context, appWidgetManager, appWidgetIds);
    }

    //*******************************************************
    public final void storeUpdateData(Context context, String _amountNew, String _amountDaily, String _amountMonthly, int _agencyNo, int _agencyCount)
    {
        // Stores the service's progress and amounts, then redraws every widget. For example, 3 of
        // 7 shows "3/7" and the bar; 7 of 7 hides the bar and turns the label white.
        agencyNo = _agencyNo;
        agencyCount = _agencyCount;
        amountNew = _amountNew;
        amountDaily = _amountDaily;
        amountMonthly = _amountMonthly;

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if(appWidgetManager == null) {return;}
        ComponentName componentName = new ComponentName(context.getPackageName(), StockAgentAppWidget.class.getName());
        final int[] appWidgetIds = appWidgetManager.getAppWidgetIds (componentName);
        showProgress = (agencyNo < agencyCount) ? true : false;
        onUpdate(context, appWidgetManager, appWidgetIds);
    }

    //*******************************************************
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        // For each widget id, builds views whose icon and label open SplashActivity and whose
        // three badges broadcast the click action back to this provider. Then updateWidgetViews
        // draws the content, and the views with the click handlers are applied.
        try
        {
            // There may be multiple widgets active, so update all of them
            for (final int appWidgetId : appWidgetIds)
            {
                final Intent configIntent = new Intent(context, SplashActivity.class);
                configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                // Turning the intent into its own data URI makes each widget id produce a distinct
                // PendingIntent, since extras alone do not tell PendingIntents apart.
                configIntent.setData(Uri.parse(configIntent.toUri(Intent.URI_INTENT_SCHEME)));
                final PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                // A null PendingIntent ends the whole loop, so later widgets are left unchanged.
                if (configPendingIntent == null) {return;}
                final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.stock_agent_app_widget);
                    views.setOnClickPendingIntent(R.id.appwidget_icon, configPendingIntent);
                    views.setOnClickPendingIntent(R.id.textView_label, configPendingIntent);

                Intent refreshIntent = new Intent(context, StockAgentAppWidget.class);
                refreshIntent.setAction("STOCKAGENTNX_WIDGET_UPDATE_FROM_WIDGETCLICK");
                // The same intent with request code 0 is used for every widget, so all badges
                // share one PendingIntent.
                PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                if(refreshPendingIntent == null) {return;}
                views.setOnClickPendingIntent(R.id.textViewBadgeMonthly, refreshPendingIntent);
                views.setOnClickPendingIntent(R.id.textViewBadgeNew, refreshPendingIntent);
                views.setOnClickPendingIntent(R.id.textViewBadgeDaily, refreshPendingIntent);

                updateWidgetViews(context, appWidgetManager, appWidgetId);

                // Instruct the widget manager to update the widget
                appWidgetManager.updateAppWidget(appWidgetId, views);
            }
        }
        catch(Exception e) {e.printStackTrace();}
    }

    /**
     * super.onReceive runs first so AppWidgetProvider hands standard widget broadcasts to
     * onUpdate, onDeleted, onEnabled and onDisabled. Those actions then also fall through to the
     * default case of the switch below.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if(intent == null) {return;}
        super.onReceive(context, intent);

        String action;

        try
        {
            action = intent.getAction();
            if(action == null) {return;}
            // Without placed widgets, no action does anything beyond what super already
            // dispatched.
            if(getWidgetCount(context) <= 0)
            {
                return;
            }
            // Before initialization, an initial update is requested unless one has already run.
            if(alarmScheduler == null)
            {
                StockLogger.getInstance().init(context, "IAL");
                if(!UpdateScheduler.initialUpdateDone) {UpdateScheduler.scheduleInitialUpdate(context, 10000);}
            }
            switch (action)
            {
                // Package and boot events call initialize, which only redraws if setup already
                // happened.
                case Intent.ACTION_MY_PACKAGE_REPLACED: {
                    action = "PAKR2";
                    initialize(context, action);
                } break;
                case Intent.ACTION_PACKAGE_REPLACED: {
                    Uri packageData = intent.getData();
                    Objects.requireNonNull(packageData);
                    // The data of a package-replaced broadcast is a package URI, for example
                    // "package:com.dorrotia.stockagent2", whose scheme-specific part is compared
                    // with this app's package. requireNonNull throws on missing data, and the
                    // catch below absorbs it.
                    if (packageData.getEncodedSchemeSpecificPart() != null && packageData.getEncodedSchemeSpecificPart().equals(context.getPackageName())) {
                        action = "PAKR";
                        initialize(context, action);
                    }
                } break;
                case Intent.ACTION_PACKAGE_ADDED: {
                    action = "PAKA";
                    initialize(context, action);
                } break;
                case Intent.ACTION_BOOT_COMPLETED: {
                    StockLogger.getInstance().writeLog("BOOT!", true, "green");
                    action = "BOOT";
                    initialize(context, action);
                } break;
                // Cancels the one-shot initial-update alarm with a PendingIntent matching action,
                // class and request code 2, resets the flag, then runs the full setup.
                case "STOCKAGENTNX_WIDGET_INITIAL_UPDATE": {
                    StockLogger.getInstance().writeLog("INITIAL UPDATE!", true, "green");
                    intent = new Intent("STOCKAGENTNX_WIDGET_INITIAL_UPDATE");
                    intent.setClass(context, StockAgentAppWidget.class);
                    PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 2, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    Objects.requireNonNull(am);
                    am.cancel(alarmIntent);
                    UpdateScheduler.initialUpdateDone = false;
                    action = "INIA";
                    initialize(context, action);
                } break;
                // Progress from the update service. Missing int extras read as 0 and missing
                // strings as null. The case redraws through storeUpdateData and again after the
                // switch.
                case "STOCKAGENT_SERVICE_ACTION_UPDATE_FROM_ALARM_PENDING": {
                    Bundle bundle = intent.getExtras();
                    if (bundle == null) {return;}
                    int agencyno = bundle.getInt("STOCKAGENT_SERVICE_DATA_AGENCY_NO");
                    int agencycount = bundle.getInt("STOCKAGENT_SERVICE_DATA_AGENCIES_COUNT");
                    String amountNew = bundle.getString("STOCKAGENT_SERVICE_DATA_AMOUNT_NEW");
                    String amountDaily = bundle.getString("STOCKAGENT_SERVICE_DATA_AMOUNT_DAILY");
                    String amountMonthly = bundle.getString("STOCKAGENT_SERVICE_DATA_AMOUNT_MONTHLY");
                    storeUpdateData(context, amountNew, amountDaily, amountMonthly, agencyno, agencycount);
                } break;
                // Configuration changes take the agency-creation path with an empty tag, so no
                // event line is logged.
                case Intent.ACTION_CONFIGURATION_CHANGED: {
                    action = "";
                    startUpdateService(context, true, false, false, action);
                } break;
                case "STOCKAGENT_SERVICE_ACTION_UPDATE_FROM_ALARM_FINISHED": {
                    action = "Service finished!";
                    startUpdateService(context, true, false, false, action);
                } break;
                // ALARM
                case "STOCKAGENTNX_WIDGET_UPDATE_AT_MIDNIGHT": {
                    // Starts an unforced web update, then reschedules the midnight alarm, using a
                    // temporary scheduler if none exists yet.
                    action = "MIDNIGHT";
                    startUpdateService(context, false, false, false, action);
                    (alarmScheduler != null ? alarmScheduler : new UpdateScheduler()).scheduleMidnightUpdate(context);
                } break;
                // Alarm tick: forced, so an update always starts and the next alarm is set from
                // now.
                case "STOCKAGENTNX_WIDGET_AUTO_UPDATE": {
                    // Auf Akkuänderung etc prüfen und ggf. neu ansetzen
                    boolean isCharging = ChargingReceiver.checkCharging(context);
                    NetworkReceiver.checkNetwork(context);
                    boolean isWiFi = NetworkReceiver.isWifi;
                    scheduleAlarm("INTERVAL", context, true, isWiFi, isCharging, NetworkReceiver.checkNetwork(context));
                } break;
                // Interval change: not forced, so an update starts only if the next slot has
                // already passed.
                case "STOCKAGENTNX_WIDGET_SET_ALARM_INTERVAL": {
                    // nur Alarm anpassen
                    boolean isCharging = ChargingReceiver.checkCharging(context);
                    NetworkReceiver.checkNetwork(context);
                    boolean isWiFi = NetworkReceiver.isWifi;
                    boolean isConnected = (NetworkReceiver.checkNetwork(context));
                    action = "ALARMSET";
                    scheduleAlarm(action, context, false, isWiFi, isCharging, isConnected);
                } break;
                // The charging state comes from the broadcast's extras and the network state is
                // queried; the network case below does the opposite.
                case "STOCKAGENTNX_WIDGET_CHARGING_CHANGED": {
                    Bundle bundle = intent.getExtras();
                    if (bundle == null) {return;}
                    boolean isCharging = bundle.getBoolean("CHARGING_KEY_IS_CHARGING");
                    NetworkReceiver.checkNetwork(context);
                    boolean isWiFi = NetworkReceiver.isWifi;
                    boolean isConnected = (NetworkReceiver.checkNetwork(context));
                    action = "CHARGE";
                    scheduleAlarm(action, context, false, isWiFi, isCharging, isConnected);
                } break;
                case "STOCKAGENTNX_WIDGET_CONNECTION_CHANGED": {
                    Bundle bundle = intent.getExtras();
                    if (bundle == null) {return;}
                    boolean isWiFi = bundle.getBoolean("NETWORK_KEY_IS_WIFI");
                    boolean isCharging = ChargingReceiver.checkCharging(context);
                    boolean isConnected = bundle.getBoolean("NETWORK_KEY_IS_CONNECTED");
                    action = "NET";
                    scheduleAlarm(action, context, false, isWiFi, isCharging, isConnected);
                } break;
                // Vibrates for 250 ms. When online, a forced web update bypasses the interval and
                // off checks; offline, only the agency-creation path runs and logs the failure.
                case "STOCKAGENTNX_WIDGET_UPDATE_FROM_WIDGETCLICK": {
                    final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    if ((vibrator != null) && (vibrator.hasVibrator())) {vibrator.vibrate(250);} // ms
                    if (NetworkReceiver.checkNetwork(context))
                    {
                        //force, sonst nicht per Hand triggerbar
                        action = "CLICKED";
                        startUpdateService(context, false, false, true, action);
                    }
                    else
                    {
                        action = "CLICKED not connected!";
                        startUpdateService(context, true, false, false, action);
                    }
                } break;
                // The main-activity, init and settings actions all take the agency-creation path
                // and differ only in their log tag.
                case "STOCKAGENTNX_WIDGET_UPDATE_FROM_MAINACTIVITY": {
                    action = "MAIN";
                    startUpdateService(context, true, false, false, action);
                } break;
                case "STOCKAGENTNX_WIDGET_UPDATE_FROM_MAINACTIVITY_INIT": {
                    action = "MAININIT";
                    startUpdateService(context, true, false, false, action);
                } break;
                case "STOCKAGENTNX_WIDGET_UPDATE_FROM_SETTINGS": {
                    action = "SETTINGS";
                    startUpdateService(context, true, false, false, action);
                } break;
                // A web update with clearAgencies set. It is not forced, so it is skipped when
                // offline or when updates are off.
                case "STOCKAGENTNX_WIDGET_RECREATE_AGENCIES_AND_UPDATE": {
                    action = "RECREATE";
                    startUpdateService(context, false, true, false, action);
                } break;
                // Catches screen-on, the standard widget actions and anything unknown, and runs
                // the agency-creation path without logging.
                default: {
                    action = "";
                    startUpdateService(context, true, false, false, action);
                } break;
            }
            // Cases that return early skip this final redraw.
            refreshWidgets(context); // Show Settings / progress on screen!!
        }
        catch(Exception e) {e.printStackTrace();}
    }

}
