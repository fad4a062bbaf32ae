/*
 * Connects native game code to in-app billing through static entry points and native callbacks.
 * Native code calls getProductList, requestPurchasing, requestConsume and finishLastTransaction,
 * and billing results come back through the listener fields, which pass them to the native methods
 * at the end. The static fields carry state between these steps: mPurchaseStatus is set by the
 * listeners and read by handleActivityResult, lastPurchase holds a bought item until
 * finishLastTransaction consumes it, and the two product id fields let later callbacks name the
 * product. The activity must forward its results to handleActivityResult for a purchase to be
 * reported.
 */
package com.lanrotor.libs.purchase;

import android.content.Intent;

import com.example.android.IabHelper;
import com.example.android.IabResult;
import com.example.android.Inventory;
import com.example.android.Purchase;
import com.example.android.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.cpp.AppActivity;

public class InAppPurchase {

    /**
     * Status codes sent to native code as the int status; the native side must use the same
     * values.
     */
    private static final int PURCHASE_STATUS_START = 0;
    private static final int PURCHASE_STATUS_SUCCESS = 1;
    private static final int PURCHASE_STATUS_USERCANCEL = 2;
    private static final int PURCHASE_STATUS_FAILED = 3;

    /**
     * Outcome of the latest flow, written by the purchase and consume listeners and read by
     * handleActivityResult.
     */
    private static int mPurchaseStatus = PURCHASE_STATUS_START;

    /**
     * Passed to launchPurchaseFlow; the helper uses it to match the result that
     * handleActivityResult forwards.
     */
    public static final int RC_REQUEST = 19991;

