package google.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.my.evolution2.nativelibrary.LoadingActivity;
import com.my.evolution2.resources.R;

import global.utility.AppUtility;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloaderActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Started as LoadingActivity.fetchObb starts it. */
    private DownloaderActivity start() {
        Intent intent = new Intent(app, DownloaderActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("mainActivity", LoadingActivity.class.getName());
        DownloaderActivity activity = Robolectric.buildActivity(DownloaderActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void withoutALicenceShowsTheUnlicensedState() {
        DownloaderActivity activity = start();
        TextView status = activity.findViewById(AppUtility.getResourceIdentifier(app, "statusText", "id"));
        assertEquals(app.getString(R.string.state_failed_unlicensed), status.getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withTheObbThereGoesBackToTheMainActivity() throws Exception {
        File obb = new File(LoadingActivity.getMainObbPath(app));
        obb.getParentFile().mkdirs();
        obb.createNewFile();

        DownloaderActivity activity = start();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0);
        assertTrue(activity.isFinishing());
    }
}
