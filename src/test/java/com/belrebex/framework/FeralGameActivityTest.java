/*
 * Runs FeralGameActivity under Robolectric with no expansion file present. The tests check the
 * immersive flags set in onCreate, the dialog shown after startup, and how the decor view's flags
 * come back after the navigation bar appears. The main looper is idled by hand, so posted and
 * delayed work runs only when a test chooses.
 */
package com.belrebex.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith( RobolectricTestRunner.class )
public class FeralGameActivityTest
{
    private FeralGameActivity activity;
    private View decorView;

    @Before
    public void start()
    {
        activity = Robolectric.buildActivity( FeralGameActivity.class ).setup().get();
        // setup() runs create, start and resume, and idling then runs the work they posted, such
        // as the first dialog.
        shadowOf( Looper.getMainLooper() ).idle();
        decorView = activity.getWindow().getDecorView();
    }

    @Test
    public void startsFullScreenAndChecksTheLicenceWithNoExpansionFile()
    {
        assertEquals( FeralGameActivity.getImmersiveUiFlags(), decorView.getSystemUiVisibility() );

        // No expansion file exists here, so onCreate has started ObbDownloader, and this is the
        // dialog the test expects from it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue( dialog.isShowing() );
        assertEquals( "No Internet Connection", shadowOf( dialog ).getTitle() );
        assertEquals( activity.getString( R.string.RemoteResources_CheckInternetConnection ), shadowOf( dialog ).getMessage() );
        assertEquals( "Continue", dialog.getButton( DialogInterface.BUTTON_POSITIVE ).getText() );

        // Continue checks again, and the refusal shows the dialog again.
        dialog.getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
        // Lets the repeated check finish and post its next dialog.
        shadowOf( Looper.getMainLooper() ).idle();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // This must be a fresh dialog, not the first one shown again.
        assertNotSame( dialog, again );
        assertTrue( again.isShowing() );
        assertEquals( "No Internet Connection", shadowOf( again ).getTitle() );
    }

    @Test
    public void putsTheFlagsBackTwoSecondsAfterTheNavigationBarShows()
    {
        decorView.setSystemUiVisibility( 0 );
        decorView.dispatchSystemUiVisibilityChanged( View.SYSTEM_UI_FLAG_VISIBLE );
        // The reported visibility is expected in the static field at once.
        assertEquals( View.SYSTEM_UI_FLAG_VISIBLE, FeralGameActivity.systemUiVisibility );

        // One second in, the bars are still shown, and by two seconds the immersive flags are
        // back. So the restore waits more than one second and at most two.
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 1 ) );
        assertEquals( 0, decorView.getSystemUiVisibility() );
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 1 ) );
        assertEquals( FeralGameActivity.getImmersiveUiFlags(), decorView.getSystemUiVisibility() );
    }

    @Test
    public void leavesTheFlagsAloneWhileTheNavigationBarIsHidden()
    {
        int hidden = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility( hidden );
        decorView.dispatchSystemUiVisibilityChanged( hidden );
        assertEquals( hidden, FeralGameActivity.systemUiVisibility );

        // With the navigation bar already hidden, four seconds pass without the flags being
        // replaced.
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 4 ) );
        assertEquals( hidden, decorView.getSystemUiVisibility() );
    }
}
