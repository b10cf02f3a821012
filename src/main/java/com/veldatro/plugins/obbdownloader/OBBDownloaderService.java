package com.veldatro.plugins.obbdownloader;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * The download service that OBBDownloaderActivity starts and connects to; the downloader's
 * DownloaderService does the work.
 */
public class OBBDownloaderService extends DownloaderService {
}
