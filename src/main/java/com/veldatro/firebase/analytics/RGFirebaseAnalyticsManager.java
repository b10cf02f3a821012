/*
 * Turns a JSON object of string pairs into a Firebase Analytics event: each key and value becomes
 * a string parameter in a Bundle, logged under the given event name. Any exception or error is
 * printed and swallowed, so a bad payload silently drops the event.
 */
package com.veldatro.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

public class RGFirebaseAnalyticsManager {

    /**
     * Same as logFirebaseEvent with the event name fixed to "campaign_details".
     */
    public static void logFirebaseCampaignEvent(final Context context,String jsonData){
        try{
            logFirebaseEvent(context,"campaign_details",jsonData);
        }catch (Exception e){
            e.printStackTrace();
        }catch (Error e){
            e.printStackTrace();
        }
    }

    public static void logFirebaseEvent(final Context context, String eventName, String jsonData){
        try {

            // Gson returns null for null or empty input, and then the loop throws; the catch below
            // turns that into a dropped event.
            HashMap<String,String> map = new Gson().fromJson(jsonData,new TypeToken<HashMap<String,String>>(){}.getType());

            Bundle options = new Bundle();

            for(Map.Entry<String,String> paramEntry : map.entrySet()){
                options.putString(paramEntry.getKey(),paramEntry.getValue());
            }

            FirebaseAnalytics.getInstance(context).logEvent(eventName,options);

        }catch (Exception e){
            e.printStackTrace();
        }catch (Error e){
            e.printStackTrace();
        }
    }

}
