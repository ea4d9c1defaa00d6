// Stand-in for the Drive file list, under its shrunk name: one page of files and the token of the
// next page.
package com.google.a.b.a.a;

import java.util.List;

public class b
{
    private final List<a_2> files;
    private final String nextPageToken;

    public b( List<a_2> files, String nextPageToken )
    {
        this.files = files;
        this.nextPageToken = nextPageToken;
    }

    public List<a_2> d()
    {
        return files;
    }

    public String e()
    {
        return nextPageToken;
    }
}
