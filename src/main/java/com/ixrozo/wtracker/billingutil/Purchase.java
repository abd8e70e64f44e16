/*
 * Reads the store's purchase JSON into four fields with JSONObject. The constructor throws
 * JSONException when the text is not a JSON object. Missing keys give "" for strings and 0 for the
 * time, through optString and optLong.
 */
package com.ixrozo.wtracker.billingutil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase, read from the purchase data JSON that the store returns.
 */
public class Purchase {
    String mOrderId;
    String mSku;
    long mPurchaseTime;
    String mToken;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mToken = o.optString("purchaseToken");
    }

    public String getOrderId() { return mOrderId; }
    public String getSku() { return mSku; }
    public long getPurchaseTime() { return mPurchaseTime; }
    public String getToken() { return mToken; }
}