    /**
     * Splits a comma-separated id list, e.g. "a,b," gives [a, b] because limit 0 drops trailing
     * empty strings, while "a,,b" keeps an empty middle id. The query asks for details (true) and
     * reports to mGetProductListListener.
     */
    public static void getProductList(String productIds) {
        String[] productIdArray = productIds.split(",", 0);
        final List<String> moreSkus = new ArrayList<String>(0);
        for (String productId : productIdArray) {
            moreSkus.add(productId);
        }
        // The inventory query is started on the UI thread, as requestConsume also does.
        AppActivity.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                AppActivity.getIabHelper().queryInventoryAsync(true, moreSkus, mGetProductListListener);
            }
        });
    }

    public static void requestPurchasing(String productID) {
        // Kept so the already-owned callback can name the product.
        mPurchasingProductId = productID;
        AppActivity.getIabHelper().launchPurchaseFlow(AppActivity.getActivity(), productID, RC_REQUEST, mPurchaseFinishedListener);
    }

    /**
     * Each field holds only the latest request, so a second request before the first callback
     * finishes changes the id that callback reports.
     */
    private static String mPurchasingProductId;
    private static String mConsumingProductId;

    /**
     * Only records the id and queries owned purchases; the consume itself starts in
     * mGetInventoryListener once ownership is confirmed.
     */
    public static void requestConsume(String productID) {
        mConsumingProductId = productID;
        AppActivity.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                AppActivity.getIabHelper().queryInventoryAsync(mGetInventoryListener);
            }
        });
    }

    /**
     * Returns false when the helper does not claim the result, so the caller can handle it
     * elsewhere. On SUCCESS it rebuilds a Purchase from the intent's purchase data and signature,
     * keeps it for finishLastTransaction and reports it. If building it throws, the status becomes
     * FAILED and the null report below is sent.
     */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data){
        if(AppActivity.getIabHelper().handleActivityResult(requestCode, resultCode, data)){
            if(mPurchaseStatus == PURCHASE_STATUS_SUCCESS) {
                String jsonReceiptData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                Purchase purchase = null;
                try{
                    purchase = new Purchase("inapp", jsonReceiptData, signature);
                    lastPurchase = purchase;
                    sendPurchaseStatus(purchase, mPurchaseStatus);
                    return true;
                }
                catch (Throwable e){
                    mPurchaseStatus = PURCHASE_STATUS_FAILED;
                }
            }
            else if (mPurchaseStatus == PURCHASE_STATUS_USERCANCEL){
            }
            else if(mPurchaseStatus == PURCHASE_STATUS_FAILED){
            }
            // For cancel or failure the product id, signature and data reach native code as empty
            // strings.
            sendPurchaseStatus(null, mPurchaseStatus);
            return true;
        }
        return false;
    }

    /**
     * Fields stay "" unless the status is SUCCESS with a purchase; any null getter result also
     * stays "".
     */
    private static void sendPurchaseStatus(Purchase purchase, int status) {
        String productId = "";
        String purchaseSignature = "";
        String purchaseTransaction = "";
        if (status == PURCHASE_STATUS_SUCCESS && purchase != null) {
            if (purchase.getSku() != null) {
                productId = purchase.getSku();
            }
            if (purchase.getSignature() != null) {
                purchaseSignature = purchase.getSignature();
            }
            if (purchase.getOriginalJson() != null) {
                purchaseTransaction = purchase.getOriginalJson();
            }

        }

        inAppPurchaseCallback(status, productId, purchaseSignature, purchaseTransaction);
    }

    /**
     * Successful purchase waiting to be consumed; cleared as soon as consumeAsync starts, so a
     * repeated finishLastTransaction does nothing.
     */
    private static Purchase lastPurchase = null;

    public static void finishLastTransaction(){
        if(lastPurchase != null){
            AppActivity.getIabHelper().consumeAsync(lastPurchase, mConsumeFinishedListener);
            lastPurchase = null;
        }
    }

    private static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener =new IabHelper.OnIabPurchaseFinishedListener(){
        // The already-owned case leaves mPurchaseStatus unchanged. Otherwise a null purchase means
        // FAILED and a failed result with a purchase counts as a user cancel.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase){
            // 7: item already owned
            if (result.getResponse() == 7) {
                inAppPurchaseAlreadyOwnedCallback(InAppPurchase.mPurchasingProductId);
            }
            else if(purchase == null) {
                mPurchaseStatus = PURCHASE_STATUS_FAILED;
            }
            else if (result.isFailure()){
                mPurchaseStatus = PURCHASE_STATUS_USERCANCEL;
            }
            else{
                mPurchaseStatus = PURCHASE_STATUS_SUCCESS;
            }
        }
    };

    public static IabHelper.QueryInventoryFinishedListener mGetProductListListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // On a null or failed result no list callback is sent at all.
            if (result == null || result.isFailure()) {
                return;
            }

            List<ProductData> productDataList = new ArrayList<ProductData>(0);

            // SKUs without details are skipped, so the array can be shorter than the requested id
            // list or empty.
            for (String productId : inventory.getAllSkus()) {
                SkuDetails skuDetails = inventory.getSkuDetails(productId);
                if (skuDetails == null) {
                    continue;
                }
                ProductData productData = new ProductData();
                productData.productId = skuDetails.getSku();
                productData.name = skuDetails.getTitle();
                productData.description = skuDetails.getDescription();
                productData.price = skuDetails.getPrice();
                productDataList.add(productData);
            }

            ProductData[] productDataArray = productDataList.toArray(new ProductData[]{});
            inAppPurchaseListCallback(productDataArray);
        }
    };

    public static IabHelper.QueryInventoryFinishedListener mGetInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // A null result, a failed query or an unowned product all report FAILED with the stored
        // consume id.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result == null) {
                inAppPurchaseConsumedCallback(PURCHASE_STATUS_FAILED, InAppPurchase.mConsumingProductId);
                return;
            }
            else if (result.isFailure()) {
                inAppPurchaseConsumedCallback(PURCHASE_STATUS_FAILED, InAppPurchase.mConsumingProductId);
                return;
            }
            if (inventory.hasPurchase(InAppPurchase.mConsumingProductId)) {
                Purchase purchase = inventory.getPurchase(InAppPurchase.mConsumingProductId);
                AppActivity.getIabHelper().consumeAsync(purchase, mRequestConsumeFinishedListener);
            }
            else {
                inAppPurchaseConsumedCallback(PURCHASE_STATUS_FAILED, InAppPurchase.mConsumingProductId);
            }
        }
    };

    /**
     * Handles consumes started by finishLastTransaction: success only signals the end, and failure
     * re-sends a FAILED purchase status with empty fields.
     */
    static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener
            = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(final Purchase purchase, final IabResult result) {
            if(purchase == null) {
                mPurchaseStatus = PURCHASE_STATUS_FAILED;
                sendPurchaseStatus(null, mPurchaseStatus);
            }
            else if(result.isSuccess()) {
                mPurchaseStatus = PURCHASE_STATUS_SUCCESS;
                inAppPurchaseEndCallback();
            }
            else {
                mPurchaseStatus = PURCHASE_STATUS_FAILED;
                sendPurchaseStatus(null, mPurchaseStatus);
            }
        }
    };

    /**
     * Handles consumes started by requestConsume, reporting the outcome with the stored id.
     */
    static IabHelper.OnConsumeFinishedListener mRequestConsumeFinishedListener
            = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (purchase == null) {
                inAppPurchaseConsumedCallback(PURCHASE_STATUS_FAILED, InAppPurchase.mConsumingProductId);
            } else if (result.isSuccess()) {
                inAppPurchaseConsumedCallback(PURCHASE_STATUS_SUCCESS, InAppPurchase.mConsumingProductId);
            } else {
                inAppPurchaseConsumedCallback(PURCHASE_STATUS_FAILED, InAppPurchase.mConsumingProductId);
            }
        }
    };

    /**
     * Implemented in native code; JNI binds them by name and signature, so any change must be made
     * on both sides.
     */
    private static native void inAppPurchaseCallback(final int status, final String productId, final String signature, final String data);
    private static native void inAppPurchaseEndCallback();
    private static native void inAppPurchaseListCallback(final ProductData[] productListData);
    private static native void inAppPurchaseConsumedCallback(final int status, final String productId);
    private static native void inAppPurchaseAlreadyOwnedCallback(final String productId);

}
