// Stand-in for the Tasks API's failure listener, under its shrunk name.
package com.google.android.gms.d;

public interface d
{
    void a( Exception e );
}
