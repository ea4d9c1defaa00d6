// Stand-in for the Tasks API's continuation, under its shrunk name.
package com.google.android.gms.d;

public interface a<T, R>
{
    R a( g<T> task );
}
