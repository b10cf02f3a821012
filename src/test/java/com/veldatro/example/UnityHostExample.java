package com.veldatro.example;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;

import com.veldatro.firebase.analytics.RGFirebaseAnalyticsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does Unity's part and no more: under Robolectric it creates the game's activity and makes the
 * static calls that Unity makes. The stand-ins print what Unity and Firebase receive.
 * Not in the default test run: {@code mvn -q test -Dtest=UnityHostExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

        // Analytics
        RGFirebaseAnalyticsManager.logFirebaseEvent(activity, "level_complete", "{\"level\":\"3\",\"score\":\"1200\"}");
        RGFirebaseAnalyticsManager.logFirebaseCampaignEvent(activity, "{\"utm_source\":\"newsletter\",\"utm_campaign\":\"winter\"}");
    }
}
