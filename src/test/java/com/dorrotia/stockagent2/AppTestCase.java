package com.dorrotia.stockagent2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.accounts.Account;
import app.core.AssetUtils;
import app.core.BuildInfo;
import app.core.CurrencyFormatter;
import app.core.DatabaseHolder;
import app.core.PreferencesHelper;
import app.core.StockLogger;

import com.dorrotia.stockagent2.subs.SubscriptionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import stock.agency.StockRepository;

/**
 * Resets the app's statics before each test (they live across tests in one JVM) and gives the steps the tests share:
 * storing an agency login the way the accounts screen does and starting the app from its launcher.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected Context context;
    private Thread.UncaughtExceptionHandler handler;

    @Before
    public void resetApp() {
        Locale.setDefault(Locale.US);
        handler = Thread.getDefaultUncaughtExceptionHandler();
        context = RuntimeEnvironment.getApplication();
        DatabaseHolder.database = null;
        PreferencesHelper.prefs = null;
        AssetUtils.appContext = null;
        StockLogger.instance = null;
        BuildInfo.debugEnabled = false;
        MainActivityBase.agencies.clear();
        MainActivityBase.agencyAdapter = null;
        MainFooterFragment.globalResult = "";
        Account.activity = null;
        SubscriptionManager.purchased = false;
        PreferencesHelper.init(context);
        CurrencyFormatter.currencyMode = 2;
        AssetUtils.init(context);
        DatabaseHolder.initDatabase(context);
    }

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    /** Stores an agency row as AccountsLoginFragment.saveLogin does (the password encrypted). */
    protected void addAgency(String packageSuffix, String user, String password, boolean enabled) {
        StockRepository repository = DatabaseHolder.getDatabase();
        ContentValues values = new ContentValues();
        values.put("classname", packageSuffix);
        values.put("user", user);
        values.put("pwd", repository.desTransform(password, "YOUR_ENCRYPTION_KEY", Boolean.FALSE));
        values.put("state", enabled);
        repository.agencyDb.insertRow("agency", values);
    }

    /** Starts the launcher activity and follows it to the activity it starts. */
    protected MainActivity startApp() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }
}
