/*
 * Keeps the navigation bar hidden: every visibility change from the decor view is stored and a
 * check is posted two seconds later on the main looper, which reapplies the immersive flags and
 * posts itself again every two seconds while the stored flags still show the navigation bar.
 */
package com.belrebex.framework;

import android.os.Handler;
import android.view.View;

public final class ImmersiveModeController implements View.OnSystemUiVisibilityChangeListener
{
    private FeralGameActivity activity;
    private Handler handler;
    private Runnable hideRunnable;
    private int systemUiVisibility;

    ImmersiveModeController( FeralGameActivity activity )
    {
        this.activity = activity;

        systemUiVisibility = 0;

        handler = new Handler( this.activity.getMainLooper() );
        hideRunnable = new Runnable()
        {
            @Override
            public final void run()
            {
                if ( ( systemUiVisibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION ) == 0 )
                {
                    activity.getWindow().getDecorView().setSystemUiVisibility(
                        FeralGameActivity.getImmersiveUiFlags() );

                    handler.postDelayed( this, 2000 );
                }
            }
        };

        // Nothing starts the check loop until the first visibility change arrives through this
        // listener.
        activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener( this );
    }

    @Override
    public final void onSystemUiVisibilityChange( int newUiVisibility )
    {
        FeralGameActivity.onSystemUiVisibilityChanged( newUiVisibility );

        // Stored before posting so the delayed check reads the newest flags.
        systemUiVisibility = newUiVisibility;

        handler.postDelayed( hideRunnable, 2000 );
    }
}
