/*
 * Adds a billing connection to the main screen: onCreate opens it with this activity as its
 * listener, each reported state change reloads the agency list and refreshes its data, and
 * onDestroy disconnects and drops the manager.
 */
package com.dorrotia.stockagent2;

import android.os.Bundle;

import com.dorrotia.stockagent2.subs.SubscriptionManager;

/**
 * The main screen. All of its behaviour lives in MainActivityBase; this class asks the billing
 * service for the purchase state and reloads the list when it changes.
 */
public class MainActivity extends MainActivityBase implements SubscriptionManager.SubscriptionListener {

    public SubscriptionManager subscriptionManager = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        subscriptionManager = new SubscriptionManager();
        subscriptionManager.startConnection("001", this, this);
    }

    @Override
    public void onStateChanged() {
        // Reloads with the application context rather than this activity.
        loadAgencies(true, true, getApplicationContext());
        refreshData();
    }

    @Override
    public void onDestroy() {
        subscriptionManager.disconnect();
        subscriptionManager = null;
        super.onDestroy();
    }
}
