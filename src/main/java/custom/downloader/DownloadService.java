/*
 * Downloads a batch of files in the background and broadcasts progress and final status through
 * LocalBroadcastManager with the action CustomDownloaderActivity.RECEIVE_DONWLOAD_STATUS. Each
 * intent extra is a Bundle holding a server-relative "url", a "temp" path and a final "path".
 * onHandleIntent first sizes every file with getTotalBytes(Bundle), then downloads them one by one
 * with download(), which writes to the temp path, resumes through an HTTP Range request, and
 * renames to the final path when finished. Shared instance fields carry the running byte count and
 * the speed estimate from download through reportProgress to updateProgress. The static flags let
 * other code ask whether the service is running and stop the transfer loop.
 */
package custom.downloader;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class DownloadService extends IntentService {

    /**
     * Values of the "status" extra in every broadcast, so receivers can tell finished, in-progress
     * and failed messages apart.
     */
    public static final int DOWNLOAD_STATUS_FINISHED = 8344;
    public static final int DOWNLOAD_STATUS_IN_PROGRESS = 8345;
    public static final int DOWNLOAD_STATUS_FAILED = 8346;

    /**
     * Weight of the newest sample in the moving average of speed: each new sample adds 5% and the
     * previous average keeps 95%.
     */
    private static float SMOOTHING_FACTOR = 0.05f;
    /**
     * reportProgress broadcasts only after more than 4096 new bytes and more than 500 ms since the
     * last broadcast.
     */
    private static long MIN_PROGRESS_STEP = 4096;
    private static long MIN_PROGRESS_TIME = 500;

    private static String TAG = "EvoDownloadService";
    private static Boolean mIsRunning = false;
    /**
     * Volatile because stop() can run on a thread other than the IntentService worker that reads
     * the flag in the download loop; onCreate clears it, so a stop requested before the service is
     * created is lost.
     */
    private static volatile Boolean mIsStop =false;

    /**
     * Last notified byte count and time, used to throttle progress notifications.
     */
    private long mBytesNotified = 0;
    private long mTimeLastNotification = 0;
    
    /**
     * Expected size of each file, in extras order, filled by the first pass of onHandleIntent; an
     * entry is -1 when sizing failed.
     */
    private ArrayList<Long> mTotalBytesList = new ArrayList<>();
    /**
     * Uptime in milliseconds and byte count at the previous speed sample; a time of zero means no
     * sample has been taken yet.
     */
    private long mMillisecondsAtSample = 0;
    private float mAverageDownloadSpeed = 0.0f;
    private long mBytesAtSample = 0;
    /**
     * Cached sum of mTotalBytesList; zero means not yet summed.
     */
    private long mTotalBytes = 0;
    /**
     * Bytes counted across the whole batch, including files already complete and parts resumed
     * from temp files, so progress covers all files rather than the current one.
     */
    private long mTotalLoadedBytes = 0;
    
    private String mServerUrl = "";

    public DownloadService() {
        super("DownloadService");
    }


    public static boolean isRunning() {
        return mIsRunning;
    }

    public static void stop() {
        mIsStop = true;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Service Started.");
        mIsRunning = true;
        mIsStop = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Service Stopped.");
        mIsRunning = false;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG,"get intent");
        // Fields persist between intents on the same service instance, so per-batch state is reset
        // here before the new batch starts.
        mTotalBytesList.clear();
        mMillisecondsAtSample = 0;
        mAverageDownloadSpeed = 0.0f;
        mBytesAtSample = 0;
        mTotalBytes = 0;
        mTotalLoadedBytes = 0;

        // Chosen once per intent; when several servers are listed this probes each one's connect
        // time before any download starts.
        mServerUrl = Helper.getServerUrl(this);

        Bundle extras = intent.getExtras();
        // First pass: sums of these sizes become the denominator for percentage and remaining
        // time.
        for (String key : extras.keySet()) {
            Bundle parameters = extras.getBundle(key);
            mTotalBytesList.add(getTotalBytes(parameters));
        }


        // Second pass, in the same key order. A false result means download already sent FAILED or
        // was stopped, so FINISHED is sent only after every file succeeds.
        int i = 0;
        for (String key : extras.keySet()) {
            Bundle parameters = extras.getBundle(key);
            if (download(parameters, i) == false) {
                return;
            }
            i += 1;
        }

        Log.d(TAG,"completed");
        sendStatus(DOWNLOAD_STATUS_FINISHED);
        stopSelf();



    }

    private void sendStatus(int status) {
        Intent i = new Intent(CustomDownloaderActivity.RECEIVE_DONWLOAD_STATUS);
        i.putExtra("status", status);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /**
     * Progress message: percent, batch bytes loaded and expected, estimated milliseconds remaining
     * (-1 before the first speed sample), and speed in bytes per millisecond.
     */
    private void sendStatus(int status, int progress, long loadedBytes, long totalBytes, long timeRemaining, float speed) {
        Intent i = new Intent(CustomDownloaderActivity.RECEIVE_DONWLOAD_STATUS);
        i.putExtra("status", status);
        i.putExtra("progress", progress);
        i.putExtra("loadedBytes", loadedBytes);
        i.putExtra("totalBytes", totalBytes);
        i.putExtra("timeRemaining", timeRemaining);
        i.putExtra("speed", speed);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /**
     * A complete target file counts at its own length. Otherwise it opens a connection, asking for
     * identity encoding so Content-Length counts raw bytes. When a temp file exists and the server
     * answers with Content-Range, the length covers only the remainder, so the temp length is
     * added back: 300 bytes in temp plus 700 remaining gives 1000. Any exception yields -1.
     */
    private long getTotalBytes(Bundle parameters) {
        String urlToDownload = mServerUrl + parameters.getString("url");
        String tempPath = parameters.getString("temp");
        String path = parameters.getString("path");
        File targetFile = new File(path);
        try {
            long totalBytes = -1;
            if (targetFile.exists() && targetFile.length() > 0) {
                totalBytes = targetFile.length();
            } else {
                File tempFile = new File(tempPath);
                URL url = new URL(urlToDownload);
                URLConnection connection = url.openConnection();
                connection.setRequestProperty("Accept-Encoding", "identity");

                if (tempFile.exists()) {
                    Log.d(TAG, "temp file exists");
                    connection.setRequestProperty("Range", "bytes=" + tempFile.length() + "-");
                }
                connection.connect();

                int fileLength = connection.getContentLength();
                if (tempFile.exists() && connection.getHeaderField("Content-Range") != null) {
                    fileLength += tempFile.length();
                }
                totalBytes = fileLength;
                ((HttpURLConnection) connection).disconnect();

            }
            return totalBytes;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Sums lazily on first use; if the sizes add up to zero, the sum is recomputed on every call.
     */
    private long getTotalBytes() {
        if (mTotalBytes == 0) {
            for (int i = 0; i < mTotalBytesList.size(); i++) {
                mTotalBytes += mTotalBytesList.get(i);
            }
        }
        return mTotalBytes;
    }

    /**
     * Throttles broadcasts, e.g. after a broadcast at 10,000 bytes the next one needs more than
     * 14,096 bytes and more than 500 ms later.
     */
    private void reportProgress(long bytesSoFar) {
        long timeNow = System.currentTimeMillis();

        if (bytesSoFar - mBytesNotified > MIN_PROGRESS_STEP &&
                timeNow - mTimeLastNotification > MIN_PROGRESS_TIME) {
            mBytesNotified = bytesSoFar;
            mTimeLastNotification = timeNow;
            updateProgress(bytesSoFar);
        }
    }

    /**
     * Speed is bytes per uptime millisecond, smoothed by SMOOTHING_FACTOR. Example: 40,960 bytes
     * in 500 ms is 81.92; with a previous average of 80 the new average is 0.05×81.92 + 0.95×80 =
     * 80.096, and 1,000,000 bytes left gives about 12,485 ms remaining. The first call only
     * records the sample.
     */
    public void updateProgress(long bytesSoFar) {
        long timeRemaining = -1;
        long nowMillis = SystemClock.uptimeMillis();
        if (0 != mMillisecondsAtSample) {
            long sampleDuration = nowMillis - mMillisecondsAtSample;
            long sampleDeltaBytes = bytesSoFar - mBytesAtSample;
            float currentSpeedSample = (float) sampleDeltaBytes / (float) sampleDuration;
            if (0.0f != mAverageDownloadSpeed) {
                mAverageDownloadSpeed =
                        SMOOTHING_FACTOR * currentSpeedSample +
                                (1 - SMOOTHING_FACTOR) * mAverageDownloadSpeed;
            } else {
                mAverageDownloadSpeed = currentSpeedSample;
            }
            timeRemaining = (long) ((getTotalBytes() - bytesSoFar) / mAverageDownloadSpeed);
        }
        mMillisecondsAtSample = nowMillis;
        mBytesAtSample = bytesSoFar;


        // Multiplies in long before dividing, so 250 of 1000 bytes gives 25 rather than 0.
        int progress = (int)(100L * bytesSoFar / getTotalBytes());
        sendStatus(DOWNLOAD_STATUS_IN_PROGRESS, progress, bytesSoFar, getTotalBytes(), timeRemaining, mAverageDownloadSpeed);

    }




    /**
     * Returns true when the file is in place. On a size mismatch or an IOException it deletes the
     * temp file where needed, sends FAILED and stops the service. On a stop request it returns
     * false and keeps the partial temp file.
     */
    private Boolean download(Bundle parameters, int order) {
        String urlToDownload = mServerUrl + parameters.getString("url");
        String tempPath = parameters.getString("temp");
        String path = parameters.getString("path");
        try {
            File targetFile = new File(path);
            // An existing non-empty target counts as done: its bytes are added so the batch total
            // still matches the sizes from the first pass, and any leftover temp file is removed.
            if (targetFile.exists() && targetFile.length() > 0) {
                File tempFile = new File(tempPath);
                if (tempFile.exists()) {
                    tempFile.delete();
                }
                mTotalLoadedBytes += targetFile.length();
                return true;
            }

            File tempFile = new File(tempPath);

            long loadedBytes = 0;
            URL url = new URL(urlToDownload);
            URLConnection connection = url.openConnection();
            connection.setRequestProperty("Accept-Encoding", "identity");

            if (tempFile.exists()) {
                Log.d(TAG, "temp file exists");
                connection.setRequestProperty("Range", "bytes=" + tempFile.length() + "-");
            }
            connection.connect();

            int fileLength = connection.getContentLength();
            InputStream input = new BufferedInputStream(connection.getInputStream());

            OutputStream output;
            if (tempFile.exists()) {
                Log.d(TAG, "temp file exists");
                // Content-Range means the server honoured the Range request, so the new bytes are
                // appended. Without it the server sent the whole file, so the temp file is
                // overwritten from the start.
                if (connection.getHeaderField("Content-Range") != null) {
                    Log.d(TAG, "temp file resume loading");
                    fileLength += tempFile.length();
                    loadedBytes += tempFile.length();
                    mTotalLoadedBytes += tempFile.length();
                    output = new FileOutputStream(tempPath, true);
                } else {
                    Log.d(TAG, "temp file start again loading");
                    output = new FileOutputStream(tempPath);
                }
            } else {
                Log.d(TAG, "temp file create new");
                output = new FileOutputStream(tempPath);
            }
            // Each 8 KB chunk is written and then counted toward the batch before progress is
            // reported.
            byte data[] = new byte[8192];
            int count;
            while ((count = input.read(data)) != -1) {
                loadedBytes += count;
                mTotalLoadedBytes += count;
                output.write(data, 0, count);
                reportProgress(mTotalLoadedBytes);

                // Checked after every chunk; the partial temp file stays on disk so a later run
                // can resume from its length.
                if (mIsStop) {
                    output.close();
                    input.close();
                    stopSelf();
                    return false;
                }
            }
            output.flush();
            output.close();
            input.close();
            File downloadedFile = new File(tempPath);
            // Success needs the received count to equal the expected length, where a resume counts
            // the earlier part too: 300 kept plus 700 read against 300 plus 700 expected. Only
            // then does the temp file become the target.
            if (loadedBytes == fileLength && downloadedFile.exists() && downloadedFile.length() > 0) {
                downloadedFile.renameTo(targetFile);
                return true;
            } else {
                if (downloadedFile.exists()) {
                    downloadedFile.delete();
                }
                sendStatus(DOWNLOAD_STATUS_FAILED);
                stopSelf();
                return false;
            }

        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG,"error");
            sendStatus(DOWNLOAD_STATUS_FAILED);
            stopSelf();
            return false;
        }

    }

}
