/*
 * Multidex application class that saves the application context in a static field, hands it to
 * MRGService and MCSocial at startup, and offers two static checks: Play Services with a recent
 * Play Games app, and whether notifications are enabled.
 */
package com.my.evolution2.nativelibrary;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.multidex.MultiDexApplication;
import android.support.v4.app.NotificationManagerCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.my.mcsocial.MCSocial;

import ru.mail.mrgservice.MRGService;

public class Evo2LibraryApplication extends MultiDexApplication
{
    /**
     * Assigned in onCreate; both static checks read it, so they depend on onCreate having run
     * first.
     */
    public static Context context;

    @Override
    public void onCreate()
    {
        super.onCreate();

        context = getApplicationContext();

        MRGService.setAppContext(context);

        MCSocial.init(context);
    }

    /**
     * Returns true only when Play Services reports SUCCESS and the Play Games package is installed
     * with versionCode at least 55000000; any other status returns false.
     */
    public static boolean isGooglePlayServicesAvailable()
    {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();

        int result = googleAPI.isGooglePlayServicesAvailable(context);
        if(result == ConnectionResult.SUCCESS)
        {
            try
            {
                PackageInfo pkg = context.getPackageManager().getPackageInfo("com.google.android.play.games", 0);
                return pkg.versionCode >= 55000000;
            }
            catch(PackageManager.NameNotFoundException e)
            {
                // A missing Play Games app is logged here and then reported as false.
                e.printStackTrace();
            }
        }

        return false;
    }

    public static boolean areNotificationsEnabled()
    {
        boolean result = false;

        try
        {
            NotificationManagerCompat managerCompat = NotificationManagerCompat.from(context);

            result = managerCompat.areNotificationsEnabled();
        }
        catch (Exception e)
        {
            // Any exception from the compat lookup is logged, and the method reports false.
            e.printStackTrace();
        }

        return result;
    }
}
