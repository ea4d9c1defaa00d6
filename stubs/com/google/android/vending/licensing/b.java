// Stand-in for the licensing library's expansion-file policy, under its shrunk name. It holds
// only what a licence response would give it: the expansion files' names and URLs. No licence
// server can be had here, so it stays empty.
package com.google.android.vending.licensing;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class b
{
    private final List<String> fileNames = new ArrayList<>();
    private final List<String> urls = new ArrayList<>();

    public b( Context context, a obfuscator )
    {
    }

    /** Forgets the expansion files. */
    public void b()
    {
        fileNames.clear();
        urls.clear();
    }

    /** The count of expansion files. */
    public int c()
    {
        return fileNames.size();
    }

    /** The name of expansion file i. */
    public String b( int i )
    {
        return fileNames.get( i );
    }

    /** The URL of expansion file i. */
    public String a( int i )
    {
        return urls.get( i );
    }
}
