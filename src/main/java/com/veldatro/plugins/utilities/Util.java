/*
 * Static helpers that read device state from a Context: the screen width, the active network, and
 * integer settings kept in one private SharedPreferences file shared by every plugin feature.
 */
package com.veldatro.plugins.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Util {

    private static final String SHARED_PREF_NAME = "VeldatroPluginsPrefs";

    public static int getScreenWidth(Context context) {
        // The width is in physical pixels for the current orientation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * The active network's ConnectivityManager type: 0 (TYPE_MOBILE) is cellular, 1 is Wi-Fi, -1
     * means no active network.
     */
    public static int checkNetworkType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return (info == null) ? -1 : info.getType();
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated the same as having no active network.
        return (manager == null) ? null : manager.getActiveNetworkInfo();
    }

    /**
     * Returns 0 when the key was never stored.
     */
    public static int getIntFromSharedPref(Context context, String key) {
        return context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE).getInt(key, 0);
    }

    public static void putIntInSharedPref(Context context, String key, int value) {
        // apply updates the in-memory values at once and writes the file in the background, so an
        // immediate read already sees the new value.
        context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }
}
