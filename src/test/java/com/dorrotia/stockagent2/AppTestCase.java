/*
 * Base for the Robolectric tests. resetApp puts every static the app keeps back to a fresh state
 * and then initialises preferences, assets and the database in that order; restoreHandler undoes
 * what a test may leave behind. The helpers add agency rows, serve pages from a temporary folder,
 * run the main looper until an agency task ends, and start the app the way a launcher does.
 */
package com.dorrotia.stockagent2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import app.accounts.Account;
import app.accounts.NetworkTask;
import app.core.AssetUtils;
import app.core.BuildInfo;
import app.core.CurrencyFormatter;
import app.core.DatabaseHolder;
import app.core.PreferencesHelper;
import app.core.StockLogger;

import com.dorrotia.stockagent2.subs.SubscriptionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import site.AgencySite;

import stock.agency.StockRepository;

/**
 * Resets the app's statics before each test (they live across tests in one JVM) and gives the steps the tests share:
 * storing an agency login the way the accounts screen does, serving an agency's pages from the sites' stand-in,
 * waiting for an agency task and starting the app from its launcher.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * A new folder for each test, deleted afterwards; servePage writes its pages under it.
     */
    @Rule
    public TemporaryFolder pages = new TemporaryFolder();
    protected Context context;
    /**
     * Lets servePage start the server only once per test; restoreHandler calls AgencySite.stop
     * after each test.
     */
    private boolean siteStarted;
    /**
     * Saved so that restoreHandler can put back whatever default handler was set before the test.
     */
    private Thread.UncaughtExceptionHandler handler;

    @Before
    public void resetApp() {
        // A fixed locale keeps number texts such as 12.34 the same on every machine.
        Locale.setDefault(Locale.US);
        handler = Thread.getDefaultUncaughtExceptionHandler();
        context = RuntimeEnvironment.getApplication();
        // Nulled before the init calls below, so each one builds its object anew instead of
        // reusing the last test's.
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
        // A fresh database for each test, since the holder was cleared above.
        DatabaseHolder.initDatabase(context);
    }

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(handler);
        AgencySite.stop();
    }

    /** Makes the sites' stand-in answer /packageSuffix/key with this page (starting it on the first page). */
    protected void servePage(String packageSuffix, String key, String html) throws IOException {
        // For example suffix P and key c write P/c.html under the folder.
        File file = new File(pages.getRoot(), packageSuffix + "/" + key + ".html");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), html.getBytes(StandardCharsets.UTF_8));
        if (!siteStarted) {
            // Later pages are new files under the same root, so the server is not restarted.
            AgencySite.start(pages.getRoot());
            siteStarted = true;
        }
    }

    /** Runs the main looper until the task has finished (its onPostExecute has run). */
    protected void awaitTask(NetworkTask task) throws InterruptedException {
        // Gives up silently after 30 seconds, so a hung task shows up as failing assertions after
        // the wait.
        long end = System.currentTimeMillis() + 30000;
        while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
            // Running queued main looper work lets onPostExecute execute; the sleep gives the
            // worker thread time.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Stores an agency row as AccountsLoginFragment.saveLogin does (the password encrypted). */
    protected void addAgency(String packageSuffix, String user, String password, boolean enabled) {
        StockRepository repository = DatabaseHolder.getDatabase();
        ContentValues values = new ContentValues();
        values.put("classname", packageSuffix);
        values.put("user", user);
        // Transformed the way saveLogin stores it, so the app reads back the plain password.
        values.put("pwd", repository.desTransform(password, "YOUR_PASSWORD_KEY", Boolean.FALSE));
        // Read back later as findAgency(...).enabled.
        values.put("state", enabled);
        repository.agencyDb.insertRow("agency", values);
    }

    /** Starts the launcher activity and follows it to the activity it starts. */
    protected MainActivity startApp() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Follows the splash screen's one start instead of building MainActivity directly, so
        // MainActivity gets the intent the app itself sends.
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Idles the looper so work posted during setup has run before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }
}
