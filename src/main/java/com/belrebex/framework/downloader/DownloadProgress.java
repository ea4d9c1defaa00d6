/*
 * Exposes a package-set integer progress and an abstract fractional completion for subclasses.
 */
package com.belrebex.framework.downloader;

public abstract class DownloadProgress
{
    public final int getProgress() {
        return progress;
    }

    public abstract float getFraction();

    int progress;
}
