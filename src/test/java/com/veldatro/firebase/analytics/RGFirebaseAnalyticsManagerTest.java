/*
 * Checks what RGFirebaseAnalyticsManager hands to Firebase, as read from the printed lines,
 * including that bad input is dropped silently.
 */
package com.veldatro.firebase.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.veldatro.CapturedOutput;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RGFirebaseAnalyticsManagerTest {

    /**
     * The application context is enough; neither call needs an activity.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void logFirebaseEventSendsEachEntryAsAStringParameter() {
        String output = CapturedOutput.of(() ->
                RGFirebaseAnalyticsManager.logFirebaseEvent(context, "level_up", "{\"level\":3,\"hero\":\"knight\"}"));
        assertTrue(output, output.startsWith("Firebase <- level_up {"));
        // Checked with contains because the test does not fix the order of the parameters; the
        // number 3 arrives as the text 3.
        assertTrue(output, output.contains(" level=3") && output.contains(" hero=knight"));
    }

    @Test
    public void logFirebaseCampaignEventLogsCampaignDetails() {
        String output = CapturedOutput.of(() ->
                RGFirebaseAnalyticsManager.logFirebaseCampaignEvent(context, "{\"utm_source\":\"newsletter\"}"));
        // trim drops the trailing line separator of the single printed line.
        assertEquals("Firebase <- campaign_details { utm_source=newsletter }", output.trim());
    }

    @Test
    public void jsonThatDoesNotParseLogsNoEventAndThrowsNothing() {
        // Malformed JSON, a null string and a JSON array instead of an object must each log
        // nothing; a thrown exception would fail the test before the assert.
        String output = CapturedOutput.of(() -> {
            RGFirebaseAnalyticsManager.logFirebaseEvent(context, "broken", "{not json");
            RGFirebaseAnalyticsManager.logFirebaseEvent(context, "missing", null);
            RGFirebaseAnalyticsManager.logFirebaseCampaignEvent(context, "[1, 2]");
        });
        assertEquals("", output);
    }
}
