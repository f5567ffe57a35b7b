package ru.mail.mrgservice;

import android.util.Log;

/** Stand-in for the MRGS SDK's log: writes to android.util.Log. */
public class MRGSLog
{
    public static void vp(String message)
    {
        Log.v("MRGSLog", message);
    }
}
