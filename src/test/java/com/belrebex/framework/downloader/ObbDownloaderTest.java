/*
 * Runs the activity against a local HTTP server that serves a 300000-byte file, to check the
 * download path end to end. The path covers the progress dialog, the saved bytes, closing the
 * dialog and restarting, or the cleanup after a broken transfer. The server holds every response
 * until the release latch opens, so each test can find the progress dialog before data flows.
 */
package com.belrebex.framework.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.framework.R;
import com.google.android.vending.licensing.b;
import com.google.android.vending.licensing.d;
import com.google.android.vending.licensing.e;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * The licence server always refuses, so these tests reach the allow callback by capturing it from
 * the checker, and give the policy the file that a licence response would name.
 */
@RunWith( RobolectricTestRunner.class )
@Config( shadows = { ObbDownloaderTest.CapturingChecker.class, ObbDownloaderTest.GivenPolicy.class } )
public class ObbDownloaderTest
{
    // Matches the name GooglePlay builds for version code 1 and this package, so a file written
    // under it counts as present.
    private static final String OBB_NAME = "main.1.com.belrebex.framework.obb";

    @Implements( d.class )
    public static class CapturingChecker
    {
        /**
         * Holds the argument of the last d.a call. It is reset to null before each test, so a null
         * proves no check ran.
         */
        static e callback;

        @Implementation
        protected void a( e licenceCallback )
        {
            callback = licenceCallback;
        }
    }

    @Implements( b.class )
    public static class GivenPolicy
    {
        static String fileName;
        static String url;

        @Implementation
        protected int c()
        {
            // Returns 0 when no file name is set, which is the case doesNothingWithACountOfZero
            // uses.
            return fileName == null ? 0 : 1;
        }

        @Implementation
        protected String b( int i )
        {
            return fileName;
        }

        @Implementation
        protected String a( int i )
        {
            return url;
        }
    }

    // One byte is set to 42, so the comparison after the download also checks where the data
    // landed.
    private final byte[] obb = new byte[300000];
    // Every response waits on this latch. @After counts it down too, so a handler still waiting
    // ends before the server stops.
    private final CountDownLatch release = new CountDownLatch( 1 );
    private HttpServer server;
    private FeralGameActivity activity;

