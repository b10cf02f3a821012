/*
 * Copies the fields of a billing SkuDetails into a plain object that Gson serializes field by
 * field for Unity, so the field names are the JSON keys. Adds a plain decimal price worked out
 * from the micros amount beside the store's formatted price.
 */
package com.veldatro.plugins.iap;

import com.android.billingclient.api.SkuDetails;
import com.google.gson.Gson;

public class RGSkuDetails {

    private String productId;
    private String title;
    private String description;
    private String type;

    //Plain price value derived from the micros amount, without currency formatting
    private String price;
    private String priceCurrencyCode; //Currency code of the price
    private long priceAmountMicros; //Price in micros
    private String subscriptionPeriod;
    private String freeTrialPeriod;
    private String introductoryPrice;
    private String introductoryPricePeriod;
    private String introductoryPriceCycles;
    private long introductoryPriceAmountMicros;
    //Formatted price including the local currency symbol
    private String priceWithLocalCurrencySymbol;

    public RGSkuDetails(SkuDetails item) {
        this.productId = item.getSku();
        this.title = item.getTitle();
        this.description = item.getDescription();
        this.type = item.getType();
        // Micros divided by one million as a double: 990000 gives "0.99" and 1000000 gives "1.0";
        // amounts of ten million units or more print in E notation, such as "1.0E7".
        this.price = String.valueOf((double) item.getPriceAmountMicros() / 1000000);
        this.priceCurrencyCode = item.getPriceCurrencyCode();
        this.priceAmountMicros = item.getPriceAmountMicros();
        this.subscriptionPeriod = item.getSubscriptionPeriod();
        this.freeTrialPeriod = item.getFreeTrialPeriod();
        this.introductoryPrice = item.getIntroductoryPrice();
        this.introductoryPricePeriod = item.getIntroductoryPricePeriod();
        this.introductoryPriceCycles = item.getIntroductoryPriceCycles();
        this.introductoryPriceAmountMicros = item.getIntroductoryPriceAmountMicros();
        // getPrice is the store's formatted string with its currency symbol, kept apart from the
        // plain number above.
        this.priceWithLocalCurrencySymbol = item.getPrice();
    }

    /**
     * Private fields are included under their own names, so renaming a field changes the key Unity
     * reads.
     */
    public String toJsonString() {
        return new Gson().toJson(this);
    }

    @Override
    public String toString() {
        return toJsonString();
    }
}
