package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/** Part of the APK expansion downloader replacement: the requests a client sends the service. */
public interface IDownloaderService {
    int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    void requestPauseDownload();

    void requestContinueDownload();

    void setDownloadFlags(int flags);

    /** Where the service sends state and progress from now on. */
    void onClientUpdated(Messenger clientMessenger);
}