    @Before
    public void serveTheFile() throws Exception
    {
        // The device's shared storage, which holds the OBB folder.
        ShadowEnvironment.addExternalDir( "sdcard" );
        // Removes any file already in the OBB folder, so each test starts with the expansion file
        // missing unless it writes one.
        new File( RuntimeEnvironment.getApplication().getObbDir(), OBB_NAME ).delete();
        obb[12345] = 42;
        // Port 0 lets the system choose a free port, which is read back when the URL is built
        // below.
        server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
        // Answers once released; /broken.obb breaks off halfway through.
        server.createContext( "/", exchange ->
        {
            try
            {
                release.await();
            }
            catch ( InterruptedException e )
            {
                // Restores the interrupt flag; the response is sent anyway.
                Thread.currentThread().interrupt();
            }
            // The full length is always announced. So the half body sent for /broken.obb, 150000
            // of 300000 bytes, fails ExpansionFileDownload's length check.
            exchange.sendResponseHeaders( 200, obb.length );
            try ( OutputStream out = exchange.getResponseBody() )
            {
                out.write( obb, 0, exchange.getRequestURI().getPath().equals( "/broken.obb" ) ? obb.length / 2 : obb.length );
            }
        });
        server.start();
        CapturingChecker.callback = null;
        GivenPolicy.fileName = OBB_NAME;
        // The URL ends in a slash, and the broken-download test appends broken.obb to reach the
        // path the handler cuts short.
        GivenPolicy.url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServing()
    {
        release.countDown();
        server.stop( 0 );
    }

    // Runs posted main-thread work between polls, since dialog and progress updates only run when
    // the looper is idled. It fails after 10 seconds.
    private static void idleUntil( BooleanSupplier condition ) throws InterruptedException
    {
        long deadline = System.currentTimeMillis() + 10000;
        while ( !condition.getAsBoolean() )
        {
            assertTrue( "timed out", System.currentTimeMillis() < deadline );
            shadowOf( Looper.getMainLooper() ).idle();
            Thread.sleep( 5 );
        }
    }

    private void start()
    {
        activity = Robolectric.buildActivity( FeralGameActivity.class ).setup().get();
    }

    @Test
    public void downloadsTheMissingFileWithProgressThenRestarts() throws Exception
    {
        start();
        // Calls the captured callback with 0. The server is still held, so the progress dialog can
        // be found before any data arrives.
        CapturingChecker.callback.a( 0 );

        idleUntil( () -> ShadowDialog.getLatestDialog() != null );
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue( progress.isShowing() );
        ProgressBar bar = (ProgressBar)progress.findViewById( R.id.progressBar );

        release.countDown();
        // The restart intent marks the end of the download.
        idleUntil( () -> shadowOf( activity ).peekNextStartedActivity() != null );
        assertArrayEquals( obb, Files.readAllBytes( new File( activity.getObbDir(), OBB_NAME ).toPath() ) );
        assertEquals( 100, bar.getProgress() );
        assertFalse( progress.isShowing() );
        Intent restart = shadowOf( activity ).getNextStartedActivity();
        assertEquals( FeralGameActivity.class.getName(), restart.getComponent().getClassName() );
        // The old activity is finishing after the relaunch.
        assertTrue( activity.isFinishing() );
    }

    @Test
    public void aBrokenDownloadLeavesNoFile() throws Exception
    {
        GivenPolicy.url += "broken.obb";
        start();
        CapturingChecker.callback.a( 0 );

        idleUntil( () -> ShadowDialog.getLatestDialog() != null );
        release.countDown();
        // The closed dialog marks the end of the failed transfer, by which point the partial file
        // must be gone.
        idleUntil( () -> !ShadowDialog.getLatestDialog().isShowing() );
        assertFalse( new File( activity.getObbDir(), OBB_NAME ).exists() );
        // A short wait and another idle give any late restart a chance to appear before the test
        // asserts that none did.
        Thread.sleep( 100 );
        shadowOf( Looper.getMainLooper() ).idle();
        assertNull( shadowOf( activity ).getNextStartedActivity() );
    }

    @Test
    public void downloadsNothingWhenTheFileIsThere() throws Exception
    {
        File present = new File( RuntimeEnvironment.getApplication().getObbDir(), OBB_NAME );
        present.getParentFile().mkdirs();
        Files.write( present.toPath(), new byte[] { 1 } );
        start();
        // onCreate found the file and started no downloader, so no callback was captured.
        assertNull( "no licence check when the file is there", CapturingChecker.callback );

        // Started by hand anyway, the downloader restarts the app without a transfer: the one-byte
        // file is unchanged and no dialog appears.
        new ObbDownloader( activity ).startDownload();
        CapturingChecker.callback.a( 0 );
        idleUntil( () -> shadowOf( activity ).peekNextStartedActivity() != null );
        assertArrayEquals( new byte[] { 1 }, Files.readAllBytes( present.toPath() ) );
        assertNull( ShadowDialog.getLatestDialog() );
    }

    @Test
    public void doesNothingWithACountOfZero() throws Exception
    {
        // With no file name, c() returns 0, and the callback must start no download and no
        // restart.
        GivenPolicy.fileName = null;
        start();
        CapturingChecker.callback.a( 0 );

        Thread.sleep( 300 );
        shadowOf( Looper.getMainLooper() ).idle();
        assertNull( ShadowDialog.getLatestDialog() );
        assertNull( shadowOf( activity ).getNextStartedActivity() );
        assertFalse( activity.isFinishing() );
    }
}
