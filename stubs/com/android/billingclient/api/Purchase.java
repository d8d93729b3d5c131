// Stands in for com.android.billingclient.api.Purchase: the purchase's JSON in c and the two
// getters SubscriptionManager calls. The stand-in client never returns one.
package com.android.billingclient.api;

import org.json.JSONObject;

import java.util.List;

public class Purchase {
    public JSONObject c;

    // 1 means purchased.
    public int getPurchaseState() {
        // Returns the raw JSON value, 0 when absent; the library maps 4 to pending and every other
        // value to purchased.
        return c.optInt("purchaseState");
    }

    public String getPurchaseToken() {
        return c.optString("purchaseToken");
    }

    public static class PurchasesResult {
        public final List<Purchase> a;

        public PurchasesResult(List<Purchase> purchases) {
            a = purchases;
        }
    }
}
