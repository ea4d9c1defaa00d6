/*
 * Hosts the game: onCreate hides the system bars, asks GooglePlay whether the main expansion file
 * is present, and starts ObbDownloader when it is not. startExpansionFileDownload blocks its
 * caller for the whole transfer. Every read and write of the progress dialog field is posted to
 * the main thread, so that field is only touched there. restartApp relaunches the app in a fresh
 * task, and the static members keep the immersive flags and the last reported visibility reachable
 * without an instance.
 */
package com.belrebex.framework;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.belrebex.framework.downloader.ExpansionFileDownload;
import com.belrebex.framework.downloader.ObbDownloader;
import com.belrebex.framework.fragments.FeralCommonDialog;

import java.io.File;

/**
 * The game's activity. The native engine runs inside it and calls the members below.
 */
public class FeralGameActivity extends Activity
{
    /**
     * The last system UI visibility reported, kept for the game to read.
     */
    static int systemUiVisibility;

    private ImmersiveModeController immersiveModeController;
    private GooglePlay googlePlay;
    private int expansionFileCount;
    private FeralCommonDialog progressDialog;

    /**
     * This is sticky immersive mode with both the status bar and the navigation bar hidden.
     * onCreate applies these flags, and the tests compare the decor view against them.
     */
    public static int getImmersiveUiFlags()
    {
        return View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    }

    /**
     * Only records the value in the static field and changes no flags itself.
     */
    public static void onSystemUiVisibilityChanged( int visibility )
    {
        systemUiVisibility = visibility;
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // The flags are applied before the expansion check, so the window is full screen whether
        // or not a download follows.
        getWindow().getDecorView().setSystemUiVisibility( getImmersiveUiFlags() );
        immersiveModeController = new ImmersiveModeController( this );

        googlePlay = new GooglePlay( this );
        // checkExpansionFiles must run first, because the flag read on the next line is false
        // until it does.
        googlePlay.checkExpansionFiles();
        if ( !googlePlay.areExpansionFilesAvailable() )
        {
            new ObbDownloader( this ).startDownload();
        }
    }

    public boolean isGoogleSignInEnabled()
    {
        return getResources().getBoolean( R.bool.GoogleSignInEnabled );
    }

    public final GooglePlay getGooglePlay()
    {
        return googlePlay;
    }

    public final void setExpansionFileCount( int count )
    {
        expansionFileCount = count;
    }

    /**
     * Downloads url to path on the calling thread, with a progress dialog on the main thread. A
     * failed download leaves no file behind, so the expansion file still counts as missing.
     */
    public final void startExpansionFileDownload( String url, String path, final int index )
    {
        final ExpansionFileDownload download = new ExpansionFileDownload();
        // This is posted before the transfer starts, so for a background caller the dialog is
        // created before any progress update queued below runs.
        runOnMainThread( new Runnable()
        {
            @Override
            public void run()
            {
                progressDialog = FeralCommonDialog.showProgressDialog( index, FeralGameActivity.this, null,
                    download.getFraction(), null,
                    getString( R.string.RemoteResources_DownloadingExpansionFiles ), null, null, 0 );
            }
        });

        File target = new File( path );
        if ( !download.run( url, target, new Runnable()
        {
            @Override
            public void run()
            {
                // onProgress runs on the downloading thread, so the update is moved to the main
                // thread. The null check covers a dialog that hideProgressDialog has already
                // closed.
                runOnMainThread( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if ( progressDialog != null )
                            progressDialog.setProgress2( download.getFraction() );
                    }
                });
            }
        }))
        {
            // Only failure deletes and closes here. On success both the file and the dialog are
            // left as they are.
            target.delete();
            hideProgressDialog();
        }
    }

    public final void hideProgressDialog()
    {
        runOnMainThread( new Runnable()
        {
            @Override
            public void run()
            {
                if ( progressDialog != null )
                    progressDialog.dismiss();
                // The field is cleared even when it was already null, so later progress updates
                // and repeated hides do nothing.
                progressDialog = null;
            }
        });
    }

    /**
     * Starts the launch activity anew and finishes this one.
     */
    public final void restartApp()
    {
        runOnMainThread( new Runnable()
        {
            @Override
            public void run()
            {
                Intent intent = getPackageManager().getLaunchIntentForPackage( getPackageName() );
                // CLEAR_TASK together with NEW_TASK removes the current task's activities, so the
                // launch activity starts in a fresh task.
                intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
                startActivity( intent );
                finish();
            }
        });
    }

    public final void runOnMainThread( Runnable runnable )
    {
        // runOnUiThread runs the runnable at once when it is called on the main thread, and
        // otherwise posts it to the main thread's queue.
        runOnUiThread( runnable );
    }
}
