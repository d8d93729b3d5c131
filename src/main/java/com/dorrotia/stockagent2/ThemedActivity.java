/*
 * Base activity that reads the theme preference, switches to the dark style when it is set, and
 * colours the navigation bar. The static darkTheme flag it sets is also read by ThemedListActivity
 * and ThemedPreferenceActivity.
 */
package com.dorrotia.stockagent2;

import app.core.PreferencesHelper;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

public class ThemedActivity extends Activity {

    /**
     * Written only in onCreate here, so the other themed activities follow the value from the last
     * ThemedActivity created; it is false until then.
     */
    public static boolean darkTheme;

    /**
     * The colour getters return ARGB values chosen by darkTheme.
     */
    public static int getBgColor() {
        return (darkTheme ? 0xff373737 : 0xffdfdfdf);
    }

    public static int getCardColor() {
        return (darkTheme ? 0xff303030 : 0xfff3f3f3);
    }

    public static int getTextColor() {
        return (darkTheme ? 0xffa5a5a5 : 0xff333333);
    }

    /**
     * Does nothing below API 21; from API 28 it also sets the divider colour for the current
     * theme.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void applyWindowStyle(final Activity activity) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setNavigationBarColor(activity.getResources().getColor(R.color.orange_bg));
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { // Android 9, API 28+
                Resources resources = activity.getResources();
                activity.getWindow().setNavigationBarDividerColor(resources.getColor(darkTheme ? R.color.dark_bg : R.color.light_bg));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The preferences are initialised before being read, and an unset preference gives "dark".
        // setTheme runs before super.onCreate so the style applies to the views created
        // afterwards.
        PreferencesHelper.init(this);
        darkTheme = PreferencesHelper.prefs.getString("theme_list", "dark").contentEquals("dark");
        if(darkTheme) { setTheme(R.style.AppThemeDark); }

        applyWindowStyle(this);

        super.onCreate(savedInstanceState);
    }
}
