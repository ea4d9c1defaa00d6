/*
 * Launches the activity, idles the main looper, and prints the latest AlertDialog's title, message
 * and visible button labels, or a note that no dialog appeared. It asserts nothing.
 */
package com.belrebex.framework;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the game under Robolectric, its host here, and prints what the screen shows. It is left
 * out of the plain test run: mvn test -Dtest=StartGame.
 */
@RunWith( RobolectricTestRunner.class )
public class StartGame
{
    @Test
    public void start()
    {
        Robolectric.buildActivity( FeralGameActivity.class ).setup();
        // Runs the work startup posted, so any dialog is up before it is read.
        shadowOf( Looper.getMainLooper() ).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println( "== FeralGameActivity started; the screen shows:" );
        // getLatestAlertDialog returns null when no AlertDialog has been shown in this test.
        if ( dialog == null )
        {
            System.out.println( "the game, with no dialog" );
            return;
        }
        System.out.println( "title:   " + shadowOf( dialog ).getTitle() );
        System.out.println( "message: " + shadowOf( dialog ).getMessage() );
        for ( int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL } )
        {
            Button button = dialog.getButton( which );
            // AlertDialog hides buttons that were given no text, so only the buttons in use are
            // printed.
            if ( button != null && button.getVisibility() == Button.VISIBLE )
                System.out.println( "button:  [" + button.getText() + "]" );
        }
    }
}
