/*
 * Shows the user's subscription status and the two plans, monthly and yearly, using a
 * SubscriptionManager that this activity creates in onCreate and releases in onDestroy. onCreate
 * starts the manager's connection with this activity as listener, then looks up the views and
 * strings and draws once with placeholder values. Whenever the manager's billing queries finish,
 * it calls onStateChanged, which reads the manager's public fields and the static purchased flag
 * to set texts and to show or hide each plan row. The buttons either start a purchase through
 * subscribe or ask for a fresh query through loadSubscriptions.
 */
package com.dorrotia.stockagent2.subs;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorrotia.stockagent2.R;
import com.dorrotia.stockagent2.ThemedActivity;

public class SubsActivity extends ThemedActivity implements SubscriptionManager.SubscriptionListener {

    public TextView subStateView = null;
    public TextView subInfo1View = null;
    public TextView planDescriptionView = null;
    public TextView orderIdView = null;
    public TextView subInfo2View = null;
    public TextView subInfo2bView = null;
    public TextView subInfo3View = null;
    public TextView subInfo3bView = null;
    public TextView sub1NameView = null;
    public Button sub1BuyButton = null;
    public TextView sub2NameView = null;
    public Button sub2BuyButton = null;
    public String periodPrompt = null;
    public String resignupPrompt = null;
    public String updatePrompt = null;
    public String info1 = null;
    public String info2 = null;
    public String info3 = null;
    public String yesText = null;
    public String noText = null;

    public SubscriptionManager subscriptionManager = null;

