/*
 * Wraps the billing client to fetch the monthly and yearly subscription products, find the user's
 * current subscription, launch purchase or plan-switch flows, and acknowledge new purchases.
 * startConnection must come first: it creates the client, and its connect callback calls
 * loadSubscriptions, which queries sku details asynchronously into skuDetailsListener. That
 * listener fills prices and descriptions, then queries owned subscriptions to set activeSku,
 * token, order id and the static purchased flag, and finally notifies the listener. subscribe
 * relies on skuDetailsList and activeSku from an earlier load, and the purchase callback e
 * acknowledges new purchases and then reloads, so the view refreshes.
 */
package com.dorrotia.stockagent2.subs;

import app.core.DateUtils;
import app.core.StockLogger;
import app.ui.SubsPresenter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import j0.c_2;
import j0.d_2;
import j0.e_2;
import j0.f_2;
import j0.g_2;
import j0.h_2;
import j0.i_2;
import j0.n_2;
import j0.o_2;
import j0.p_2;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class SubscriptionManager implements f_2 {
    public interface SubscriptionListener {
        void onStateChanged();
    }

    /**
     * Static, so every manager shares it; SubsActivity reads it directly and each sku details
     * callback first resets it to false.
     */
    public static boolean purchased = false;

    public BillingClient billingClient;
    public List<SkuDetails> skuDetailsList;
    public SubscriptionListener listener = null;
    public boolean autoRenewing = false;
    /**
     * Placeholder texts that SubsActivity displays until a successful sku details query replaces
     * them.
     */
    public String monthlyPrice = "...";
    public String yearlyPrice = "...";
    public String monthlyDescription = "...";
    public String yearlyDescription = "...";
    public String purchaseDate = null;
    /**
     * Stays empty when no owned subscription was found; subscribe uses that to choose a new
     * purchase over a plan switch.
     */
    public String activeSku = "";
    public String purchaseToken = "";
    public String orderId = "";
    public Context context = null;

    public String logTag = "";
    /**
     * Set only when the connect result code is 0; loadSubscriptions and disconnect do nothing
     * while it is false.
     */
    public boolean connected = false;

    // receives the sku details queried in loadSubscriptions()
    public final h_2 skuDetailsListener = new h_2() {
        @Override
        public void a(e_2 billingResult, List<SkuDetails> skuDetailsList) {

            // Purchase fields are cleared first, so a failed query or an account with no
            // subscription shows as unpurchased instead of keeping stale values.
            try {
                activeSku = "";
                autoRenewing = false;
                purchaseDate = null;
                SubscriptionManager.purchased = false;
                purchaseToken = "";
                orderId = "";

                if (billingResult.a == 0) {
                    SubscriptionManager.this.skuDetailsList = skuDetailsList;

                    for (SkuDetails skuDetail : skuDetailsList) {
                        if (skuDetail.getSku().equals("app_sub_mon2")) {
                            monthlyPrice = skuDetail.b.optString("price");
                            monthlyDescription = skuDetail.b.optString("description");
                        } else if (skuDetail.getSku().equals("app_sub_yea")) {
                            yearlyPrice = skuDetail.b.optString("price");
                            yearlyDescription = skuDetail.b.optString("description");
                        }
                    }

                    // This return inside the try leaves the callback before the listener
                    // notification at its end.
                    if (billingClient == null) {
                        return;
                    }

                    Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases("subs");
                    if (purchasesResult != null) {
                        // The first purchase whose productId is one of the two ids wins and the
                        // loop breaks; other products are skipped. purchased is true only for
                        // state 1, so a purchase in another state still sets activeSku and the
                        // other fields while purchased stays false.
                        for (Purchase purchase : purchasesResult.a) {

                            if (purchase.c.optString("productId").equals("app_sub_yea")) {
                                activeSku = "app_sub_yea";
                                autoRenewing = purchase.c.optBoolean("autoRenewing");
                                Date date = new Date(purchase.c.optLong("purchaseTime"));
                                // context is the application context from startConnection, or the
                                // activity most recently passed to subscribe.
                                purchaseDate = DateUtils.formatDateTime(context, date);

                                purchased = (purchase.getPurchaseState() == 1);
                                purchaseToken = purchase.getPurchaseToken();
                                orderId = purchase.c.optString("orderId");
                                break;
                            } else if (purchase.c.optString("productId").equals("app_sub_mon2")) {
                                activeSku = "app_sub_mon2";
                                autoRenewing = purchase.c.optBoolean("autoRenewing");
                                Date date = new Date(purchase.c.optLong("purchaseTime"));
                                purchaseDate = DateUtils.formatDateTime(context, date);

                                purchased = (purchase.getPurchaseState() == 1);
                                purchaseToken = purchase.getPurchaseToken();
                                orderId = purchase.c.optString("orderId");
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // refresh view
            if (listener != null) {
                // Runs after the catch, so the view also refreshes when parsing threw and left the
                // cleared state.
                listener.onStateChanged();
            }

        }
    };

    public void subscribe(Activity activity, String sku) {
        if (sku.isEmpty()) return;
        context = activity;
        // subscriptions must be supported by the connected billing service
        BillingClientImpl client = (BillingClientImpl) billingClient;
        // The result is chosen from client readiness and the client's i flag; any nonzero code
        // logs "555" and no flow starts.
        e_2 featureResult = !client.isReady() ? p_2.l : client.i ? p_2.k : p_2.h;
        if (featureResult.a != 0) {
            logError("555");
            return;
        }

        try {
            // skuDetailsList is set only by a successful details query; before that this loop
            // throws, and the catch logs it with the "666" prefix.
            for (SkuDetails skuDetails : skuDetailsList) {
                if (skuDetails.getSku().equals(sku)) {
                    d_2.a_2 b = null;
                    // No owned subscription means a plain purchase of the chosen sku.
                    if (activeSku.isEmpty()) {
                        b = new d_2.a_2();
                        b.b(skuDetails);

                        d_2 ob = b.a();
                        billingClient.launchBillingFlow(activity, ob);
                    } else {
                        // replace the active subscription
                        if (activeSku == "app_sub_mon2") {
                            if (sku == "app_sub_yea") {
                                b = new d_2.a_2();
                                b.a = activeSku;
                                b.b = purchaseToken;
                                b.c = 2;
                                b.b(skuDetails);

                                d_2 ob = b.a();
                                billingClient.launchBillingFlow(activity, ob);
                            }
                        } else {
                            if (activeSku == "app_sub_yea") {
                                if (sku == "app_sub_mon2") {
                                    b = new d_2.a_2();
                                    b.a = activeSku;
                                    b.b = purchaseToken;
                                    b.c = 1;
                                    b.b(skuDetails);

                                    d_2 ob = b.a();
                                    billingClient.launchBillingFlow(activity, ob);
                                }
                            }
                        }
                    }

                    // refresh view
                    if (listener != null) {
                        // This refresh happens right after launching, before the purchase outcome;
                        // the outcome arrives through e, which reloads.
                        listener.onStateChanged();
                    }

                    break;
                }
            }
        } catch (Exception e) {
            logError("666 \n" + Log.getStackTraceString(e));
        }
    }

    public final void logError(String msg) {
        // For example, logError("555") with logTag "004" writes "IA 555(004)" as a red entry.
        StockLogger.getInstance().writeLog("IA " + msg + "(" + logTag + ")", true, "red");
    }

    public void disconnect() {
        // A client that never connected is not torn down here, but the listener is still cleared
        // below.
        if (billingClient != null && connected) {
            // ends the billing service connection
            BillingClientImpl client = (BillingClientImpl) billingClient;
            try {
                // The teardown steps run inside try so that one failing doesn't skip the finally,
                // which always sets the client's a field to 3.
                client.d.b();
                o_2 serviceConnection = client.h;
                if (serviceConnection != null) {
                    synchronized (serviceConnection.a) {
                        serviceConnection.c = null;
                        serviceConnection.b = true;
                    }
                }
                if (client.h != null && client.g != null) {
                    Log.isLoggable("BillingClient", 2);
                    client.f.unbindService(client.h);
                    client.h = null;
                }
                client.g = null;
                ExecutorService executor = client.t;
                if (executor != null) {
                    executor.shutdownNow();
                    client.t = null;
                }
            } catch (Exception e) {
                u0.a_2.a("BillingClient", "There was an exception while ending connection: " + e);
            } finally {
                client.a = 3;
            }
            // With the client gone, loadSubscriptions returns early from now on.
            billingClient = null;
        }
        listener = null;
    }

    public void startConnection(String logTag, Context context, SubscriptionListener listener) {

        // The application context outlives the activity that owns this manager; subscribe later
        // replaces it with the activity it is given.
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.logTag = logTag;
        // Reset so that no load runs until the new connect callback reports success.
        connected = false;

        try {

            Context ctx = this.context;
            if (ctx == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }

            billingClient = new BillingClientImpl(null, ctx, this);

            c_2 billingClientStateListener = new c_2() {
                @Override
                public void a(e_2 billingResult) {

                    if (billingResult.a == 0) {
                        connected = true;
                    }

                    // Called on every result; after a failed connection connected stays false, so
                    // the load returns at once and the listener is not notified.
                    loadSubscriptions();
                }
            };

            billingClient.startConnection(billingClientStateListener);

        } catch (Exception e) {
            logError("111 " + e.toString());
        }
    }

    public void loadSubscriptions() {
        // Both the client and a successful connection are required; otherwise the call silently
        // does nothing.
        if (billingClient == null) return;
        if (!connected) return;

        try {
            // These are the same ids that skuDetailsListener matches when it assigns prices and
            // descriptions.
            List<String> skuList = new ArrayList<>();
            skuList.add("app_sub_mon2");
            skuList.add("app_sub_yea");
            g_2 skuDetailsParams = new g_2();
            skuDetailsParams.a = "subs";
            skuDetailsParams.b = new ArrayList<>(skuList);

            // querySkuDetailsAsync
            billingClient.querySkuDetailsAsync(skuDetailsParams, skuDetailsListener);

        } catch (Exception e) {
            logError("222aa " + e.toString() + "\n" + Log.getStackTraceString(e));
        }
    }

    @Override
    public void e(e_2 billingResult, List<Purchase> purchases) {

        // Purchases in state 1 whose acknowledged flag is false are acknowledged, with a missing
        // flag counted as already acknowledged.
        if (billingResult.a == 0) {
            if (purchases != null) {
                for (Purchase purchase : purchases) {

                    if (purchase.getPurchaseState() == 1) {
                        if (!purchase.c.optBoolean("acknowledged", true)) {

                            String purchaseToken = purchase.getPurchaseToken();

                            if (purchaseToken == null) {
                                // Throwing here leaves e entirely, so the remaining purchases and
                                // the final reload are skipped.
                                throw new IllegalArgumentException("Purchase token must be set");
                            }
                            j0.a_2 acknowledgePurchaseParams = new j0.a_2();
                            acknowledgePurchaseParams.a = purchaseToken;
                            SubsPresenter acknowledgeListener = new SubsPresenter(this);
                            BillingClientImpl client = (BillingClientImpl) billingClient;

                            // acknowledge the purchase on the billing service
                            if (!client.isReady()) {
                                // Each skip uses continue, so the other purchases in the list are
                                // still checked.
                                continue;
                            }
                            if (TextUtils.isEmpty(acknowledgePurchaseParams.a)) {
                                u0.a_2.a("BillingClient", "Please provide a valid purchase token.");
                                continue;
                            }
                            if (!client.n) {
                                continue;
                            }
                            // The acknowledge task is submitted with a 30000 ms (30 s) timeout,
                            // and client.f() is called when i returns null.
                            if (client.i(new i_2(client, acknowledgePurchaseParams, acknowledgeListener), 30000L,
                                    new n_2(acknowledgeListener)) == null) {
                                client.f();
                            }
                        }
                    }
                }
            }
        }

        // Runs on every result code, so the view always re-reads the owned subscriptions after a
        // purchase update.
        loadSubscriptions();
    }
}
