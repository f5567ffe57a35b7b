/*
 * Static helpers for the downloader. They format byte counts and durations for display, report
 * free space on a filesystem, and pick the download server. When AppUtility.getServerList returns
 * more than one server, the one with the shortest measured connect time is used.
 */
package custom.downloader;

import android.content.Context;
import android.os.StatFs;
import android.os.SystemClock;

import global.utility.AppUtility;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class Helper {


    /**
     * Uses 1024-based units with at most two decimals: 1536 gives "1.5 KB" and 500 gives "500
     * byte".
     */
    public static String bytesToHuman(long size) {
        long Kb = 1024;
        long Mb = Kb * 1024;
        long Gb = Mb * 1024;

        String text = "";
        if (size < Kb) {
            text = new DecimalFormat("#.##").format(size) + " byte";
        } else if (size >= Kb && size < Mb) {
            text = new DecimalFormat("#.##").format((double)size  / Kb) + " KB";
        } else if (size >= Mb && size < Gb) {
            text = new DecimalFormat("#.##").format((double) size / Mb) + " MB";
        } else if (size >= Gb) {
            text = new DecimalFormat("#.##").format((double) size / Gb) + " GB";
        }

        return text;
    }

    /**
     * Input is milliseconds, and only the largest unit is shown. 42,000 gives "42 s"; 150,000
     * gives "02 m", dropping the 30 seconds; 7,200,000 gives "02 h".
     */
    public static String timeToHuman(long time) {
        long s = 1000;
        long m = s * 60;
        long h = m * 60;

        Date date = new Date(time);
        // a duration, not a moment: formatted in UTC so that the device's time zone adds nothing
        SimpleDateFormat format = new SimpleDateFormat();
        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        String text = "";
        if (time < m) {
            format.applyPattern("ss");
            text = format.format(date) + " s";
        } else if (time >= m && time < h) {
            format.applyPattern("mm");
            text = format.format(date) + " m";
        } else if (time >= h) {
            text = String.format("%02d", time / h) + " h";
        }

        return text;
    }


    /**
     * Free space in bytes on the filesystem holding the given path: available blocks times block
     * size.
     */
    public static long getAvailableBytes(String filesystem) {
        StatFs stat = new StatFs(filesystem);
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;

    }

    /**
     * A single URL is used as is, and an empty list gives "". With several, each is probed in
     * order and the strict comparison keeps the earlier one on a tie.
     */
    public static String getServerUrl(Context context) {
        ArrayList<String> urls = AppUtility.getServerList(context);
        String serverUrl = "";
        if (urls.size() == 1) {
            serverUrl = urls.get(0);
        } else if (urls.size() > 1) {
            int bestId = -1;
            long minTime = 0;

            for (int i = 0; i < urls.size(); i++) {
                long currentTime = getConnectionLatency(urls.get(i));
                if (bestId < 0 || currentTime < minTime) {
                    bestId = i;
                    minTime = currentTime;
                }
            }

            serverUrl = urls.get(bestId);
        }

        return serverUrl;
    }


    /**
     * Time in uptime milliseconds to open a connection, with a 2-second connect timeout. Any
     * failure scores Integer.MAX_VALUE, so a reachable server is always preferred over it.
     */
    private static long getConnectionLatency(String address) {
        try {
            long timeBefore = SystemClock.uptimeMillis();
            URL url = new URL(address);
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(2000);
            connection.connect();
            long timeAfter = SystemClock.uptimeMillis();
            ((HttpURLConnection) connection).disconnect();
            return timeAfter - timeBefore;
        } catch (Exception e) {
            e.printStackTrace();
            return Integer.MAX_VALUE;
        }
    }


}
