/*
 * Shows a non-cancelable dialog that reports expansion-file download progress and lets the user
 * pause, resume, allow cellular, open Wi-Fi settings, quit or restart the app. The hosting
 * OBBDownloaderActivity forwards downloader callbacks into onDownloadStateChanged and
 * onDownloadProgress, and hands over the service proxy through onServiceConnected. Until that
 * call, remoteService is null and the buttons that talk to the service do nothing. View fields are
 * bound in onStart by initializeUI, so callbacks that arrive earlier either skip their view
 * updates through null checks or throw into catch blocks that swallow the failure. Both callbacks
 * go through setState, which keeps downloadState and the status text, and progress updates also
 * run setNetworkType to restart the download after a move off cellular.
 */
package com.veldatro.plugins.obbdownloader;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.veldatro.plugins.utilities.RGPluginsLog;
import com.veldatro.plugins.utilities.Util;

public class DownloaderFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Proxy to the download service, set by the activity through onServiceConnected; null until
     * then, and every service call checks it first.
     */
    private IDownloaderService remoteService;

    private TextView titleTxtView;
    private TextView statusTextView;
    private TextView progressFractionView;
    private TextView progressPercentageView;
    private TextView averageSpeedView;
    private TextView timeRemainingView;
    private ProgressBar progressBarView;
    private View downloadDashboardView;
    private View downloadCompleteDashboard;
    private View cellMessageView;
    private Button pauseButton;
    /**
     * Last state applied by setState; a repeated state leaves the status text untouched, and going
     * offline overwrites it with STATE_PAUSED_NETWORK_UNAVAILABLE.
     */
    private int downloadState;
    /**
     * -1 means cellular has not been seen yet. setNetworkType sets it to TYPE_MOBILE once the
     * download is seen on cellular.
     */
    private int lastNetworkType = -1;
    /**
     * Mirrors the pause button's label: true while it reads Resume. onClick uses it to choose
     * between pausing and continuing.
     */
    private boolean isPaused;

    /**
     * Applies the dialog theme and inflates the downloader layout without attaching it to the
     * container; if either step throws, null is returned instead of a view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            setStyle(DialogFragment.STYLE_NORMAL, com.veldatro.plugins.util.R.style.Theme_AppCompat_Dialog);
            return inflater.inflate(com.veldatro.plugins.util.R.layout.obb_downloader_dialog, container, false);
        } catch (Exception e) {
            e.printStackTrace();

        }
        return null;
    }

    /**
     * The view exists by now, so the dialog is sized and the view fields are bound here. If the
     * device is offline at this point, the UI goes straight into the network-unavailable paused
     * state instead of waiting for a service callback.
     */
    @Override
    public void onStart() {
        try {
            super.onStart();
            this.setDialogProperties();
            initializeUI(this.getView());
            if (!OBBDownloaderActivity.isInternetConnected(this.getContext())) {
                this.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * setState runs first, so the status text and downloadState follow every callback. The switch
     * then turns the state into three choices: whether the dashboard or the cellular-approval
     * message shows, whether the button reads Resume, and whether the bar spins. STATE_COMPLETED
     * returns early to the complete view and skips the button update. Any state not listed, such
     * as STATE_PAUSED_NETWORK_UNAVAILABLE sent from onStart, counts as paused with a spinning bar.
     */
    void onDownloadStateChanged(int newState) {
        try {
            setState(newState);
            boolean showDashboard = true;
            boolean showCellMessage = false;
            boolean paused;
            boolean indeterminate;
            switch (newState) {
                case IDownloaderClient.STATE_IDLE:
                case IDownloaderClient.STATE_FETCHING_URL:
                    paused = false;
                    indeterminate = true;
                    break;
                case IDownloaderClient.STATE_CONNECTING:
                case IDownloaderClient.STATE_DOWNLOADING:
                    paused = false;
                    indeterminate = false;
                    break;

                case IDownloaderClient.STATE_FAILED_CANCELED:
                case IDownloaderClient.STATE_FAILED:
                case IDownloaderClient.STATE_FAILED_FETCHING_URL:
                case IDownloaderClient.STATE_FAILED_UNLICENSED:
                case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
                case IDownloaderClient.STATE_PAUSED_ROAMING:
                case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
                    paused = true;
                    indeterminate = false;
                    break;
                case IDownloaderClient.STATE_COMPLETED: { //Download complete then call download complete
                    RGPluginsLog.d("OBBDownloader", "DownloadComplete Called");
                    showDownloadCompleteView();
                    return;
                }
                // These Wi-Fi and cellular states hide the progress dashboard and show the message
                // that offers resuming over cellular or opening Wi-Fi settings.
                case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
                case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
                case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED:
                case IDownloaderClient.STATE_PAUSED_NEED_WIFI:
                    showCellMessage = true;
                    showDashboard = false;
                    paused = true;
                    indeterminate = false;
                    break;
                default:
                    paused = true;
                    indeterminate = true;
            }
            RGPluginsLog.d("OBBDownloader", "onDownloadStateChanged->>" +
                    "showDownloadDashboard: " + showDashboard + ", showCellMessage: " + showCellMessage);

            // Visibility is changed only when it differs, and the null checks cover callbacks that
            // arrive before initializeUI has bound the views.
            int newDashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
            if (null != downloadDashboardView && downloadDashboardView.getVisibility() != newDashboardVisibility) {
                downloadDashboardView.setVisibility(newDashboardVisibility);
            }
            int cellMessageVisibility = showCellMessage ? View.VISIBLE : View.GONE;
            if (null != cellMessageView && cellMessageView.getVisibility() != cellMessageVisibility) {
                cellMessageView.setVisibility(cellMessageVisibility);
            }

            if (progressBarView != null) {
                progressBarView.setIndeterminate(indeterminate);
            }
            setButtonPausedState(paused);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called when the download progress changes.
     *
     * @param progress The current progress.
     */
    void onDownloadProgress(DownloadProgressInfo progress) {
        try {
            // Integer percentage, e.g. 250 of 1000 bytes gives 25. A zero mOverallTotal throws
            // ArithmeticException here, which the catch swallows, so no view is updated for that
            // callback.
            long progressValue = progress.mOverallProgress * 100 / progress.mOverallTotal;
            String progressText = progressValue + "%";
            RGPluginsLog.d("OBBDownloader", "onDownloadProgress called, process: " + progressText);
            String speedText = getString(R.string.kilobytes_per_second,
                    Helpers.getSpeedString(progress.mCurrentSpeed));
            String timerText = getString(R.string.time_remaining,
                    Helpers.getTimeRemaining(progress.mTimeRemaining));
            averageSpeedView.setText(speedText);
            timeRemainingView.setText(timerText);
            progressPercentageView.setText(progressText);
            // Both values are shifted right by 8 (divided by 256) so byte counts fit the int range
            // of ProgressBar; a 1,000,000,000-byte total becomes a max of 3,906,250. Max and
            // progress use the same shift, so the filled fraction stays the same.
            progressBarView.setMax((int) (progress.mOverallTotal >> 8));
            progressBarView.setProgress((int) (progress.mOverallProgress >> 8));
            progressFractionView.setText(Helpers.getDownloadProgressString(progress.mOverallProgress, progress.mOverallTotal));
            // Any progress callback marks the state as downloading, which refreshes the Wi-Fi or
            // cellular status text. It then checks whether the network has moved off cellular.
            this.setState(IDownloaderClient.STATE_DOWNLOADING);
            this.setNetworkType();
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Called by the activity once the service proxy exists; from then on the pause, resume and
     * cellular buttons reach the service.
     */
    void onServiceConnected(IDownloaderService remoteService) {
        this.remoteService = remoteService;
    }

    /**
     * Does nothing without a context, e.g. once the fragment is detached. While online, the text
     * changes only on a new state, and STATE_DOWNLOADING shows whether cellular or Wi-Fi is in use
     * instead of the library's per-state string. While offline, the requested state is ignored and
     * both the text and downloadState are forced to network-unavailable, so after reconnecting any
     * other state refreshes the text.
     */
    private void setState(int newState) {
        try {
            if(this.getContext() == null){
                return;
            }
            if (OBBDownloaderActivity.isInternetConnected(this.getContext())) {
                if (downloadState != newState) {
                    downloadState = newState;
                    if (null != statusTextView && this.getContext() != null) {
                        Log.d("OBBDownloader", "State: " + newState + ", NetworkType: " + Util.checkNetworkType(this.getContext()));
                        if (newState == IDownloaderClient.STATE_DOWNLOADING) {
                            boolean usingMobileData = Util.checkNetworkType(this.getContext()) == ConnectivityManager.TYPE_MOBILE;

                            statusTextView.setText(usingMobileData ?
                                    com.veldatro.plugins.util.R.string.text_download_using_cellular :
                                    com.veldatro.plugins.util.R.string.text_download_using_wifi);
                        } else {
                            statusTextView.setText(Helpers.getDownloaderStringResourceIDFromState(newState));
                        }
                    }
                }
            } else {
                statusTextView.setText(Helpers.getDownloaderStringResourceIDFromState(IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE));
                downloadState = IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Detects a move from cellular to another network. lastNetworkType becomes TYPE_MOBILE
     * whenever cellular is seen, and toPause is true when it was cellular but the current type is
     * not. Resetting lastNetworkType to the current type makes the pause-and-resume fire once per
     * such move. While remoteService is null, nothing happens and the flag keeps TYPE_MOBILE, so
     * the check repeats on later progress.
     */
    private void setNetworkType() {
        try {
            if(this.getContext() == null){
                return;
            }
            // Once cellular has been seen, TYPE_MOBILE stays until the network changes away from it.
            if (Util.checkNetworkType(this.getContext()) == ConnectivityManager.TYPE_MOBILE) {
                lastNetworkType = ConnectivityManager.TYPE_MOBILE;
            }
            Log.d("OBBDownloader", "Last: " + lastNetworkType + ", NetworkType: " + Util.checkNetworkType(this.getContext()));
            boolean toPause = lastNetworkType == ConnectivityManager.TYPE_MOBILE
                    && Util.checkNetworkType(this.getContext()) != ConnectivityManager.TYPE_MOBILE;
            if (toPause && remoteService != null) {
                lastNetworkType = Util.checkNetworkType(this.getContext());
                // Restart the download after the network switched away from cellular.
                Thread pauseResumeThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Log.d("OBBDownloader", "Requesting Pause Download");
                            remoteService.requestPauseDownload();
                            try {
                                Thread.sleep(4000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            Log.d("OBBDownloader", "Resume Pause Download");
                            remoteService.requestContinueDownload();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                pauseResumeThread.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns before touching isPaused when the button is not bound, so isPaused only changes
     * together with the label.
     */
    private void setButtonPausedState(boolean paused) {
        try {
            Log.d("OBBDownloader", "isPaused: " + paused);
            if (pauseButton == null)
                return;

            isPaused = paused;
            // "Resume" shows when paused. Otherwise the button reads "Pause".
            int stringResourceID = paused
                    ? R.string.text_button_resume : R.string.text_button_pause;
            pauseButton.setText(stringResourceID);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds every view field and makes this fragment the click listener for all five buttons; an
     * exception part-way through leaves the later fields null.
     */
    private void initializeUI(View rootView) {
        if (rootView == null)
            return;
        try {
            titleTxtView = rootView.findViewById(com.veldatro.plugins.util.R.id.txtViewTitle);
            progressBarView = rootView.findViewById(com.veldatro.plugins.util.R.id.progressBar);
            statusTextView = rootView.findViewById(com.veldatro.plugins.util.R.id.statusText);
            progressFractionView = rootView.findViewById(com.veldatro.plugins.util.R.id.progressAsFraction);
            progressPercentageView = rootView.findViewById(com.veldatro.plugins.util.R.id.progressAsPercentage);
            averageSpeedView = rootView.findViewById(com.veldatro.plugins.util.R.id.progressAverageSpeed);
            timeRemainingView = rootView.findViewById(com.veldatro.plugins.util.R.id.progressTimeRemaining);
            downloadDashboardView = rootView.findViewById(com.veldatro.plugins.util.R.id.downloaderDashboard);
            downloadCompleteDashboard = rootView.findViewById(com.veldatro.plugins.util.R.id.downloadCompleteDashboard);
            cellMessageView = rootView.findViewById(com.veldatro.plugins.util.R.id.approveCellular);
            pauseButton = rootView.findViewById(R.id.pauseButton);
            pauseButton.setOnClickListener(this);
            rootView.findViewById(com.veldatro.plugins.util.R.id.wifiSettingsButton).setOnClickListener(this);
            rootView.findViewById(com.veldatro.plugins.util.R.id.resumeOverCellular).setOnClickListener(this);
            rootView.findViewById(com.veldatro.plugins.util.R.id.cancelButton).setOnClickListener(this);
            rootView.findViewById(com.veldatro.plugins.util.R.id.restartGameButton).setOnClickListener(this);
            // Tints the indeterminate spinner by multiplying it with the progress color.
            progressBarView.getIndeterminateDrawable().setColorFilter(getResources().getColor(com.veldatro.plugins.util.R.color.progress), PorterDuff.Mode.MULTIPLY);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches on the clicked view's id. Resuming over cellular sets the cellular download flag
     * before continuing, so the service may use mobile data. The pause button flips the label with
     * the inverted isPaused even when remoteService is null.
     */
    @Override
    public void onClick(View v) {
        try {
            if (v.getId() == com.veldatro.plugins.util.R.id.resumeOverCellular) {
                if (null != remoteService) {
                    remoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
                    remoteService.requestContinueDownload();
                    cellMessageView.setVisibility(View.GONE);
                }
            } else if (v.getId() == com.veldatro.plugins.util.R.id.wifiSettingsButton) {
                startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
            } else if (v.getId() == com.veldatro.plugins.util.R.id.pauseButton) {
                if (null != remoteService) {
                    if (isPaused) {
                        remoteService.requestContinueDownload();
                    } else {
                        remoteService.requestPauseDownload();
                    }
                }
                setButtonPausedState(!isPaused);
            } else if (v.getId() == com.veldatro.plugins.util.R.id.cancelButton) {
                quitApplication();
            } else if (v.getId() == com.veldatro.plugins.util.R.id.restartGameButton) {
                restartApplication();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private androidx.fragment.app.FragmentActivity getLifecycleActivity() {
        return getActivity();
    }

    /**
     * Stops the download service, finishes every activity with this task's affinity, then ends the
     * process with System.exit(0).
     */
    private void quitApplication() {
        try {
            if (getLifecycleActivity() == null)
                return;

            Intent intent = new Intent(getLifecycleActivity(), OBBDownloaderService.class);
            getLifecycleActivity().stopService(intent);
            getLifecycleActivity().finishAffinity();
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the service, starts the app's launch activity in a fresh task, then ends the process
     * so the app starts anew. Without a launch intent, only the service stop takes effect.
     */
    private void restartApplication() {
        try {
            if (getLifecycleActivity() == null)
                return;
            Intent intent = new Intent(getLifecycleActivity(), OBBDownloaderService.class);
            getLifecycleActivity().stopService(intent);
            Intent launchIntent = getLifecycleActivity().getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(getLifecycleActivity().getPackageName());
            if (launchIntent != null) {
                startActivity(Intent.makeRestartActivityTask(launchIntent.getComponent()));
                Runtime.getRuntime().exit(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Switches the dialog to its finished layout: a new title, the cellular message and dashboard
     * removed from the layout, and the complete dashboard shown.
     */
    private void showDownloadCompleteView() {
        try {
            titleTxtView.setText(com.veldatro.plugins.util.R.string.obb_download_complete_popup_title);
            cellMessageView.setVisibility(View.INVISIBLE);
            cellMessageView.setVisibility(View.GONE);
            downloadDashboardView.setVisibility(View.INVISIBLE);
            downloadDashboardView.setVisibility(View.GONE);
            downloadCompleteDashboard.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the dialog non-cancelable, 70% of the screen width and as tall as its content; e.g. a
     * 1080-wide screen gives a 756-wide dialog. Returns early when the dialog, context or window
     * is missing.
     */
    private void setDialogProperties() {
        try {
            if (getDialog() == null || getContext() == null || getDialog().getWindow() == null) {
                return;
            }
            getDialog().setCancelable(false);
            int screenWidth = Util.getScreenWidth(this.getContext());
            int dialogWidth = (int) (screenWidth * 0.7);
            int dialogHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
