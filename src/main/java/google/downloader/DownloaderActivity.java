/*
 * Screen that waits for the main expansion (OBB) file and then hands over to the activity whose
 * class name the starting intent carries. onCreate skips the screen entirely when the file at
 * LoadingActivity.getMainObbPath already exists. Otherwise it inflates the layout and creates a
 * downloader client stub, which onStart connects and onStop disconnects. Each state reported
 * through onDownloadStateChanged is shown as text, and STATE_COMPLETED triggers the same hand-over
 * as the early exit.
 */
package google.downloader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IStub;
import com.my.evolution2.nativelibrary.LoadingActivity;
import com.my.evolution2.resources.R;

import global.utility.AppUtility;

import java.io.File;

/**
 * Google Play's expansion-file download screen. Shows each state that Google Play's downloader
 * reports, and returns to the activity named by the "mainActivity" extra once the main OBB is there.
 */
public class DownloaderActivity extends Activity implements IDownloaderClient {
    private static String TAG = "EvoGoogleDownloader";

    /**
     * Stays null when onCreate hands over early, which is why onStart and onStop check it before
     * connecting or disconnecting.
     */
    private IStub mDownloaderClientStub;
    private TextView mStatusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null path is treated like a missing file: the download screen is shown instead of
        // starting the target.
        String mainPath = LoadingActivity.getMainObbPath(this);
        if (mainPath != null && new File(mainPath).exists()) {
            startMainActivity();
            return;
        }

        // Layout and view ids are looked up by name at run time through
        // AppUtility.getResourceIdentifier rather than through generated R fields.
        setContentView(AppUtility.getResourceIdentifier(this, "downloader_main", "layout"));
        mStatusText = findViewById(AppUtility.getResourceIdentifier(this, "statusText", "id"));
        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mDownloaderClientStub != null) {
            mDownloaderClientStub.connect(this);
        }
    }

    @Override
    protected void onStop() {
        if (mDownloaderClientStub != null) {
            mDownloaderClientStub.disconnect(this);
        }
        super.onStop();
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        Log.i(TAG, "onDownloadStateChanged: " + newState);
        // mStatusText is set only when onCreate got past the early return; that is also the only
        // case in which the stub exists to deliver these callbacks.
        mStatusText.setText(getStateText(newState));
        if (newState == STATE_COMPLETED) {
            startMainActivity();
        }
    }

    /**
     * Builds an explicit intent from the "mainActivity" extra of the intent that started this
     * screen, so that extra must be present. finish() removes this screen so Back does not return
     * to it.
     */
    private void startMainActivity() {
        Intent intent = new Intent();
        intent.setClassName(this, getIntent().getStringExtra("mainActivity"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }

    /**
     * Maps each IDownloaderClient state constant to a string resource id; any other value shows
     * state_unknown.
     */
    private static int getStateText(int state) {
        switch (state) {
            case STATE_IDLE: return R.string.state_idle;
            case STATE_FETCHING_URL: return R.string.state_fetching_url;
            case STATE_CONNECTING: return R.string.state_connecting;
            case STATE_DOWNLOADING: return R.string.state_downloading;
            case STATE_COMPLETED: return R.string.state_completed;
            case STATE_PAUSED_NETWORK_UNAVAILABLE: return R.string.state_paused_network_unavailable;
            case STATE_PAUSED_BY_REQUEST: return R.string.state_paused_by_request;
            case STATE_PAUSED_WIFI_DISABLED: return R.string.state_paused_wifi_disabled;
            case STATE_PAUSED_WIFI_UNAVAILABLE: return R.string.state_paused_wifi_unavailable;
            case STATE_PAUSED_ROAMING: return R.string.state_paused_roaming;
            case STATE_PAUSED_NETWORK_SETUP_FAILURE: return R.string.state_paused_network_setup_failure;
            case STATE_PAUSED_SDCARD_UNAVAILABLE: return R.string.state_paused_sdcard_unavailable;
            case STATE_FAILED_UNLICENSED: return R.string.state_failed_unlicensed;
            case STATE_FAILED_FETCHING_URL: return R.string.state_failed_fetching_url;
            case STATE_FAILED_SDCARD_FULL: return R.string.state_failed_sdcard_full;
            case STATE_FAILED_CANCELED: return R.string.state_failed_cancelled;
            case STATE_FAILED: return R.string.state_failed;
            default: return R.string.state_unknown;
        }
    }
}
