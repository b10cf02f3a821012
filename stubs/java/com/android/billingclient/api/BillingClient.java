package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play Billing's client (no served version has the 2.x calls that the code
 * makes, and Play's service can't run here). It answers unpaid: a launched purchase flow ends
 * with no purchase. It offers only the products that the caller gave it with addProduct, and owns
 * only the purchases that a test's own call put in with addOwnedPurchase.
 */
public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    /**
     * Static, so every client in a process, and every test, shares the same products and
     * purchases; only a consume removes an entry.
     */
    private static final Map<String, SkuDetails> products = new HashMap<>();
    /** Owned purchases by token, with the SKU type each was bought as. */
    private static final Map<String, Purchase> ownedPurchases = new HashMap<>();
    private static final Map<String, String> ownedTypes = new HashMap<>();

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** The stand-in's own: makes a product known to every query. */
    public static void addProduct(SkuDetails details) {
        products.put(details.getSku(), details);
    }

    /** The stand-in's own, for a test: puts an owned purchase of the given SKU type in. */
    public static void addOwnedPurchase(String skuType, Purchase purchase) {
        ownedPurchases.put(purchase.getPurchaseToken(), purchase);
        ownedTypes.put(purchase.getPurchaseToken(), skuType);
    }

    /**
     * The context is ignored here; the real builder keeps it to reach Play's service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This does nothing here, and build never checks for it; the real builder needs this call
         * before build succeeds.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Reports OK at once on the caller's thread, before returning; the real client connects to
     * Play's service and answers later. Nothing here ever sets ready back to false.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Calls back synchronously, with no network query, and the code is always OK even when nothing
     * matches. An added "inapp" product asked for as "subs" is left out.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            SkuDetails details = products.get(sku);
            if (details != null && details.getType().equals(params.getSkuType())) found.add(details);
        }
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found);
    }

    /** Nobody pays here: the flow ends with no purchase, and the listener is told why. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result;
        SkuDetails details = params.getSkuDetails();
        if (details == null || !products.containsKey(details.getSku())) {
            result = new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "Unknown product");
        } else if (params.getOldSku() != null && !ownsSubscription(params.getOldSku())) {
            result = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "The subscription to replace is not owned");
        } else {
            result = new BillingResult(BillingResponseCode.USER_CANCELED, "No payment was made");
        }
        // The listener runs before this method returns, with a null list, rather than later from
        // Play's purchase screen.
        listener.onPurchasesUpdated(result, null);
        return result;
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        String token = params.getPurchaseToken();
        responseListener.onConsumeResponse(ownedResult(token, SkuType.INAPP, true), token);
    }

    /**
     * Only a token put in as SUBS can be acknowledged here; an in-app token gets ITEM_NOT_OWNED,
     * though Play also acknowledges in-app purchases.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        responseListener.onAcknowledgePurchaseResponse(ownedResult(params.getPurchaseToken(), SkuType.SUBS, false));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> owned = new ArrayList<>();
        for (Purchase purchase : ownedPurchases.values()) {
            if (skuType.equals(ownedTypes.get(purchase.getPurchaseToken()))) owned.add(purchase);
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""), owned);
    }

    /** OK when the token is owned as the given type; a consumed purchase is owned no more. */
    private static BillingResult ownedResult(String token, String skuType, boolean consume) {
        if (token == null || !skuType.equals(ownedTypes.get(token))) {
            return new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Not owned");
        }
        if (consume) {
            ownedPurchases.remove(token);
            ownedTypes.remove(token);
        } else {
            ownedPurchases.get(token).acknowledged = true;
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }

    private boolean ownsSubscription(String sku) {
        for (Purchase purchase : queryPurchases(SkuType.SUBS).getPurchasesList()) {
            if (purchase.getSku().equals(sku)) return true;
        }
        return false;
    }
}
