package com.my.mcsocial;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the social SDK's lifecycle hooks. The social services are not rebuilt: each hook
 * logs the call it received, and nothing more.
 */
public class MCSLifecycle
{
    private static final String TAG = "MCSLifecycle";

    public static void onCreate(Activity activity)
    {
        Log.d(TAG, "onCreate " + activity.getClass().getSimpleName());
    }

    public static void onStart(Activity activity)
    {
        Log.d(TAG, "onStart " + activity.getClass().getSimpleName());
    }

    public static void onStop(Activity activity)
    {
        Log.d(TAG, "onStop " + activity.getClass().getSimpleName());
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
    {
        Log.d(TAG, "onActivityResult " + activity.getClass().getSimpleName() + " " + requestCode + " " + resultCode);
    }
}
