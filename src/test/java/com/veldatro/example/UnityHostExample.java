/*
 * Runs the plugin's Unity-facing entry points end to end in one script: analytics first, then
 * billing (query, purchase, upgrade, consume and ownership checks), then the expansion-file flow
 * from consent to the download screen. The printed lines show what each call delivers.
 */
package com.veldatro.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.veldatro.firebase.analytics.RGFirebaseAnalyticsManager;
import com.veldatro.plugins.iap.IAPManagerForUnity;
import com.veldatro.plugins.obbdownloader.OBBDownloaderActivity;
import com.veldatro.plugins.obbdownloader.OBBDownloaderService;
import com.veldatro.plugins.obbdownloader.OBBHelper;
import com.veldatro.plugins.util.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Does Unity's part and no more: under Robolectric it creates the game's activity and makes the
 * static calls that Unity makes. The stand-ins print what Unity and Firebase receive.
 * Not in the default test run: {@code mvn -q test -Dtest=UnityHostExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        // The game activity is passed to every call, as Unity would pass its own.
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

        // Analytics
        RGFirebaseAnalyticsManager.logFirebaseEvent(activity, "level_complete", "{\"level\":\"3\",\"score\":\"1200\"}");
        // Event parameters are given as a JSON object string; the campaign call takes only the
        // parameters.
        RGFirebaseAnalyticsManager.logFirebaseCampaignEvent(activity, "{\"utm_source\":\"newsletter\",\"utm_campaign\":\"winter\"}");

        // In-app purchases: the billing stand-in offers what it is given here, and nobody pays.
        BillingClient.addProduct(new SkuDetails("{\"productId\":\"coins_100\",\"type\":\"inapp\",\"title\":\"100 coins\","
                + "\"price\":\"$0.99\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}"));
        // Products must be offered before the query below, or they are left out of the SKU
        // details.
        BillingClient.addProduct(new SkuDetails("{\"productId\":\"vip_monthly\",\"type\":\"subs\",\"title\":\"VIP\","
                + "\"price\":\"$4.99\",\"price_amount_micros\":4990000,\"price_currency_code\":\"USD\",\"subscriptionPeriod\":\"P1M\"}"));
        // Maps each product id to its type; the query fills the cache that the purchase and
        // consume calls below rely on.
        IAPManagerForUnity.querySkuDetails(activity, "{\"coins_100\":\"INAPP\",\"vip_monthly\":\"SUBS\"}");
        // Ends as USER_CANCELED with isPurchased false, because no payment is made.
        IAPManagerForUnity.purchaseItem(activity, "coins_100", "INAPP");
        // The second id is the subscription being replaced; vip_weekly is not owned here, so this
        // reports ITEM_NOT_OWNED.
        IAPManagerForUnity.upgradeOrDowngradeSubscription(activity, "vip_monthly", "vip_weekly", "DEFERRED");
        // No owned purchase carries this token, so the consume reported to Unity has isConsumed
        // false.
        IAPManagerForUnity.consumeProduct(activity, "coins_100", "no-such-token");
        // Nothing is owned, so the JSON carries isPurchased false and no purchaseToken.
        System.out.println("isItemAlreadyPurchased -> " + IAPManagerForUnity.isItemAlreadyPurchased(activity, "coins_100", "INAPP"));
        System.out.println("getAlreadyPurchasedItems -> " + IAPManagerForUnity.getAlreadyPurchasedItems(activity, "SUBS"));
        IAPManagerForUnity.restoreAlreadyPurchasedItems();

        // Expansion file. Android's part is done by hand: the player taps Start, the service's
        // binder is registered, and the activity that OBBHelper asked for is started.
        System.out.println("isOBBDownloadRequired -> " + OBBHelper.isOBBDownloadRequired(activity));
        // No consent is recorded yet, so this shows the consent dialog instead of opening the
        // download screen.
        OBBHelper.startOBBDownload(activity, false);
        Dialog consent = ShadowDialog.getLatestDialog();
        System.out.println("Consent dialog showing: " + consent.isShowing());
        // Start records consent and starts OBBDownloaderActivity.
        consent.findViewById(R.id.startButton).performClick();
        Intent serviceIntent = new Intent(activity, OBBDownloaderService.class);
        // Registering the binder before the screen is built lets its bind request reach a real
        // service instance.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(serviceIntent,
                new ComponentName(activity, OBBDownloaderService.class),
                Robolectric.buildService(OBBDownloaderService.class).create().get().onBind(serviceIntent));
        // Builds the screen from the exact intent that OBBHelper started.
        OBBDownloaderActivity screen = Robolectric.buildActivity(OBBDownloaderActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // Lets queued main-thread work run, including the service's first report to the screen.
        shadowOf(Looper.getMainLooper()).idle();
        View dashboard = screen.getSupportFragmentManager().findFragmentByTag("DownloaderFragment").getView();
        System.out.println("Download screen: " + ((TextView) dashboard.findViewById(R.id.statusText)).getText()
                + " [" + ((TextView) dashboard.findViewById(R.id.pauseButton)).getText() + "]");
    }
}
