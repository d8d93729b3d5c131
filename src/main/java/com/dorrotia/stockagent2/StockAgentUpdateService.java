/*
 * Refreshes the enabled stock agency accounts in the background and reports their combined totals
 * to StockAgentAppWidget. onStartCommand handles two actions: CREATE_AGENCIES only builds the
 * account list through loadAgencies, while UPDATE_FROM_ALARM also resets the totals, takes wake
 * and Wi-Fi locks and calls startUpdate on each account. Each call to reportProgress counts one
 * account as done, adds its amounts to the totals, moves the progress notification and broadcasts
 * the running totals. On the last account it releases the locks, leaves the foreground and
 * broadcasts a finished action. The list, totals, counters and locks are static, so they carry
 * over between start commands in the same process.
 */
package com.dorrotia.stockagent2;

import app.core.AssetUtils;
import app.core.CurrencyFormatter;
import app.core.DatabaseHolder;
import app.core.DateUtils;
import app.core.NotificationHelper;
import app.core.PreferencesHelper;
import app.core.StockLogger;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.ArrayList;

import app.accounts.Account;

import stock.agency.AgencyRecord;
import stock.agency.StockRepository;

public class StockAgentUpdateService extends Service {

    /**
     * Running totals, combined by CurrencyFormatter.addAmounts, where the empty string is the
     * value before any account has reported.
     */
    public static String amount = "";
    public static String amountNew = "";
    public static String amountDaily = "";
    public static String amountMonthly = "";

    /**
     * agencyNo counts reportProgress calls since the last reset, and agenciesCount is the list
     * size taken when an update starts; comparing the two decides inProgress.
     */
    public static int agencyNo;
    public static int agenciesCount;
    /**
     * loadAgencies fills this list only when it is empty, so a caller must send the clear flag to
     * pick up changes to which agencies are enabled.
     */
    public static final ArrayList<Account> agencies = new ArrayList<>();
    /**
     * True from the start of an update until the reportProgress call where agencyNo reaches
     * agenciesCount; a new alarm update that arrives while it is true cancels every account first.
     */
    public static boolean inProgress = false;

    /**
     * Static so that a later start command or reportProgress can release a lock taken earlier; the
     * release methods set them back to null.
     */
    public static PowerManager.WakeLock wakeLock = null;
    public static WifiManager.WifiLock wifiLock = null;

    /**
     * Set by buildNotification and reused by reportProgress to redraw the progress bar under the
     * same notification id, 931968.
     */
    public Notification.Builder notificationBuilder = null;
    public NotificationManager notificationManager = null;

    /**
     * Extra keys: the clear flag is read from incoming intents, and the rest are written on the
     * broadcasts to StockAgentAppWidget.
     */
    private static final String SERVICE_DATA_IN_CLEAR_AGENCIES = "STOCKAGENT_SERVICE_INPUT_DATA_CLEAR_AGENCIES";
    private static final String SERVICE_DATA_AMOUNT = "STOCKAGENT_SERVICE_DATA_AMOUNT";
    private static final String SERVICE_DATA_AMOUNT_NEW = "STOCKAGENT_SERVICE_DATA_AMOUNT_NEW";
    private static final String SERVICE_DATA_AMOUNT_DAILY = "STOCKAGENT_SERVICE_DATA_AMOUNT_DAILY";
    private static final String SERVICE_DATA_AMOUNT_MONTHLY = "STOCKAGENT_SERVICE_DATA_AMOUNT_MONTHLY";
    private static final String SERVICE_DATA_AGENCY_NO = "STOCKAGENT_SERVICE_DATA_AGENCY_NO";
    private static final String SERVICE_DATA_AGENCIES_COUNT = "STOCKAGENT_SERVICE_DATA_AGENCIES_COUNT";

    /**
     * onStartCommand handles UPDATE_FROM_ALARM and CREATE_AGENCIES, and reportProgress broadcasts
     * PENDING and FINISHED.
     */
    private static final String SERVICE_ACTION_UPDATE_FROM_ALARM = "STOCKAGENT_SERVICE_ACTION_UPDATE_FROM_ALARM";
    private static final String SERVICE_ACTION_UPDATE_FROM_ALARM_PENDING = "STOCKAGENT_SERVICE_ACTION_UPDATE_FROM_ALARM_PENDING";
    private static final String SERVICE_ACTION_UPDATE_FROM_ALARM_FINISHED = "STOCKAGENT_SERVICE_ACTION_UPDATE_FROM_ALARM_FINISHED";
    private static final String SERVICE_ACTION_CREATE_AGENCIES = "STOCKAGENT_SERVICE_ACTION_CREATE_AGENCIES";

