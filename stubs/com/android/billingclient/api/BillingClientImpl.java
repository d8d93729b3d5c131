// Stands in for com.android.billingclient.api.BillingClientImpl. The Play billing service does
// not exist here: every connection answers "billing unavailable" (3) and nothing is purchased.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.IInterface;

import j0.c_2;
import j0.d_2;
import j0.e_2;
import j0.f_2;
import j0.g_2;
import j0.h_2;
import j0.o_2;
import j0.p_2;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class BillingClientImpl extends BillingClient {
    // connection state: 2 connected, 3 closed (SubscriptionManager.disconnect sets it)
    public int a;
    public final PurchaseReceiver d = new PurchaseReceiver();
    public final Context f;
    // the bound billing service and its connection; never bound here
    public IInterface g;
    public o_2 h;
    // whether subscriptions / acknowledging are supported by the service
    public boolean i;
    public boolean n;
    public ExecutorService t;

    public BillingClientImpl(String unused, Context context, f_2 purchasesListener) {
        // The purchases listener is dropped, so no purchase update can ever reach it.
        f = context;
    }

    public boolean isReady() {
        return a == 2 && g != null;
    }

    @Override
    public void startConnection(c_2 listener) {
        listener.a(new e_2(3));
    }

    @Override
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<Purchase>());
    }

    @Override
    public e_2 launchBillingFlow(Activity activity, d_2 params) {
        return new e_2(3);
    }

    @Override
    public void querySkuDetailsAsync(g_2 params, h_2 listener) {
        listener.a(new e_2(3), new ArrayList<SkuDetails>());
    }

    // Runs a service call with a timeout; without a service nothing is run.
    public Future<?> i(Callable<?> call, long timeoutMillis, Runnable onTimeout) {
        // Callers always get null, not a Future, and onTimeout never runs.
        return null;
    }

    // The result given when a service call could not be started.
    public e_2 f() {
        return p_2.l;
    }

    public static class PurchaseReceiver {
        // Stops listening for purchase updates; nothing listens here.
        public void b() {
        }
    }
}
