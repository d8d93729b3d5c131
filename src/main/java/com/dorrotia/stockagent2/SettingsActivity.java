package com.dorrotia.stockagent2;

import app.core.CurrencyFormatter;
import app.core.PreferencesHelper;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.MenuItem;

import com.dorrotia.stockagent2.helper.DatePreference;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * A {@link PreferenceActivity} that presents a set of application settings. On
 * smaller screens, settings are presented as a single list. On extra-large
 * screens, settings are split by category, with category headers shown to the
 * left of the list of settings.
 */
public class SettingsActivity extends ThemedPreferenceActivity {

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    public static final Preference.OnPreferenceChangeListener summaryUpdater
            = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // Values passed in by bindPreference are never null, because getString falls back to
            // "".
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue returns -1 when the stored value matches no entry, for example
                // before a default is saved. The summary is then cleared instead of indexing out
                // of range.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(
                        index >= 0 ? listPreference.getEntries()[index] : null);
            } else if (preference instanceof RingtonePreference) {
                // For ringtone preferences, look up the correct display value
                // using RingtoneManager.
                if (TextUtils.isEmpty(stringValue)) {
                    // Empty values correspond to 'silent' (no ringtone).
                    preference.setSummary(R.string.pref_ringtone_silent);

                } else {
                    // getRingtone returns null when the URI cannot be resolved, for example if the
                    // sound was removed.
                    Ringtone ringtone = RingtoneManager.getRingtone(
                            preference.getContext(), Uri.parse(stringValue));

                    if (ringtone == null) {
                        // Clear the summary if there was a lookup error.
                        preference.setSummary(null);
                    } else {
                        // Set the summary to reflect the new ringtone display
                        // name.
                        String name = ringtone.getTitle(preference.getContext());
                        preference.setSummary(name);
                    }
                }
            } else if (preference instanceof DatePreference) {
                // For date preferences, convert locale independent date to date,
                // then, depending on the locale settings, convert and show date as summary.
                String text = stringValue;
                Context context = preference.getContext();
                // Dates are stored in a fixed, locale-independent "yyyy-MM-dd" form and shown in
                // the user's long date format. A value that fails to parse is shown as the raw
                // stored string.
                SimpleDateFormat dateFormatDate = new SimpleDateFormat("yyyy-MM-dd");
                Date d = null;
                try {
                    d = dateFormatDate.parse(stringValue);
                } catch (ParseException ignored) {}
                if (d != null) {
                    text = DateFormat.getLongDateFormat(context).format(d);
                }
                preference.setSummary(text);
            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }


            // This block runs on every call, including the initial one from bindPreference. Merely
            // opening the settings therefore reloads the rates and sends the widget broadcasts
            // below once per bound key.
            PreferencesHelper.init(preference.getContext());

            // Every bound preference must have a key. getKey() is dereferenced here without a null
            // check.
            if (preference.getKey().contentEquals("currency_conversion_rate")) {
                double storedRate = CurrencyFormatter.loadEuroRate();
                double input = 0;
                // An empty or non-numeric rate is treated as 0 rather than rejected, so the change
                // is still accepted and stored. For example, "1.08" gives 1.08, while "" or "abc"
                // gives 0.
                if (!stringValue.isEmpty()) {
                    try {
                        input = Double.valueOf(stringValue);
                    } catch (NumberFormatException nfe) {
                        input = 0;
                    }
                }

                // The field is compared with the freshly loaded rate, not with its own current
                // value, and is assigned only when the two differ.
                if (storedRate != input)
                    CurrencyFormatter.euroRate = input;
            }
            if (preference.getKey().contentEquals("currency_conversion_rate_yen")) {
                double storedRate = CurrencyFormatter.loadYenRate();
                double input = 0;

                if (!stringValue.isEmpty()) {
                    try {
                        input = Double.valueOf(stringValue);
                    } catch (NumberFormatException nfe) {
                        input = 0;
                    }
                }

                if (storedRate != input)
                    CurrencyFormatter.yenRate = input;

            }
            if (preference.getKey().contentEquals("currency_conversion_rate_ukp")) {
                double storedRate = CurrencyFormatter.loadPoundRate();
                double input = 0;

                if (!stringValue.isEmpty()) {
                    try {
                        input = Double.valueOf(stringValue);
                    } catch (NumberFormatException nfe) {
                        input = 0;
                    }
                }

                if (storedRate != input)
                    CurrencyFormatter.poundRate = input;

            }

            // These keys affect how the widget is drawn. The rate keys are included so that
            // converted amounts are redrawn with the new rate.
            if (preference.getKey().contentEquals("currency_list_appwidget") ||
                    preference.getKey().contentEquals("badge_mode_list_appwidget") ||
                    preference.getKey().contentEquals("label_size_appwidget") ||
                    preference.getKey().contentEquals("spacertop_size_appwidget") ||
                    preference.getKey().contentEquals("spacertop_landscape_size_appwidget") ||
                    preference.getKey().contentEquals("spacer_size_appwidget") ||
                    preference.getKey().contentEquals("currency_conversion_rate") ||
                    preference.getKey().contentEquals("currency_conversion_rate_yen") ||
                    preference.getKey().contentEquals("currency_conversion_rate_ukp")) {
                // Explicit broadcast to the widget provider
                Intent intent1 = new Intent(preference.getContext(), StockAgentAppWidget.class);
                intent1.setAction("STOCKAGENTNX_WIDGET_UPDATE_FROM_SETTINGS");
                preference.getContext().sendBroadcast(intent1);
            }
            // Interval keys use a separate action from the redraw keys above, so one change sends
            // only one of the two broadcasts.
            if (preference.getKey().contentEquals("update_interval_list_appwidget_charging_wifi") ||
                    preference.getKey().contentEquals("update_interval_list_appwidget_nocharging_wifi") ||
                    preference.getKey().contentEquals("update_interval_list_appwidget_charging_nowifi") ||
                    preference.getKey().contentEquals("update_interval_list_appwidget_nocharging_nowifi")) {
                // Explicit broadcast to the widget provider
                Intent intent1 = new Intent(preference.getContext(), StockAgentAppWidget.class);
                intent1.setAction("STOCKAGENTNX_WIDGET_SET_ALARM_INTERVAL");
                preference.getContext().sendBroadcast(intent1);
            }
            // Returning true lets the framework persist the new value. Every change is accepted
            // here, including rates that were parsed as 0 above.
            return true;
        }
    };

    /**
     * Helper method to determine if the device has an extra-large screen. For
     * example, 10" tablets are extra-large.
     */
    public static boolean isLargeScreen(Context context) {
        // Only the size bits of screenLayout are compared. Since XLARGE is the largest size
        // bucket, only extra-large screens pass.
        return (context.getResources().getConfiguration().screenLayout

                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #summaryUpdater
     */
    public static void bindPreference(Preference preference) {
        // Set the listener to watch for value changes.

        preference.setOnPreferenceChangeListener(summaryUpdater);

        // Trigger the listener immediately with the preference's
        // current value.
        summaryUpdater.onPreferenceChange(preference,
                PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    @Override
    public boolean onIsMultiPane() {
        // Two panes are shown exactly when the screen is extra-large, matching onBuildHeaders and
        // onPostCreate.
        return isLargeScreen(this);
    }


    /**
     * {@inheritDoc}
     */
    @TargetApi(11)
    @Override
    public void onBuildHeaders(List<Header> target) {
        // On smaller screens no headers are loaded, and onPostCreate builds a single combined list
        // instead.
        if (isLargeScreen(this)) {
            loadHeadersFromResource(R.xml.pref_headers, target);
        }
    }

    /**
     * This method stops fragment injection in malicious applications.
     * Make sure to deny any unknown fragments here.
     */
    @Override
    public boolean isValidFragment(String fragmentName) {
        // Only these four fragment classes may be loaded from headers or intents. A fragment added
        // to pref_headers must also be listed here, or PreferenceActivity refuses to instantiate
        // it.
        return AppPreferenceFragment.class.getName().equals(fragmentName)
                || WidgetPreferenceFragment.class.getName().equals(fragmentName)
                || NotificationPreferenceFragment.class.getName().equals(fragmentName)
                || StatisticsPreferenceFragment.class.getName().equals(fragmentName);
    }

    /**
     * This fragment shows general preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(11)
    public static class AppPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The keys bound below must exist in pref_app, or findPreference returns null and
            // bindPreference throws.
            addPreferencesFromResource(R.xml.pref_app);

            // Bind the summaries of EditText/List/Dialog/Ringtone preferences
            // to their values. When their values change, their summaries are
            // updated to reflect the new value, per the Android Design
            // guidelines.
            bindPreference(findPreference("language_list"));
            bindPreference(findPreference("theme_list"));
            bindPreference(findPreference("currency_list"));
            bindPreference(findPreference("currency_conversion_rate"));
            bindPreference(findPreference("currency_conversion_rate_yen"));
            bindPreference(findPreference("currency_conversion_rate_ukp"));
            bindPreference(findPreference("badge_mode_list"));
        }
    }

    /**
     * This fragment shows widget preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(11)
    public static class WidgetPreferenceFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The keys bound below must exist in pref_widget. Unlike the single-pane path, stored
            // intervals of "1" are not rewritten here.
            addPreferencesFromResource(R.xml.pref_widget);
            bindPreference(findPreference("currency_list_appwidget"));
            bindPreference(findPreference("badge_mode_list_appwidget"));
            bindPreference(findPreference("label_size_appwidget"));
            bindPreference(findPreference("spacer_size_appwidget"));
            bindPreference(findPreference("spacertop_size_appwidget"));
            bindPreference(findPreference("spacertop_landscape_size_appwidget"));

            bindPreference(findPreference("update_interval_list_appwidget_charging_wifi"));
            bindPreference(findPreference("update_interval_list_appwidget_nocharging_wifi"));
            bindPreference(findPreference("update_interval_list_appwidget_charging_nowifi"));
            bindPreference(findPreference("update_interval_list_appwidget_nocharging_nowifi"));
        }
    }

    @TargetApi(11)
    public static class NotificationPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The keys bound below must exist in pref_notify.
            addPreferencesFromResource(R.xml.pref_notify);

            // Bind the summaries of EditText/List/Dialog/Ringtone preferences
            // to their values. When their values change, their summaries are
            // updated to reflect the new value, per the Android Design
            // guidelines.
            bindPreference(findPreference("new_earning_notification_ringtone"));
            bindPreference(findPreference("new_payment_notification_ringtone"));
            bindPreference(findPreference("notification_threshold"));
        }
    }

    @TargetApi(11)
    public static class StatisticsPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The keys bound below must exist in pref_statistics.
            addPreferencesFromResource(R.xml.pref_statistics);
            bindPreference(findPreference("statistics_start_date"));
            bindPreference(findPreference("statistics_payout_threshold"));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar bar = getActionBar();
        // This fails fast with a NullPointerException when the theme provides no action bar,
        // instead of failing on the next line.
        Objects.requireNonNull(bar);
        bar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        // The single-pane list is built after super.onPostCreate, and only when no headers were
        // loaded.
        super.onPostCreate(savedInstanceState);
        // Single-pane UI: all categories in one list
        if (!isLargeScreen(this)) {
            addPreferencesFromResource(R.xml.pref_general);
            // Each category is added before its resource is inflated, so it appears as a titled
            // divider above that group. The inflated items are appended to the screen, not nested
            // inside the category.
            PreferenceCategory fakeHeader = new PreferenceCategory(this);
            fakeHeader.setTitle(R.string.pref_header_app);
            getPreferenceScreen().addPreference(fakeHeader);
            addPreferencesFromResource(R.xml.pref_app);
            PreferenceCategory fakeHeader2 = new PreferenceCategory(this);
            fakeHeader2.setTitle(R.string.pref_header_widget);
            getPreferenceScreen().addPreference(fakeHeader2);
            addPreferencesFromResource(R.xml.pref_widget);
            PreferenceCategory fakeHeader3 = new PreferenceCategory(this);
            fakeHeader3.setTitle(R.string.pref_header_notify);
            getPreferenceScreen().addPreference(fakeHeader3);
            addPreferencesFromResource(R.xml.pref_notify);
            PreferenceCategory fakeHeader4 = new PreferenceCategory(this);
            fakeHeader4.setTitle(R.string.pref_header_statistics);
            getPreferenceScreen().addPreference(fakeHeader4);
            addPreferencesFromResource(R.xml.pref_statistics);

            // Every key bound here must exist in one of the inflated resources. findPreference
            // returns null for an unknown key, and bindPreference then throws.
            bindPreference(findPreference("language_list"));
            bindPreference(findPreference("theme_list"));
            bindPreference(findPreference("currency_list"));
            bindPreference(findPreference("currency_conversion_rate"));
            bindPreference(findPreference("currency_conversion_rate_yen"));
            bindPreference(findPreference("currency_conversion_rate_ukp"));
            bindPreference(findPreference("badge_mode_list"));
            bindPreference(findPreference("currency_list_appwidget"));
            bindPreference(findPreference("badge_mode_list_appwidget"));
            bindPreference(findPreference("label_size_appwidget"));
            bindPreference(findPreference("spacer_size_appwidget"));
            bindPreference(findPreference("spacertop_size_appwidget"));
            bindPreference(findPreference("spacertop_landscape_size_appwidget"));
            // A stored update interval of "1" is replaced by "2"
            Preference preference = findPreference("update_interval_list_appwidget_charging_wifi");
            // The rewrite runs before bindPreference so that the summary, and the interval
            // broadcast fired by the initial listener call, see "2". Editor.apply() writes to disk
            // asynchronously, but the in-memory value changes at once, so the getString inside
            // bindPreference already reads the new value.
            if (preference.hasKey()) {
                if (PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), "").equals("1")) {
                    final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString(preference.getKey(), "2");
                    editor.apply();
                }
            }
            // Binding happens after the possible "1" to "2" rewrite, so the summary reflects the
            // rewritten value.
            bindPreference(preference);
            preference = findPreference("update_interval_list_appwidget_nocharging_wifi");
            if (preference.hasKey()) {
                if (PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), "").equals("1")) {
                    final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString(preference.getKey(), "2");
                    editor.apply();
                }
            }
            bindPreference(preference);
            preference = findPreference("update_interval_list_appwidget_charging_nowifi");
            if (preference.hasKey()) {
                if (PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), "").equals("1")) {
                    final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString(preference.getKey(), "2");
                    editor.apply();
                }
            }
            bindPreference(preference);
            preference = findPreference("update_interval_list_appwidget_nocharging_nowifi");
            if (preference.hasKey()) {
                if (PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), "").equals("1")) {
                    final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString(preference.getKey(), "2");
                    editor.apply();
                }
            }
            bindPreference(preference);

            bindPreference(findPreference("new_earning_notification_ringtone"));
            bindPreference(findPreference("new_payment_notification_ringtone"));
            bindPreference(findPreference("statistics_start_date"));
            bindPreference(findPreference("statistics_payout_threshold"));
            bindPreference(findPreference("notification_threshold"));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar up button simply closes this screen and returns to the previous activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }
}
