/*
 * Holds what one query found: SKU details and owned purchases, each keyed by SKU in insertion
 * order and filled directly by queryInventoryAsync. getAllSkus unions both key sets, details' SKUs
 * first, without duplicates.
 */
package com.example.android;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class Inventory {
    Map<String, SkuDetails> mSkuMap = new LinkedHashMap<>();
    Map<String, Purchase> mPurchaseMap = new LinkedHashMap<>();

    public Set<String> getAllSkus() {
        Set<String> skus = new LinkedHashSet<>(mSkuMap.keySet());
        skus.addAll(mPurchaseMap.keySet());
        return skus;
    }

    public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }
    public boolean hasPurchase(String sku) { return mPurchaseMap.containsKey(sku); }
    public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
}
