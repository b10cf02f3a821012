package com.android.billingclient.api;

/** Part of the Google Play Billing stand-in (see BillingClient): a past purchase; no member is called. */
public class PurchaseHistoryRecord {
}
