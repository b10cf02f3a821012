/*
 * Thin pass-through to Android's debug-level log for the plugin's classes.
 */
package com.veldatro.plugins.utilities;

import android.util.Log;

public class RGPluginsLog {

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
