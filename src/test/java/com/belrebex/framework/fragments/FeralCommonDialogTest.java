/*
 * Robolectric tests that drive FeralCommonDialog's static show methods on a real
 * FeralGameActivity, then check both what the built AlertDialog displays and what reaches the
 * Callback. A test shows a dialog and lets the main looper run. It then presses buttons, edits the
 * inflated views or reads their settings, and compares the entries that the shared callback
 * appended to results. An entry is {requestId, resultId, component values}. Whether the dialog
 * stays up after a result is decided by the callback's return value, which comes from keepOpen.
 */
package com.belrebex.framework.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.framework.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The Robolectric runner supplies an Android framework, so real views and dialogs are built and
 * main-looper tasks run only when a test idles the looper.
 */
@RunWith( RobolectricTestRunner.class )
public class FeralCommonDialogTest
{
    /**
     * A fresh activity is built before every test and hosts each dialog that test shows.
     */
    private FeralGameActivity activity;
    /**
     * Entries are appended in call order, so results.get( 0 ) is the first callback a test
     * triggered and results.size() counts the callbacks.
     */
    private final List<Object[]> results = new ArrayList<>();
    /**
     * Defaults to false, so a callback dismisses the dialog unless a test sets this to true first.
     */
    private boolean keepOpen;

    private final FeralCommonDialog.Callback callback = new FeralCommonDialog.Callback()
    {
        @Override
        public boolean onDialogResult( FeralCommonDialog dialog, int requestId, int resultId, Object[] componentObjects )
        {
            // The component values are stored as the same array the dialog passed, at index 2,
            // behind the request id at index 0 and the result id at index 1.
            results.add( new Object[] { requestId, resultId, componentObjects } );
            // The dialog code reads this return value: true keeps the dialog showing after a
            // button press, as checked in componentDialogHandsTheValuesToTheCallback.
            return keepOpen;
        }
    };

    @Before
    public void start()
    {
        // setup() takes the activity through create, start and resume, so it is visible and can
        // show dialogs.
        activity = Robolectric.buildActivity( FeralGameActivity.class ).setup().get();
    }

    /**
     * Returns the AlertDialog behind a FeralCommonDialog, once the dialog has had the chance to be
     * created.
     */
    private static AlertDialog shown( FeralCommonDialog dialog )
    {
        // Runs the tasks queued on the main looper before getDialog is read, so anything the show
        // call queued there has finished.
        shadowOf( Looper.getMainLooper() ).idle();
        return (AlertDialog)dialog.getDialog();
    }

    /**
     * Clicks one of the DialogInterface.BUTTON_* buttons of a shown dialog.
     */
    private static void press( AlertDialog dialog, int which )
    {
        dialog.getButton( which ).performClick();
        // Lets the click's queued work, such as the callback and the dismissal, run before the
        // caller asserts.
        shadowOf( Looper.getMainLooper() ).idle();
    }

    @Test
    public void messageDialogGivesOkAndCancel()
    {
        // The second argument to showDialog after the message is null here. The last two strings
        // become the positive and negative buttons.
        AlertDialog dialog = shown( FeralCommonDialog.showDialog( activity, callback, "Quit?", null, "OK", "Cancel" ) );
        assertEquals( "Quit?", shadowOf( dialog ).getMessage().toString() );
        press( dialog, DialogInterface.BUTTON_POSITIVE );
        // The positive button reports result id 1. The callback returns false, so the dialog is
        // dismissed.
        assertEquals( 1, results.get( 0 )[1] );
        assertFalse( dialog.isShowing() );

        dialog = shown( FeralCommonDialog.showDialog( activity, callback, "Quit?", null, "OK", "Cancel" ) );
        press( dialog, DialogInterface.BUTTON_NEGATIVE );
        // The negative button of a second dialog reports result id 2, stored as the second entry.
        assertEquals( 2, results.get( 1 )[1] );
    }

    private FeralCommonDialog.ComponentText text;
    private FeralCommonDialog.ComponentSpinner spinner;
    private FeralCommonDialog.ComponentCheckboxes switches;

