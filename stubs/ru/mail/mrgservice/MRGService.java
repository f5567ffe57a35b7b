package ru.mail.mrgservice;

import android.content.Context;

/**
 * Stand-in for the MRGS SDK's service: keeps the app context that the other MRGS stand-ins store
 * their data through.
 */
public class MRGService
{
    private static Context sAppContext;

    public static void setAppContext(Context context)
    {
        sAppContext = context;
    }

    static Context getAppContext()
    {
        return sAppContext;
    }
}
