package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * Part of the APK expansion downloader replacement (the library is not served): what the download
 * service reports to its client.
 */
public interface IDownloaderClient {
    /**
     * Compare states by these names only; the numbers are this stub's own, and the service sends
     * them as they are.
     */
    int STATE_IDLE = 1;
    int STATE_CONNECTING = 2;
    int STATE_DOWNLOADING = 3;
    int STATE_COMPLETED = 4;
    int STATE_PAUSED_NETWORK_UNAVAILABLE = 5;
    int STATE_PAUSED_BY_REQUEST = 6;
    int STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION = 7;
    int STATE_PAUSED_NEED_CELLULAR_PERMISSION = 8;
    int STATE_PAUSED_WIFI_DISABLED = 9;
    int STATE_PAUSED_NEED_WIFI = 10;
    int STATE_PAUSED_ROAMING = 11;
    int STATE_PAUSED_SDCARD_UNAVAILABLE = 12;
    int STATE_FAILED_UNLICENSED = 13;
    int STATE_FAILED_FETCHING_URL = 14;
    int STATE_FAILED_CANCELED = 15;
    int STATE_FAILED = 16;
    int STATE_FETCHING_URL = 17;

    /** The service's Messenger, to build an IDownloaderService with DownloaderServiceMarshaller. */
    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