    @Override
    public void onStateChanged() {
        // startConnection runs before the views are looked up, so a callback in that gap returns
        // here instead of touching null views; the manager check covers a manager already cleared
        // by onDestroy.
        if (sub1BuyButton == null) return;
        if (subscriptionManager == null) return;

        // Both plans start visible and the owned plan's row is hidden, but a subscription that
        // won't auto-renew shows both rows again so the user can sign up anew; e.g. monthly owned
        // with autoRenewing true leaves only the yearly row and shows updatePrompt.
        boolean sub1IsVisible = true;
        boolean sub2IsVisible = true;
        if (!SubscriptionManager.purchased) {
            planDescriptionView.setText("");
            orderIdView.setText("");
            subStateView.setText(periodPrompt);
        } else {
            // Any owned sku other than the monthly id is treated as the yearly plan.
            if (subscriptionManager.activeSku.equals("app_sub_mon2")) {
                sub1IsVisible = false;
                planDescriptionView.setText(subscriptionManager.monthlyDescription);
            } else {
                sub2IsVisible = false;
                planDescriptionView.setText(subscriptionManager.yearlyDescription);
            }
            if (!subscriptionManager.autoRenewing) {
                sub1IsVisible = true;
                sub2IsVisible = true;
                subStateView.setText(resignupPrompt);
            } else {
                subStateView.setText(updatePrompt);
            }
            orderIdView.setText(subscriptionManager.orderId);
        }

        // Unpurchased state keeps only the first info line; the second and third labels are hidden
        // and every value text is cleared so no old purchase data remains.
        if (SubscriptionManager.purchased) {
            subInfo1View.setVisibility(View.VISIBLE);
            subInfo2View.setVisibility(View.VISIBLE);
            subInfo3View.setVisibility(View.VISIBLE);
            subInfo2bView.setVisibility(View.VISIBLE);
            subInfo3bView.setVisibility(View.VISIBLE);
            subInfo1View.setText(info1);
            subInfo2View.setText(info2);
            subInfo2bView.setText(subscriptionManager.purchaseDate);
            subInfo3View.setText(info3);
            subInfo3bView.setText(subscriptionManager.autoRenewing ? yesText : noText);
        } else {
            subInfo1View.setVisibility(View.VISIBLE);
            subInfo2View.setVisibility(View.GONE);
            subInfo3View.setVisibility(View.GONE);
            subInfo1View.setText(info1);
            subInfo2View.setText("");
            subInfo2bView.setText("");
            subInfo3View.setText("");
            subInfo3bView.setText("");
        }

        // Names and prices are set on every call, even for hidden rows, so they show the manager's
        // "..." placeholders until sku details arrive.
        sub1NameView.setText(subscriptionManager.monthlyDescription);
        sub2NameView.setText(subscriptionManager.yearlyDescription);
        sub1BuyButton.setText(subscriptionManager.monthlyPrice);
        sub2BuyButton.setText(subscriptionManager.yearlyPrice);

        sub1NameView.setVisibility(sub1IsVisible ? View.VISIBLE : View.GONE);
        sub1BuyButton.setVisibility(sub1IsVisible ? View.VISIBLE : View.GONE);
        sub2NameView.setVisibility(sub2IsVisible ? View.VISIBLE : View.GONE);
        sub2BuyButton.setVisibility(sub2IsVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens the store's subscription management page in whatever app handles the view intent.
     */
    public void onButtonClicked_Manage(View v) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions")));
    }

    public void onButtonClicked_Monthly(View v) {
        // This id must match the one the manager queries and compares against activeSku.
        subscriptionManager.subscribe(this, "app_sub_mon2");
    }

    public void onButtonClicked_UpdateView(View v) {
        // The result arrives later through onStateChanged, not as a return value.
        subscriptionManager.loadSubscriptions();
    }

    public void onButtonClicked_Yearly(View v) {
        subscriptionManager.subscribe(this, "app_sub_yea");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subs);

        // The string passed to startConnection becomes the manager's log tag, so errors from this
        // start can be told apart from the one in onResume.
        subscriptionManager = new SubscriptionManager();
        subscriptionManager.startConnection("004", this, this);

        subStateView = findViewById(R.id.textView_SubState);
        subInfo1View = findViewById(R.id.textViewCurrentSubInfo1);
        planDescriptionView = findViewById(R.id.textViewCurrentSubInfo1b);
        orderIdView = findViewById(R.id.textViewCurrentSubInfo1c);
        subInfo2View = findViewById(R.id.textViewCurrentSubInfo2);
        subInfo3View = findViewById(R.id.textViewCurrentSubInfo3);
        subInfo2bView = findViewById(R.id.textViewCurrentSubInfo2b);
        subInfo3bView = findViewById(R.id.textViewCurrentSubInfo3b);
        sub1NameView = findViewById(R.id.textView_sub1_name);
        sub1BuyButton = findViewById(R.id.button_sub1_buy);
        sub2NameView = findViewById(R.id.textView_sub2_name);
        sub2BuyButton = findViewById(R.id.button_sub2_buy);

        periodPrompt = getString(R.string.subscription_period_prompt);
        resignupPrompt = getString(R.string.subscription_resignup_prompt);
        updatePrompt = getString(R.string.subscription_update_prompt);
        yesText = getString(R.string.yes);
        noText = getString(R.string.no);
        info1 = getString(R.string.subscription_info1);
        info2 = getString(R.string.subscription_info2);
        info3 = getString(R.string.subscription_info3);

        // The billing query is asynchronous, so this first draw uses the manager's placeholder
        // prices and the current static purchased value.
        onStateChanged();
    }

    @Override
    public void onDestroy() {
        // disconnect also clears the manager's listener, so a late billing callback can't reach
        // this destroyed activity.
        subscriptionManager.disconnect();
        subscriptionManager = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home/up action closes this screen rather than navigating elsewhere.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Right after onCreate the manager exists, and loadSubscriptions returns early until the
        // connect callback has set connected, which then performs the first load itself.
        if (subscriptionManager == null) {
            subscriptionManager = new SubscriptionManager();
            subscriptionManager.startConnection("005", this, this);
        } else {
            subscriptionManager.loadSubscriptions();
        }
    }
}
