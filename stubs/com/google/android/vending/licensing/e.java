// Stand-in for the licensing library's checker callback, under its shrunk name.
package com.google.android.vending.licensing;

public interface e
{
    /** The licence allows the app. */
    void a( int reason );

    /** The licence does not allow the app. */
    void b( int reason );

    /** The check failed. */
    void c( int reason );
}
