/*
 * Runs the screen that downloads the main obb expansion file: it asks for storage permission,
 * checks free space, starts DownloadService and then follows its status broadcasts. Status arrives
 * through a LocalBroadcastManager receiver, which routes each broadcast to onFailed, onFinished or
 * onProgress. These switch the view between a confirm state and a loading state and mirror
 * progress in a notification. The notification is posted only while the activity is stopped,
 * because onStop and onStart toggle mIsShowNotification. On success the screen opens
 * LoadingActivity and finishes, and mIsCompleted tells onDestroy to leave the final notification
 * in place.
 */
package custom.downloader;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.my.evolution2.nativelibrary.LoadingActivity;

import global.utility.AppUtility;

import java.io.File;

public class CustomDownloaderActivity extends Activity implements View.OnClickListener {
    /**
     * Action used for the receiver's filter and checked again inside onReceive; broadcasts on it
     * carry a "status" int and, while in progress, the extras read by onProgress.
     */
    public static final String RECEIVE_DONWLOAD_STATUS = "com.my.evolution2.RECEIVE_DOWNLOAD_STATUS";
    /**
     * startDownload appends the main obb file's name directly, so this base must end with a slash.
     */
    private static String URL = "http://obb-host.example/shr/g/obb/";

    private Button btnOk, btnCancel;
    private ProgressBar progressBar;
    private TextView msgTxtView;
    private BroadcastReceiver mReceiver;

    private TextView networkTypeTextView;
    private TextView roamingTextView;
    private TextView mProgressTextView;
    private TextView mSpeedTextView;
    private TextView mTimeRemainingTextView;

    private static String TAG = "EvoDownloaderActivity";

