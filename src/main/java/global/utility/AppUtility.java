/*
 * Static helpers used across the app. They derive device identifiers and MD5 hex digests and read
 * this package's version. Configuration comes from asset files, mainly "build.properties". The
 * server list is fetched as JSON from the URL named there. Other helpers build expansion file
 * paths on external storage and check network connectivity. Several feature switches return fixed
 * values.
 */
package global.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class AppUtility {
	private static String TAG = "AppUtility";

	private static String UNIQUE_ID = "DeviceUniqueIdentifier";

	private static int NOTIFICATION_ID = 1;

	public static void gc() {
		System.gc();
	}

	/**
	 * Hashes the telephony device id, SIM serial and secure Android id together, where a null part
	 * becomes the text "null". Only when all three are null does it fall back to a random UUID
	 * kept in SharedPreferences, so later calls return the same value.
	 */
	public static String getDeviceUniqueIdentifier(Context context) {
		if (context == null) {
			return "";
		}

		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String tmDevice = tm.getDeviceId();
		String tmSerial = tm.getSimSerialNumber();
		String androidId = Settings.Secure.getString(context.getContentResolver(),
														Settings.Secure.ANDROID_ID);

		if ((tmDevice == null) && (tmSerial == null) && (androidId == null)) {
			// There is no IMEI or anything due to policy or lack of firmware.
			// We'll get random Identifier and store it in application storage.
			SharedPreferences sharedPreferences = context.getSharedPreferences(UNIQUE_ID,
																			0);
			String deviceUniqueIdentifier = sharedPreferences.getString(
																	UNIQUE_ID, null);

			if (deviceUniqueIdentifier == null) {
				// Generate UUID.
				deviceUniqueIdentifier = generateUuid();

				// Save.
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString(UNIQUE_ID, deviceUniqueIdentifier);
				editor.commit();
			}

			return deviceUniqueIdentifier;
		}

		String uniqueString = "" + tmDevice + tmSerial + androidId;

		return md5(uniqueString);
	}
	
	/**
	 * MD5 hex of the Wi-Fi MAC address as the Wi-Fi manager reports it.
	 */
	public static String getMacAdressGlobalUniqueIdentifier(Context context) {
		
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wInfo = wifiManager.getConnectionInfo();
		    String macAddress = wInfo.getMacAddress();
		    
		    Log.i(TAG, "getMacAdressGlobalUniqueIdentifier: " + macAddress);
		    
		    return md5(macAddress).toLowerCase();
	}

	/**
	 * Version code and name come from PackageInfo for this app's own package.
	 */
	public static int getPackageVersionCode(Context context) {
		return getPackageInfo(context).versionCode;
	}

	public static String getPackageVersionName(Context context) {
		return getPackageInfo(context).versionName;
	}

	public static String generateUuid() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Returns "" for null or empty input. Each byte is ORed with 0x100 so its hex form always has
	 * three digits, and the last two are kept: byte 0x0A becomes "10a", then "0a". The result is
	 * 32 lowercase hex characters.
	 */
	public static String md5(String string) {
		if (TextUtils.isEmpty(string)) {
			return "";
		}

		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] bytes = md5.digest(string.getBytes());
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < bytes.length; ++i) {
				sb.append(Integer.toHexString(bytes[i] & 0xFF | 0x100).substring(
						1, 3));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "md5 exception: " + e);
		}

		return "";
	}

	/**
	 * Returns the wake lock unacquired; the caller must acquire and release it. FULL_WAKE_LOCK
	 * keeps screen and CPU on, and ON_AFTER_RELEASE counts the release as user activity, so the
	 * screen stays on a little longer.
	 */
	public static PowerManager.WakeLock newFullWakeLock(Context context, String tag) {
		PowerManager powerManager = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakelock = powerManager.newWakeLock(
				PowerManager.FULL_WAKE_LOCK
						| PowerManager.ON_AFTER_RELEASE, tag);
		return wakelock;
	}

	/**
	 * Null when the package manager cannot find this package.
	 */
	private static PackageInfo getPackageInfo(Context context) {
		PackageInfo packageInfo = null;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return packageInfo;
	}

	/**
	 * Line breaks are dropped, because inputStreamToString joins lines without separators.
	 */
	public static String readResponseBody(HttpResponse response) throws IllegalStateException, IOException {
		return inputStreamToString(response.getEntity().getContent()).toString();
	}

	public static String getObbUrl(Context context) {
		return getProperty(context, "obb-url");
	}

	public static String getObbPatchUrl(Context context) {
		return getProperty(context, "obb-patch-url");
	}

	public static String getPlatform(Context context) {
		return getProperty(context, "target-platform");
	}

	public static String getServerListUrl(Context context) {
		return getProperty(context, "server-list");
	}

	/**
	 * Boolean.valueOf gives true only for "true" in any case; a missing key or unreadable asset
	 * gives false.
	 */
	public static Boolean isCustomDownloader(Context context) {
		return Boolean.valueOf(getProperty(context, "custom-downloader"));
	}

	/**
	 * Reloads build.properties on every call. A key that is absent gives null, while an unreadable
	 * asset gives "".
	 */
	private static String getProperty(Context context, String property) {
		String result = "";
		try {
			// Read from the /assets directory
			InputStream inputStream = context.getAssets().open("build.properties");

			Properties properties = new Properties();
			properties.load(inputStream);
			result = properties.getProperty(property);
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Reads the whole response body as text; the finally block closes the reader on failure too.
	 */
	private static String readUrl(String urlString) throws Exception {
		BufferedReader reader = null;
		try {
			URL url = new URL(urlString);
			reader = new BufferedReader(new InputStreamReader(url.openStream()));
			StringBuffer buffer = new StringBuffer();
			int read;
			char[] chars = new char[1024];
			while ((read = reader.read(chars)) != -1) {
				buffer.append(chars, 0, read);
			}

			reader.close();
			return buffer.toString();
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
	}

	/**
	 * Expects JSON like {"obbFiles":{"urls":"a\nb"}}. The regex matches a literal backslash
	 * followed by n, so URLs are split on those two characters, not on a newline. Any failure
	 * returns an empty list.
	 */
	public static ArrayList<String> getServerList(Context context) {
		ArrayList<String> result = new ArrayList<String>();
		try {
			String json = readUrl(getServerListUrl(context));
			JSONObject object = new JSONObject(json);
			String[] resultArray = object.getJSONObject("obbFiles").getString("urls").split("\\\\n");
			for (String s : resultArray) {
				result.add(s);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Closing the reader closes the given stream as well.
	 */
	public static StringBuilder inputStreamToString(InputStream inputStream) throws IOException {
		StringBuilder total = new StringBuilder();
		BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));
		String line;
		while ((line = rd.readLine()) != null) {
			total.append(line);
		}
		rd.close();
		
		return total;
	}


	public static String getApkFilePath(Context context) {
		return context.getApplicationInfo().sourceDir;
	}

	/**
	 * Null when external storage is not mounted; otherwise "<storage root>/Android/obb/<package
	 * name>".
	 */
	public static String getExpansionFilePath(Context context) {
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return null;
		}
		File sdRoot = Environment.getExternalStorageDirectory();
		String sdPath = sdRoot.getPath();

		return String.format("%s/Android/obb/%s", sdPath, context.getPackageName());

	}

	/**
	 * For version code 12 this gives ".../main.12.<package name>.obb"; the patch path below
	 * differs only in its "patch." prefix.
	 */
	public static String getMainObbPath(Context context) {
		String path = getExpansionFilePath(context);
		if (path == null) {
			return null;
		}

		String packageName = context.getPackageName();
		int versionCode = AppUtility.getPackageVersionCode(context);
		return String.format("%s/main.%s.%s.obb", path, versionCode, packageName);
	}

	public static String getPatchObbPath(Context context) {
		String path = getExpansionFilePath(context);
		if (path == null) {
			return null;
		}

		String packageName = context.getPackageName();
        int versionCode = AppUtility.getPackageVersionCode(context);
        return String.format("%s/patch.%s.%s.obb", path, versionCode, packageName);
	}
	
	public static boolean useSingleApk(Context context) {
		return false;
	}
	/**
	 * Compares the first line of the asset "main-service-provider"; an unreadable or empty asset
	 * leaves no match, so it returns false.
	 */
	private static boolean useServices(Context context, String serviceProvider) {
		String sp = "";
		try {
			InputStream is = context.getAssets().open("main-service-provider");
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			sp = br.readLine();
			br.close();
		} catch (IOException e) {
			Log.e(TAG, "Failed to get service provider metadata: " + e);
		}
		return serviceProvider.equals(sp);
	}

	/**
	 * First line of the asset "billing-type": "" if the asset cannot be opened, null if it is
	 * empty.
	 */
	public static String billingType(Context context) {
		String bt = "";
		try {
			InputStream is = context.getAssets().open("billing-type");
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			bt = br.readLine();
		} catch (IOException e) {
			Log.e(TAG, "Failed to get billing type metadata: " + e);
		}
		return bt;

	}
	
	public static boolean useAmazonServices(Context context) {
		return false;
	}

	public static boolean useGoogleServices(Context context) {
		return true;
	}

	public static boolean useIDreamSky(Context context) {
		return false;
	}

	public static boolean useGameClub(Context context) {
		return false;
	}

	/**
	 * Checks Wi-Fi, then mobile, then the active network; true as soon as any one is connected.
	 */
	public static boolean hasNetworkConnection(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetworkInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if ((wifiNetworkInfo == null)
				|| (wifiNetworkInfo.isConnected() == false)) {
			wifiNetworkInfo = connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if ((wifiNetworkInfo == null)
					|| (wifiNetworkInfo.isConnected() == false)) {
				wifiNetworkInfo = connectivityManager.getActiveNetworkInfo();
				if ((wifiNetworkInfo == null)
						|| (wifiNetworkInfo.isConnected() == false)) {
					return false;
				}
			}
		}

		return true;
	}

	public static int getResourceIdentifier(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	/**
	 * Truncates to at most limit characters; limit must not be negative.
	 */
	public static String limitString(String str, int limit) {
		return str.substring(0, Math.min(str.length(), limit));
	}
}
