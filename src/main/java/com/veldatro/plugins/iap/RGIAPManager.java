/*
 * Wraps one BillingClient for the plugin: every request passes through executeServiceRequest,
 * which connects first when needed, and every result goes to the BillingUpdatesListener instead of
 * being returned. Queried SkuDetails are cached by product id in skuDetailsMap, and consumeItem
 * reads that cache, so a SKU must be queried before its type can steer consumeItem. Purchase
 * outcomes arrive separately through onPurchasesUpdated, because the class is the client's
 * PurchasesUpdatedListener. The owned-item lookups are static helpers that query the client
 * synchronously.
 */
package com.veldatro.plugins.iap;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.HashMap;
import java.util.List;

/**
 * Owns the BillingClient: connects it, runs the queries, purchases and consumes that Unity asks
 * for, and hands each result to the BillingUpdatesListener.
 */
public class RGIAPManager implements PurchasesUpdatedListener {

    private final Context context;
    private final BillingUpdatesListener listener;
    private final BillingClient billingClient;
    /**
     * Filled only by querySKUDetails callbacks and never cleared, so a re-queried SKU overwrites
     * its earlier entry.
     */
    private final HashMap<String, SkuDetails> skuDetailsMap = new HashMap<>();

    public RGIAPManager(Context context, BillingUpdatesListener listener) {
        this.context = context;
        this.listener = listener;
        // Registers this object as the purchase listener; the billing library requires
        // enablePendingPurchases before build.
        billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
        // Starts connecting at once so that later requests usually find the client ready; with a
        // null request, a successful setup runs nothing.
        executeServiceRequest(null);
    }

    /** Runs the request at once when connected, else after the connection succeeds. */
    private void executeServiceRequest(final Runnable request) {
        if (billingClient.isReady()) {
            request.run();
            return;
        }
        // Each call made while disconnected starts a new connection attempt. If setup ends with
        // anything but OK, the request is dropped and the listener never hears of it, so a caller
        // waiting for a callback gets none.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                IAPUtil.printLog("onBillingSetupFinished()->>ResponseCode: " + parseBillingResponse(billingResult.getResponseCode()));
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && request != null) request.run();
            }
        });
    }

    /**
     * Runs up to two independent queries, one per SKU type; each non-empty list yields its own
     * onSkuQueryComplete, in whatever order the results arrive.
     */
    public void querySKUDetails(List<String> inAppSkuList, List<String> subSkuList) {
        querySKUDetails(inAppSkuList, BillingClient.SkuType.INAPP);
        querySKUDetails(subSkuList, BillingClient.SkuType.SUBS);
    }

    private void querySKUDetails(List<String> skuList, String skuType) {
        // An empty list returns before any request, so that type produces no callback at all.
        if (skuList.isEmpty()) return;
        final SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(skuType).build();
        executeServiceRequest(() -> billingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
            // The result list can be null on failure; the cache is updated only from a real list,
            // but the listener still receives the null together with the code.
            if (skuDetailsList != null) {
                for (SkuDetails details : skuDetailsList) skuDetailsMap.put(details.getSku(), details);
            }
            listener.onSkuQueryComplete(skuDetailsList, billingResult.getResponseCode());
        }));
    }

    /** The details of a queried SKU, or null when it was not queried. */
    public SkuDetails getSku(String skuId) {
        return skuDetailsMap.get(skuId);
    }

    /** Launches the purchase flow on the activity this manager was given; the result reaches onPurchasesUpdated. */
    public void purchaseIAP(final BillingFlowParams params) {
        executeServiceRequest(() -> {
            // The cast requires the Context given to the constructor to be an Activity. The
            // returned code only tells whether the flow launched; the purchase outcome comes later
            // through onPurchasesUpdated.
            BillingResult result = billingClient.launchBillingFlow((Activity) context, params);
            IAPUtil.printLog("purchaseIAP()->>ResponseCode: " + parseBillingResponse(result.getResponseCode()));
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Forwards every update without filtering, including cancellations and errors.
        listener.onPurchaseUpdated(purchases, billingResult.getResponseCode(), billingResult.getDebugMessage());
    }

    /** Consumes an in-app product, or acknowledges a subscription, and reports onConsumeComplete. */
    public void consumeItem(final String productId, final String purchaseToken) {
        // The type comes from the query cache, so a SKU that was never queried, or whose query
        // failed, is consumed as in-app even when it is a subscription.
        SkuDetails details = getSku(productId);
        if (details != null && BillingClient.SkuType.SUBS.equals(details.getType())) {
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
            // Acknowledging keeps the subscription owned; the reported token is the one passed in.
            executeServiceRequest(() -> billingClient.acknowledgePurchase(params, billingResult ->
                    listener.onConsumeComplete(productId, purchaseToken, billingResult.getResponseCode())));
        } else {
            ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
            // Consuming ends ownership so the item can be bought again; the reported token is the
            // one the library returns.
            executeServiceRequest(() -> billingClient.consumeAsync(params, (billingResult, token) ->
                    listener.onConsumeComplete(productId, token, billingResult.getResponseCode())));
        }
    }

    /** The owned Purchase of the product, or null when it is not owned. */
    public static Purchase isItemAlreadyOwned(RGIAPManager manager, String productId, String skuType) {
        // Matches on the product id only and returns the first owned purchase of that SKU; a
        // failed query and an unowned product both give null, so callers cannot tell them apart.
        List<Purchase> purchases = getAlreadyOwnedItem(manager, skuType);
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                if (productId.equals(purchase.getSku())) return purchase;
            }
        }
        return null;
    }

    /** The owned purchases of the SKU type, or null when the query fails. */
    public static List<Purchase> getAlreadyOwnedItem(RGIAPManager manager, String skuType) {
        // Runs directly instead of through executeServiceRequest, so it neither waits for nor
        // starts a connection; any non-OK code, such as a disconnected client, yields null.
        Purchase.PurchasesResult result = manager.billingClient.queryPurchases(skuType);
        IAPUtil.printLog("getAlreadyOwnedItem()->>ResponseCode: " + parseBillingResponse(result.getResponseCode()));
        return (result.getResponseCode() == BillingClient.BillingResponseCode.OK) ? result.getPurchasesList() : null;
    }

    /**
     * Turns a response code into its constant name for logs and messages; a code outside the list,
     * say 99, becomes "UNKNOWN (99)".
     */
    public static String parseBillingResponse(int responseCode) {
        switch (responseCode) {
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT: return "SERVICE_TIMEOUT";
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED: return "FEATURE_NOT_SUPPORTED";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED: return "SERVICE_DISCONNECTED";
            case BillingClient.BillingResponseCode.OK: return "OK";
            case BillingClient.BillingResponseCode.USER_CANCELED: return "USER_CANCELED";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE: return "SERVICE_UNAVAILABLE";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE: return "BILLING_UNAVAILABLE";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE: return "ITEM_UNAVAILABLE";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR: return "DEVELOPER_ERROR";
            case BillingClient.BillingResponseCode.ERROR: return "ERROR";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: return "ITEM_ALREADY_OWNED";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED: return "ITEM_NOT_OWNED";
        }
        return "UNKNOWN (" + responseCode + ")";
    }
}
