package ru.mail.mrgservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * Stand-in for the MRGS SDK's GDPR agreement: a dialog over the given activity with an accept
 * button. Acceptance is stored per app id; once accepted, a later show answers at once.
 */
public class MRGSGDPR
{
    public interface MRGSGDPRDelegate
    {
        void userHasAcceptedGDPR(boolean withAdvertising);

        void errorShowingAgreement();
    }

    public static class MRGSGDPRFactory
    {
        public static MRGSGDPR getMRGSGDPR()
        {
            return new MRGSGDPR();
        }
    }

    private MRGSGDPRDelegate mDelegate;

    public void setDelegate(MRGSGDPRDelegate delegate)
    {
        mDelegate = delegate;
    }

    public void showDefaultAgreementAtActivity(Activity activity, String appId)
    {
        final SharedPreferences prefs = activity.getSharedPreferences("MRGSGDPR", Context.MODE_PRIVATE);
        final String key = "accepted." + appId;

        if (prefs.getBoolean(key, false))
        {
            mDelegate.userHasAcceptedGDPR(false);
            return;
        }
        if (activity.isFinishing() || activity.isDestroyed())
        {
            mDelegate.errorShowingAgreement();
            return;
        }

        new AlertDialog.Builder(activity)
                .setTitle("User agreement")
                .setMessage("To play, accept the user agreement and the privacy policy.")
                .setCancelable(false)
                .setPositiveButton("Accept", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        prefs.edit().putBoolean(key, true).apply();
                        mDelegate.userHasAcceptedGDPR(false);
                    }
                })
                .show();
    }
}
