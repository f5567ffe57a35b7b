/*
 * Robolectric tests of AppUtility and Helper functions and of CustomVideoView. Each test first
 * sets the platform state the code under test reads: phone and Wi-Fi identifiers, storage state,
 * StatFs blocks, network info or the time zone, all through shadows or settings. It then compares
 * the result against fixed expected values. Build settings come from the assets shipped with the
 * test build. The server-list test fetches its JSON from an ObbServer reached through the proxy
 * properties.
 */
package global.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.my.evolution2.resources.R;

import custom.downloader.Helper;
import custom.downloader.ObbServer;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/** The calls that the game makes into AppUtility and Helper, and CustomVideoView. */
@RunWith(RobolectricTestRunner.class)
public class AppUtilityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void deviceIdentityIsTheMd5OfTheIdsElseAUuidKeptOnce() {
        // READ_PHONE_STATE is granted so the identifier code may read the telephony ids set below.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // With ANDROID_ID null the identity is a random UUID; the second call returning the same
        // value shows it is kept and reused.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        String kept = AppUtility.getDeviceUniqueIdentifier(app);
        // Round-tripping through UUID.fromString checks that the value is a well-formed UUID in
        // canonical form.
        assertEquals(UUID.fromString(kept).toString(), kept);
        assertEquals(kept, AppUtility.getDeviceUniqueIdentifier(app));

        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId("123");
        shadowOf(telephony).setSimSerialNumber("456");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
        // Once device id, SIM serial and ANDROID_ID are all set, the identifier is expected to be
        // this fixed hex value rather than the kept UUID.
        assertEquals("df10ef8509dc176d733d59549e7dbfaf", AppUtility.getDeviceUniqueIdentifier(app));
        assertEquals("", AppUtility.md5(""));

