/*
 * Forwards every launch to MainActivity and finishes at once, so going back from the main screen
 * does not return here.
 */
package com.dorrotia.stockagent2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher entry, also opened by the widget's icon: starts MainActivity and closes itself.
 */
public class SplashActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
