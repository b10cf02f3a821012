/*
 * Entry point, called from Unity per its log line, that checks whether the main expansion file for
 * the current version is missing. If it is, it either asks the user for consent or goes straight
 * to OBBDownloaderActivity. The calling activity is kept in the static mainActivity, which the
 * consent dialog, startDownload and OBBDownloaderActivity all read, so startOBBDownload must run
 * before any of them. Consent is remembered as an int in shared preferences.
 */
package com.veldatro.plugins.obbdownloader;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.google.android.vending.expansion.downloader.Helpers;
import com.veldatro.plugins.utilities.Util;

import java.io.File;

public class OBBHelper {

    /**
     * Launching activity shared with OBBDownloaderActivity; null until startOBBDownload runs.
     */
    static Activity mainActivity;

    public static void startOBBDownload(Context context, boolean forceAsk) {
        Log.d("OBBDownloader", "startOBBDownload from Unity");
        // The context must be an Activity; the cast throws ClassCastException otherwise.
        mainActivity = (Activity) context;

        if(isOBBDownloadRequired(context))
        {
            // forceAsk shows the dialog even after consent was stored; without it, a stored
            // consent starts the download directly.
            if(forceAsk || !isConsentAsked(context))
            {
                askConsentForDownload();
            }
            else {
                startDownload();
            }
        }
    }

    public static boolean isOBBDownloadRequired(Context context){
        // true asks for the main, not the patch, expansion file name. A version code of 0 from a
        // failed lookup is still used to build the name.
        String fileName = Helpers.getExpansionAPKFileName(context, true, getVersionCode(context));
        Log.d("OBBDownloader", "fileName: " +fileName);
        return !doesFileExist(context, fileName);
    }

    private static boolean doesFileExist(Context context, String fileName) {
        File existingFile = new File(Helpers.generateSaveFileName(context, fileName));
        Log.d("OBBDownloader", "isOBbFileExist: " + existingFile.exists() + ", Length: " + existingFile.length());
        // An empty file counts as missing, so a zero-length leftover leads to a new download.
        return existingFile.exists() && existingFile.length() > 0;
    }

    private static int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    private static void askConsentForDownload() {
        Log.d("OBB", "askConstantForDownload");
        // Reuses the downloader layout with its consent section made visible. Quit closes the
        // dialog and the launching activity, and Start records consent and opens the download
        // screen.
        View rootView = mainActivity.getLayoutInflater().inflate(com.veldatro.plugins.util.R.layout.obb_downloader_dialog, null);
        rootView.findViewById(com.veldatro.plugins.util.R.id.downloadConsentView).setVisibility(View.VISIBLE);


        final AlertDialog dialog = new AlertDialog.Builder(mainActivity, com.veldatro.plugins.util.R.style.Theme_AppCompat_Dialog)
                .setCancelable(false)
                .setView(rootView)
                .create();
        rootView.findViewById(com.veldatro.plugins.util.R.id.quitButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                mainActivity.finish();
            }
        });
        rootView.findViewById(com.veldatro.plugins.util.R.id.startButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setConsentAsked(v.getContext(), true);
                dialog.dismiss();
                startDownload();
            }
        });
        dialog.show();
        // Sized to 70% of the screen width and as tall as its content, like the download dialog.
        setDialogProperties(dialog);
    }

    private static void startDownload() {
        Intent intent = new Intent(mainActivity, OBBDownloaderActivity.class);
        mainActivity.startActivity(intent);
    }

    private static void setDialogProperties(Dialog dialog) {
        if (dialog == null || dialog.getWindow() == null) {
            return;
        }
        int screenWidth = Util.getScreenWidth(mainActivity);
        int dialogWidth = (int) (screenWidth * 0.7);
        int dialogHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setLayout(dialogWidth, dialogHeight);
    }

    private static boolean isConsentAsked(Context context) {
        // Only a stored 1 counts as asked; setConsentAsked writes 1 for true and 0 for false.
        boolean isConsentAsked = Util.getIntFromSharedPref(context, "OBB_DOWNLOAD_CONSENT_ASKED") == 1;
        Log.d("OBBDownloader", "isConsentAsked: "+isConsentAsked);
        return isConsentAsked;
    }

    private static void setConsentAsked(Context context, boolean askedValue){
        int value = 0;
        if(askedValue)
            value= 1;
        Util.putIntInSharedPref(context, "OBB_DOWNLOAD_CONSENT_ASKED", value);
    }
}
