/*
 * Builds the expected expansion file path and caches whether a regular file exists there.
 * areExpansionFilesAvailable reports that cached answer, which is false until checkExpansionFiles
 * has run.
 */
package com.belrebex.framework;

import android.content.pm.PackageManager;

import java.io.File;

/**
 * Looks for the game's main expansion file, main.<versionCode>.<package>.obb, in the OBB folder.
 */
public final class GooglePlay
{
    private final FeralGameActivity activity;
    private boolean expansionFilesAvailable;

    GooglePlay( FeralGameActivity activity )
    {
        this.activity = activity;
    }

    public final void checkExpansionFiles()
    {
        try
        {
            int versionCode = activity.getPackageManager()
                .getPackageInfo( activity.getPackageName(), 0 ).versionCode;
            // For versionCode 1 and package com.belrebex.framework, this gives
            // main.1.com.belrebex.framework.obb.
            String obbName = "main." + versionCode + "." + activity.getPackageName() + ".obb";
            expansionFilesAvailable = new File( activity.getObbDir(), obbName ).isFile();
        }
        catch ( PackageManager.NameNotFoundException e )
        {
            // An unknown package counts as no expansion file.
            expansionFilesAvailable = false;
        }
    }

    public final boolean areExpansionFilesAvailable()
    {
        return expansionFilesAvailable;
    }
}
