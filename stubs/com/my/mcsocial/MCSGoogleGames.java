package com.my.mcsocial;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the social SDK's Google Games module. Sign-in is not rebuilt: it logs the game
 * activity it is given.
 */
public class MCSGoogleGames
{
    private static final MCSGoogleGames INSTANCE = new MCSGoogleGames();

    public static MCSGoogleGames instance()
    {
        return INSTANCE;
    }

    public void attachGameActivity(Activity activity)
    {
        Log.d("MCSGoogleGames", "attachGameActivity " + activity.getClass().getSimpleName());
    }
}
