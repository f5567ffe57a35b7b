/*
 * Launch screen that shows the MRGS GDPR agreement and, once it is accepted, opens the Unity game
 * activity. When the expansion-file flag is set, it first builds the expected main OBB path from
 * external storage, package name and version code. If that file is absent, it starts a downloader
 * activity instead. A failure to show the agreement, or unmounted external storage, just closes
 * the screen.
 */
package com.my.evolution2.nativelibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.vending.expansion.downloader.Helpers;

import custom.downloader.CustomDownloaderActivity;

import google.downloader.DownloaderActivity;

import java.io.File;

import ru.mail.mrgservice.MRGSGDPR;

public class LoadingActivity extends Activity implements MRGSGDPR.MRGSGDPRDelegate
{
    private static final String TAG = "EVO2_LoadingActivity";
    /**
     * Application id passed to the agreement dialog.
     */
    private static final String MRGS_APP_ID = "237";

    /**
     * This activity is the delegate, so the accept and error callbacks arrive here.
     */
    private MRGSGDPR gdpr;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        gdpr = MRGSGDPR.MRGSGDPRFactory.getMRGSGDPR();
        // The delegate is set before the dialog is shown so no callback is missed.
        gdpr.setDelegate(this);
        gdpr.showDefaultAgreementAtActivity(this, MRGS_APP_ID);