    /**
     * Does nothing if the list already holds accounts. Otherwise it adds an Account for each
     * StockAgency of category 2 or 6 whose database record exists and is enabled; a missing record
     * counts as disabled. For example, an enabled category 2 agency, a category 6 agency with no
     * record and an enabled category 3 agency give one account.
     */
    public final void loadAgencies(Context context) {

        if (agencies.size() == 0) {

            PreferencesHelper.init(context);
            AssetUtils.init(context);
            DatabaseHolder.initDatabase(context);

            StockRepository db = DatabaseHolder.getDatabase();
            // With no database the list stays empty, so agenciesCount becomes 0 and no update
            // starts.
            if(db == null) { return; }

            amount = "";
            amountNew = "";
            amountDaily = "";
            amountMonthly = "";
            agencyNo = 0;

            for (StockAgency stockAgency : StockAgency.values()) {

                if (stockAgency.category != 2 && stockAgency.category != 6) { continue; }

                AgencyRecord ag = db.findAgency(stockAgency.packageSuffix);
                boolean enabled = (ag != null) ? ag.enabled : false;

                if (enabled) {
                    agencies.add(new Account(stockAgency.agencyId, null, this, context));
                }
            }

        }
    }

    /**
     * Releases the lock only if it is held, then drops the reference so the next update creates a
     * new lock; once the field is null, a second call does nothing and logs nothing.
     */
    public final void releaseWakeLock() {
        if (wakeLock != null) {
            if (wakeLock.isHeld()) { wakeLock.release(); }
            wakeLock = null;
            StockLogger.getInstance().writeLog("Stop WakeLock", true, "green");
        }
    }

    public final void releaseWifiLock() {
        if (wifiLock != null) {
            if (wifiLock.isHeld()) { wifiLock.release(); }
            wifiLock = null;
            StockLogger.getInstance().writeLog("Stop WifiWakeLock", true, "green");
        }
    }

