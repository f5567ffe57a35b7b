package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.content.res.Resources;

/** Stand-in for the expansion downloader library's Helpers: reads the app's resources. */
public class Helpers
{
    public static boolean getBoolResourceValue(Context context, String name)
    {
        Resources resources = context.getResources();
        return resources.getBoolean(resources.getIdentifier(name, "bool", context.getPackageName()));
    }
}
