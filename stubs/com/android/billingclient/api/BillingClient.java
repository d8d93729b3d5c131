// Stands in for com.android.billingclient.api.BillingClient: the calls SubscriptionManager makes.
// BillingClientImpl answers them; no Play billing service exists here.
package com.android.billingclient.api;

import android.app.Activity;

import j0.c_2;
import j0.d_2;
import j0.e_2;
import j0.g_2;
import j0.h_2;

public abstract class BillingClient {

    public abstract void startConnection(c_2 listener);

    public abstract Purchase.PurchasesResult queryPurchases(String skuType);

    public abstract e_2 launchBillingFlow(Activity activity, d_2 params);

    public abstract void querySkuDetailsAsync(g_2 params, h_2 listener);
}
