/*
 * Drives CustomDownloaderActivity and DownloadService end to end against ObbServer, which the
 * proxy properties put in place of the OBB host. setUp fills a fixed-seed payload, mounts storage,
 * creates the OBB folder, reports ample free space and serves the payload under the main OBB's
 * file name. Each test opens the screen and taps OK, granting the storage permission if asked. It
 * then builds the service from the intent the screen started and runs a command while polling the
 * main looper until a condition holds. Results are read back from files, view texts,
 * notifications, started activities and the ranges the server saw.
 */
package custom.downloader;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.my.evolution2.nativelibrary.LoadingActivity;

import global.utility.AppUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class CustomDownloaderActivityTest {
    /**
     * Shared static array refilled by setUp, so every test serves the same 100 000 bytes.
     */
    private static final byte[] OBB = new byte[100_000];

    private final Application app = RuntimeEnvironment.getApplication();
    private ObbServer server;
    private String mainPath;
    private ActivityController<CustomDownloaderActivity> screen;
    private ServiceController<DownloadService> service;
    private Intent started;

    @Before
    public void setUp() throws Exception {
        // Same seed each time, so the payload is identical across runs and tests.
        new Random(7).nextBytes(OBB);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mainPath = AppUtility.getMainObbPath(app);
        new File(mainPath).getParentFile().mkdirs();
        // At the 4096-byte block size that AppUtilityTest relies on, 1 << 20 available blocks is
        // about 4 GiB, far more than the payload, so the space check passes.
        ShadowStatFs.registerStats(AppUtility.getExpansionFilePath(app), 1 << 20, 1 << 20, 1 << 20);
        // The served path is the URL path the screen uses plus the main OBB's file name. false
        // means the response carries a Content-Length.
        server = new ObbServer().serve("/shr/g/obb/" + new File(mainPath).getName(), OBB, false);
    }

    @After
    public void tearDown() {
        // Also clears the proxy properties, so the proxy does not outlive the test.
        server.close();
        // service stays null when the screen started nothing, as in the low-space test.
        if (service != null) {
            service.destroy();
        }
    }

    /**
     * Builds and resumes a fresh screen on each call, replacing the previous controller, so view()
     * and text() always read the latest one.
     */
    private CustomDownloaderActivity open() {
        Intent intent = new Intent(app, CustomDownloaderActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        screen = Robolectric.buildActivity(CustomDownloaderActivity.class, intent).setup();
        return screen.get();
    }

    /**
     * View ids are looked up by name, as the app does through getResourceIdentifier.
     */
    private View view(String name) {
        return screen.get().findViewById(AppUtility.getResourceIdentifier(app, name, "id"));
    }

    private String text(String name) {
        return ((TextView) view(name)).getText().toString();
    }

    private String string(String name, Object... args) {
        return app.getString(AppUtility.getResourceIdentifier(app, name, "string"), args);
    }

    /** Taps OK, grants the storage permission when asked, and creates the service that the screen starts. */
    private void tapOk() {
        view("installerBtnOk").performClick();
        // A permission request is handled only when the screen made one. The test grants it and
        // answers with request code 101 as if the system had replied.
        if (shadowOf(screen.get()).getLastRequestedPermission() != null) {
            assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, shadowOf(screen.get()).getLastRequestedPermission().requestedPermissions);
            shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
            screen.get().onRequestPermissionsResult(101, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        }
        // Robolectric records the started service without creating it, so the test builds it from
        // that intent and runs commands itself. The value is null when nothing was started.
        started = shadowOf(app).getNextStartedService();
        service = started == null ? null : Robolectric.buildService(DownloadService.class, started).create();
    }

    /** Waits for the service's worker thread, running what it posts to the main thread when idle is set. */
    private void await(BooleanSupplier done, boolean idle) throws InterruptedException {
        // The ten-second limit keeps a stuck download from hanging the run.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            if (idle) {
                // Idling the main looper runs what the worker posted back, such as progress and
                // completion, which the done condition may depend on.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    private void download(BooleanSupplier done) throws InterruptedException {
        // Runs one start command with no flags and startId 1, waits with the looper idled, then
        // destroys the service.
        service.startCommand(0, 1);
        await(done, true);
        service.destroy();
    }

    @Test
    public void downloadsTheObbShowsProgressAndGoesBackToLoading() throws Exception {
        CustomDownloaderActivity activity = open();
        tapOk();

        // The service intent carries a "main" bundle: the source URL, a temp file named path +
        // ".download", and the final path.
        Bundle main = started.getBundleExtra("main");
        assertEquals("http://obb-host.example/shr/g/obb/" + new File(mainPath).getName(), main.getString("url"));
        assertEquals(mainPath + ".download", main.getString("temp"));
        assertEquals(mainPath, main.getString("path"));
        // The screen finishing is taken as the sign that the download completed.
        download(activity::isFinishing);

        // The final file holds exactly the served bytes, and no temp file remains.
        assertArrayEquals(OBB, Files.readAllBytes(new File(mainPath).toPath()));
        assertFalse(new File(mainPath + ".download").exists());
        // Progress text ends with the total size, formatted by the same Helper.bytesToHuman.
        assertTrue(text("progressTextView").endsWith("/" + Helper.bytesToHuman(OBB.length)));
        assertTrue(text("speedTextView").endsWith("/s"));
        assertTrue(text("timeRemainingTextView").endsWith(" s"));
        assertEquals(LoadingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void showsTheProgressInTheNotificationWhileStopped() throws Exception {
        open();
        tapOk();
        // The screen is stopped before the download runs, so progress is expected in a
        // notification rather than in views.
        screen.pause().stop();
        service.startCommand(0, 1);
        // Waits without idling, so posted updates queue up. The loop below then runs them one at a
        // time until a notification exists.
        await(() -> new File(mainPath).exists(), false);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        while (shadowOf(notifications).size() == 0) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        Bundle shown = shadowOf(notifications).getNotification(CustomDownloaderActivity.DOWNLOADING_NOTIFY_ID).extras;
        // Text is a whole percentage, and the progress maximum is 100.
        assertTrue(shown.getCharSequence(Notification.EXTRA_TEXT).toString().matches("Downloading \\d+%"));
        assertEquals(100, shown.getInt(Notification.EXTRA_PROGRESS_MAX));
    }

    @Test
    public void resumesAPartWithRangeAndClearsOtherFiles() throws Exception {
        // Another OBB file with a different version number in the same folder; tapping OK is
        // expected to delete it.
        File other = new File(new File(mainPath).getParentFile(), "main.0.com.my.evolution2.obb");
        other.createNewFile();
        // The first 30 000 payload bytes stand as an earlier partial download.
        try (FileOutputStream part = new FileOutputStream(mainPath + ".download")) {
            part.write(OBB, 0, 30_000);
        }
        CustomDownloaderActivity activity = open();
        tapOk();
        assertFalse(other.exists());

        download(activity::isFinishing);
        // The download resumed with a Range header at offset 30000, and the joined result still
        // equals the full payload.
        assertTrue(server.ranges.contains("bytes=30000-"));
        assertArrayEquals(OBB, Files.readAllBytes(new File(mainPath).toPath()));
    }

    @Test
    public void aServerErrorOrAWrongSizeFailsAndARetryIsHeardOnce() throws Exception {
        // Starts with a server that serves nothing, so the first attempt gets a 404.
        server.close();
        server = new ObbServer();
        CustomDownloaderActivity activity = open();
        // Attempt 0 fails on the 404. The file is then served without a length, and attempt 1 is
        // expected to fail on that. Each failure must leave neither the final nor the temp file
        // and show OK again.
        for (int attempt = 0; attempt < 2; attempt++) {
            tapOk();
            download(() -> text("installerMsgTxtView").equals(string("installer_download_failed")));
            assertFalse(new File(mainPath).exists());
            assertFalse(new File(mainPath + ".download").exists());
            assertEquals(View.VISIBLE, view("installerBtnOk").getVisibility());
            server.serve("/shr/g/obb/" + new File(mainPath).getName(), OBB, attempt == 0);
        }
        tapOk();
        download(activity::isFinishing);
        int loadings = 0;
        // Drains every recorded start. Implicit intents have no component, hence the null check.
        // Exactly one LoadingActivity start is expected after all three attempts.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            loadings += LoadingActivity.class.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName()) ? 1 : 0;
        }
        assertEquals(1, loadings);

        // After destroy, sendBroadcast returning false shows that no receiver is left registered
        // for the status action.
        screen.destroy();
        assertFalse(LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(CustomDownloaderActivity.RECEIVE_DONWLOAD_STATUS)));
    }

    @Test
    public void tooLittleSpaceShowsWhatIsLackingAndStartsNothing() throws Exception {
        ShadowStatFs.registerStats(AppUtility.getExpansionFilePath(app), 1 << 20, 0, 0);
        try (FileOutputStream part = new FileOutputStream(mainPath + ".download")) {
            part.write(new byte[1 << 20]);
        }
        open();
        tapOk();
        // With too little space the screen starts no service at all.
        assertNull(service);
        // No blocks are free and a 1 MiB part is present; the expected message reports 499 MB
        // lacking.
        assertEquals(string("installer_not_enough_disk_space", "499 MB"), text("installerMsgTxtView"));
    }

    @Test
    public void cancelStopsTheDownloadAndAsksAgain() throws Exception {
        open();
        tapOk();
        // Cancel returns the screen to its asking text at once.
        view("installerBtnCancel").performClick();
        assertEquals(string("installer_download_allow"), text("installerMsgTxtView"));

        // The command runs after the cancel, and the service is expected to stop itself. No final
        // file is left, and any temp file is shorter than the payload.
        download(() -> shadowOf(service.get()).isStoppedBySelf());
        assertFalse(new File(mainPath).exists());
        assertTrue(new File(mainPath + ".download").length() < OBB.length);
    }

    @Test
    public void showsTheNetworkTypeAndRoaming() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the screen shows type none and roaming off.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        open();
        assertEquals(string("installer_network_type_none"), text("networkTypeTextView"));
        assertEquals(string("installer_roaming_off"), text("roamingTextView"));

        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        // Each open() builds a new screen, so the texts reflect the network set just before it.
        open();
        assertEquals(string("installer_network_type_wifi"), text("networkTypeTextView"));

        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        // Roaming is set only on the mobile network, and the screen is expected to report it.
        mobile.setRoaming(true);
        shadowOf(connectivity).setActiveNetworkInfo(mobile);
        open();
        assertEquals(string("installer_network_type_mobile"), text("networkTypeTextView"));
        assertEquals(string("installer_roaming_on"), text("roamingTextView"));
    }
}