    /**
     * Every path returns START_STICKY, and a null intent from a system restart does no work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        //Return START_STICKY - tells OS to recreate the service after it has enough
        //memory and call onStartCommand() again with a null intent.

        if (intent == null) { return START_STICKY; }

        final String action = intent.getAction();
        if (action != null) {

            final Bundle extras = intent.getExtras();

            if (SERVICE_ACTION_UPDATE_FROM_ALARM.equals(action)) {

                if (extras == null) { return START_STICKY; }

                // Entered the foreground before any loading, so the notification is shown even
                // when no account loads.
                startForeground(931968, buildNotification());

                boolean clearAgencies = extras.getBoolean(SERVICE_DATA_IN_CLEAR_AGENCIES);
                if(inProgress) {

                    StockLogger.getInstance().writeLog("Cancelling Agencies ...", true, "red");
                    for (Account ag : agencies) {
                        ag.cancelUpdate();
                    }
                }

                Context context = getApplicationContext();

                StockLogger.getInstance().init(context, "UPSERVICE");
                PreferencesHelper.init(context);
                AssetUtils.init(context);
                DatabaseHolder.initDatabase(context);

                StockLogger.getInstance().writeLog("*** Service start ... ****", true, "orange");

                // Clearing makes loadAgencies rebuild the list from the database instead of
                // reusing the accounts that were just cancelled.
                if (clearAgencies) { agencies.clear(); }

                if (agencies.size() == 0) {

                    amount = "";
                    amountNew = "";
                    amountDaily = "";
                    amountMonthly = "";
                    agencyNo = 0;

                    loadAgencies(context);
                }

                // Taken after loading, and when it is zero no account is started.
                agenciesCount = agencies.size();
                if (agenciesCount > 0) {

                    // Rebuilt so the progress bar maximum matches the new agenciesCount; the
                    // notification posted earlier used the count from the previous run.
                    startForeground(931968, buildNotification());

                    amount = "";
                    amountNew = "";
                    amountDaily = "";
                    amountMonthly = "";
                    agencyNo = 0;

                    // Both notification settings default to true when the preference is unset.
                    boolean notifySale = PreferencesHelper.getPrefs().getBoolean("new_earning_notification_appwidget_activate", true);
                    boolean notifyPayment = PreferencesHelper.getPrefs().getBoolean("new_payment_notification_appwidget_activate", true);

                    // Set before the accounts start, so the check after the action branches keeps
                    // the service in the foreground.
                    inProgress = true;

                    // The locks are only taken on API 23 and above, and older devices run the
                    // update without them.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        // Releases any lock left from an earlier run before the field is
                        // overwritten, so that the old lock is not left held.
                        if (wakeLock != null) { releaseWakeLock(); }

                        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                        if (pm != null) {

                            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "StockAgentNX:WL");
                            if (wakeLock != null) {
                                if (!wakeLock.isHeld()) { wakeLock.acquire(); }
                                StockLogger.getInstance().writeLog("Start WakeLock", true, "green");
                            }
                        }

                        if (wifiLock != null) { releaseWifiLock(); }

                        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        if (wm != null) {

                            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "StockAgentNX:WiWL");
                            if (wifiLock != null) {
                                if (!wifiLock.isHeld()) { wifiLock.acquire(); }
                                StockLogger.getInstance().writeLog("Start WifiWakeLock", true, "green");
                            }
                        }
                    }

                    // The account flags are reset on every run, then each account starts with
                    // startUpdate(false).
                    for(Account ag : agencies) {
                        ag.hasPendingLogin = false;
                        ag.notifyEnabled = true;
                        ag.notifySale = notifySale;
                        ag.notifyPayment = notifyPayment;
                        ag.startUpdate(false);
                    }
                }

            } else if (SERVICE_ACTION_CREATE_AGENCIES.equals(action)) {

                if (extras == null) { return START_STICKY; }

                // Loads the list without starting an update; if the clear flag is false and
                // accounts are already loaded, loadAgencies changes nothing.
                startForeground(931968, buildNotification());

                if (extras.getBoolean(SERVICE_DATA_IN_CLEAR_AGENCIES)) {
                    agencies.clear();
                }

                loadAgencies(getApplicationContext());
            } else {
                return START_STICKY;
            }

            // Reached after both handled actions. While accounts still run, the service stays in
            // the foreground until reportProgress counts the last one; otherwise stopForeground(true)
            // also removes the notification.
            if (!inProgress) stopForeground(true);
        }

        return START_STICKY;
    }

    /**
     * Binding is not supported, so the service is used only through start commands.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Example with agenciesCount 3: the first two calls leave inProgress true, and the third sets
     * agencyNo to 3, so inProgress becomes false and the finishing branch runs. If a builder
     * exists but the notification manager is null, the method returns before broadcasting.
     */
    public void reportProgress(Context context, String sAmount, String sdAmountNew, String sdAmountDaily, String sAmountMonthly) {

        agencyNo++;

        amount = CurrencyFormatter.addAmounts(amount, sAmount);
        amountNew = CurrencyFormatter.addAmounts(amountNew, sdAmountNew);
        amountDaily = CurrencyFormatter.addAmounts(amountDaily, sdAmountDaily);
        amountMonthly = CurrencyFormatter.addAmounts(amountMonthly, sAmountMonthly);

        inProgress = (agencyNo < agenciesCount);
        if(notificationBuilder != null) {
            notificationBuilder.setProgress(agenciesCount, agencyNo, false);
            if (notificationManager == null) { return; }
            notificationManager.notify(931968, notificationBuilder.build());
        }

        Intent intent = new Intent(SERVICE_ACTION_UPDATE_FROM_ALARM_PENDING);
        intent.setClass(this, StockAgentAppWidget.class);

        intent.putExtra(SERVICE_DATA_AMOUNT, amount);
        intent.putExtra(SERVICE_DATA_AMOUNT_NEW, amountNew);
        intent.putExtra(SERVICE_DATA_AMOUNT_DAILY, amountDaily);
        intent.putExtra(SERVICE_DATA_AMOUNT_MONTHLY, amountMonthly);

        intent.putExtra(SERVICE_DATA_AGENCY_NO, agencyNo);
        intent.putExtra(SERVICE_DATA_AGENCIES_COUNT, agenciesCount);

        sendBroadcast(intent);

        // The agenciesCount check limits the finishing steps to a run that actually started
        // accounts.
        if(!inProgress && (agenciesCount > 0)) {

            DateUtils.saveLastUpdateDate(context, "S");

            releaseWakeLock();
            releaseWifiLock();

            notificationManager.cancel(931968);
            stopForeground(true);

            Intent intent2 = new Intent(SERVICE_ACTION_UPDATE_FROM_ALARM_FINISHED);
            intent2.setClass(this, StockAgentAppWidget.class);
            sendBroadcast(intent2);
        }
    }

    /**
     * Makes a new builder on each call, with a progress bar from 0 to agenciesCount, posts it
     * under id 931968 and returns it. It returns null when the notification manager is
     * unavailable. On API 26 and above the channels are created first, because a notification must
     * name a channel there.
     */
    public final Notification buildNotification() {

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager == null) { return null; }

        notificationBuilder = new Notification.Builder(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper.getInstance().createNotificationChannels(this);
            notificationBuilder.setChannelId("com.pixel-nest.channel.update");
        }

        Bitmap icon1 = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        notificationBuilder.setOngoing(true)
                .setContentTitle(getString(R.string.updating) + " ...")
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setLargeIcon(icon1)
                .setTicker("Update from Service")
                .setProgress(agenciesCount, 0, false);

        Notification notification = notificationBuilder.build();
        if (notification == null) { return null; }

        notificationManager.notify(931968, notification);

        return notification;
    }

}
