/*
 * The app's main screen: it lists stock agency accounts, refreshes them on a swipe, and shows
 * their running totals in a footer fragment. The static fields hold the account list, its adapter,
 * the views and the footer, and they outlive any single activity instance, so Account,
 * MainFooterFragment and widget code can reach them. onCreate has to set up preferences, the
 * database and the footer before loadAgencies builds the accounts, because each new Account is
 * given the footer fragment. The rest is driven by callbacks. A swipe starts an update on every
 * account, a list tap opens that agency's page, and returning from settings re-reads the currency,
 * badge, language and theme preferences.
 */
package com.dorrotia.stockagent2;

import app.core.AssetUtils;
import app.core.BuildInfo;
import app.core.CrashReporter;
import app.core.CurrencyFormatter;
import app.core.DatabaseHolder;
import app.core.NotificationHelper;
import app.core.PreferencesHelper;
import app.core.StockLogger;

import app.accounts.Account;
import app.accounts.AgencyListAdapter;
import app.accounts.ChangelogHistory;
import app.accounts.SortIndex;

import stock.agency.AgencyRecord;
import stock.agency.StockRepository;

import android.app.ActionBar;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dorrotia.stockagent2.subs.SubsActivity;
import com.dorrotia.stockagent2.subs.SubscriptionManager;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class MainActivityBase extends ThemedActivity
{
	public static ListView agencyListView;
	public static SwipeRefreshLayout swipeRefreshLayout;
	public static MainFooterFragment footerFragment;
	/**
	 * Filled by checkPermissions with the permissions not yet granted; the list is cleared at the
	 * start of each check.
	 */
	public final List<String> missingPermissions = new ArrayList<>();
	public static TextView titleView;
	public static TextView subTitleView;
	/**
	 * Shared list behind agencyAdapter; it is static, so it survives activity recreation and
	 * onCreate reloads it only when it is empty.
	 */
	public static final ArrayList<Account> agencies = new ArrayList<>();
	public static AgencyListAdapter agencyAdapter = null;
	/**
	 * Selects which footer sum the badge shows: 1, 2 or 3, set from the "badge_mode_list"
	 * preference ("0" gives 1, "1" gives 2, anything else 3) and cycled by onClickFooter.
	 */
	public static int badgeMode = 1;

	public static void refreshData()
	{
		// The footer sums are reset before each account reloads its stored state, so the totals
		// are rebuilt from scratch instead of being added twice.
		MainFooterFragment.clearFooter();
		for (final Account account : agencies)
			account.loadState();
		agencyAdapter.notifyDataSetChanged();
		// Reformats the rebuilt grand total with the current currency mode before showing it.
		MainFooterFragment.globalResult = CurrencyFormatter.formatText(MainFooterFragment.globalResult);
		MainFooterFragment.footerText.setText(MainFooterFragment.globalResult);
		MainFooterFragment.updateFooter();
		final SharedPreferences prefs = PreferencesHelper.prefs;
		// Shows the last update time from preferences, or an empty subtitle if preferences are not
		// initialised yet.
		setSubtitleText(prefs != null ? prefs.getString("dateOfLastUpdate", "") : "");
	}

	/**
	 * Load Agencies.
	 *
	 * @param updateUI  Also update the ListView if true.
	 * @param removeOld Skip agencies already in the list, dropping unpurchased subscription ones.
	 * @param ctx       The current Context.
	 * @return the number of newly-added stock agencies.
	 */
	public static int loadAgencies(boolean updateUI, boolean removeOld, Context ctx)
	{
		// The database is initialised here too, because this static method can be called with only
		// a Context and no prior onCreate.
		DatabaseHolder.initDatabase(ctx);
		final StockRepository db = DatabaseHolder.getDatabase();
		if (db == null) return 0;
		int count = 0;
		outer:
		for (final StockAgency agency : StockAgency.values())
		{
			boolean exists = false;
			if (removeOld)
			{
				for (final Account account : agencies)
				{
					if (account.agencyId != agency.agencyId) continue;
					exists = true;
					// An already-listed premium agency is dropped once the subscription is no
					// longer purchased. The inner loop breaks right after the remove, so iteration
					// does not continue over the changed list.
					if (agency.category == 6
						&& !SubscriptionManager.purchased) // remove premium agencies from list
						agencies.remove(account);
					break;
				}
				if (exists) continue outer;
			}
			if (agency.category != 2 && agency.category != 6)
				continue;
			final AgencyRecord rec = db.findAgency(agency.packageSuffix);
			// A missing database record counts the same as a disabled one.
			boolean visible = rec != null && rec.enabled;
			if (agency.category == 6 && !SubscriptionManager.purchased)
				visible = false;
			if (visible)
			{
				++count;
				// Add new Agency at end of list
				Account userAccount = new Account(agency.agencyId, footerFragment, null, ctx);
				agencies.add(userAccount);
			}
		}
		if (updateUI) agencyAdapter.notifyDataSetChanged();
		return count;
	}

	public final void checkPermissions(boolean showAllowedToast)
	{
		// Runtime permission checks exist only from Android M; on older versions this method does
		// nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			final String[] permissionsToGrant = new String[]{
				android.Manifest.permission.READ_EXTERNAL_STORAGE,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
				android.Manifest.permission.VIBRATE,
				android.Manifest.permission.INTERNET,
				android.Manifest.permission.ACCESS_NETWORK_STATE,
				android.Manifest.permission.WAKE_LOCK,
				android.Manifest.permission.RECEIVE_BOOT_COMPLETED,
				android.Manifest.permission.FOREGROUND_SERVICE
			};

			missingPermissions.clear();
			boolean isGranted = true;
			for (final String p : permissionsToGrant)
			{
				if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED)
				{
					missingPermissions.add(p);
					isGranted = false;
				}
			}

			if (!isGranted)
			{
				final String[] toRequest = missingPermissions.toArray(new String[missingPermissions.size()]);
				// Request code 93 is the one onRequestPermissionsResult consumes without passing
				// it to super.
				ActivityCompat.requestPermissions(this, toRequest, 93);
			}
			else
			{
				if (showAllowedToast)
				{
					final Toast t = Toast.makeText(this, getString(R.string.permissions) + " " + getString(R.string.ok), Toast.LENGTH_SHORT);
					t.show();
				}
			}
		}
	}

	public final void openAgency(final Account account)
	{
		final Bundle b = new Bundle();
		// Contributor type 2 agencies need an update run first; the web page URL is taken from the
		// secondary text of the resulting update task. If startUpdate leaves no task, nothing is
		// opened.
		if (2 == StockAgency.getContributorType(account.agencyId))
		{
			account.startUpdate(true);
			if (account.updateTask != null)
			{
				final Intent intent = new Intent(MainActivityBase.this, WebActivity.class);
				intent.putExtra("URL", account.updateTask.getSecondaryText());
				intent.putExtra("AgencyID", account.agencyId);
				intent.putExtra("title", account.getName());
				startActivity(intent);
			}
		}
		else
		{
			// Other agencies open HTMLActivity with action 1 and the agency id. Action 2 is used
			// for the global statistics page.
			b.putInt("action", 1);
			b.putInt("agencyID", account.agencyId);
			final Intent intent = new Intent(MainActivityBase.this, HTMLActivity.class);
			intent.putExtras(b);
			startActivityForResult(intent, 0);
		}
	}

	/**
	 * Calls updateAmount method to recalculate totals.
	 */
	public final void recalculateTotals()
	{
		// Iterates a copy so changes to agencies during updateAmount cannot disturb the loop. Each
		// stored amount is reformatted with the current currency mode and fed back, so the totals
		// are redrawn in the new format.
		for (final Account a : new ArrayList<>(agencies))
		{
			final String sameAmount = CurrencyFormatter.formatText(a.currentAmount);
			a.updateAmount(sameAmount);
		}
		MainFooterFragment.globalResult = CurrencyFormatter.formatText(MainFooterFragment.globalResult);
		MainFooterFragment.footerText.setText(MainFooterFragment.globalResult);
		MainFooterFragment.updateFooter(); // update Footer badge
	}

	public final void applyLanguage()
	{
		// Compares the first two letters of the active locale, for example "de" from "de_DE", with
		// the "language_list" preference (empty means "en"). Only on a mismatch is the
		// configuration changed and MainActivity restarted, and this instance finished.
		final String languageToLoad = getResources().getConfiguration().locale.toString().substring(0, 2).toLowerCase();
		final String fromPrefs = PreferencesHelper.getPrefs().getString("language_list", "en");
		String lang = fromPrefs.isEmpty() ? "en" : fromPrefs;
		if (languageToLoad.compareTo(lang) != 0)
		{
			final Locale locale = new Locale(lang);
			final Resources res = getResources();
			final DisplayMetrics dm = res.getDisplayMetrics();
			final Configuration conf = res.getConfiguration();
			conf.locale = locale;
			res.updateConfiguration(conf, dm);
			final Intent refresh = new Intent(this, MainActivity.class);
			startActivity(refresh);
			finish();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		try
		{
			super.onActivityResult(requestCode, resultCode, data);
			// Settings is started with the menu item id as its request code, so only a return from
			// settings re-reads preferences here.
			if (requestCode == R.id.action_settings)
			{ // we have returned from SettingsActivity, so read its changes:
				final String currencyValue = PreferencesHelper.getPrefs().getString("currency_list", "1");
				// Currency preference "0", "1" and "2" map to modes 3, 2 and 4. Any other value
				// leaves the current mode unchanged.
				if (currencyValue.contentEquals("0"))
					CurrencyFormatter.currencyMode = 3;
				else if (currencyValue.contentEquals("1"))
					CurrencyFormatter.currencyMode = 2;
				else if (currencyValue.contentEquals("2"))
					CurrencyFormatter.currencyMode = 4;

				final String bMode = PreferencesHelper.getPrefs().getString("badge_mode_list", "0");
				if (bMode.contentEquals("0"))
					badgeMode = 1;
				else if (bMode.contentEquals("1"))
					badgeMode = 2;
				else
					badgeMode = 3;

				// Totals are recalculated after both modes are read, so they use the new currency
				// format.
				recalculateTotals();

				applyLanguage();

				final boolean darkTheme = PreferencesHelper.prefs.getString("theme_list", "dark").contentEquals("dark");
				// The activity is recreated only when the theme preference differs from the
				// current static flag. The flag is updated afterwards, so the next return from
				// settings compares against the new theme.
				if (!ThemedActivity.darkTheme && darkTheme)
				{
					setTheme(R.style.AppThemeDark);
					recreate();
				}
				else if (ThemedActivity.darkTheme && !darkTheme)
				{
					setTheme(R.style.AppTheme);
					recreate();
				}
				ThemedActivity.darkTheme = darkTheme;
				ThemedActivity.applyWindowStyle(this);

				StockLogger.getInstance().locale = getResources().getConfiguration().locale;

				final Intent update_intent = new Intent(this, StockAgentAppWidget.class);
				update_intent.setAction("STOCKAGENTNX_WIDGET_UPDATE");
				// Tells the home screen widget to redraw with the new settings.
				sendBroadcast(update_intent);
			}
		}
		catch (Exception e)
		{
			// Any failure while applying settings is only printed; the activity keeps running with
			// whatever was applied before the failure.
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Installed first so a crash anywhere later in startup is also reported.
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter());
		setContentView(R.layout.activity_main);

		final String path = getExternalFilesDir(null).getAbsolutePath();
		// Debug mode is on only while a file named vop.set exists in the app's external files
		// directory; it shows the debug menu items and the subtitle marker.
		BuildInfo.debugEnabled = new File(path + "/vop.set").exists();

		getActionBar().setTitle("Swipe to refresh");
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(R.layout.custom_title);
		getActionBar().setDisplayUseLogoEnabled(false);

		titleView = findViewById(R.id.myTitle);
		subTitleView = findViewById(R.id.mySubTitle);
		setTitle(Html.fromHtml(
			"<strong>"
				+ getTitle()
				+ " <small>"
				+ "3.5.2"
				+ "</strong></small>"));
		setSubtitleText("");

		// Preferences must be initialised before applyLanguage and the preference reads below,
		// which use PreferencesHelper.prefs directly.
		PreferencesHelper.init(this);
		AssetUtils.init(this);
		DatabaseHolder.initDatabase(this);
		applyLanguage();

		StockLogger.getInstance().init(this, "MAIN");
		swipeRefreshLayout = findViewById(R.id.activity_main_swipe_refresh_layout);
		swipeRefreshLayout.setProgressBackgroundColorSchemeResource(darkTheme ? R.color.dark_bg : android.R.color.background_light);
		swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_orange_light, android.R.color.holo_orange_light,
			android.R.color.holo_orange_light, android.R.color.holo_orange_light);
		agencyListView = findViewById(R.id.listViewAgencies);
		agencyListView.setLongClickable(true);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				final String msg = "Swipe to refresh";
				getActionBar().setTitle(msg);
				// A fresh round: the footer sums start again and its bar counts the finished tasks.
				if (agencies.size() == 0)
				{
					swipeRefreshLayout.setRefreshing(false);
					return;
				}
				MainFooterFragment.clearFooter();
				// The progress bar's maximum is the account count, so it reaches full when every
				// account has finished.
				MainFooterFragment.progressBar.setMax(agencies.size());
				MainFooterFragment.progressBar.setProgress(0);
				MainFooterFragment.progressBar.setVisibility(View.VISIBLE);
				for (final Account account : new ArrayList<>(agencies))
					account.startUpdate(false);
			}
		});
		agencyListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
			{
				final Account a = (Account) parent.getItemAtPosition(position);
				// Agencies with an empty website are not opened on tap.
				if (StockAgency.getWebsite(a.agencyId).isEmpty()) return; // disabled websites
				openAgency(a);
			}
		});

		footerFragment = (MainFooterFragment) getFragmentManager().findFragmentById(R.id.fragmentFooter);
		footerFragment.activity = this;

		final String currencyValue = PreferencesHelper.prefs.getString("currency_list", "1");
		if (currencyValue.contentEquals("0"))
			CurrencyFormatter.currencyMode = 3;
		else if (currencyValue.contentEquals("1"))
			CurrencyFormatter.currencyMode = 2;
		else if (currencyValue.contentEquals("2"))
			CurrencyFormatter.currencyMode = 4;

		final String bMode = PreferencesHelper.prefs.getString("badge_mode_list", "0");
		if (bMode.contentEquals("0"))
			badgeMode = 1;
		else if (bMode.contentEquals("1"))
			badgeMode = 2;
		else
			badgeMode = 3;

		// Gives Account access to the current activity instance.
		Account.activity = this;

		if (agencies.size() == 0)
			if (loadAgencies(false, false, getApplicationContext()) == 0)
			{ // initial startup: Show main hint
				String msg = getString(R.string.welcome_to) + " " + getString(R.string.app_name);
				ChangelogHistory.instance.showOnce(this, false, "emptyList",
					msg, getString(R.string.initial_hint) + "\n");
			}

		// The adapter is created once per activity, then bound to its list view.
		if (agencyAdapter == null || agencyAdapter.getContext() != this)
		{
			agencyAdapter = new AgencyListAdapter(this, R.layout.agencylistitem, agencies);
			agencyAdapter.setNotifyOnChange(true);
		}
		agencyListView.setAdapter(agencyAdapter);
		agencyAdapter.notifyDataSetChanged();

		// Installs a process-wide cookie store for java.net connections.
		CookieHandler.setDefault(new CookieManager()); // enable cookies

		final Intent update_intent = new Intent(this, StockAgentAppWidget.class);
		update_intent.setAction("STOCKAGENTNX_WIDGET_UPDATE_FROM_MAINACTIVITY_INIT");
		sendBroadcast(update_intent);

		final Intent intent = getIntent();
		if (intent != null)
		{
			// A launch intent carrying "AgencyID", for example from a notification or widget,
			// opens that agency directly. -1 means no such extra.
			final int agencyId = intent.getIntExtra("AgencyID", -1);
			if (agencyId != -1)
			{
				final Account account = findAgency(agencyId);
				if (account != null)
					openAgency(account);
			}
		}
	}

	/**
	 * Linear search that returns the first account with the id, or null if none matches.
	 */
	public static Account findAgency(final int agencyId)
	{
		boolean found = false;
		Account account = null;
		for (int acIdx = 0; acIdx < agencies.size() && !found; ++acIdx)
		{
			final Account ac = agencies.get(acIdx);
			if (ac.agencyId == agencyId)
			{
				found = true;
				account = ac;
			}
		}
		return account;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		final Intent intent;
		//noinspection SimplifiableIfStatement
		switch (item.getItemId())
		{
			case R.id.action_rotate:
				// Toggles orientation: portrait when the display is at 90 degrees, landscape in
				// every other rotation.
				if (((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation() == Surface.ROTATION_90)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				else
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				return true;

			case R.id.action_logging:
				final Intent loggingIntent = new Intent(this, LoggingActivity.class);
				startActivity(loggingIntent);
				return true;

			case R.id.action_debug:
				final String title = "Adobe FAKE sale!!";
				final String text = "$1.00" + " (total: " + "$01.01" + ")";
				NotificationHelper.getInstance().showNotification(this, title, text, false, 69);
				return true;

			case R.id.action_backup_new:
				final Intent backupIntentNew = new Intent(this, BackupActivityNew.class);
				startActivityForResult(backupIntentNew, 0);
				return true;

			case R.id.action_backup:
				final Intent backupIntent = new Intent(this, BackupActivity.class);
				startActivityForResult(backupIntent, 0);
				return true;

			case R.id.action_global_stat:
			{
				final Bundle b = new Bundle();
				b.putInt("action", 2);
				final Intent intent_stat = new Intent(this, HTMLActivity.class);
				intent_stat.putExtras(b);
				startActivityForResult(intent_stat, 0);
				return true;
			}
			case R.id.action_history:
				final String url = "https://social.example/app-page/";
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				startActivity(intent);
				return true;
			case R.id.action_edit:
				intent = new Intent(this, AccountsActivity.class);
				startActivityForResult(intent, 0);
				return true;
			case R.id.action_accounts:
				intent = new Intent(this, AccountsActivity.class);
				startActivityForResult(intent, 0);
				return true;
			case R.id.action_settings: // we need to observe changed currencyMode
				intent = new Intent(this, SettingsActivity.class);
				// The item id doubles as the request code so onActivityResult can recognise a
				// return from settings.
				startActivityForResult(intent, item.getItemId());
				return true;
			case R.id.action_permissions:
				checkPermissions(true);
				return true;
			case R.id.action_powerwhitelist:
			{
				final PowerManager pMgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
				// Already whitelisted apps get the general battery optimisation list; otherwise
				// the system dialog asks to whitelist this package.
				boolean isWhitelisted = pMgr.isIgnoringBatteryOptimizations(getPackageName());
				Toast.makeText(this, "WhiteListed: " + (isWhitelisted ? "ja" : "nein"), Toast.LENGTH_LONG).show();
				final Intent i = new Intent();
				if (isWhitelisted)
				{
					i.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
				}
				else
				{
					i.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
					i.setData(Uri.parse("package:" + getPackageName()));
				}
				startActivity(i);
			}
			return true;
			case R.id.action_removechannels:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				{
					final NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					Objects.requireNonNull(nm);
					nm.deleteNotificationChannel("com.pixel-nest.channel.update");
					nm.deleteNotificationChannel("com.pixel-nest.channel.sale");
					nm.deleteNotificationChannel("com.pixel-nest.channel.payment");
				}
				return true;
			case R.id.action_notificationsettings:
			{
				final NotificationHelper helper = NotificationHelper.getInstance();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				{
					// Channels are created first so the system notification settings page has them
					// to show.
					helper.createNotificationChannels(this);
					final Intent i = new Intent();
					i.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
					i.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
					startActivity(i);
				}
				return true;
			}
			case R.id.action_about:
				intent = new Intent(this, AboutActivity.class);
				startActivityForResult(intent, 0);
				return true;
			case R.id.action_subs:
				intent = new Intent(this, SubsActivity.class);
				startActivity(intent);
				return true;
			case R.id.action_web:
				Uri webpage = Uri.parse("http://www.vendor.example/");
				Intent web = new Intent(Intent.ACTION_VIEW, webpage);
				startActivity(web);
				return true;
			case R.id.action_news:
				ChangelogHistory.instance.showNews(this, true);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		getMenuInflater().inflate(R.menu.main, menu);
		// Each title is wrapped in a span with the theme's text color so menu entries stay
		// readable on both themes.
		for (int i = 0; i < menu.size(); ++i) // colorize action bar values
		{
			MenuItem mi = menu.getItem(i);
			SpannableString spanString = new SpannableString(menu.getItem(i).getTitle().toString());
			spanString.setSpan(new ForegroundColorSpan(ThemedActivity.getTextColor()), 0, spanString.length(), 0);
			mi.setTitle(spanString);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);

		// Debug, power whitelist and channel removal items are always hidden; rotate and logging
		// appear only in debug mode.
		menu.findItem(R.id.action_debug).setVisible(false);
		menu.findItem(R.id.action_rotate).setVisible(BuildInfo.debugEnabled);
		menu.findItem(R.id.action_logging).setVisible(BuildInfo.debugEnabled);
		menu.findItem(R.id.action_powerwhitelist).setVisible(false);
		menu.findItem(R.id.action_notificationsettings).setVisible(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
		menu.findItem(R.id.action_removechannels).setVisible(false);
		menu.findItem(R.id.action_permissions).setVisible(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
		return true;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Permissions are checked without a toast only when showNews returns true.
		if (ChangelogHistory.instance.showNews(this, false))
			checkPermissions(false);

		// Runs on every resume, so the list and footer are rebuilt from stored state after
		// returning from any other screen.
		refreshData();
	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * Switches to the next badge mode and refreshes the list and the footer.
	 *
	 * @param view The footer
	 */
	@SuppressWarnings("unused")
	public void onClickFooter(View view)
	{
		// Moves to the next badge mode: zero-based index 0 sets 2, 1 sets 3, 2 sets 1; any other
		// index leaves the mode as it is.
		switch (SortIndex.toZeroBased(badgeMode))
		{
			case 0:
				badgeMode = 2;
				break;
			case 1:
				badgeMode = 3;
				break;
			case 2:
				badgeMode = 1;
				break;
		}

		agencyAdapter.notifyDataSetChanged();
		MainFooterFragment.updateFooter();
	}

	public static void setSubtitleText(final CharSequence text)
	{
		// Does nothing before onCreate has found the subtitle view.
		if (subTitleView != null)
		{
			subTitleView.setText(Html.fromHtml("<small>" + text + "</small>"));
			if (BuildInfo.debugEnabled)
			{
				// In debug mode a " *" is appended to the subtitle as a visible marker.
				subTitleView.setText(subTitleView.getText() + " ");
				subTitleView.setText(subTitleView.getText() + "*");
			}
		}
	}

	@Override
	public void setTitle(CharSequence title)
	{
		super.setTitle(title);

		// Mirrors the title into the custom action bar view; titleView is set before the first
		// setTitle call in onCreate.
		if (titleView != null)
			titleView.setText(title);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Results for request code 93 from checkPermissions are consumed here with no further
		// action; other codes go to super.
		if (requestCode != 93)
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
