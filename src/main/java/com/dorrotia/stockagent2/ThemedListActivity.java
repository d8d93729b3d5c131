/*
 * Styles a list screen like ThemedActivity without reading preferences itself. It uses
 * ThemedActivity.darkTheme, which stays false until a ThemedActivity has run onCreate in this
 * process.
 */
package com.dorrotia.stockagent2;

import android.app.ListActivity;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

public class ThemedListActivity extends ListActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate so it applies when the list views are created.
        if(ThemedActivity.darkTheme) { setTheme(R.style.AppThemeDark); }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setNavigationBarColor(getResources().getColor(R.color.orange_bg));
            // The divider colour is only set on API 28 and above, with its colour chosen by the
            // shared dark theme flag.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { // Android 9, API 28+
                Resources resources = getResources();
                getWindow().setNavigationBarDividerColor(resources.getColor(ThemedActivity.darkTheme ? R.color.dark_bg : R.color.light_bg));
            }
        }

        super.onCreate(savedInstanceState);
    }
}
