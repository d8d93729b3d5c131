/*
 * Exercises the widget provider end to end under Robolectric. placeWidget clears the static state
 * kept by the provider, the update scheduler, the update service and the receivers, then places
 * one widget. Each test drives that widget through alarms, direct provider calls, broadcasts or
 * job callbacks, and reads the result back from the widget's views. The helpers find alarms by the
 * action of their saved intent, fire them and idle the main looper so posted work has run before
 * any assert. Started services and sent broadcasts are read from the application shadow.
 */
package com.dorrotia.stockagent2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import app.core.PreferencesHelper;
import app.core.UpdateScheduler;

import com.dorrotia.stockagent2.helper.ChargingReceiver;
import com.dorrotia.stockagent2.helper.ChargingService;
import com.dorrotia.stockagent2.helper.NetworkReceiver;
import com.dorrotia.stockagent2.helper.NetworkService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The home-screen widget, the alarms and jobs that drive it and the update service it starts. Placing the widget
 * (createWidget) sends the first APPWIDGET_ENABLED, as the launcher does.
 */
public class WidgetTest extends AppTestCase {

    /**
     * Tests find alarms and started services by these exact strings, so they must match the
     * actions the provider and the service use.
     */
    private static final String UPDATE = "STOCKAGENT_SERVICE_ACTION_UPDATE_FROM_ALARM";
    private static final String CREATE = "STOCKAGENT_SERVICE_ACTION_CREATE_AGENCIES";
    private static final String INITIAL = "STOCKAGENTNX_WIDGET_INITIAL_UPDATE";
    private static final String AUTO = "STOCKAGENTNX_WIDGET_AUTO_UPDATE";
    private static final String MIDNIGHT = "STOCKAGENTNX_WIDGET_UPDATE_AT_MIDNIGHT";
    /**
     * One minute in milliseconds, the unit of the interval checks.
     */
    private static final long MINUTE = 60000;

    private AppWidgetManager widgets;
    private AlarmManager alarms;
    private int widgetId;
    private StockAgentAppWidget provider;

    @Before
    public void placeWidget() {
        // These statics outlive a single test. Without this reset, counts, amounts, the
        // in-progress flag or a registered receiver left by an earlier test would change what the
        // provider draws and schedules.
        StockAgentAppWidget.alarmScheduler = null;
        StockAgentAppWidget.amountNew = StockAgentAppWidget.amountDaily = StockAgentAppWidget.amountMonthly = "";
        StockAgentAppWidget.agencyNo = StockAgentAppWidget.agencyCount = 0;
        StockAgentAppWidget.showProgress = false;
        UpdateScheduler.initialUpdateDone = false;
        StockAgentUpdateService.agencies.clear();
        StockAgentUpdateService.agenciesCount = 0;
        StockAgentUpdateService.inProgress = false;
        NetworkReceiver.registered = ChargingReceiver.registered = ChargingReceiver.isCharging = false;
        // Every test starts unplugged; a sticky broadcast is also what a receiver registered later
        // reads as the current state.
        setCharging(false);
        widgets = AppWidgetManager.getInstance(context);
        alarms = context.getSystemService(AlarmManager.class);
        widgetId = shadowOf(widgets).createWidget(StockAgentAppWidget.class, R.layout.stock_agent_app_widget);
        // Keeps the provider instance Robolectric made for this id, so tests can call onReceive
        // and storeUpdateData on it directly.
        provider = (StockAgentAppWidget) shadowOf(widgets).getAppWidgetProviderFor(widgetId);
    }

