package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;
import android.text.format.DateUtils;

import java.io.File;
import java.util.Locale;

/** Part of the APK expansion downloader replacement: file names, where they are saved, and display texts. */
public class Helpers {

    /** main.&lt;versionCode&gt;.&lt;package&gt;.obb, or patch.… */
    public static String getExpansionAPKFileName(Context context, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + context.getPackageName() + ".obb";
    }

    /** In the shared storage's Android/obb/&lt;package&gt; folder, where Play puts expansion files. */
    public static String generateSaveFileName(Context context, String fileName) {
        return Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "obb"
                + File.separator + context.getPackageName() + File.separator + fileName;
    }

    /** Kilobytes per second from bytes per millisecond. */
    public static String getSpeedString(float bytesPerMillisecond) {
        // For example, 2.048 bytes/ms gives 2.048 × 1000 / 1024 = "2.00" KB/s.
        return String.format(Locale.US, "%.2f", bytesPerMillisecond * 1000 / 1024);
    }

    public static String getTimeRemaining(long durationInMilliseconds) {
        // formatElapsedTime takes seconds, so the remainder is dropped: 125900 ms becomes 125 s,
        // shown as 02:05.
        return DateUtils.formatElapsedTime(durationInMilliseconds / 1000);
    }

    public static String getDownloadProgressString(long overallProgress, long overallTotal) {
        // 1048576 is 1024 × 1024, so 5242880 of 10485760 bytes gives "5.00MB / 10.00MB".
        return String.format(Locale.US, "%.2fMB / %.2fMB", overallProgress / 1048576f, overallTotal / 1048576f);
    }

    public static int getDownloaderStringResourceIDFromState(int state) {
        switch (state) {
            case IDownloaderClient.STATE_IDLE: return R.string.state_idle;
            case IDownloaderClient.STATE_CONNECTING: return R.string.state_connecting;
            case IDownloaderClient.STATE_DOWNLOADING: return R.string.state_downloading;
            case IDownloaderClient.STATE_COMPLETED: return R.string.state_completed;
            case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE: return R.string.state_paused_network_unavailable;
            case IDownloaderClient.STATE_PAUSED_BY_REQUEST: return R.string.state_paused_by_request;
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED: return R.string.state_paused_wifi_disabled;
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_NEED_WIFI: return R.string.state_paused_need_wifi;
            case IDownloaderClient.STATE_PAUSED_ROAMING: return R.string.state_paused_roaming;
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE: return R.string.state_paused_sdcard_unavailable;
            case IDownloaderClient.STATE_FAILED_UNLICENSED: return R.string.state_failed_unlicensed;
            case IDownloaderClient.STATE_FAILED_FETCHING_URL: return R.string.state_failed_fetching_url;
            case IDownloaderClient.STATE_FAILED_CANCELED: return R.string.state_failed_canceled;
            case IDownloaderClient.STATE_FAILED: return R.string.state_failed;
        }
        // STATE_FETCHING_URL has no case above, so it falls through to state_unknown.
        return R.string.state_unknown;
    }
}
