/*
 * Opens SettingsActivity, either from the main screen's menu intent or built directly, and checks
 * its single preference list, the summaries, the broadcasts sent on changes and the dialogs that
 * store quiet hours and the statistics start day. open() clicks a row the way a user taps it and
 * returns the dialog shown; change() hands a value straight to a preference's change listener and
 * returns the actions of the broadcasts sent. entry() maps a stored list value to its displayed
 * label, which is what the summaries must show. A currency rate changed in one test lives in
 * CurrencyFormatter's static field, so reloadRates runs after every test to load the stored rate
 * back.
 */
package com.dorrotia.stockagent2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.format.DateFormat;
import android.widget.ListAdapter;

import app.accounts.Account;
import app.accounts.AgencyListAdapter;
import app.core.CurrencyFormatter;
import app.core.DatabaseHolder;
import app.core.PreferencesHelper;

import com.dorrotia.stockagent2.helper.DatePreference;
import com.dorrotia.stockagent2.helper.TimePreference;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import statistics.StockStatistics;

public class SettingsTest extends AppTestCase {

    /** The change test leaves its euro rate in CurrencyFormatter; later tests get the stored one back. */
    @After
    public void reloadRates() {
        CurrencyFormatter.loadEuroRate();
    }

    @Test
    public void settingsMenuShowsOneListWithAllSectionsAndValuesAsSummaries() {
        // Stored before the app starts, so the settings screen reads these values when it builds
        // its preferences.
        PreferencesHelper.prefs.edit().putString("currency_list", "0")
                .putString("update_interval_list_appwidget_nocharging_nowifi", "1").commit();
        MainActivity main = startApp();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // The menu click only records the started intent; building SettingsActivity from it
        // reproduces the launch with its extras.
        Intent intent = shadowOf(main).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();

        // The root adapter flattens categories and their preferences into one list, so sections
        // are found by picking the PreferenceCategory rows.
        ListAdapter list = settings.getPreferenceScreen().getRootAdapter();
        List<String> sections = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItem(i) instanceof PreferenceCategory)
                sections.add(((Preference) list.getItem(i)).getTitle().toString());
        }
        assertEquals(Arrays.asList("App", "Widget", "Notifications", "Statistics"), sections);
        // The list view shows that same adapter, proving there is one flat list and not nested
        // screens.
        assertSame(list, settings.getListView().getAdapter());
        assertEquals(entry(settings, "currency_list", "0"), settings.findPreference("currency_list").getSummary());
        assertEquals("1.14", settings.findPreference("currency_conversion_rate").getSummary());
        // the legacy interval "1" is rewritten to "2" and shown as such
        assertEquals("2", PreferencesHelper.prefs.getString("update_interval_list_appwidget_nocharging_nowifi", ""));
        // The summary must be the label of the rewritten value "2", not of the stored "1".
        assertEquals(entry(settings, "update_interval_list_appwidget_nocharging_nowifi", "2"),
                settings.findPreference("update_interval_list_appwidget_nocharging_nowifi").getSummary());
    }

    @Test
    public void changesSendTheWidgetBroadcastsAndReloadTheRates() {
        // Built without an intent, since these checks need no launch extras.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // A badge mode change sends only the widget refresh broadcast.
        assertEquals(Arrays.asList("STOCKAGENTNX_WIDGET_UPDATE_FROM_SETTINGS"), change(settings, "badge_mode_list_appwidget", "1"));
        assertEquals(entry(settings, "badge_mode_list_appwidget", "1"), settings.findPreference("badge_mode_list_appwidget").getSummary());
        // An interval change sends the alarm interval broadcast instead of the refresh one.
        assertEquals(Arrays.asList("STOCKAGENTNX_WIDGET_SET_ALARM_INTERVAL"),
                change(settings, "update_interval_list_appwidget_charging_wifi", "3"));
        assertEquals(Arrays.asList("STOCKAGENTNX_WIDGET_UPDATE_FROM_SETTINGS"), change(settings, "currency_conversion_rate", "1.25"));
        // The listener also updates the in-memory rate; a delta of 0 requires exactly 1.25.
        assertEquals(1.25, CurrencyFormatter.euroRate, 0);
        assertEquals("1.25", settings.findPreference("currency_conversion_rate").getSummary());
        // A language change sends no broadcast, so the list is empty.
        assertEquals(Arrays.asList(), change(settings, "language_list", "de"));
    }

    @Test
    public void quietHoursAreStoredAsMillisAndTheStartDayAsIsoDateForTheStatistics() {
        // The static agency list and its adapter hold agency 3, and the database holds 12.0 for it
        // on 2 May 2021, both set up before the settings screen opens.
        MainActivityBase.agencies.add(new Account(3, null, null, context));
        MainActivityBase.agencyAdapter = new AgencyListAdapter(context, R.layout.agencylistitem, MainActivityBase.agencies);
        DatabaseHolder.getDatabase().saveDailyAmount(3, 12.0, "2021-05-02");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        TimePreference start = (TimePreference) settings.findPreference("notification_silence_start");
        AlertDialog dialog = open(settings, start);
        // The pickers are set through the preference's own picker field, then the positive button
        // stores the choice.
        start.picker.setCurrentHour(22);
        start.picker.setCurrentMinute(30);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work posted to the main looper so the stored value and summary are updated before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle();
        Calendar stored = new GregorianCalendar();
        // The time is stored as epoch millis; only the hour and minute are checked, as the date
        // part of that instant is not fixed by the test.
        stored.setTimeInMillis(PreferencesHelper.prefs.getLong("notification_silence_start", 0));
        assertEquals(22, stored.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, stored.get(Calendar.MINUTE));
        // The summary uses the device's time format, so the expected text is built with the same
        // formatter.
        assertEquals(DateFormat.getTimeFormat(settings).format(stored.getTime()), start.getSummary());

        DatePreference day = (DatePreference) settings.findPreference("statistics_start_date");
        dialog = open(settings, day);
        day.picker.updateDate(2021, Calendar.MARCH, 15);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The day is stored as an ISO yyyy-MM-dd string, while the summary uses the long date
        // format.
        assertEquals("2021-03-15", PreferencesHelper.prefs.getString("statistics_start_date", ""));
        assertEquals(DateFormat.getLongDateFormat(settings).format(new GregorianCalendar(2021, Calendar.MARCH, 15).getTime()),
                day.getSummary());
        // the statistics average the months from the start day on: 12.00 over March to December
        assertEquals("$1.20 from March to December", StockStatistics.buildMonthlyStatistics(settings, "2021")[3]);
    }

    /** Clicks the preference in the list as the user does; returns the dialog it opens. */
    private static AlertDialog open(SettingsActivity settings, Preference preference) {
        // Rows are matched by identity against the flattened root adapter, so the preference must
        // be shown in that list.
        PreferenceScreen screen = settings.getPreferenceScreen();
        ListAdapter list = screen.getRootAdapter();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItem(i) == preference)
                screen.onItemClick(null, null, i, 0);
        }
        // Returns the most recently shown dialog, which is the one the click just opened.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Offers the value to the preference's change listener as its dialog does; returns the broadcasts sent. */
    private List<String> change(SettingsActivity settings, String key, String value) {
        // Clearing first means only broadcasts caused by this change are returned.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        Preference preference = settings.findPreference(key);
        // Calling the listener directly skips the dialog; the value must be accepted (true), and
        // anything saved or shown afterwards is what the listener itself does.
        assertTrue(preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value));
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            actions.add(intent.getAction());
        return actions;
    }

    private static CharSequence entry(SettingsActivity settings, String key, String value) {
        ListPreference preference = (ListPreference) settings.findPreference(key);
        // findIndexOfValue gives -1 for a value not in the list, and the array access then throws.
        return preference.getEntries()[preference.findIndexOfValue(value)];
    }
}
