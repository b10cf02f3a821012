/*
 * Hosts the expansion-file download. It asks the downloader library whether the file must be
 * fetched, starts OBBDownloaderService if so, and shows DownloaderFragment over itself. The client
 * stub made in startDownloadProcess is connected in onStart, which leads to onServiceConnected,
 * where the service proxy is built and passed to the fragment; state and progress callbacks are
 * then forwarded to the fragment. OBBHelper.mainActivity, the activity that launched this one, is
 * shared static state: while it is null the activity finishes or ignores callbacks. onDestroy
 * pauses the download and stops the service.
 */
package com.veldatro.plugins.obbdownloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.veldatro.plugins.utilities.Util;

public class OBBDownloaderActivity extends AppCompatActivity implements IDownloaderClient {

    private static final String FRAGMENT_TAG = "DownloaderFragment";
    private IStub downloaderClientStub;
    private IDownloaderService remoteService;
    private DownloaderFragment downloaderFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // Landscape is requested only below Android O, and a failure there is ignored so
            // creation still goes on.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        } catch (Exception e) {

        }
        printLog("onCreate");
        try {
            super.onCreate(savedInstanceState);

            // Order matters here. Any old stub and service are cleared first, the fragment is
            // added so callbacks have a target, then the service is started and a new stub made,
            // which onStart connects after onCreate returns.
            stopDownloadProcess();
            addFragment();
            startDownloadProcess();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        try {
            printLog("onStart");
            // The stub is null when no download was needed, so nothing connects in that case.
            if (null != downloaderClientStub) {
                downloaderClientStub.connect(this);
            }
            super.onStart();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        try {
            printLog("onStop");
            super.onStop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            printLog("onDestroy");
            stopDownloadProcess();
            super.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Network check shared with the fragment, which calls it before showing states.
     */
    static boolean isInternetConnected(Context context) {
        return Util.isNetworkConnected(context);
    }

    @Override
    public void onServiceConnected(Messenger m) {
        try {
            printLog("onServiceConnected called Activity");
            // Builds the proxy from the service's messenger and registers this client's messenger
            // so the service can send callbacks. It tells the download to continue at once, then
            // passes the proxy to the fragment if one exists.
            if (OBBHelper.mainActivity != null) {
                remoteService = DownloaderServiceMarshaller.CreateProxy(m);
                remoteService.onClientUpdated(downloaderClientStub.getMessenger());
                remoteService.requestContinueDownload();
                if (downloaderFragment != null)
                    downloaderFragment.onServiceConnected(remoteService);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        try {
            printLog("onDownloadStateChanged called Activity");
            if (downloaderFragment != null && OBBHelper.mainActivity != null) {
                downloaderFragment.onDownloadStateChanged(newState);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        printLog("onDownloadProgress called Activity");
        try {
            if (downloaderFragment != null && OBBHelper.mainActivity != null) {
                downloaderFragment.onDownloadProgress(progress);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    void startDownloadProcess() {
        // Without the launching activity there is nothing to download for, so close this screen
        if (OBBHelper.mainActivity == null) {
            finish();
            return;
        }
        try {
            Intent notifyIntent = new Intent(OBBHelper.mainActivity, OBBHelper.mainActivity.getClass());
            // Tapping the service's notification reopens the launching activity's class.
            // FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its extras.
            // FLAG_IMMUTABLE states the mutability that Android 12 requires.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    OBBHelper.mainActivity, 0, notifyIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Start the download service (if required)
            int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(OBBHelper.mainActivity,
                    pendingIntent,
                    OBBDownloaderService.class);

            printLog("resultCode: " + startResult);

            // If a download is required, create the client stub
            if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                // Binds this activity, as the IDownloaderClient, to the service class; the stub is
                // connected in onStart and disconnected in stopDownloadProcess.
                downloaderClientStub = DownloaderClientMarshaller.CreateStub(this, OBBDownloaderService.class);
            } else { // else OBB file Exist
                printLog("No need to download obb, start game");
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    /**
     * Undoes startDownloadProcess: disconnects the stub, asks the service to pause, drops both
     * references, then stops the service. It runs before each new start in onCreate and again in
     * onDestroy, so leaving this screen pauses the download.
     */
    private void stopDownloadProcess() {
        try {
            if (downloaderClientStub != null) {
                downloaderClientStub.disconnect(this);
                downloaderClientStub = null;
            }
            if (remoteService != null) {
                remoteService.requestPauseDownload();
                remoteService = null;
            }

            // Stop the downloader service
            Intent serviceIntent = new Intent(this, OBBDownloaderService.class);
            stopService(serviceIntent);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns when this instance already holds an added fragment. Otherwise it shows a new dialog
     * fragment under FRAGMENT_TAG, or adopts the one already registered under that tag.
     */
    private void addFragment() {
        try {
            if (downloaderFragment != null && downloaderFragment.isAdded())
                return;

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
            if (fragment == null || !fragment.isAdded()) {
                // Create the fragment
                downloaderFragment = new DownloaderFragment();
                downloaderFragment.show(transaction, FRAGMENT_TAG);
            } else {
                // After a recreation the restored fragment receives the callbacks.
                downloaderFragment = (DownloaderFragment) fragment;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    private void printLog(String message) {
        Log.d("OBBDownloader", "OBBDownloader->>" + message);
    }
}
