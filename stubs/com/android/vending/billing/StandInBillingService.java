/*
 * Answers the billing requests in process from two maps, a catalogue and owned purchases keyed by
 * SKU. answerPurchase plays the purchase screen by delivering an activity result for the last
 * intent-sender request.
 */
package com.android.vending.billing;

import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/** Stand-in for Google Play's billing service. Its purchase screen answers unpaid unless a test overrides paid(). */
public class StandInBillingService extends IInAppBillingService.Stub {
    final Map<String, JSONObject> catalogue = new LinkedHashMap<>(), owned = new LinkedHashMap<>();
    String buyingSku;

    public void addProduct(String sku, String title, String description, String price) {
        catalogue.put(sku, new JSONObject(Map.of("productId", sku, "title", title, "description", description, "price", price)));
    }

    public void register() {
        shadowOf(getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), this);
    }

    protected boolean paid() { return false; }

    /**
     * Hex of the string's hashCode, not a cryptographic signature as Google Play gives.
     */
    static String sign(String data) { return Integer.toHexString(data.hashCode()); }

    static Bundle answer(int response, String key, ArrayList<String> list) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", response);
        answer.putStringArrayList(key, list);
        return answer;
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) { return "inapp".equals(type) ? 0 : 3; }

    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skus.getStringArrayList("ITEM_ID_LIST")) if (catalogue.containsKey(sku)) details.add(catalogue.get(sku).toString());
        return answer(0, "DETAILS_LIST", details);
    }

    /**
     * Ignores type and continuationToken, always returning every owned purchase in one answer.
     */
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>(), signatures = new ArrayList<>();
        for (JSONObject purchase : owned.values()) {
            data.add(purchase.toString());
            signatures.add(sign(purchase.toString()));
        }
        Bundle answer = answer(0, "INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = answer(!catalogue.containsKey(sku) ? 4 : owned.containsKey(sku) ? 7 : 0, null, null);
        if (answer.getInt("RESPONSE_CODE") != 0) return answer;
        buyingSku = sku;
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(getApplication(), 0,
                new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    // The purchase screen
    public void answerPurchase(Activity activity) {
        Intent data = new Intent().putExtra("RESPONSE_CODE", paid() ? 0 : 1);
        if (paid()) {
            JSONObject purchase = new JSONObject(Map.of("productId", buyingSku, "packageName", activity.getPackageName(),
                    "purchaseTime", System.currentTimeMillis(), "purchaseState", 0, "purchaseToken", buyingSku + System.nanoTime()));
            owned.put(buyingSku, purchase);
            data.putExtra("INAPP_PURCHASE_DATA", purchase.toString()).putExtra("INAPP_DATA_SIGNATURE", sign(purchase.toString()));
        }
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
                paid() ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }

    public int consumePurchase(int apiVersion, String packageName, String token) {
        return owned.values().removeIf(purchase -> purchase.optString("purchaseToken").equals(token)) ? 0 : 8;
    }
}
