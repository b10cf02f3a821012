package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

/** Part of the APK expansion downloader replacement: the client's end of the connection. */
public interface IStub {
    Messenger getMessenger();

    void connect(Context context);

    void disconnect(Context context);
}
