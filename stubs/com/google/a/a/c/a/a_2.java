// Stand-in for the default JSON factory's holder, under its shrunk name.
package com.google.a.a.c.a;

import com.google.a.a.c.c;

public final class a_2
{
    private static final c DEFAULT = new c();

    public static c a()
    {
        return DEFAULT;
    }
}
