/*
 * Reads the active network from ConnectivityManager and answers yes/no questions about it. Every
 * public check goes through getConnectedNetworkInfo, so a network that exists but is not connected
 * counts as no network, and every check then returns false.
 */
package custom.downloader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the active network: connected at all, over Wi-Fi, over mobile, while roaming.
 */
public class Connectivity {

    /**
     * Returns null both when there is no active network and when it is not connected, so callers
     * need only one null check.
     */
    private static NetworkInfo getConnectedNetworkInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return (info != null && info.isConnected()) ? info : null;
    }

    public static boolean isConnected(Context context) {
        return getConnectedNetworkInfo(context) != null;
    }

    public static boolean isConnectedWifi(Context context) {
        NetworkInfo info = getConnectedNetworkInfo(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isConnectedMobile(Context context) {
        NetworkInfo info = getConnectedNetworkInfo(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean isConnectedRoaming(Context context) {
        NetworkInfo info = getConnectedNetworkInfo(context);
        return info != null && info.isRoaming();
    }
}
