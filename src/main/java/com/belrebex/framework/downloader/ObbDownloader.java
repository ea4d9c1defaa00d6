/*
 * Checks for expansion files through the Google Play licensing library and starts downloading the
 * first one missing from the app's OBB directory. startDownload builds a checker from the salt,
 * package name and device id, then passes a three-method callback to d. The callback's a method
 * runs on a new thread. It records the expansion file count on the activity, starts at most one
 * download, and restarts the app once the activity reports the files available. The b and c
 * methods both show a non-cancelable dialog whose Continue button calls startDownload again, so
 * the whole check repeats.
 */
package com.belrebex.framework.downloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.Settings;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.framework.R;
import com.google.android.vending.licensing.b;
import com.google.android.vending.licensing.d;
import com.google.android.vending.licensing.e;

import java.io.File;

public final class ObbDownloader extends GoogleDownloaderService
{
    public ObbDownloader(Activity currentActivity)
    {
        // The cast requires a FeralGameActivity; any other Activity throws ClassCastException
        // here.
        activity = (FeralGameActivity)currentActivity;
    }

    FeralGameActivity activity;


    /**
     * Creates the OBB directory when it is not already a directory, then returns the named file
     * inside it, whether or not that file exists.
     */
    private File getObbFile(String obbName) {
        File obbDir = activity.getObbDir();
        if (!obbDir.isDirectory()) {
            obbDir.mkdirs();
        }
        return new File(obbDir, obbName);
    }

    public final void startDownload()
    {
        String deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        final b checker = new b(activity, new com.google.android.vending.licensing.a(getSalt(), activity.getPackageName(), deviceId));
        checker.b();

        new d(activity, checker, getPublicKey()).a(new e() {
            @Override
            public void a(int reason)
            {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // This runs off the main thread, and the count read from the checker is
                        // stored on the activity even when it is zero.
                        final int expansionFiles = checker.c();
                        activity.setExpansionFileCount(expansionFiles);
                        // With zero expansion files the thread ends without any download, check or
                        // restart.
                        if (expansionFiles != 0) {
                            // Start downloading the first expansion file that is not present yet.
                            for (int i = 0; i < expansionFiles; i++) {
                                String obbName = checker.b(i);
                                File obbFile = getObbFile(obbName);
                                if (!obbFile.exists()) {
                                    String obbPath = obbFile.getAbsolutePath();
                                    activity.startExpansionFileDownload(checker.a(i), obbPath, i);
                                    // Only one download starts per pass, and any later missing
                                    // files are left for another run.
                                    break;
                                }
                            }
                            activity.getGooglePlay().checkExpansionFiles();
                            if (activity.getGooglePlay().areExpansionFilesAvailable()) {
                                activity.setExpansionFileCount(0);
                                activity.hideProgressDialog();
                                activity.restartApp();
                            }
                            return;
                        }
                    }
                }).start();
            }

            @Override
            public void b(int reason) {
                // The dialog is built inside runOnMainThread. Pressing Continue reruns
                // startDownload from the start, which creates a new checker.
                activity.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(activity.getResources().getString(R.string.RemoteResources_CheckInternetConnection))
                                    .setTitle(activity.getResources().getString(R.string.RemoteResources_NoInternetConnection))
                                    .setCancelable(false)
                                    .setPositiveButton(activity.getResources().getString(R.string.GenericUI_Continue), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    startDownload();
                                }
                            });
                            builder.show();
                        }

                    }
                );
            }

            @Override
            public void c(int reason)
            {
                // Handled the same way as b, with reason 0.
                b(0);
            }
        });
    }
}
