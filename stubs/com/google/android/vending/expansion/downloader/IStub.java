package com.google.android.vending.expansion.downloader;

import android.content.Context;

/** Stand-in for Google Play's expansion downloader: a client's connection to the downloader. */
public interface IStub
{
    void connect(Context context);

    void disconnect(Context context);
}
