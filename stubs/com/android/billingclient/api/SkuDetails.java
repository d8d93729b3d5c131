// Stands in for com.android.billingclient.api.SkuDetails: the product's JSON in b and getSku().
// The stand-in client never returns one.
package com.android.billingclient.api;

import org.json.JSONObject;

public class SkuDetails {
    public JSONObject b;

    public String getSku() {
        return b.optString("productId");
    }
}
