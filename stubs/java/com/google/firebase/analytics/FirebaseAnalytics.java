package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for Firebase Analytics (no version is served): getInstance and logEvent only. Each
 * event is printed with its parameters instead of being sent.
 */
public class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    /**
     * A null Bundle throws here, while Firebase treats null as no parameters.
     */
    public void logEvent(String name, Bundle params) {
        StringBuilder text = new StringBuilder("Firebase <- " + name + " {");
        for (String key : params.keySet()) text.append(' ').append(key).append('=').append(params.get(key));
        System.out.println(text.append(" }"));
    }
}
