/*
 * Drives IAPManagerForUnity the way Unity does and reads back the JSON messages it sends, one test
 * per entry point. offer and own register products with BillingClient, and lastMessage takes the
 * outcome from the final message sent to a given Unity method. Because a query caches SKU types,
 * several tests query before they purchase, upgrade or consume.
 */
package com.veldatro.plugins.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.gson.Gson;
import com.veldatro.CapturedOutput;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** Each test uses its own product ids: the stand-in's store and IAPManagerForUnity's state are static. */
@RunWith(RobolectricTestRunner.class)
public class IAPManagerForUnityTest {

    private Activity activity;

    @Before
    public void setUp() {
        // A plain Activity is enough to host the purchase flow.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Every offered product gets the same price fields, so price assertions hold for any id.
     */
    private static void offer(String productId, String type) throws Exception {
        BillingClient.addProduct(new SkuDetails("{\"productId\":\"" + productId + "\",\"type\":\"" + type
                + "\",\"price\":\"$0.99\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}"));
    }

    /**
     * Marks the product as owned under the given token, with a fixed order id and an empty
     * signature.
     */
    private static void own(String skuType, String productId, String token) throws Exception {
        BillingClient.addOwnedPurchase(skuType, new Purchase("{\"productId\":\"" + productId
                + "\",\"purchaseToken\":\"" + token + "\",\"orderId\":\"GPA.1\"}", ""));
    }

    /** The JSON of the last message that the given Unity method received. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> lastMessage(String output, String method) {
        // Messages go to the RGBillingClient game object; each printed line holds the object, the
        // method and the JSON payload.
        String prefix = "Unity <- RGBillingClient." + method + ": ";
        String json = null;
        // Several messages can reach one method during a call, so the loop keeps overwriting json
        // and the last one wins.
        for (String line : output.split("\n")) if (line.startsWith(prefix)) json = line.substring(prefix.length());
        // On failure the whole captured output is printed, which shows what was sent instead.
        assertTrue(output, json != null);
        // Parsed into a raw Map, Gson would turn a JSON number into a Double such as 0.0, so
        // assertions against strings like "0" pass only because these values are sent as strings.
        return new Gson().fromJson(json, Map.class);
    }

    @Test
    public void querySkuDetailsQueriesSubsAsSubsAndAnyOtherTypeAsInApp() throws Exception {
        offer("q_coins", BillingClient.SkuType.INAPP);
        offer("q_gems", BillingClient.SkuType.INAPP);
        offer("q_vip", BillingClient.SkuType.SUBS);
        // q_gems, with the unrecognised type other, is queried as in-app, lowercase subs still
        // counts as a subscription, and q_unknown, never offered, is missing from the result.
        String output = CapturedOutput.of(() -> IAPManagerForUnity.querySkuDetails(activity,
                "{\"q_coins\":\"INAPP\",\"q_gems\":\"other\",\"q_vip\":\"subs\",\"q_unknown\":\"INAPP\"}"));
        Map<String, Object> message = lastMessage(output, "OnQuerySKUDetailsNativeCompleteListener");
        // The query reports the code as numeric text, 0 for OK, whereas purchase messages carry
        // names such as USER_CANCELED.
        assertEquals("0", message.get("responseCode"));
        String skuDetails = (String) message.get("skuDetails");
        // The price is asserted as 0.99, without the currency sign of the offered price text.
        assertTrue(skuDetails, skuDetails.contains("\"productId\":\"q_coins\"") && skuDetails.contains("\"price\":\"0.99\""));
        assertTrue(skuDetails, skuDetails.contains("\"productId\":\"q_gems\"") && skuDetails.contains("\"productId\":\"q_vip\""));
        assertFalse(skuDetails, skuDetails.contains("q_unknown"));
    }

    @Test
    public void purchaseEndsUnpaidAndAnUnqueriedProductIsUnavailable() throws Exception {
        offer("p_sword", BillingClient.SkuType.INAPP);
        // Querying first is what makes the product purchasable; compare p_never_queried below.
        IAPManagerForUnity.querySkuDetails(activity, "{\"p_sword\":\"INAPP\"}");
        Map<String, Object> message = lastMessage(CapturedOutput.of(() ->
                IAPManagerForUnity.purchaseItem(activity, "p_sword", "INAPP")), "OnPurchaseCompleteNativeListener");
        assertEquals("USER_CANCELED", message.get("responseCode"));
        // The purchase list still describes the product, but with isPurchased false.
        assertTrue((String) message.get("purchaseList"), ((String) message.get("purchaseList")).contains("\"isPurchased\":false"));

        message = lastMessage(CapturedOutput.of(() ->
                IAPManagerForUnity.purchaseItem(activity, "p_never_queried", "INAPP")), "OnPurchaseCompleteNativeListener");
        // Never queried, so RGIAPManager has no cached SkuDetails for it.
        assertEquals("ITEM_UNAVAILABLE", message.get("responseCode"));
    }

    @Test
    public void upgradeNeedsTheOldSubscriptionOwned() throws Exception {
        offer("u_gold", BillingClient.SkuType.SUBS);
        IAPManagerForUnity.querySkuDetails(activity, "{\"u_gold\":\"SUBS\"}");
        // The arguments are the new subscription, the old one and the replacement mode; u_silver
        // is not owned yet.
        Map<String, Object> message = lastMessage(CapturedOutput.of(() ->
                IAPManagerForUnity.upgradeOrDowngradeSubscription(activity, "u_gold", "u_silver", "immediate_without_proration")),
                "OnPurchaseCompleteNativeListener");
        assertEquals("ITEM_NOT_OWNED", message.get("responseCode"));

        own(BillingClient.SkuType.SUBS, "u_silver", "u_token");
        message = lastMessage(CapturedOutput.of(() ->
                IAPManagerForUnity.upgradeOrDowngradeSubscription(activity, "u_gold", "u_silver", "DEFERRED")),
                "OnPurchaseCompleteNativeListener");
        // Once the old subscription is owned, the flow launches and, unpaid, ends USER_CANCELED.
        assertEquals("USER_CANCELED", message.get("responseCode"));
    }

    @Test
    public void consumeConsumesInAppOnceAndAcknowledgesSubscriptions() throws Exception {
        own(BillingClient.SkuType.INAPP, "c_potion", "c_token");
        // c_potion was never queried, so RGIAPManager.consumeItem consumes it rather than
        // acknowledging it.
        Map<String, Object> message = lastMessage(CapturedOutput.of(() ->
                IAPManagerForUnity.consumeProduct(activity, "c_potion", "c_token")), "OnConsumeCompleteNativeListener");
        assertEquals("true", message.get("isConsumed"));
        assertTrue((String) message.get("purchaseDetails"), ((String) message.get("purchaseDetails")).contains("\"purchaseToken\":\"c_token\""));

        message = lastMessage(CapturedOutput.of(() ->
                IAPManagerForUnity.consumeProduct(activity, "c_potion", "c_token")), "OnConsumeCompleteNativeListener");
        // The first consume ended ownership, so the same token now fails with ITEM_NOT_OWNED.
        assertEquals("false", message.get("isConsumed"));
        assertEquals("ITEM_NOT_OWNED", message.get("responseMessage"));

        offer("c_pass", BillingClient.SkuType.SUBS);
        own(BillingClient.SkuType.SUBS, "c_pass", "c_pass_token");
        // Queried before consuming so that consumeItem finds type SUBS and acknowledges instead of
        // consuming.
        IAPManagerForUnity.querySkuDetails(activity, "{\"c_pass\":\"SUBS\"}");
        message = lastMessage(CapturedOutput.of(() ->
                IAPManagerForUnity.consumeProduct(activity, "c_pass", "c_pass_token")), "OnConsumeCompleteNativeListener");
        assertEquals("true", message.get("isConsumed"));
        // After acknowledgement the subscription is still owned and now reports isAcknowledged
        // true.
        assertTrue(IAPManagerForUnity.isItemAlreadyPurchased(activity, "c_pass", "SUBS").contains("\"isAcknowledged\":true"));
    }

    @Test
    public void isItemAlreadyPurchasedAnswersOwnedAndNotOwned() throws Exception {
        own(BillingClient.SkuType.INAPP, "i_shield", "i_token");
        // Lowercase inapp is accepted like INAPP.
        String owned = IAPManagerForUnity.isItemAlreadyPurchased(activity, "i_shield", "inapp");
        assertTrue(owned, owned.contains("\"purchaseToken\":\"i_token\"") && owned.contains("\"isPurchased\":true"));
        // Owned as in-app, so asking for a subscription (any type but INAPP) finds nothing.
        String notOwned = IAPManagerForUnity.isItemAlreadyPurchased(activity, "i_shield", "SUBS");
        // The not-owned JSON has isPurchased false and no purchaseToken key at all, matching an
        // RGPurchaseDetails built from the product id alone.
        assertTrue(notOwned, notOwned.contains("\"isPurchased\":false") && !notOwned.contains("purchaseToken"));
    }

    @Test
    public void getAlreadyPurchasedItemsReturnsAndSendsTheOwnedListOfThatType() throws Exception {
        own(BillingClient.SkuType.SUBS, "g_season", "g_token");
        // A one-element array lets the lambda hand the return value out, since a lambda cannot
        // assign a local variable.
        String[] returned = new String[1];
        String output = CapturedOutput.of(() -> returned[0] = IAPManagerForUnity.getAlreadyPurchasedItems(activity, "SUBS"));
        assertTrue(returned[0], returned[0].contains("\"purchaseToken\":\"g_token\""));
        // The same string is both returned and sent to Unity.
        assertTrue(output, output.contains("Unity <- RGBillingClient.OnQueryAlreadyPurchasedItemNativeListener: " + returned[0]));
        // The SUBS purchase does not appear in the INAPP list.
        assertFalse(IAPManagerForUnity.getAlreadyPurchasedItems(activity, "INAPP").contains("g_token"));
    }

    @Test
    public void restoreTellsUnityItIsComplete() {
        // The exact match shows that restore sends one message with an empty payload and prints
        // nothing else.
        assertEquals("Unity <- RGBillingClient.OnRestoreCompleteNativeListener: " + System.lineSeparator(),
                CapturedOutput.of(IAPManagerForUnity::restoreAlreadyPurchasedItems));
    }
}
