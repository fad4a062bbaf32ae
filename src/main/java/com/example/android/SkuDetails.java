/*
 * Keeps the parsed JSON and reads each field on demand. A missing field gives an empty string, and
 * unparsable text throws JSONException from the constructor.
 */
package com.example.android;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    JSONObject mJson;

    public SkuDetails(String json) throws JSONException { mJson = new JSONObject(json); }

    public String getSku() { return mJson.optString("productId"); }
    public String getTitle() { return mJson.optString("title"); }
    public String getDescription() { return mJson.optString("description"); }
    public String getPrice() { return mJson.optString("price"); }
}
