/*
 * One callback per billing operation that RGIAPManager runs, called from the billing library's
 * asynchronous result handlers rather than returned from the request.
 */
package com.veldatro.plugins.iap;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * Receives RGIAPManager's billing results; each response code is a BillingClient.BillingResponseCode.
 */
public interface BillingUpdatesListener {

    void onSkuQueryComplete(List<SkuDetails> skuDetailsList, int responseCode);

    void onPurchaseUpdated(List<Purchase> purchases, int responseCode, String debugMessage);

    void onQueryAlreadyOwnedItemComplete(List<Purchase> purchases, int responseCode);

    void onPurchaseHistoryResponse(List<PurchaseHistoryRecord> purchaseHistoryRecords, int responseCode);

    /**
     * RGIAPManager calls this after acknowledging a subscription too, not only after consuming an
     * in-app item.
     */
    void onConsumeComplete(String productId, String purchaseToken, int responseCode);
}
