/*
 * Collects dialog content through setters and builds the AlertDialog from it in onCreateDialog. In
 * onStart, once the dialog is shown, each used button is rewired so a press goes only to the
 * subclass's onButtonClicked, with the button constant and result id of that slot. The setters
 * must be called before the fragment is shown, since both callbacks read the fields at that point.
 */
package com.belrebex.framework.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * An AlertDialog with a title, a message, a url shown as a link, a custom view and up to three
 * buttons: slot 1 is the positive button, 2 the negative and 3 the neutral. A press calls
 * onButtonClicked and does not dismiss the dialog by itself.
 */
public abstract class BaseDialog extends DialogFragment
{
    private static final int[] SLOT_BUTTONS = {
        DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL };

    private int requestId;
    private int result;
    private String title;
    private String message;
    private String url;
    private View customView;
    /**
     * These are three parallel arrays with one entry per slot. A null title means the slot gets no
     * button.
     */
    private final String[] buttonTitles = new String[3];
    private final int[] buttonResultIds = new int[3];
    private final boolean[] buttonEnabled = new boolean[3];

    public final void setRequestId( int requestId )
    {
        this.requestId = requestId;
    }

    public final int getRequestId()
    {
        return requestId;
    }

    public final void setTitle( String title )
    {
        this.title = title;
    }

    public final void setMessage( String message )
    {
        this.message = message;
    }

    public final void setUrl( String url )
    {
        this.url = url;
    }

    public final void setCustomView( View view )
    {
        customView = view;
    }

    public final View getCustomView()
    {
        return customView;
    }

    /**
     * slot must be 1 to 3, since anything else falls outside the arrays. Calling this again for a
     * slot replaces that slot.
     */
    public final void setButton( int slot, String title, int resultId, boolean enabled )
    {
        buttonTitles[slot - 1] = title;
        buttonResultIds[slot - 1] = resultId;
        buttonEnabled[slot - 1] = enabled;
    }

    public final void setResult( int resultId )
    {
        result = resultId;
    }

    protected abstract void onButtonClicked( int which, int resultId );

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState )
    {
        SpannableStringBuilder text = new SpannableStringBuilder();
        if ( message != null )
            text.append( message );
        // With message "Hi" and url "x", the text becomes "Hi\n\nx" and the link covers only
        // offsets 4 to 5. EXCLUSIVE_EXCLUSIVE keeps text added at either edge out of the link.
        if ( url != null && !url.isEmpty() )
        {
            if ( text.length() > 0 )
                text.append( "\n\n" );
            int start = text.length();
            text.append( url );
            text.setSpan( new URLSpan( url ), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
        }

        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() ).setTitle( title );
        // When both message and url are absent, no message is set and the dialog has no message
        // area.
        if ( text.length() > 0 )
            builder.setMessage( text );
        if ( customView != null )
            builder.setView( customView );
        AlertDialog dialog = builder.create();
        for ( int i = 0; i < 3; i++ )
        {
            if ( buttonTitles[i] != null )
                dialog.setButton( SLOT_BUTTONS[i], buttonTitles[i], (DialogInterface.OnClickListener)null );
        }
        return dialog;
    }

    /**
     * The buttons get their own listeners once the dialog shows, so that a press does not dismiss
     * it, and the message's link becomes clickable.
     */
    @Override
    public void onStart()
    {
        // super.onStart() shows the dialog, and AlertDialog only builds its button views at that
        // point, so the lookups below must come after it.
        super.onStart();
        AlertDialog dialog = (AlertDialog)getDialog();

        for ( int i = 0; i < 3; i++ )
        {
            if ( buttonTitles[i] == null )
                continue;

            final int which = SLOT_BUTTONS[i];
            final int resultId = buttonResultIds[i];
            Button button = dialog.getButton( which );
            button.setEnabled( buttonEnabled[i] );
            // Setting the Button's own listener bypasses AlertDialog's internal handler, which
            // would call a listener and then dismiss the dialog.
            button.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    onButtonClicked( which, resultId );
                }
            });
        }

        TextView messageView = dialog.findViewById( android.R.id.message );
        if ( messageView != null )
            messageView.setMovementMethod( LinkMovementMethod.getInstance() );
    }
}
