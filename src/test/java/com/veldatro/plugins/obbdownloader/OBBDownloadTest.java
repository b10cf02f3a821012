/*
 * Exercises the expansion-file flow under Robolectric: OBBHelper's consent dialog and its
 * remembered answer, the file check that decides whether a download is needed, and
 * OBBDownloaderActivity's screen bound to a real OBBDownloaderService. The service gets no licence
 * here, so the screen settles in the unlicensed failed state, and progress and completion are fed
 * to the activity directly.
 */
package com.veldatro.plugins.obbdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.veldatro.plugins.util.R;
import com.veldatro.plugins.utilities.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class OBBDownloadTest {

    private Activity game;
    private File obbFile;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // The main expansion file for version code 0, at its path in the app's expansion
        // directory.
        obbFile = new File(Helpers.generateSaveFileName(game, Helpers.getExpansionAPKFileName(game, true, 0)));
    }

    private void writeObbFile(int length) throws Exception {
        // The expansion directory may not exist yet in a fresh test environment.
        obbFile.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(obbFile)) {
            // The file is zero-filled; the tests vary only its length.
            out.write(new byte[length]);
        }
    }

    private static void idle() {
        // Runs everything queued on the main looper, such as posted callbacks and service
        // connections.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View consentDialogButton(int id) {
        // No consent is recorded yet, so this call shows the consent dialog.
        OBBHelper.startOBBDownload(game, false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The consent view must be visible before either button is clicked.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.downloadConsentView).getVisibility());
        return dialog.findViewById(id);
    }

    @Test
    public void startOnConsentRecordsItAndOpensTheDownloadScreen() {
        consentDialogButton(R.id.startButton).performClick();
        // Start stores 1 under the consent key.
        assertEquals(1, Util.getIntFromSharedPref(game, "OBB_DOWNLOAD_CONSENT_ASKED"));
        assertEquals(OBBDownloaderActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());

        // Consent is remembered: the next start goes straight to the download screen.
        ShadowDialog.reset();
        OBBHelper.startOBBDownload(game, false);
        // No dialog this time; the stored 1 goes straight to the screen.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(OBBDownloaderActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void quitOnConsentRecordsNothingAndClosesTheGame() {
        consentDialogButton(R.id.quitButton).performClick();
        // Quit leaves the key unset, which reads back as 0, so the question will be asked again.
        assertEquals(0, Util.getIntFromSharedPref(game, "OBB_DOWNLOAD_CONSENT_ASKED"));
        // The game activity itself is finished.
        assertTrue(game.isFinishing());
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void startDoesNothingWhenTheFileIsThere() throws Exception {
        // A non-empty file at the expected path counts as present.
        writeObbFile(16);
        // Even with true, a present file means neither the dialog nor the screen appears.
        OBBHelper.startOBBDownload(game, true);
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void isOBBDownloadRequiredCountsAnEmptyFileAsMissing() throws Exception {
        assertTrue(OBBHelper.isOBBDownloadRequired(game));
        writeObbFile(0);
        // Zero bytes still require a download; 16 bytes do not.
        assertTrue(OBBHelper.isOBBDownloadRequired(game));
        writeObbFile(16);
        assertFalse(OBBHelper.isOBBDownloadRequired(game));
    }

    /** The download screen as OBBHelper opens it, with the service's binder registered as Android would. */
    private ActivityController<OBBDownloaderActivity> openDownloadScreen() {
        // Set directly because the screen is opened here without OBBHelper.startOBBDownload.
        OBBHelper.mainActivity = game;
        Intent serviceIntent = new Intent(game, OBBDownloaderService.class);
        // Must happen before setup, because the screen binds to the service while it is created.
        shadowOf(game.getApplication()).setComponentNameAndServiceForBindServiceForIntent(serviceIntent,
                new ComponentName(game, OBBDownloaderService.class),
                Robolectric.buildService(OBBDownloaderService.class).create().get().onBind(serviceIntent));
        ActivityController<OBBDownloaderActivity> controller =
                Robolectric.buildActivity(OBBDownloaderActivity.class, new Intent(game, OBBDownloaderActivity.class)).setup();
        // Lets the service connection and its first state report reach the screen.
        idle();
        return controller;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void downloadScreenShowsTheRefusedLicenceAndTogglesPauseAndResume() {
        OBBDownloaderActivity screen = openDownloadScreen().get();
        // The screen started the service as well as binding to it.
        assertEquals(OBBDownloaderService.class.getName(), shadowOf(game.getApplication()).getNextStartedService().getComponent().getClassName());
        // Android 12 refuses a PendingIntent that states no mutability.
        assertNotNull(PendingIntent.getActivity(game, 0, new Intent(game, game.getClass()), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE));
        View root = screen.getSupportFragmentManager().findFragmentByTag("DownloaderFragment").getView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.downloaderDashboard).getVisibility());
        // The licence refusal is the state the service reports here.
        assertEquals(screen.getString(com.google.android.vending.expansion.downloader.R.string.state_failed_unlicensed), text(root, R.id.statusText));
        // A stopped download offers Resume.
        assertEquals("Resume", text(root, R.id.pauseButton));

        root.findViewById(R.id.pauseButton).performClick();
        // The click resumes at once, so the button reads Pause until the service reports again.
        assertEquals("Pause", text(root, R.id.pauseButton));
        // The service asks the licence again and refuses again.
        idle();
        assertEquals("Resume", text(root, R.id.pauseButton));
    }

    @Test
    public void recreatedDownloadScreenStillShowsTheServiceState() {
        // recreate destroys and rebuilds the activity, as a configuration change would; the
        // rebuilt screen gets the service state again.
        ActivityController<OBBDownloaderActivity> controller = openDownloadScreen().recreate();
        idle();
        View root = controller.get().getSupportFragmentManager().findFragmentByTag("DownloaderFragment").getView();
        assertEquals(controller.get().getString(com.google.android.vending.expansion.downloader.R.string.state_failed_unlicensed), text(root, R.id.statusText));
    }

    @Test
    public void downloadScreenShowsProgressAndCompletion() {
        OBBDownloaderActivity screen = openDownloadScreen().get();
        View root = screen.getSupportFragmentManager().findFragmentByTag("DownloaderFragment").getView();
        // The arguments are total bytes, bytes done, milliseconds remaining and speed in bytes per
        // millisecond: 1 of 4 MiB gives 25% and 1.00MB / 4.00MB, 90000 ms gives 01:30, and 2.048
        // bytes/ms is 2048 bytes/s, or 2.00 KB/s.
        screen.onDownloadProgress(new DownloadProgressInfo(4 * 1048576, 1048576, 90000, 2.048f));
        assertEquals("25%", text(root, R.id.progressAsPercentage));
        assertEquals("1.00MB / 4.00MB", text(root, R.id.progressAsFraction));
        assertEquals("2.00 KB/s", text(root, R.id.progressAverageSpeed));
        assertEquals("Time remaining: 01:30", text(root, R.id.progressTimeRemaining));

        // Completion swaps the progress dashboard for the completion one and changes the title.
        screen.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
        assertEquals("Download complete", text(root, R.id.txtViewTitle));
        assertEquals(View.VISIBLE, root.findViewById(R.id.downloadCompleteDashboard).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.downloaderDashboard).getVisibility());
    }
}
