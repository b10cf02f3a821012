/*
 * Bridges Unity calls to the billing wrapper RGIAPManager and reports results back to the Unity
 * object named by GAME_OBJECT_NAME through UnityController. Static entry points take JSON or plain
 * strings from Unity, lazily create one shared instance that owns the manager, and forward
 * queries, purchases and consumes to it. Asynchronous results return through the
 * BillingUpdatesListener callbacks, which build a map of strings and send it to Unity as JSON. Two
 * lookups, isItemAlreadyPurchased and getAlreadyPurchasedItems, also return their JSON directly to
 * the caller.
 */
package com.veldatro.plugins.iap;

import android.content.Context;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.veldatro.plugins.utilities.UnityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IAPManagerForUnity implements BillingUpdatesListener {

    /**
     * Each message goes to this Unity object, and each FUNCTION_NAME constant below is the method
     * name passed with it, so these strings must match the receiving Unity script.
     */
    private static final String GAME_OBJECT_NAME = "RGBillingClient";
    private static final String FUNCTION_NAME_SKU_QUERY_COMPLETE = "OnQuerySKUDetailsNativeCompleteListener";
    private static final String FUNCTION_NAME_PURCHASE_COMPLETE = "OnPurchaseCompleteNativeListener";
    private static final String FUNCTION_NAME_CONSUME_COMPLETE = "OnConsumeCompleteNativeListener";
    private static final String FUNCTION_NAME_ALREADY_PURCHASE_QUERY_COMPLETE = "OnQueryAlreadyPurchasedItemNativeListener";
    private static final String FUNCTION_NAME_RESTORE_COMPLETE_NATIVE_LISTENER = "OnRestoreCompleteNativeListener";

    /**
     * Shared by every static entry point; created on the first getInstance call.
     */
    private static IAPManagerForUnity instance = null;
    private RGIAPManager iapManager;
    
    /**
     * Static and keyed by SKU id, so it accumulates across queries. A later query replaces an
     * entry with the same id. Nothing removes entries, so each SKU callback reports
     * every SKU seen so far.
     */
    private static HashMap<String,RGSkuDetails> skuDetailsMap = new HashMap<>();

    /**
     * The Context is used only on the first call, to build RGIAPManager with this instance as its
     * listener; later calls return the same instance and ignore the context they pass.
     */
    public static IAPManagerForUnity getInstance(Context context) {
        if (instance == null) {
            instance = new IAPManagerForUnity();
            // instance is assigned before the manager is built so it can be handed over as the
            // listener.
            instance.iapManager = new RGIAPManager(context,instance);
        }
        return instance;
    }

    /**
     * @param context               (Context) Pass the current Activity reference
     * @param skuTypesForSkuDetails (String) Pass the sku string in Json format. For eg. {"android.test.purchased" : "INAPP","android.test" : "SUBS"}
     *
     * */
    public static void querySkuDetails(Context context, String skuTypesForSkuDetails) {
        IAPUtil.printLog("querySkuDetailsSubscriptions()->>Received Json: " +skuTypesForSkuDetails);
        // Keys are SKU ids and values their types. A value equal to "subs" ignoring case goes to
        // the subscription list and anything else to the in-app list:
        // {"android.test.purchased":"INAPP","android.test":"SUBS"} gives inApp
        // [android.test.purchased] and subs [android.test]. A null value throws at
        // equalsIgnoreCase.
        HashMap<String,String> skuTypeDataMap = new Gson().fromJson(skuTypesForSkuDetails,new TypeToken<HashMap<String,String>>(){}.getType());
        List<String> subSkuList = new ArrayList<>();
        List<String> inAppSkuList = new ArrayList<>();
        for(String sku : skuTypeDataMap.keySet()){
            String typeOfSku = skuTypeDataMap.get(sku);
            if(typeOfSku.equalsIgnoreCase("subs")) subSkuList.add(sku);
            else inAppSkuList.add(sku);
        }
        // Both lists go in one call, either of them possibly empty; results come back through
        // onSkuQueryComplete.
        getInstance(context).iapManager.querySKUDetails(inAppSkuList, subSkuList);
    }
    

    /**
     * @param context            (Context) Pass the current Activity reference
     * @param newSkuId           (String) Pass subscription id to upgrade.
     * @param oldSkuId           (String) Pass subscription id to downgrade.
     * @param prorationModeValue (String) Pass proration mode accordingly. [ DEFERRED | IMMEDIATE_AND_CHARGE_PRORATED_PRICE | IMMEDIATE_WITHOUT_PRORATION | IMMEDIATE_WITH_TIME_PRORATION ]
     *
     * */
    public static void upgradeOrDowngradeSubscription(Context context, String newSkuId, String oldSkuId, String prorationModeValue) {
        IAPUtil.printLog("upgradeOrDowngradeSubscription()->>New: " + newSkuId + ", Old: " + oldSkuId +", Proration: " + prorationModeValue);

        // Replacement flow: details of the new SKU plus the id of the old one, with the mode
        // string mapped by getProrationMode. The outcome arrives through onPurchaseUpdated.
        BillingFlowParams purchaseParams =
                BillingFlowParams.newBuilder()
                        .setSkuDetails(getInstance(context).iapManager.getSku(newSkuId))
                        .setOldSku(oldSkuId)
                        .setReplaceSkusProrationMode(getProrationMode(prorationModeValue))
                        .build();
        getInstance(context).iapManager.purchaseIAP(purchaseParams);
    }

    /**
     * @param context   (Context) Pass the current Activity reference.
     * @param productId (String) Pass productId to buy.
     * @param skuType   (String) Only logged; the SKU type is taken from the queried SKU details.
     */
    public static void purchaseItem(Context context, String productId, String skuType) {
        IAPUtil.printLog("purchaseItem()->>Received Data: ProductId" + productId +", SKUType: " + skuType);
        // Only the SKU details are set; the skuType argument plays no part in the flow.
        BillingFlowParams purchaseParams =
                BillingFlowParams.newBuilder()
                        .setSkuDetails(getInstance(context).iapManager.getSku(productId))
                        .build();
        getInstance(context).iapManager.purchaseIAP(purchaseParams);
    }

    /**
     * Matches the upper-cased name, so "deferred" works as well as "DEFERRED"; any unlisted string
     * returns DEFERRED, and a null string throws at toUpperCase.
     */
    private static int getProrationMode(String prorationModeValue) {
        switch (prorationModeValue.toUpperCase()) {
            case "DEFERRED": return BillingFlowParams.ProrationMode.DEFERRED;
            case "IMMEDIATE_AND_CHARGE_PRORATED_PRICE": return BillingFlowParams.ProrationMode.IMMEDIATE_AND_CHARGE_PRORATED_PRICE;
            case "IMMEDIATE_WITHOUT_PRORATION": return BillingFlowParams.ProrationMode.IMMEDIATE_WITHOUT_PRORATION;
            case "IMMEDIATE_WITH_TIME_PRORATION": return BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION;
        }
        return BillingFlowParams.ProrationMode.DEFERRED;
    }

    /**
     * Reached only through onPurchaseUpdated. A non-null list becomes one entry per purchase; a
     * null list becomes a single entry built from the debug message and marked not purchased, so
     * Unity always receives exactly one callback.
     */
    private static void onPurchaseCompleteResponse(List<Purchase> purchases, int responseCode, String debugMessage) {
        IAPUtil.printLog("onPurchaseComplete: Calling callback" + ", ResponseCode: " + RGIAPManager.parseBillingResponse(responseCode) );
        List<RGPurchaseDetails> iapList = new ArrayList<>();
        if(purchases != null){
            for (Purchase item : purchases) {
                RGPurchaseDetails purchaseDetails = new RGPurchaseDetails(item);
                // ITEM_ALREADY_OWNED counts as purchased too; a code such as USER_CANCELED with a
                // non-null list leaves every entry false.
                purchaseDetails.isPurchased = (responseCode == BillingClient.BillingResponseCode.OK) || (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED);
                iapList.add(purchaseDetails);
            }
            sendPurchaseCompleteDataToUnity(iapList, responseCode);
        } else {
            // Null is replaced by "" before reaching the RGPurchaseDetails constructor.
            if(debugMessage == null) debugMessage = "";
            IAPUtil.printLog("onPurchaseCompleteResponse()->>purchases are null");
            RGPurchaseDetails purchaseDetails = new RGPurchaseDetails(debugMessage);
            purchaseDetails.isPurchased = false;
            iapList.add(purchaseDetails);
            sendPurchaseCompleteDataToUnity(iapList, responseCode);
        }
    }

    private static void sendPurchaseCompleteDataToUnity(List<RGPurchaseDetails> iapList, int responseCode) {

        Gson gson = new Gson();
        String purchaseListJson = (iapList != null) ? gson.toJson(iapList,new TypeToken<List<RGPurchaseDetails>>() {}.getType()) : null;
        HashMap<String, String> data = new HashMap<>();
        // Both responseCode and responseMessage carry the text from parseBillingResponse, not the
        // number, unlike the SKU and consume callbacks, which send String.valueOf of the code.
        data.put("responseCode", RGIAPManager.parseBillingResponse(responseCode));
        data.put("responseMessage",RGIAPManager.parseBillingResponse(responseCode));
        // The purchase list is itself a JSON string nested as a value in the outer map, so Unity
        // parses twice.
        data.put("purchaseList", (purchaseListJson == null) ? "" : purchaseListJson);

        String dataToSendToUnity = gson.toJson(data,new TypeToken<HashMap<String,String>>(){}.getType());
        IAPUtil.printLog("onVerificationComplete()->>DataSendToUnity: " + dataToSendToUnity);
        UnityController.sendMessageToUnity(GAME_OBJECT_NAME, FUNCTION_NAME_PURCHASE_COMPLETE, dataToSendToUnity);
    }

    /**
     * @param context       (Context) Pass the current Activity reference
     * @param productId     Pass productId to consume or acknowledge.
     * @param purchaseToken Pass purchaseToken to consume or acknowledge.
     */
    public static void consumeProduct(Context context, String productId, String purchaseToken) {
        IAPUtil.printLog("consumeProduct()->>Received Data: ProductId" + productId + ", PurchaseToken: " + ((purchaseToken == null) ? "Null" : "Not Null"));
        // The result arrives later through onConsumeComplete.
        getInstance(context).iapManager.consumeItem(productId, purchaseToken);
    }

    /**
     * @param context   (Context) Pass the current Activity reference
     * @param productId Pass productId to check if item is already purchased.
     * @param skuType   Pass [INAPP | SUBS] to query for specific type of item.
     * @return purchase details of the specified productId as a Json string
     */
    public static String isItemAlreadyPurchased(Context context, String productId, String skuType) {
        // Anything other than "INAPP" in any case is treated as SUBS; a null skuType throws.
        skuType = (skuType.equalsIgnoreCase("INAPP")) ? BillingClient.SkuType.INAPP : BillingClient.SkuType.SUBS;
        IAPUtil.printLog("isItemAlreadyPurchased()->>Checking For: " + productId + ", SKUType: " + skuType);
        // Answered synchronously and returned to the caller instead of sent as a Unity message.
        Purchase ownedPurchase = RGIAPManager.isItemAlreadyOwned(getInstance(context).iapManager, productId, skuType);
        // With no owned purchase, the details hold only the product id and are marked not
        // purchased; an owned purchase keeps whatever flag RGPurchaseDetails sets.
        RGPurchaseDetails details = (ownedPurchase != null) ? new RGPurchaseDetails(ownedPurchase) : new RGPurchaseDetails(productId);
        if(ownedPurchase == null) details.isPurchased = false;
        String dataToSendToUnity = new Gson().toJson(details);
        return dataToSendToUnity == null ? "" : dataToSendToUnity;
    }

    /**
     * @param context (Context) Pass the current Activity reference
     * @param skuType Pass [INAPP | SUBS] to query specific type of SKU.
     * @return the already purchased items of the specified type as a Json list of RGPurchaseDetails
     */
    public static String getAlreadyPurchasedItems(Context context, String skuType) {
        // Same mapping as isItemAlreadyPurchased; the SkuType constants are already lowercase, so
        // toLowerCase below leaves them as they are.
        skuType = (skuType.equalsIgnoreCase("INAPP")) ? BillingClient.SkuType.INAPP : BillingClient.SkuType.SUBS;
        List<Purchase> purchaseList = RGIAPManager.getAlreadyOwnedItem(getInstance(context).iapManager, skuType.toLowerCase());
        String dataToSendToUnity = "";
        // A null list leaves the payload as "", which is both sent and returned; an empty list
        // gives "[]".
        if(purchaseList != null){
            List<RGPurchaseDetails> rgList = new ArrayList<>();
            for(Purchase purchase : purchaseList) rgList.add(new RGPurchaseDetails(purchase));
            dataToSendToUnity = new Gson().toJson(rgList, new TypeToken<List<RGPurchaseDetails>>(){}.getType());
        }
        IAPUtil.printLog("getAlreadyPurchasedItems()->>DataSendToUnity: " + dataToSendToUnity);
        // Unlike isItemAlreadyPurchased, the result is both sent to Unity and returned.
        UnityController.sendMessageToUnity(GAME_OBJECT_NAME, FUNCTION_NAME_ALREADY_PURCHASE_QUERY_COMPLETE, dataToSendToUnity);
        return dataToSendToUnity;
    }

    /**
     * Notifies Unity that the restore has completed.
     */
    public static void restoreAlreadyPurchasedItems() {
        // Sends an empty payload and runs no query, so Unity only learns that the call was made.
        IAPUtil.printLog("restoreAlreadyPurchasedItems()->>DataSendToUnity:");
        UnityController.sendMessageToUnity(GAME_OBJECT_NAME, FUNCTION_NAME_RESTORE_COMPLETE_NATIVE_LISTENER, "");
    }

    @Override
    public void onSkuQueryComplete(List<SkuDetails> skuDetailsList,int responseCode) {
        // Reports the size of this query's list; the payload below holds every SKU stored so far,
        // not only these.
        IAPUtil.printLog("onSkuQueryComplete()->>Item Count=" + ((skuDetailsList != null) ? skuDetailsList.size() : "Null") + ", ResponseCode: " + RGIAPManager.parseBillingResponse(responseCode));

        if(skuDetailsList != null){
            // Results merge into the static map, so a failed query with a null list still reports
            // SKUs from earlier queries.
            for (SkuDetails details : skuDetailsList) skuDetailsMap.put(details.getSku(), new RGSkuDetails(details));
        }

        Gson gson = new Gson();
        // values() is serialized with a List type token; Gson walks the collection in HashMap
        // order, not query order.
        String skuDetailsMapToJson = gson.toJson(skuDetailsMap.values(),new TypeToken<List<RGSkuDetails>>(){}.getType());
        HashMap<String,String> dataToSendMap = new HashMap<>();
        // The numeric code goes out as text, while responseMessage is always the OK text whatever
        // the code.
        dataToSendMap.put("responseCode",String.valueOf(responseCode));
        dataToSendMap.put("responseMessage", RGIAPManager.parseBillingResponse(BillingClient.BillingResponseCode.OK));
        dataToSendMap.put("skuDetails",skuDetailsMapToJson);

        String dataToSendToUnity = gson.toJson(dataToSendMap,new TypeToken<HashMap<String,String>>(){}.getType());

        IAPUtil.printLog("onSkuQueryComplete()->>DataSendToUnity: " + dataToSendToUnity);
        UnityController.sendMessageToUnity(GAME_OBJECT_NAME, FUNCTION_NAME_SKU_QUERY_COMPLETE, dataToSendToUnity);

    }

    @Override
    public void onPurchaseUpdated(@Nullable List<Purchase> purchases, int responseCode, String debugMessage) {
        onPurchaseCompleteResponse(purchases, responseCode, debugMessage);
    }

    @Override
    public void onQueryAlreadyOwnedItemComplete(List<Purchase> purchases, int responseCode) {

    }

    @Override
    public void onPurchaseHistoryResponse(List<PurchaseHistoryRecord> purchaseHistoryRecords, int responseCode) {

    }

    @Override
    public void onConsumeComplete(String productId, String purchaseToken,int responseCode) {

        // Only the product id and token are filled; other fields come from the single-argument
        // constructor.
        RGPurchaseDetails purchaseDetails = new RGPurchaseDetails(productId);
        purchaseDetails.purchaseToken = purchaseToken;

        HashMap<String, String> data = new HashMap<>();
        data.put("responseCode", String.valueOf(responseCode));
        data.put("responseMessage",RGIAPManager.parseBillingResponse(responseCode));
        // The purchase details are a JSON string nested inside the outer map.
        data.put("purchaseDetails", purchaseDetails.toJsonString());
        // "true" only for OK; the value is a string because the whole map is String to String.
        data.put("isConsumed",((responseCode == BillingClient.BillingResponseCode.OK) ? "true" : "false"));

        String dataToSendToUnity = new Gson().toJson(data,new TypeToken<HashMap<String,String>>(){}.getType());
        IAPUtil.printLog("onConsumeComplete()->>DataSendToUnity: " + dataToSendToUnity);
        UnityController.sendMessageToUnity(GAME_OBJECT_NAME, FUNCTION_NAME_CONSUME_COMPLETE, dataToSendToUnity);

    }
}