    /**
     * Sends ACTION_BATTERY_CHANGED with EXTRA_PLUGGED set to AC or 0, then idles the looper so
     * registered receivers have reacted before the next assert.
     */
    private void setCharging(boolean charging) {
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, charging ? BatteryManager.BATTERY_PLUGGED_AC : 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fires the pending intent of the alarm saved for this action, then runs what the provider
     * posted to the main looper.
     */
    private void fire(String action) {
        shadowOf(alarms).fireAlarm(alarm(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Delivers the action straight to the provider instance, with its component set as a system
     * broadcast would carry it, then runs whatever that posted.
     */
    private void receive(String action) {
        provider.onReceive(context, new Intent(action).setClass(context, StockAgentAppWidget.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Looks the id up in the view Robolectric holds for this widget, so each call sees the last
     * update the provider pushed.
     */
    private View widgetView(int id) {
        return shadowOf(widgets).getViewFor(widgetId).findViewById(id);
    }

    private String text(int id) {
        return ((TextView) widgetView(id)).getText().toString();
    }

    /**
     * Returns the first scheduled alarm whose saved intent carries the action; null means none is
     * armed, which the cancel checks rely on.
     */
    private ScheduledAlarm alarm(String action) {
        for (ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms())
            if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) return a;
        return null;
    }

    /** The alarm is due in the given minutes (its seconds are zeroed, or one second is added when it runs now). */
    private void assertMinutesAhead(int minutes, String action) {
        // Worked bound: for 15 minutes the gap must lie in (840000, 901000] ms, which admits an
        // alarm up to a minute early from zeroed seconds and one second late.
        long ahead = alarm(action).triggerAtTime - System.currentTimeMillis();
        assertTrue(String.valueOf(ahead), ahead > (minutes - 1) * MINUTE && ahead <= minutes * MINUTE + 1000);
    }

    /** The actions of the services started since the last call. */
    private List<String> startedServices() {
        List<String> actions = new ArrayList<>();
        Intent intent;
        // Drains the shadow's queue of started services, so each call returns only what was
        // started since the previous call; tests call it once beforehand to discard earlier
        // starts.
        while ((intent = shadowOf((Application) context).getNextStartedService()) != null)
            actions.add(intent.getAction());
        return actions;
    }

    private String lastBroadcast() {
        List<Intent> sent = shadowOf((Application) context).getBroadcastIntents();
        // Returns only the latest broadcast; get throws when nothing has been sent.
        return sent.get(sent.size() - 1).getAction();
    }

    private void setInterval(String key, String value) {
        // The suffix picks the charging and wifi case. As the tests below show, "3" while charging
        // without wifi gives 15 minutes, "5" with wifi gives 30 minutes, and "10" turns updates
        // off. commit writes synchronously, so the provider reads the new value at once.
        PreferencesHelper.prefs.edit().putString("update_interval_list_appwidget_" + key, value).commit();
    }

    @Test
    public void widgetShowsProgressThenBadgeAndItsTapsOpenAppAndUpdate() {
        // Agency 1 of 3 is still running, so the label shows 1/3 and the progress bar stays
        // visible. With the default badge mode only the new-sales badge shows, and its text drops
        // the dollar sign.
        provider.storeUpdateData(context, "$1.50", "$2.00", "$3.00", 1, 3);
        assertEquals("StockAgent NX 1/3", text(R.id.textView_label));
        assertEquals(View.VISIBLE, widgetView(R.id.progressBarWidget).getVisibility());
        assertEquals(View.VISIBLE, widgetView(R.id.textViewBadgeNew).getVisibility());
        assertEquals("1.50", text(R.id.textViewBadgeNew));
        assertEquals(View.INVISIBLE, widgetView(R.id.textViewBadgeDaily).getVisibility());

        // Badge mode 2 switches to the monthly badge. With agencyNo equal to agencyCount the run
        // is complete, so the label shows "..." and the progress bar hides.
        PreferencesHelper.prefs.edit().putString("badge_mode_list_appwidget", "2").commit();
        provider.storeUpdateData(context, "$0.00", "$2.00", "$3.00", 3, 3);
        assertEquals("StockAgent NX ...", text(R.id.textView_label));
        assertEquals(View.INVISIBLE, widgetView(R.id.progressBarWidget).getVisibility());
        assertEquals(View.INVISIBLE, widgetView(R.id.textViewBadgeNew).getVisibility());
        assertEquals(View.VISIBLE, widgetView(R.id.textViewBadgeMonthly).getVisibility());
        assertEquals("3.00", text(R.id.textViewBadgeMonthly));

        // The icon opens the splash screen, while a badge tap only sends the widget-click update
        // broadcast; midnightAlarmAndWidgetTapStartUpdate covers what that broadcast starts.
        widgetView(R.id.appwidget_icon).performClick();
        assertEquals(SplashActivity.class.getName(),
                shadowOf((Application) context).getNextStartedActivity().getComponent().getClassName());
        widgetView(R.id.textViewBadgeMonthly).performClick();
        assertEquals("STOCKAGENTNX_WIDGET_UPDATE_FROM_WIDGETCLICK", lastBroadcast());
    }

    @Test
    public void firstWidgetArmsInitialUpdateIn10sAndBuildsListShowingStoredTotals() {
        long ahead = alarm(INITIAL).triggerAtTime - System.currentTimeMillis();
        // The lower bound of 8 s leaves room for the time setup took after the alarm was armed 10
        // s ahead.
        assertTrue(String.valueOf(ahead), ahead > 8000 && ahead <= 10000);

        addAgency("Shotshop", "me", "secret", true);
        PreferencesHelper.prefs.edit().putString("ShotshopmDiffNewAmount", "$1.25").commit();
        // The first service started since placing the widget builds the agency list. Robolectric
        // only records started services, so the test runs this one by hand.
        Intent build = shadowOf((Application) context).getNextStartedService();
        assertEquals(CREATE, build.getAction());
        Robolectric.buildService(StockAgentUpdateService.class, build).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        // Building the list starts no network task, yet the badge already shows the stored new
        // amount without its dollar sign.
        assertNull(StockAgentUpdateService.agencies.get(0).updateTask);
        assertEquals("1.25", text(R.id.textViewBadgeNew));
        assertEquals(View.VISIBLE, widgetView(R.id.textViewBadgeNew).getVisibility());
    }

    @Test
    public void bootSchedulesJobsAndAlarmsAndStartsDueUpdate() {
        // Discards the services started while placing the widget, so the check below sees only
        // what boot started.
        startedServices();
        receive(Intent.ACTION_BOOT_COMPLETED);

        JobScheduler jobs = context.getSystemService(JobScheduler.class);
        // Job 0 runs the connectivity service and job 1 the charging service;
        // chargingAndConnectivityJobsReArmAlarm drives both.
        assertEquals(NetworkService.class.getName(), jobs.getPendingJob(0).getService().getClassName());
        assertEquals(ChargingService.class.getName(), jobs.getPendingJob(1).getService().getClassName());
        // never updated before: the update runs now and the next one is an hour (the default interval) ahead
        assertTrue(startedServices().contains(UPDATE));
        assertMinutesAhead(60, AUTO);
        Calendar midnight = Calendar.getInstance();
        midnight.setTimeInMillis(alarm(MIDNIGHT).triggerAtTime);
        // The midnight alarm is compared as minutes since midnight: 23 * 60 + 50 = 1430, that is
        // 23:50 local time.
        assertEquals(23 * 60 + 50, midnight.get(Calendar.HOUR_OF_DAY) * 60 + midnight.get(Calendar.MINUTE));
        // The label ends in a 12-hour clock time, such as "9:05 AM".
        assertTrue(text(R.id.textView_label).matches("StockAgent NX \\d+:\\d\\d [AP]M"));
    }

    @Test
    public void intervalFollowsChargingStateAndOffCancelsAlarm() {
        // Charging, with the last update stamped just now, so the initial alarm finds no update
        // due.
        setCharging(true);
        setInterval("charging_nowifi", "3");
        PreferencesHelper.prefs.edit().putLong("dateOfLastUpdateLong", System.currentTimeMillis()).commit();
        startedServices();
        fire(INITIAL);
        // updated just now: not due, so only the list is built and the alarm waits 15 minutes
        assertMinutesAhead(15, AUTO);
        assertFalse(startedServices().contains(UPDATE));

        // Interval "10" switches updates off, so re-reading the interval cancels the auto alarm
        // and the label shows "(off)".
        setInterval("charging_nowifi", "10");
        receive("STOCKAGENTNX_WIDGET_SET_ALARM_INTERVAL");
        assertNull(alarm(AUTO));
        assertEquals("StockAgent NX  (off)", text(R.id.textView_label));
    }

    @Test
    public void updateRunFetchesEnabledAgenciesAndReportsToWidget() throws Exception {
        // Only the enabled agency is counted. The stored $10.00 is the earlier balance, so after
        // the run the new-sales badge shows 12.34 - 10.00 = 2.34.
        addAgency("Shotshop", "me", "secret", true);
        addAgency("Alamy", "me", "secret", false);
        PreferencesHelper.prefs.edit().putString("ShotshopmCurrentAmount", "$10.00").commit();
        servePage("Shotshop", "c", "Aktuelles Guthaben (netto)<span class=\"emphasis\">$12.34</span>");
        Intent intent = new Intent(context, StockAgentUpdateService.class).setAction(UPDATE)
                .putExtra("STOCKAGENT_SERVICE_INPUT_DATA_CLEAR_AGENCIES", true);
        StockAgentUpdateService service = Robolectric.buildService(StockAgentUpdateService.class, intent)
                .create().startCommand(0, 1).get();

        // While the fetch runs, the service is in the foreground and holds a wake lock and one
        // wifi lock; the checks after the task show all three released.
        assertEquals(931968, shadowOf(service).getLastForegroundNotificationId());
        assertFalse(shadowOf(service).isForegroundStopped());
        assertEquals(1, StockAgentUpdateService.agenciesCount);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        assertEquals(1, shadowOf(wifi).getActiveLockCount());

        // Waiting on the single agency's task lets the run finish: the amount is stored, the
        // finish broadcast and a sale notification are sent, and the badge is redrawn.
        awaitTask(StockAgentUpdateService.agencies.get(0).updateTask);
        assertEquals("$12.34", StockAgentUpdateService.amount);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("$12.34", PreferencesHelper.prefs.getString("ShotshopmCurrentAmount", ""));
        assertTrue(PreferencesHelper.prefs.getLong("dateOfLastUpdateLong", 0) > 0);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
        assertEquals("STOCKAGENT_SERVICE_ACTION_UPDATE_FROM_ALARM_FINISHED", lastBroadcast());
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        assertEquals("com.pixel-nest.channel.sale", shadowOf(notifications).getAllNotifications().get(0).getChannelId());
        assertEquals("2.34", text(R.id.textViewBadgeNew));
        assertEquals(View.VISIBLE, widgetView(R.id.textViewBadgeNew).getVisibility());
    }

    @Test
    public void midnightAlarmAndWidgetTapStartUpdate() {
        receive(MIDNIGHT);  // before initialize, as in a restarted process
        assertNotNull(alarm(MIDNIGHT));
        // Firing the initial alarm initialises the widget; the services it starts are discarded
        // before the midnight alarm fires.
        fire(INITIAL);
        startedServices();
        fire(MIDNIGHT);
        assertEquals(UPDATE, startedServices().get(0));
        // A midnight alarm is still scheduled after this one fired, ready for the next night.
        assertNotNull(alarm(MIDNIGHT));

        // a tap vibrates and forces the update even with updates off
        setInterval("nocharging_nowifi", "10");
        widgetView(R.id.textViewBadgeNew).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(250, shadowOf(context.getSystemService(Vibrator.class)).getMilliseconds());
        assertTrue(startedServices().contains(UPDATE));
    }

    @Test
    public void chargingAndConnectivityJobsReArmAlarm() {
        setInterval("charging_nowifi", "3");
        setInterval("charging_wifi", "5");
        PreferencesHelper.prefs.edit().putLong("dateOfLastUpdateLong", System.currentTimeMillis()).commit();
        // Not charging, with no interval stored for that case, the alarm waits the default 60
        // minutes.
        fire(INITIAL);
        assertMinutesAhead(60, AUTO);

        ChargingService charging = Robolectric.buildService(ChargingService.class).create().get();
        // Only while the charging job runs does the plugged broadcast re-arm the alarm, here to
        // the 15 minutes of interval "3".
        charging.onStartJob(null);
        setCharging(true);
        assertMinutesAhead(15, AUTO);
        charging.onStopJob(null);

        NetworkService network = Robolectric.buildService(NetworkService.class).create().get();
        network.onStartJob(null);
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // Marking wifi as the active network and broadcasting the change moves the charging case
        // to the wifi interval "5", which is 30 minutes.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI));
        shadowOf(Looper.getMainLooper()).idle();
        assertMinutesAhead(30, AUTO);
        network.onStopJob(null);
    }

    @Test
    public void deletingLastWidgetRemovesItsPrefsAndCancelsAlarms() {
        // The alarms exist only after initialisation, so firing the initial alarm first gives the
        // null checks below something to remove.
        fire(INITIAL);
        SharedPreferences widgetPrefs = context.getSharedPreferences("com.dorrotia.stockagent2.StockAgentAppWidget", 0);
        // Seeds this widget's own configuration entry, so its removal on delete can be seen.
        widgetPrefs.edit().putString("appwidget_" + widgetId, "set").commit();

        // DELETED carries the widget id and DISABLED follows, as when the last widget is removed.
        provider.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        provider.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));

        assertFalse(widgetPrefs.contains("appwidget_" + widgetId));
        assertNull(alarm(AUTO));
        assertNull(alarm(MIDNIGHT));
    }

    @Test
    public void configureAddButtonDrawsWidgetAndReturnsOkWithoutIdCancels() {
        // The progress statics are set beforehand, so the add button's redraw must show agency 1
        // of 2 in the label.
        StockAgentAppWidget.agencyNo = 1;
        StockAgentAppWidget.agencyCount = 2;
        StockAgentAppWidget.showProgress = true;
        Activity configure = Robolectric.buildActivity(StockAgentAppWidgetConfigureActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
        configure.findViewById(R.id.add_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        assertEquals(widgetId, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(configure.isFinishing());
        assertEquals("StockAgent NX 1/2", text(R.id.textView_label));

        // With no widget id in its intent, the screen cancels and finishes during setup.
        Activity cancelled = Robolectric.buildActivity(StockAgentAppWidgetConfigureActivity.class, new Intent()).setup().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertTrue(cancelled.isFinishing());
    }
}
