/*
 * Robolectric tests of the game activity and of static entry points the game calls, all sharing
 * the Application that Robolectric builds for each test. The lifecycle test drives Evo2Activity
 * through create, pause/stop and an activity result, then rebuilds the exact order of social-layer
 * calls from log entries. The remaining tests change platform state through shadows, such as
 * installed packages and the notification setting. After each change they call the static checks
 * again, so each assertion reads the state set just before it.
 */
package com.my.evolution2.nativelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import ru.mail.mrgservice.MRGSList;
import ru.mail.mrgservice.MRGSMap;
import ru.mail.mrgservice.MRGSUsers;

/** The game screen, and the calls that the game makes into Evolution2Helper and Evo2LibraryApplication. */
@RunWith(RobolectricTestRunner.class)
public class GameCallsTest {
    /**
     * Robolectric's Application for the test manifest; the shadow PackageManager and
     * NotificationManager reached through it are what the checks below read.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theGameScreenHandsItsLifecycleToTheSocialLayer() {
        Intent intent = new Intent(app, Evo2Activity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        ActivityController<Evo2Activity> game = Robolectric.buildActivity(Evo2Activity.class, intent).setup();
        // The expected list below has no entries for onResume or onPause, so only the listed
        // callbacks are expected to reach the social layer.
        game.pause().stop();
        // Request code 7 and RESULT_OK, whose value is -1, appear as "7 -1" in the last expected
        // entry.
        shadowOf(game.get()).callOnActivityResult(7, Activity.RESULT_OK, null);

        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Only log items whose tag starts with MCS are kept, so other logging in the app does
            // not disturb the comparison.
            if (item.tag.startsWith("MCS")) {
                calls.add(item.msg);
            }
        }
        // The list is compared in order: init with the package name must come before
        // attachGameActivity and the forwarded lifecycle calls.
        assertEquals(Arrays.asList("init com.my.evolution2", "attachGameActivity Evo2Activity", "onCreate Evo2Activity", "onStart Evo2Activity",
                "onStop Evo2Activity", "onActivityResult Evo2Activity 7 -1"), calls);
    }

    @Test
    public void loginRegistersSlotOneOnceAndAuthorizesItsUser() {
        Evolution2Helper.LoginUser();
        MRGSList users = MRGSUsers.instance().getAllUsers();
        assertEquals(1, users.size());
        MRGSMap first = (MRGSMap) users.get(0);
        assertEquals(1, first.valueForKey("slot"));
        assertEquals(first.valueForKey("userId"), MRGSUsers.instance().getCurrentUser().valueForKey("userId"));

        // A second login must neither add a user nor switch the current one: the list equals the
        // earlier one and the userId is unchanged.
        Evolution2Helper.LoginUser();
        assertEquals(users, MRGSUsers.instance().getAllUsers());
        assertEquals(first.valueForKey("userId"), MRGSUsers.instance().getCurrentUser().valueForKey("userId"));
    }

    /**
     * Registers a fake installed package with the given version code. The test below relies on a
     * second call for the same name replacing the version.
     */
    private void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void playGamesNeedsPlayServicesAndVersion55000000() {
        // The games package alone at the threshold version is not enough while the gms package is
        // missing.
        install("com.google.android.play.games", 55000000);
        assertFalse(Evo2LibraryApplication.isGooglePlayServicesAvailable());

        install("com.google.android.gms", 1);
        assertTrue(Evo2LibraryApplication.isGooglePlayServicesAvailable());

        // One below the threshold fails even with gms installed, so 55000000 is the lowest
        // accepted version.
        install("com.google.android.play.games", 54999999);
        assertFalse(Evo2LibraryApplication.isGooglePlayServicesAvailable());

        // Removing the games package fails the check again.
        shadowOf(app.getPackageManager()).removePackage("com.google.android.play.games");
        assertFalse(Evo2LibraryApplication.isGooglePlayServicesAvailable());
    }

    @Test
    public void notificationsCheckGivesTheSystemsAnswer() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both values are checked, so the method cannot pass by returning a constant.
        shadowOf(notifications).setNotificationsEnabled(false);
        assertFalse(Evo2LibraryApplication.areNotificationsEnabled());
        shadowOf(notifications).setNotificationsEnabled(true);
        assertTrue(Evo2LibraryApplication.areNotificationsEnabled());
    }
}