        WifiInfo wifi = ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        shadowOf(wifi).setMacAddress("02:00:00:00:00:00");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // The Wi-Fi MAC is set on the connection info, and the MAC-based identifier is expected to
        // be this fixed hex value.
        assertEquals("0f607264fc6318a92b9e13c65db7cd3c", AppUtility.getMacAdressGlobalUniqueIdentifier(app));
    }

    @Test
    public void buildSettingsComeFromTheShippedAssets() {
        // Main and patch OBB share one base URL in the shipped assets.
        assertEquals("http://obb-host.example/shr/g/obb/", AppUtility.getObbUrl(app));
        assertEquals("http://obb-host.example/shr/g/obb/", AppUtility.getObbPatchUrl(app));
        assertEquals("android", AppUtility.getPlatform(app));
        assertEquals("http://obb-host.example/shr/g/servers.json", AppUtility.getServerListUrl(app));
        assertTrue(AppUtility.isCustomDownloader(app));
        assertEquals("google", AppUtility.billingType(app));
    }

    @Test
    public void serverListGivesTheOnlyOrTheQuickestServer() throws Exception {
        int closedPort;
        // Binds and at once closes a socket to get a port that refuses connections.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String refused = "http://localhost:" + closedPort + "/";
        try (ObbServer server = new ObbServer()) {
            // Nothing is served yet, so the servers.json request gets a 404 and getServerUrl
            // returns an empty string.
            assertEquals("", Helper.getServerUrl(app));

            // In Java "\\\\n" puts \\n into the JSON, which decodes to a backslash followed by n.
            // getServerList splits the urls value on that two-character separator.
            server.serve("/shr/g/servers.json", ("{\"obbFiles\":{\"urls\":\"" + refused + "\\\\nhttp://obb-host.example/mirror/\"}}").getBytes(), false);
            assertEquals(Arrays.asList(refused, "http://obb-host.example/mirror/"), AppUtility.getServerList(app));
            // The first URL refuses connections, so the mirror, which gets an HTTP reply through
            // the proxy, is chosen.
            assertEquals("http://obb-host.example/mirror/", Helper.getServerUrl(app));

            server.serve("/shr/g/servers.json", "{\"obbFiles\":{\"urls\":\"http://obb-host.example/only/\"}}".getBytes(), false);
            // A list with one entry yields that entry.
            assertEquals("http://obb-host.example/only/", Helper.getServerUrl(app));
        }
    }

    @Test
    public void pathsFollowTheExpansionNamingAndNeedMountedStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Expected layout: external storage, then Android/obb, then the package name. Files are
        // named main.1 or patch.1 plus the package and .obb, the 1 here matching the test build.
        String folder = Environment.getExternalStorageDirectory().getPath() + "/Android/obb/com.my.evolution2";
        assertEquals(folder, AppUtility.getExpansionFilePath(app));
        assertEquals(folder + "/main.1.com.my.evolution2.obb", AppUtility.getMainObbPath(app));
        assertEquals(folder + "/patch.1.com.my.evolution2.obb", AppUtility.getPatchObbPath(app));
        assertEquals("1.0", AppUtility.getPackageVersionName(app));

        // Without mounted storage every path is null.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertNull(AppUtility.getExpansionFilePath(app));
        assertNull(AppUtility.getMainObbPath(app));
        assertNull(AppUtility.getPatchObbPath(app));
    }

    /**
     * Builds a NetworkInfo of the given type that is either fully connected or fully disconnected.
     */
    private static NetworkInfo network(int type, boolean connected) {
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    @Test
    public void networkConnectionIsWifiElseMobileElseTheActiveNetwork() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, false));
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, false));
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Wi-Fi and mobile are both disconnected and there is no active network, so there is no
        // connection.
        assertFalse(AppUtility.hasNetworkConnection(app));

        shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_ETHERNET, true));
        // An active Ethernet network counts even though neither Wi-Fi nor mobile is up.
        assertTrue(AppUtility.hasNetworkConnection(app));

        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, true));
        // A connected mobile network is enough with no active network.
        assertTrue(AppUtility.hasNetworkConnection(app));

        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, false));
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, true));
        // Wi-Fi alone being connected is enough too.
        assertTrue(AppUtility.hasNetworkConnection(app));
    }

    @Test
    public void smallHelpers() throws Exception {
        // limitString keeps at most n characters; shorter strings come back unchanged.
        assertEquals("abc", AppUtility.limitString("abcdef", 3));
        assertEquals("ab", AppUtility.limitString("ab", 3));
        // Lines are joined without their newline characters.
        assertEquals("line1line2", AppUtility.inputStreamToString(new ByteArrayInputStream("line1\nline2\n".getBytes())).toString());

        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        response.setEntity(new StringEntity("{\n\"a\":1}"));
        // Newlines inside the response body are dropped as well.
        assertEquals("{\"a\":1}", AppUtility.readResponseBody(response));

        // Lookup by name returns the same id as the generated R field.
        assertEquals(R.string.app_name, AppUtility.getResourceIdentifier(app, "app_name", "string"));
        PowerManager.WakeLock lock = AppUtility.newFullWakeLock(app, "game");
        lock.acquire();
        assertTrue(lock.isHeld());
        // The tag given to newFullWakeLock is kept on the lock.
        assertEquals("game", shadowOf(lock).getTag());

        ShadowStatFs.registerStats("/data/obb", 100, 50, 20);
        // Only available blocks count, at 4096 bytes each, so 20 blocks give 81 920 bytes.
        assertEquals(20L * 4096, Helper.getAvailableBytes("/data/obb"));
    }

    @Test
    public void humanSizesAndTimesChangeUnitAtEachBoundary() {
        // The unit changes exactly at each power of 1024; 1023 stays in bytes.
        assertEquals("1023 byte", Helper.bytesToHuman(1023));
        assertEquals("1 KB", Helper.bytesToHuman(1024));
        assertEquals("1 MB", Helper.bytesToHuman(1L << 20));
        assertEquals("1 GB", Helper.bytesToHuman(1L << 30));
        // Pinned to GMT+03:00 so results do not depend on the machine's zone; setDefault(null)
        // afterwards returns to the system default.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
        try {
            // 59 000 ms stays in seconds; 60 000 switches to two-digit minutes and 3 600 000 to
            // hours.
            assertEquals("59 s", Helper.timeToHuman(59_000));
            assertEquals("01 m", Helper.timeToHuman(60_000));
            assertEquals("59 m", Helper.timeToHuman(3_599_000));
            assertEquals("01 h", Helper.timeToHuman(3_600_000));
        } finally {
            TimeZone.setDefault(null);
        }
    }

    @Test
    public void videoViewCallsItsListenerOnceForTheFirstNonVolumeEvent() {
        // A one-element array lets the lambda change the count.
        int[] calls = {0};
        CustomVideoView.AnyEventListener count = () -> calls[0]++;
        CustomVideoView video = new CustomVideoView(app, Robolectric.buildAttributeSet().build());
        video.setAnyEventListener(count);
        // Volume keys pass through: onKeyDown returns false and the listener is not called.
        assertFalse(video.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(0, calls[0]);
        // The Back key and the touch after it are both consumed, but the listener fires only once,
        // on the first.
        assertTrue(video.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(video.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0)));
        assertEquals(1, calls[0]);

        // A new view starts unfired again, so the trackball move fires it and the touch after it
        // does not, making two calls in all.
        video = new CustomVideoView(app, Robolectric.buildAttributeSet().build());
        video.setAnyEventListener(count);
        assertTrue(video.onTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, 0, 0)));
        assertTrue(video.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0)));
        assertEquals(2, calls[0]);
    }
}
