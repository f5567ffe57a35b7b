package com.my.mcsocial;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the social SDK's entry point. The sign-in service is not rebuilt: init only logs
 * the package it starts for; nothing goes to the network.
 */
public class MCSocial
{
    public static void init(Context context)
    {
        Log.d("MCSocial", "init " + context.getPackageName());
    }
}
