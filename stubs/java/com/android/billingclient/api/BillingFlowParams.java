package com.android.billingclient.api;

/** Part of the Google Play Billing stand-in (see BillingClient), shaped as billing 2.x. */
public class BillingFlowParams {

    public static final class ProrationMode {
        public static final int IMMEDIATE_WITH_TIME_PRORATION = 1;
        public static final int IMMEDIATE_AND_CHARGE_PRORATED_PRICE = 2;
        public static final int IMMEDIATE_WITHOUT_PRORATION = 3;
        public static final int DEFERRED = 4;
    }

    private SkuDetails skuDetails;
    private String oldSku;

    public static Builder newBuilder() {
        return new Builder();
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public String getOldSku() {
        return oldSku;
    }

    public static final class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        public Builder setOldSku(String oldSku) {
            params.oldSku = oldSku;
            return this;
        }

        /**
         * The mode is dropped here; the real builder keeps it for the subscription change.
         */
        public Builder setReplaceSkusProrationMode(int prorationMode) {
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