        // Only logs build flags read from boolean resources; none of these lines change behaviour.
        Log.i(TAG, "Definitions: ");
        Log.i(TAG, "  EVO2_DEV: " + Helpers.getBoolResourceValue(this, "EVO2_DEV"));
        Log.i(TAG, "  EVO2_TEST: " + Helpers.getBoolResourceValue(this, "EVO2_TEST"));
        Log.i(TAG, "  EVO2_RELEASE: " + Helpers.getBoolResourceValue(this, "EVO2_RELEASE"));
        Log.i(TAG, "  EVO2_CONFIG_DEV: " + Helpers.getBoolResourceValue(this, "EVO2_CONFIG_DEV"));
        Log.i(TAG, "  EVO2_CONFIG_TEST: " + Helpers.getBoolResourceValue(this, "EVO2_CONFIG_TEST"));
        Log.i(TAG, "  EVO2_CONFIG_RELEASE: " + Helpers.getBoolResourceValue(this, "EVO2_CONFIG_RELEASE"));
        Log.i(TAG, "  EVO2_FAKE_BANK: " + Helpers.getBoolResourceValue(this, "EVO2_FAKE_BANK"));
        Log.i(TAG, "  ENABLE_QUALITY_SETTINGS_CHANGE: " + Helpers.getBoolResourceValue(this, "ENABLE_QUALITY_SETTINGS_CHANGE"));
        Log.i(TAG, "  ASSET_BUNDELS: " + Helpers.getBoolResourceValue(this, "ASSET_BUNDELS"));
        Log.i(TAG, "  DELAY_BANK_LOADING: " + Helpers.getBoolResourceValue(this, "DELAY_BANK_LOADING"));
        Log.i(TAG, "  EVO2_CONFIG_TEST: " + Helpers.getBoolResourceValue(this, "EVO2_CONFIG_TEST"));
        Log.i(TAG, "  EVO2_CONFIG_EXPERIMENTAL: " + Helpers.getBoolResourceValue(this, "EVO2_CONFIG_EXPERIMENTAL"));
        Log.i(TAG, "  USE_APK_EXPANSION_FILES: " + Helpers.getBoolResourceValue(this, "USE_APK_EXPANSION_FILES"));
    }

    @Override
    public void userHasAcceptedGDPR(boolean withAdvertising)
    {
        // The advertising choice is not used; only the expansion-file flag decides whether the OBB
        // check comes first.
        if(Helpers.getBoolResourceValue(this, "USE_APK_EXPANSION_FILES"))
        {
            tryStartMainActivity();
        }
        else
        {
            startMainActivity();
        }
    }

    @Override
    public void errorShowingAgreement()
    {
        // Without the agreement, the game is never started.
        finish();
    }

    private void startMainActivity()
    {
        Intent intent = new Intent(this, Evo2Activity.class);
        // Finishing right after the launch removes the loading screen from the back stack, so Back
        // does not return to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }

    private void fetchObb()
    {
        boolean apkSplit = Helpers.getBoolResourceValue(this, "USE_APK_EXPANSION_FILES");
        // An in-house build is one with any of the DEV, TEST or RELEASE flags set.
        boolean inHouseBuild = Helpers.getBoolResourceValue(this, "EVO2_DEV") ||
                               Helpers.getBoolResourceValue(this, "EVO2_TEST") ||
                               Helpers.getBoolResourceValue(this, "EVO2_RELEASE");
        Log.i(TAG, "apkSplit: " + apkSplit);
        Log.i(TAG, "inHouseBuild: " + inHouseBuild);

        // In-house builds with expansion files use CustomDownloaderActivity; every other case uses
        // DownloaderActivity, which also receives this class name under mainActivity.
        if(apkSplit && inHouseBuild)
        {
            Intent intent = new Intent(this, CustomDownloaderActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivityForResult(intent, 1);
        }
        else
        {
            Intent intent = new Intent(this, DownloaderActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("mainActivity", this.getClass().getName());
            startActivityForResult(intent, 1);
        }
    }

    private boolean doesFileExist(String fileName)
    {
        File file = new File(fileName);

        return file.exists();
    }

    @Override
    protected void  onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 1 is the one both downloader launches use; the result code is ignored and
        // the file check simply runs again.
        if(requestCode == 1)
        {
            tryStartMainActivity();
        }
    }

    private void tryStartMainActivity()
    {
        String expPath = getExpansionFilePath(this);
        // Null means external storage is not mounted, so the game is not started.
        if(expPath == null)
        {
            Log.e(TAG, "onActivityResult: external storage is not available.");
            finish();
            return;
        }
        Log.i(TAG, "expPath: " + expPath);

        String mainPath = getMainObbPath(this);
        if(TextUtils.isEmpty(mainPath))
        {
            Log.e(TAG, "onActivityResult: external storage is not available.");
            finish();
            return;
        }
        Log.i(TAG, "mainPath: " + mainPath);

        // A missing file starts a download and closes this screen; an existing file opens the game
        // directly.
        if(!doesFileExist(mainPath))
        {
            Log.w(TAG, "onActivityResult: external obb is not downloaded yet.");
            fetchObb();
            finish();
        }
        else
        {
            startMainActivity();
        }
    }

    public static String getExpansionFilePath(Context context)
    {
        if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            return null;
        }

        final File primaryStorage = Environment.getExternalStorageDirectory();
        final String primaryStoragePath = primaryStorage.getPath();

        // For package com.example.app with storage at /storage/emulated/0, this gives
        // /storage/emulated/0/Android/obb/com.example.app.
        return String.format("%s/Android/obb/%s", primaryStoragePath, context.getPackageName());
    }

    public static String getMainObbPath(Context context)
    {
        String expansionPath = getExpansionFilePath(context);
        if(expansionPath == null)
        {
            return null;
        }

        String packageName = context.getPackageName();
        int versionCode = getPackageVersionCode(context);

        // With version code 42 and package com.example.app, this gives <expansion
        // path>/main.42.com.example.app.obb.
        return String.format("%s/main.%s.%s.obb", expansionPath, versionCode, packageName);
    }

    public static int getPackageVersionCode(Context context)
    {
        PackageInfo pi = getPackageInfo(context);
        return pi.versionCode;
    }

    public static String getPackageVersionName(Context context)
    {
        PackageInfo pi = getPackageInfo(context);
        return pi.versionName;
    }

    /**
     * Looks up this app's own package with no flags; a NameNotFoundException leaves the result
     * null.
     */
    private static PackageInfo getPackageInfo(Context context)
    {
        PackageInfo pi = null;

        try
        {
            pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }

        return pi;
    }
}
