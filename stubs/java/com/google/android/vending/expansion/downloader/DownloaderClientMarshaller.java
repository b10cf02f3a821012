package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.io.File;

/**
 * Part of the APK expansion downloader replacement: starts the download service when the main
 * expansion file is missing, and makes the client's stub, whose Messenger delivers the service's
 * state and progress to the IDownloaderClient.
 */
public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 2;
    public static final int MSG_ON_DOWNLOAD_STATE_CHANGED = 1;
    public static final int MSG_ON_DOWNLOAD_PROGRESS = 2;

    /** The replacement shows no notification, so notificationClient is not used. */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
                                                     Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        // Only the main file's length decides here. A missing or empty file means a download is
        // needed, and any nonzero size means none. No patch file or download record is looked at,
        // and the service is started with a plain Intent.
        int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        File mainFile = new File(Helpers.generateSaveFileName(context, Helpers.getExpansionAPKFileName(context, true, versionCode)));
        if (mainFile.length() > 0) return NO_DOWNLOAD_REQUIRED;
        context.startService(new Intent(context, serviceClass));
        return DOWNLOAD_REQUIRED;
    }

    public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
        final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The stub's own layout: the state comes in arg1, and the progress comes as a
                // DownloadProgressInfo in obj.
                if (msg.what == MSG_ON_DOWNLOAD_STATE_CHANGED) client.onDownloadStateChanged(msg.arg1);
                else if (msg.what == MSG_ON_DOWNLOAD_PROGRESS) client.onDownloadProgress((DownloadProgressInfo) msg.obj);
            }
        });
        final ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                client.onServiceConnected(new Messenger(service));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        return new IStub() {
            private boolean bound;

            @Override
            public Messenger getMessenger() {
                return messenger;
            }

            @Override
            public void connect(Context context) {
                // The result of bindService is kept, so disconnect unbinds only a connection that
                // was made.
                bound = context.bindService(new Intent(context, serviceClass), connection, Context.BIND_AUTO_CREATE);
            }

            @Override
            public void disconnect(Context context) {
                if (bound) context.unbindService(connection);
                bound = false;
            }
        };
    }
}
