/*
 * Under Robolectric, replaces InAppPurchase's callbacks so each only appends its name and
 * arguments, formatted by Arrays.toString, to calls.
 */
package com.lanrotor.libs.purchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the game's C++ side: records each native callback, its name and arguments, in order. */
@Implements(InAppPurchase.class)
public class ShadowInAppPurchase {
    public static final List<String> calls = new ArrayList<>();

    static void record(Object... call) { calls.add(Arrays.toString(call)); }

    @Implementation
    protected static void inAppPurchaseCallback(int status, String productId, String signature, String data) {
        record("inAppPurchaseCallback", status, productId, signature, data);
    }

    @Implementation
    protected static void inAppPurchaseEndCallback() { record("inAppPurchaseEndCallback"); }

    @Implementation
    protected static void inAppPurchaseListCallback(ProductData[] productListData) {
        List<Object> products = new ArrayList<>();
        for (ProductData p : productListData) products.add(Arrays.asList(p.productId, p.name, p.description, p.price));
        record("inAppPurchaseListCallback", products);
    }

    @Implementation
    protected static void inAppPurchaseConsumedCallback(int status, String productId) { record("inAppPurchaseConsumedCallback", status, productId); }

    @Implementation
    protected static void inAppPurchaseAlreadyOwnedCallback(String productId) { record("inAppPurchaseAlreadyOwnedCallback", productId); }
}