    /**
     * Builds a dialog with four components: a text box preset to "Player", a spinner on its middle
     * option, two switches with values {false, true} and a progress bar at 0.5. The caller's
     * button titles and ids are passed through, and the request id is 7.
     */
    private FeralCommonDialog showComponents( String[] titles, int[] ids )
    {
        text = new FeralCommonDialog.ComponentText();
        text.mValue = "Player";
        text.mLabel = "Name";
        spinner = new FeralCommonDialog.ComponentSpinner();
        spinner.mOptions = new String[] { "Easy", "Normal", "Hard" };
        spinner.mValue = 1;
        switches = new FeralCommonDialog.ComponentCheckboxes();
        switches.mLabels = new String[] { "Music", "Sound" };
        switches.mIDs = new String[] { "music", "sound" };
        switches.mValues = new boolean[] { false, true };
        FeralCommonDialog.ComponentProgressBar progress = new FeralCommonDialog.ComponentProgressBar();
        progress.mPercent = 0.5f;
        return FeralCommonDialog.showComponentDialog( 7, activity, callback, "Options", "Choose", "https://example.com/help",
            titles, ids, new FeralCommonDialog.Component[] { text, spinner, switches, progress } );
    }

    @Test
    public void componentDialogHandsTheValuesToTheCallback()
    {
        keepOpen = true;
        // The empty middle title should leave its button hidden, as checked on the negative button
        // below. The third button, "Back", carries result id 0.
        FeralCommonDialog dlg = showComponents( new String[] { "Save", "", "Back" }, new int[] { 5, 6, 0 } );
        AlertDialog dialog = shown( dlg );
        assertEquals( "Options", shadowOf( dialog ).getTitle() );
        // The help link passed to showComponentDialog is expected to appear inside the dialog's
        // message.
        assertTrue( shadowOf( dialog ).getMessage().toString().contains( "https://example.com/help" ) );
        assertEquals( View.GONE, dialog.getButton( DialogInterface.BUTTON_NEGATIVE ).getVisibility() );

        View view = dlg.getCustomView();
        // mPercent 0.5 is expected to give progress 50, which points to a 0..1 fraction being
        // scaled by 100.
        assertEquals( 50, ( (ProgressBar)view.findViewById( R.id.progressBar ) ).getProgress() );
        ( (EditText)view.findViewById( R.id.editText ) ).setText( "Ada" );
        ( (Spinner)view.findViewById( R.id.selectionSpinner ) ).setSelection( 2 );
        GridView grid = (GridView)view.findViewById( R.id.gridSwitches );
        // Asks the grid's adapter for the view of the first switch. Checking that view is expected
        // to update the component's values, as the callback result below shows.
        Switch music = (Switch)grid.getAdapter().getView( 0, null, grid );
        music.setChecked( true );

        press( dialog, DialogInterface.BUTTON_POSITIVE );
        Object[] result = results.get( 0 );
        assertEquals( 7, result[0] );
        assertEquals( 5, result[1] );
        Object[] values = (Object[])result[2];
        assertEquals( "Ada", values[0] );
        assertEquals( 2, values[1] );
        assertArrayEquals( new boolean[] { true, true }, (boolean[])values[2] );
        // One value comes back per component, four in all, including one for the progress bar,
        // which this test does not inspect.
        assertEquals( 4, values.length );
        // keepOpen is true, so the Save press must leave the dialog up and ready for the next
        // press.
        assertTrue( "a Callback that returns true keeps the dialog open", dialog.isShowing() );

        press( dialog, DialogInterface.BUTTON_NEUTRAL );
        // Pressing the button with result id 0 closes the dialog without adding a result entry.
        assertEquals( "result 0 does not call back", 1, results.size() );
        assertFalse( dialog.isShowing() );
    }

    @Test
    public void spinnerWithNoOptionsGivesNoSelection()
    {
        FeralCommonDialog.ComponentSpinner empty = new FeralCommonDialog.ComponentSpinner();
        empty.mOptions = new String[0];
        AlertDialog dialog = shown( FeralCommonDialog.showComponentDialog( 2, activity, callback, null, null, null,
            new String[] { "OK" }, new int[] { 1 }, new FeralCommonDialog.Component[] { empty } ) );
        press( dialog, DialogInterface.BUTTON_POSITIVE );
        // With no options to select, the spinner's value is Spinner.INVALID_POSITION instead of an
        // index.
        assertEquals( Spinner.INVALID_POSITION, ( (Object[])results.get( 0 )[2] )[0] );
    }

