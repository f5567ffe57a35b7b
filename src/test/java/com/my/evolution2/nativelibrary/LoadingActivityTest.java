/*
 * Tests what LoadingActivity does after its agreement dialog is accepted. Storage state is set
 * through ShadowEnvironment before the activity is built. The main OBB is created as an empty file
 * at the path LoadingActivity itself computes. Outcomes are read from the activity's shadow: the
 * next started activity, any start-for-result, and whether it is finishing. The error test calls
 * the error handler directly instead of accepting.
 */
package com.my.evolution2.nativelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import custom.downloader.CustomDownloaderActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sets the storage state, builds and resumes the activity, and taps the positive button of the
     * dialog it shows. It then idles the main looper so work posted by the click runs before the
     * caller inspects started activities.
     */
    private LoadingActivity startAndAccept(String storageState) {
        ShadowEnvironment.setExternalStorageState(storageState);
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Only existence matters: an empty file at the computed main OBB path is enough, with parent
     * folders created first.
     */
    private void createMainObb() throws Exception {
        File obb = new File(LoadingActivity.getMainObbPath(app));
        obb.getParentFile().mkdirs();
        obb.createNewFile();
    }

    @Test
    public void acceptingWithTheObbThereStartsTheGame() throws Exception {
        // Storage is mounted before createMainObb, which reads its path from
        // LoadingActivity.getMainObbPath.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        createMainObb();
        LoadingActivity activity = startAndAccept(Environment.MEDIA_MOUNTED);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Evo2Activity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutTheObbFetchesItAndChecksAgainOnTheResult() throws Exception {
        LoadingActivity activity = startAndAccept(Environment.MEDIA_MOUNTED);

        ShadowActivity.IntentForResult fetch = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CustomDownloaderActivity.class.getName(), fetch.intent.getComponent().getClassName());
        // receiveResult below matches the result to this request by the recorded intent, so the
        // same intent is passed back.
        assertEquals(1, fetch.requestCode);
        // The loading screen finishes while the downloader runs, yet in this test it still
        // receives the result.
        assertTrue(activity.isFinishing());

        // The OBB appears only now, so the start of Evo2Activity can come only from the second
        // check made on the result.
        createMainObb();
        shadowOf(activity).receiveResult(fetch.intent, Activity.RESULT_OK, null);
        assertEquals(Evo2Activity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutMountedStorageCloses() {
        // With MEDIA_REMOVED, nothing is started and the activity finishes.
        LoadingActivity activity = startAndAccept(Environment.MEDIA_REMOVED);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anErrorShowingTheAgreementCloses() {
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // Called directly rather than by making the dialog fail.
        activity.errorShowingAgreement();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