    //Notify area variables
    public static final int DOWNLOADING_NOTIFY_ID = 8355;
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mNotifyBuilder;
    /**
     * True only between onStop and the next onStart, and both showNotification overloads do
     * nothing unless it is set, so notifications appear only while the screen is hidden.
     */
    private Boolean mIsShowNotification = false;
    /**
     * Set by onFinished before finish(), so onDestroy keeps the "Completed" notification instead
     * of cancelling it.
     */
    private Boolean mIsCompleted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG,"onCreate");
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // One builder is reused for every post; later updates change only its text, progress or
        // content intent, while the title and icon are looked up by resource name.
        mNotifyBuilder = new NotificationCompat.Builder(this)
                .setContentTitle(getString(AppUtility.getResourceIdentifier(this,"app_name", "string")))
                .setContentText("Downloading...")
                .setSmallIcon(AppUtility.getResourceIdentifier(this,"iconnotify_small", "drawable"));

        // Displays an activity if the user selects the notification
        Intent notificationIntent = new Intent(this, CustomDownloaderActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
            Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with no flags; onFinished builds another PendingIntent with the same code
        // for LoadingActivity and swaps it onto the builder.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        mNotifyBuilder.setContentIntent(pendingIntent);
        // Ongoing, so the user can't swipe it away; hideNotification in onStart or onDestroy
        // removes it.
        mNotifyBuilder.setOngoing(true);

        // Must come before showLoadingUI below and before any receiver callback, since those use
        // the view fields this call fills in.
        setupDownloaderUI();

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals(RECEIVE_DONWLOAD_STATUS)) {
                    // A missing status extra counts as failed. A status matching none of the three
                    // constants falls through every branch and is ignored.
                    int status = intent.getIntExtra("status", DownloadService.DOWNLOAD_STATUS_FAILED);
                    if(status == DownloadService.DOWNLOAD_STATUS_FAILED) {
                        onFailed();
                    }
                    else if(status == DownloadService.DOWNLOAD_STATUS_FINISHED) {
                        onFinished();
                    }
                    else if(status == DownloadService.DOWNLOAD_STATUS_IN_PROGRESS) {
                        onProgress(intent);
                    }
                }
            }
        };

        // When the activity is recreated while the service is still running, it reattaches to the
        // broadcasts and shows progress without starting a new download; otherwise the receiver
        // stays unregistered until startDownload.
        if(DownloadService.isRunning()) {
            showLoadingUI();
            LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter(RECEIVE_DONWLOAD_STATUS));
        }
    }

    /**
     * Brings back the OK button so the user can retry; the "Failed" notification only shows if the
     * activity is currently stopped.
     */
    private void onFailed() {
        showConfirmUI(getString(AppUtility.getResourceIdentifier(this,"installer_download_failed","string")));
        showNotification("Failed");
    }

    private void onFinished() {
        mIsCompleted = true;
        // The notification is retargeted before posting, so a later tap on "Completed" opens
        // LoadingActivity rather than this finished screen.
        Intent notificationIntent = new Intent(this,LoadingActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
            Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        mNotifyBuilder.setContentIntent(pendingIntent);

        showNotification("Completed",100);

        Intent startMain = new Intent(this, LoadingActivity.class);
        startMain.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(startMain);
        // finish() leads to onDestroy, which reads mIsCompleted, so the flag has to be set first,
        // as it is above.
        finish();
    }

    /**
     * Extras are read here and the views are updated through runOnUiThread; any missing extra
     * defaults to zero.
     */
    private void onProgress(Intent intent) {
        final int progress = intent.getIntExtra("progress", 0);
        final long loadedBytes = intent.getLongExtra("loadedBytes", 0);
        final long totalBytes = intent.getLongExtra("totalBytes", 0);
        final long timeRemaining = intent.getLongExtra("timeRemaining", 0);
        final float speed = intent.getFloatExtra("speed", 0);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setIndeterminate(false);
                progressBar.setProgress(progress);
                mProgressTextView.setText(Helper.bytesToHuman(loadedBytes)+"/"+Helper.bytesToHuman(totalBytes));
                // The speed extra is multiplied by 1000 before being labelled per second; for
                // example 2.5 becomes 2500 bytes before formatting.
                mSpeedTextView.setText(Helper.bytesToHuman((long)(speed*1000))+"/s");
                mTimeRemainingTextView.setText(Helper.timeToHuman(timeRemaining));
                // The same percentage drives the notification bar, whose maximum is fixed at 100.
                showNotification("Downloading "+progress+"%",progress);
            }
        });
    }


    @Override
    public void onDestroy(){
        super.onDestroy();
        Log.d(TAG,"onDestroy");
        // Runs on every destroy, including the finish() after success and after a cancel.
        DownloadService.stop();
        // Safe to call even when the receiver was never registered, as LocalBroadcastManager
        // simply returns for a receiver it doesn't hold.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        // Only an incomplete run has its notification cleared; a completed one stays for the user
        // to tap.
        if(!mIsCompleted) {
            hideNotification();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG,"onStart");

        // check for data connectivity
        if (Connectivity.isConnectedRoaming(this)) {
            roamingTextView.setText(getString(AppUtility.getResourceIdentifier(this,"installer_roaming_on","string")));
        } else {
            roamingTextView.setText(getString(AppUtility.getResourceIdentifier(this,"installer_roaming_off","string")));
        }

        if (!Connectivity.isConnected(this)) {
            networkTypeTextView.setText(getString(AppUtility.getResourceIdentifier(this,"installer_network_type_none","string")));
        } else if (Connectivity.isConnectedWifi(this)) {
            networkTypeTextView.setText(getString(AppUtility.getResourceIdentifier(this,"installer_network_type_wifi","string")));
        } else if (Connectivity.isConnectedMobile(this)) {
            networkTypeTextView.setText(getString(AppUtility.getResourceIdentifier(this,"installer_network_type_mobile","string")));
        }

        // Back on screen, so notifications are turned off and any posted one is removed; progress
        // continues in the on-screen views.
        mIsShowNotification=false;
        hideNotification();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG,"onStop");
        // From here on, status updates are also posted as a notification.
        mIsShowNotification=true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG,"onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG,"onResume");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG,"onConfigurationChanged");
    }

    @Override
    public void onClick(View button) {
        if(button== btnOk) {
            // Runtime permission requests apply only from API 23 onward; older versions grant the
            // permission at install time.
            if(Build.VERSION.SDK_INT > 22) {
                if(!checkIfAlreadyhavePermission()) {
                    requestForSpecificPermission();
                }
                else {
                    startDownload();
                }
            }
            else {
                startDownload();
            }
        }
        else if(button == btnCancel) {
            cancelDownload();
        }
    }

    private void requestForSpecificPermission() {
        // Request code 101 is the one matched in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 101:
                // A denial or an empty result leaves the OK button visible and starts nothing, so
                // the user can tap again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startDownload();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    private boolean checkIfAlreadyhavePermission() {
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return result == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * progress is a percentage out of 100 and the bar is determinate.
     */
    private void showNotification(String text, int progress) {
        if(mIsShowNotification && mNotifyBuilder!=null && mNotificationManager != null) {
            // Sets the progress indicator to a max value, the
            // current completion percentage, and "determinate"
            // state
            mNotifyBuilder.setContentText(text).setProgress(100,progress,false);
            mNotificationManager.notify(DOWNLOADING_NOTIFY_ID, mNotifyBuilder.build());
        }
    }

    /**
     * Text-only update; the builder keeps whatever progress it was last given.
     */
    private void showNotification(String text) {
        if(mIsShowNotification && mNotifyBuilder!=null && mNotificationManager != null) {
            mNotifyBuilder.setContentText(text);
            mNotificationManager.notify(DOWNLOADING_NOTIFY_ID, mNotifyBuilder.build());
        }
    }

    private void hideNotification() {
        if(mNotificationManager != null) {
            mNotificationManager.cancel(DOWNLOADING_NOTIFY_ID);
        }
    }

    /**
     * Locks landscape and resolves the layout and every view by name through AppUtility. Only the
     * buttons are null-checked here, while showLoadingUI and showConfirmUI use all the views
     * directly.
     */
    private void setupDownloaderUI() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        setContentView(AppUtility.getResourceIdentifier(this,"installer_main", "layout"));

        btnOk = findViewById(AppUtility.getResourceIdentifier(this,"installerBtnOk","id"));
        btnCancel = findViewById(AppUtility.getResourceIdentifier(this,"installerBtnCancel","id"));
        progressBar = findViewById(AppUtility.getResourceIdentifier(this,"installerProgressBar","id"));
        msgTxtView = findViewById(AppUtility.getResourceIdentifier(this,"installerMsgTxtView","id"));
        networkTypeTextView = findViewById(AppUtility.getResourceIdentifier(this,"networkTypeTextView","id"));
        roamingTextView = findViewById(AppUtility.getResourceIdentifier(this,"roamingTextView","id"));
        mProgressTextView = findViewById(AppUtility.getResourceIdentifier(this,"progressTextView","id"));
        mSpeedTextView = findViewById(AppUtility.getResourceIdentifier(this,"speedTextView","id"));
        mTimeRemainingTextView = findViewById(AppUtility.getResourceIdentifier(this,"timeRemainingTextView","id"));

        if(btnOk!=null) {
            btnOk.setOnClickListener(this);
        }
        if(btnCancel!=null) {
            btnCancel.setOnClickListener(this);
        }
    }

    /**
     * Switches to the loading view, (re)registers the receiver, clears unrelated files from the
     * expansion folder, checks the space budget and either shows a shortage message or starts
     * DownloadService.
     */
    private void startDownload() {
        showLoadingUI();

        // The filter's action is RECEIVE_DONWLOAD_STATUS
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(RECEIVE_DONWLOAD_STATUS);
        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(this);

        // Sets the filter for the BroadcastReceiver, once however often the download is retried
        bManager.unregisterReceiver(mReceiver);
        bManager.registerReceiver(mReceiver, intentFilter);

        // get path to the folder to store obb
        String expPath = AppUtility.getExpansionFilePath(this);
        // get path to the main obb file
        String mainPath = AppUtility.getMainObbPath(this);
        // get path to the patch obb file
        String patchPath = AppUtility.getPatchObbPath(this);
        // get path to the temporary file to store main obb while downloading
        String downloadMainPath = mainPath + ".download";
        // get path to the temporary file to store patch obb while downloading
        String downloadPatchPath = patchPath + ".download";

        // remove every other file from the expansion folder
        File expansionFilePathDir = new File(expPath);
        // mkdirs creates the folder if it is missing; isDirectory then guards the case where it
        // couldn't be created or the path is a file.
        expansionFilePathDir.mkdirs();
        if (expansionFilePathDir.isDirectory()) {
            String[] fileList = expansionFilePathDir.list();
            for(int i = 0; i < fileList.length; i++){
                File entry = new File(expansionFilePathDir, fileList[i]);
                String filePath = entry.getPath();
                // Only the main and patch obb files and their .download temporaries survive. The
                // comparison is on full path strings, so AppUtility's paths must be built the same
                // way as new File(dir, name).getPath().
                if(!(filePath.equals(mainPath) ||
                        filePath.equals(downloadMainPath) ||
                        filePath.equals(patchPath) ||
                        filePath.equals(downloadPatchPath))) {
                    entry.delete();
                }
            }
        }
        // sum the space already taken by the obb files
        File obbFile = new File(mainPath);
        // File.length returns 0 for a missing file, so absent files add nothing to the total.
        long totalSize = obbFile.length();

        obbFile = new File(patchPath);
        totalSize += obbFile.length();

        obbFile = new File(downloadPatchPath);
        totalSize += obbFile.length();

        obbFile = new File(downloadMainPath);
        totalSize += obbFile.length();

        // removing available space on device from total required (500 MB)
        long availableBytesInLocalStorage = Helper.getAvailableBytes(expPath);
        // Files already present count toward the 524288000-byte (500 × 1024 × 1024) budget. For
        // example, 104857600 bytes on disk and 367001600 free gives 52428800 lacking, so about 50
        // MB short and no download starts.
        long lackingBytes = 524288000L - totalSize - availableBytesInLocalStorage;
        Log.d(TAG,"Space used: "+totalSize+ " free "+availableBytesInLocalStorage);

        if(lackingBytes > 0) {
            // this status show msg "no space on device to download main bytes"
            String notEnoughSpaceMsg = String.format(getString(AppUtility.getResourceIdentifier(this, "installer_not_enough_disk_space", "string")), Helper.bytesToHuman(lackingBytes));
            // The resource string is used as a format pattern, with the human-readable shortfall
            // as its argument.
            showConfirmUI(notEnoughSpaceMsg);
        }
        else {
            // The bar stays indeterminate until the first progress broadcast arrives.
            progressBar.setIndeterminate(true);
            // start download in a service
            Intent intent = new Intent(getApplicationContext(), DownloadService.class);
            // The remote file name equals the local main obb name; the "main" bundle passes the
            // url, the temporary path and the final path.
            String obbPath = URL+(new File(mainPath)).getName();
            Log.i(TAG,"obbPath: "+obbPath);
            Bundle mainBundle = new Bundle();
            mainBundle.putString("url", obbPath);
            mainBundle.putString("temp", downloadMainPath);
            mainBundle.putString("path", mainPath);
            intent.putExtra("main", mainBundle);

            startService(intent);
        }
    }

    /**
     * Stops the service and returns to the confirm view. Partial .download files survive because
     * startDownload's cleanup skips them.
     */
    private void cancelDownload(){
        DownloadService.stop();
        showConfirmUI(getString(AppUtility.getResourceIdentifier(this,"installer_download_allow","string")));
    }

    /**
     * Each call resets the bar to 0 and shows Cancel instead of OK.
     */
    private void showLoadingUI() {
        btnOk.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        btnCancel.setVisibility(View.VISIBLE);
        mProgressTextView.setVisibility(View.VISIBLE);
        mSpeedTextView.setVisibility(View.VISIBLE);
        mTimeRemainingTextView.setVisibility(View.VISIBLE);
        msgTxtView.setText(getString(AppUtility.getResourceIdentifier(this,"installer_download_progress", "string")));
    }

    /**
     * The bar and the progress text become INVISIBLE and keep their layout space, while speed and
     * time become GONE.
     */
    private void showConfirmUI(String message) {
        btnOk.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        btnCancel.setVisibility(View.GONE);
        mProgressTextView.setVisibility(View.INVISIBLE);
        mSpeedTextView.setVisibility(View.GONE);
        mTimeRemainingTextView.setVisibility(View.GONE);
        msgTxtView.setText(message);
    }
}