    @Test
    public void selectableRowActsAsThePositiveButton()
    {
        FeralCommonDialog.ComponentCheckboxes rows = new FeralCommonDialog.ComponentCheckboxes();
        rows.mLabels = new String[] { "Slot 1", "Slot 2" };
        rows.mIDs = new String[] { "1", "2" };
        rows.mValues = new boolean[2];
        // With selection allowed, the checkbox component is shown as clickable text rows rather
        // than switches.
        rows.mTableItemsAllowSelection = true;
        FeralCommonDialog dlg = FeralCommonDialog.showComponentDialog( 3, activity, callback, "Load", null, null,
            new String[] { "Load" }, new int[] { 1 }, new FeralCommonDialog.Component[] { rows } );
        AlertDialog dialog = shown( dlg );

        GridView grid = (GridView)dlg.getCustomView().findViewById( R.id.gridSwitches );
        TextView row = (TextView)grid.getAdapter().getView( 1, null, grid );
        assertEquals( "Slot 2", row.getText().toString() );
        // Clicking a row is expected to act like the only button: result id 1, that row's value
        // set, and the dialog closed.
        row.performClick();
        shadowOf( Looper.getMainLooper() ).idle();

        assertEquals( 1, results.get( 0 )[1] );
        // Only the clicked second row becomes true, so the values read {false, true}.
        assertArrayEquals( new boolean[] { false, true }, (boolean[])( (Object[])results.get( 0 )[2] )[0] );
        assertFalse( dialog.isShowing() );
    }

    @Test
    public void textBoxFollowsTheKeyboardMode()
    {
        FeralCommonDialog.ComponentText pin = new FeralCommonDialog.ComponentText();
        // The test expects keyboard mode 5 to give a numeric password field with its cursor
        // hidden.
        pin.mKeyboardMode = 5;
        FeralCommonDialog.ComponentText notes = new FeralCommonDialog.ComponentText();
        // The test expects keyboard flag 1 to make an ordinary text field multi-line, with the
        // cursor still visible.
        notes.mKeyboardFlags = 1;
        FeralCommonDialog dlg = FeralCommonDialog.showComponentDialog( 1, activity, callback, null, null, null,
            new String[] { "OK" }, new int[] { 1 }, new FeralCommonDialog.Component[] { pin, notes } );
        shown( dlg );

        // The component's editText field holds the view created for it once the dialog is shown.
        EditText pinText = pin.editText;
        assertEquals( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, pinText.getInputType() );
        assertFalse( pinText.isCursorVisible() );
        EditText notesText = notes.editText;
        assertEquals( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, notesText.getInputType() );
        assertTrue( notesText.isCursorVisible() );
    }

    @Test
    public void progressDialogShowsAndMovesItsBar()
    {
        // The 0.42f passed here is expected to show as 42 on the bar. The "Stop" button is
        // expected to report result id 9, the last argument.
        FeralCommonDialog dlg = FeralCommonDialog.showProgressDialog( 4, activity, callback, 0.42f, "Saving", null, null, "Stop", 9 );
        AlertDialog dialog = shown( dlg );
        ProgressBar bar = (ProgressBar)dlg.getCustomView().findViewById( R.id.progressBar );
        assertFalse( bar.isIndeterminate() );
        assertEquals( 42, bar.getProgress() );

        // setProgress2 moves the existing bar: 0.9f shows as 90.
        dlg.setProgress2( 0.9f );
        assertEquals( 90, bar.getProgress() );

        press( dialog, DialogInterface.BUTTON_NEGATIVE );
        assertEquals( 9, results.get( 0 )[1] );

        // A negative progress such as -1f is expected to make the bar indeterminate. A null
        // callback is accepted.
        FeralCommonDialog waiting = FeralCommonDialog.showProgressDialog( 4, activity, null, -1f, "Saving", null, null, null, 0 );
        AlertDialog waitingDialog = shown( waiting );
        assertTrue( ( (ProgressBar)waiting.getCustomView().findViewById( R.id.progressBar ) ).isIndeterminate() );
        // With no title given for the negative button and result id 0, that button is hidden.
        assertEquals( View.GONE, waitingDialog.getButton( DialogInterface.BUTTON_NEGATIVE ).getVisibility() );
    }
}
