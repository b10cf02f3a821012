package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

/**
 * Part of the APK expansion downloader replacement (the library is not served): the download
 * service. It answers each client request through Messengers. Before any download it must pass
 * the licence check, which stands in for Google Play licensing and always refuses: asking it to
 * continue reports STATE_FAILED_UNLICENSED. No key is made, and nothing lets a run pass it.
 */
public class DownloaderService extends Service {

    private Messenger client;
    private int state = IDownloaderClient.STATE_IDLE;

    private final Messenger serviceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
                    client = msg.replyTo;
                    // Echoes the kept state to the new client, so a client that connects after a
                    // refusal still learns STATE_FAILED_UNLICENSED.
                    setState(state);
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE_DOWNLOAD:
                    // Only the reported state changes; no download is running to pause.
                    setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
                    // The licence check: Google Play licensing can't be reached here, so it refuses.
                    setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
                    break;
                // MSG_SET_DOWNLOAD_FLAGS: with no download ever allowed, the network choice changes nothing.
            }
        }
    });

    private void setState(int newState) {
        state = newState;
        // With no client yet, the state is only stored and goes out on the next client update.
        if (client == null) return;
        try {
            client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ON_DOWNLOAD_STATE_CHANGED, newState, 0));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return serviceMessenger.getBinder();
    }
}
