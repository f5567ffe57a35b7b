package com.my.evolution2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as Android does: the Application from the manifest, then its launcher activity,
 * on a device whose external storage is mounted. Prints the log and the screen, accepts the
 * agreement as a user would, and prints the activity that the app starts next.
 * Run with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // External storage must be mounted, or the OBB paths come back null and the app takes the
        // no-storage route.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        android.content.Context app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher is read from the manifest, not named here, so the test follows whichever
        // activity the manifest marks as launcher.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Launcher activity: " + activity.getClass().getName());

        // The agreement must be the latest dialog. If the launcher showed none, the lookups below
        // throw.
        AlertDialog agreement = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("Screen: dialog \"" + ((TextView) agreement.findViewById(android.R.id.message)).getText()
                + "\" with button \"" + agreement.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "\"");

        agreement.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click posts work to the main looper. Idling runs that work before the next started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        System.out.println("After accepting: starts " + next.getComponent().getClassName()
                + (activity.isFinishing() ? "; the loading screen finishes" : ""));

        System.out.println("Log:");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println("  " + item.tag + ": " + item.msg);
        }
    }
}
