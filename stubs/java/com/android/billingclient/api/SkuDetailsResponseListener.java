package com.android.billingclient.api;

import java.util.List;

/** Part of the Google Play Billing stand-in (see BillingClient). */
public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
