/*
 * Parses one purchase's JSON once, keeping the raw text and signature as given and extracting
 * productId and purchaseToken. Missing fields become empty strings, and text that is not a JSON
 * object throws JSONException.
 */
package com.example.android;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    String mOriginalJson, mSignature, mSku, mToken;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
    }

    public String getSku() { return mSku; }
    public String getToken() { return mToken; }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }
}
