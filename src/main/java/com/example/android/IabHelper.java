/*
 * Connects to the Play in-app billing service and turns its Bundle answers into IabResult,
 * Inventory and Purchase objects for listeners. startSetup binds the service and keeps the binder
 * in mService only if the support check succeeds. Every later request goes through call(), which
 * maps a missing service to BILLING_UNAVAILABLE and any exception to CALL_FAILED. Queries and
 * consumes run on a new thread and post their listener to the main looper. A purchase opens its
 * buy screen at once and ends in handleActivityResult, which the activity must forward results to;
 * mRequestCode and mPurchaseListener carry that one pending purchase between the two.
 */
package com.example.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class IabHelper {
    static final String INAPP = "inapp", RESPONSE_CODE = "RESPONSE_CODE";
    static final int CALL_FAILED = -1, USER_CANCELLED = 1, BILLING_UNAVAILABLE = 3;
    /**
     * Indexed by code minus CALL_FAILED, so -1 maps to slot 0 and 0 to "OK"; for example code 7
     * gives slot 8, "Item already owned".
     */
    static final String[] RESPONSE_DESCS = { "Call failed", "OK", "User cancelled", "Service unavailable",
            "Billing unavailable", "Item unavailable", "Developer error", "Error", "Item already owned", "Item not owned" };

    public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
    public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
    public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
    public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }
    interface ServiceCall { int run(IInAppBillingService service, String packageName) throws Exception; }

    Context mContext;
    Handler mMainHandler = new Handler(Looper.getMainLooper());
    ServiceConnection mServiceConn;
    IInAppBillingService mService;
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx) { mContext = ctx; }

    public static String getResponseDesc(int code) {
        // Codes below -1 or above 8 fall outside the table; 9 gives index 10, which fails the
        // length check and yields "Unknown response 9".
        return code >= CALL_FAILED && code - CALL_FAILED < RESPONSE_DESCS.length ? RESPONSE_DESCS[code - CALL_FAILED] : "Unknown response " + code;
    }

    /**
     * Runs one service request synchronously on the calling thread. With a null service the
     * request is never run, so the null request passed from startSetup is harmless. The result
     * never carries a message.
     */
    IabResult call(IInAppBillingService service, ServiceCall call) {
        int response = BILLING_UNAVAILABLE;
        try {
            if (service != null) response = call.run(service, mContext.getPackageName());
        } catch (Exception e) {
            response = CALL_FAILED;
        }
        return new IabResult(response, null);
    }

    void callAsync(ServiceCall call, Consumer<IabResult> done) {
        // Read once, so a disconnect that nulls mService meanwhile cannot affect the worker. With
        // no service, the listener runs synchronously on the caller's thread before callAsync
        // returns.
        IInAppBillingService service = mService;
        if (service == null) done.accept(call(null, call));
        else new Thread(() -> {
            IabResult result = call(service, call);
            mMainHandler.post(() -> done.accept(result));
        }).start();
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            public void onServiceDisconnected(ComponentName name) { mService = null; }
            public void onServiceConnected(ComponentName name, IBinder binder) {
                IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
                // Checks API version 3 support for in-app items on the connection callback's
                // thread. A failing check leaves mService null, so later requests report
                // BILLING_UNAVAILABLE.
                IabResult result = call(service, (s, packageName) -> s.isBillingSupported(3, packageName, INAPP));
                if (result.isSuccess()) mService = service;
                listener.onIabSetupFinished(result);
            }
        };
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // If binding cannot start, the listener hears BILLING_UNAVAILABLE at once.
        if (!mContext.bindService(bind, mServiceConn, Context.BIND_AUTO_CREATE)) listener.onIabSetupFinished(call(null, null));
    }

    public void dispose() {
        mContext.unbindService(mServiceConn);
        mService = null;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) { queryInventoryAsync(false, null, listener); }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        // Created outside the job so the listener receives it even on failure, possibly partly
        // filled.
        Inventory inv = new Inventory();
        callAsync((service, packageName) -> {
            Bundle owned = service.getPurchases(3, packageName, INAPP, null);
            int response = owned.getInt(RESPONSE_CODE);
            List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST"), signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // A non-zero response skips parsing. A duplicate SKU keeps the later purchase, and bad
            // JSON throws, which call() turns into CALL_FAILED.
            for (int i = 0; response == 0 && i < data.size(); i++) {
                Purchase purchase = new Purchase(INAPP, data.get(i), signatures.get(i));
                inv.mPurchaseMap.put(purchase.getSku(), purchase);
            }
            // Stops after purchases when they failed or details were not asked for. Otherwise
            // moreSkus must be non-null, since copying null throws and the whole query then
            // reports CALL_FAILED.
            if (response != 0 || !querySkuDetails) return response;
            Bundle skus = new Bundle();
            skus.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(moreSkus));
            Bundle details = service.getSkuDetails(3, packageName, INAPP, skus);
            response = details.getInt(RESPONSE_CODE);
            data = details.getStringArrayList("DETAILS_LIST");
            for (int i = 0; response == 0 && i < data.size(); i++) {
                SkuDetails skuDetails = new SkuDetails(data.get(i));
                inv.mSkuMap.put(skuDetails.getSku(), skuDetails);
            }
            return response;
        }, result -> listener.onQueryInventoryFinished(result, inv));
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        // Runs synchronously on the caller's thread. Only a 0 response opens the buy screen, whose
        // outcome arrives later through handleActivityResult.
        IabResult result = call(mService, (service, packageName) -> {
            Bundle buy = service.getBuyIntent(3, packageName, sku, INAPP, "");
            int response = buy.getInt(RESPONSE_CODE);
            PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
            if (response == 0) act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
            return response;
        });
        if (result.isFailure()) {
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(result, null);
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // False lets the activity handle results that are not the pending purchase, including any
        // that arrive after it was already reported.
        if (listener == null || requestCode != mRequestCode) return false;
        mPurchaseListener = null;
        // RESULT_CANCELED becomes USER_CANCELLED, and any code other than RESULT_OK becomes
        // CALL_FAILED. RESULT_OK takes the RESPONSE_CODE extra, 0 when absent; null data or
        // unparsable purchase JSON ends as CALL_FAILED.
        int response = resultCode == Activity.RESULT_CANCELED ? USER_CANCELLED : CALL_FAILED;
        Purchase purchase = null;
        try {
            if (resultCode == Activity.RESULT_OK) response = data.getIntExtra(RESPONSE_CODE, 0);
            if (response == 0) purchase = new Purchase(INAPP, data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
        } catch (Exception e) {
            response = CALL_FAILED;
        }
        listener.onIabPurchaseFinished(new IabResult(response, null), purchase);
        return true;
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        callAsync((service, packageName) -> service.consumePurchase(3, packageName, purchase.getToken()),
                result -> listener.onConsumeFinished(purchase, result));
    }
}
