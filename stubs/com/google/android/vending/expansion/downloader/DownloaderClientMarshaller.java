package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Google Play's expansion-file downloader and its licence check. Google Play hands
 * expansion files only to a licensed install, and its licence server can't be had here: the check
 * always refuses, so a connected client is told it is fetching, then that it is unlicensed.
 */
public class DownloaderClientMarshaller
{
    public static IStub CreateStub(final IDownloaderClient client)
    {
        return new IStub()
        {
            private final Handler mHandler = new Handler(Looper.getMainLooper());
            private boolean mConnected;

            @Override
            public void connect(Context context)
            {
                mConnected = true;
                report(IDownloaderClient.STATE_FETCHING_URL);
                report(IDownloaderClient.STATE_FAILED_UNLICENSED);
            }

            @Override
            public void disconnect(Context context)
            {
                mConnected = false;
            }

            private void report(final int state)
            {
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (mConnected)
                        {
                            client.onDownloadStateChanged(state);
                        }
                    }
                });
            }
        };
    }
}
