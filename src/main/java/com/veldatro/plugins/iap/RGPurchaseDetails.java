/*
 * Built from a Purchase for owned items, or from a bare product id for reports that have no
 * purchase, then turned into JSON with toJsonString.
 */
package com.veldatro.plugins.iap;

import com.android.billingclient.api.Purchase;
import com.google.gson.Gson;

/**
 * Gson-serialised snapshot of a Purchase for Unity. Field names are the JSON keys Unity reads, so
 * renaming one changes that contract.
 */
public class RGPurchaseDetails {

    private String productId;
    private String orderId;
    public String purchaseToken;
    private long purchaseTime;
    private boolean isAcknowledged;
    private boolean isAutoRenewing;
    // A Purchase is an owned item; callers clear this where the response says otherwise.
    public boolean isPurchased;

    public RGPurchaseDetails(Purchase item) {
        this.productId = item.getSku();
        this.orderId = item.getOrderId();
        this.purchaseToken = item.getPurchaseToken();
        this.purchaseTime = item.getPurchaseTime();
        this.isAcknowledged = item.isAcknowledged();
        this.isAutoRenewing = item.isAutoRenewing();
        this.isPurchased = true;
    }

    /**
     * A details object for a product with no purchase, e.g. to report a failure or a consume result.
     */
    public RGPurchaseDetails(String productId) {
        // Leaves isPurchased false and the other fields at their defaults; Gson skips the null
        // orderId and purchaseToken but writes purchaseTime 0 and the false flags.
        this.productId = productId;
    }

    public String toJsonString() {
        // Uses a new Gson on each call; the field names, not any getters, become the keys.
        return new Gson().toJson(this);
    }
}
