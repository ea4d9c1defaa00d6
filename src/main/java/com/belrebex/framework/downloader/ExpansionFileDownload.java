/*
 * Streams a URL into a file in 64 KiB chunks, keeps whole-percent progress in the inherited
 * progress field, and reports each rise through a callback. getFraction scales that percentage to
 * the 0 to 1 range for progress bars.
 */
package com.belrebex.framework.downloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads one expansion file. progress is the percentage done.
 */
public final class ExpansionFileDownload extends DownloadProgress
{
    @Override
    public final float getFraction()
    {
        // For example, progress 37 gives 0.37.
        return progress / 100.0f;
    }

    /**
     * Copies url into target on the calling thread, running onProgress each time the percentage
     * grows. Returns false when the download fails.
     */
    public final boolean run( String url, File target, Runnable onProgress )
    {
        try
        {
            URLConnection connection = new URL( url ).openConnection();
            long length = connection.getContentLengthLong();
            try ( InputStream in = connection.getInputStream();
                  OutputStream out = new FileOutputStream( target ) )
            {
                byte[] buffer = new byte[65536];
                long done = 0;
                int read;
                while ( ( read = in.read( buffer ) ) > 0 )
                {
                    out.write( buffer, 0, read );
                    done += read;
                    // The multiply happens before the divide, in long arithmetic. With length
                    // 300000 and 65536 bytes read, 6553600 / 300000 gives 21. An unknown length of
                    // -1 keeps percent at 0.
                    int percent = length > 0 ? (int)( done * 100 / length ) : 0;
                    if ( percent > progress )
                    {
                        progress = percent;
                        onProgress.run();
                    }
                }
                // Catches a connection that closes before the announced length, for example after
                // 150000 of 300000 bytes. With an unknown length, any amount counts as complete.
                if ( length > 0 && done != length )
                    throw new IOException( "The download ended early" );
            }
            return true;
        }
        catch ( IOException e )
        {
            // Any I/O failure, a malformed URL included, returns false and leaves whatever was
            // already written in target.
            return false;
        }
    }
}
