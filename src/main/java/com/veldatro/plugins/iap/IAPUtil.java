/*
 * Routes billing log lines through RGPluginsLog under the RGIAP tag.
 */
package com.veldatro.plugins.iap;

import com.veldatro.plugins.utilities.RGPluginsLog;

public class IAPUtil {

    public static void printLog(String message) {
        RGPluginsLog.d("RGIAP", message);
    }
}
