// Stand-in for the HTTP client's file content, under its shrunk name: a content type and the file
// whose bytes are sent.
package com.google.a.a.b;

import java.io.File;

public class f
{
    private final String type;
    private final File file;

    public f( String type, File file )
    {
        this.type = type;
        this.file = file;
    }

    public File getFile()
    {
        return file;
    }
}
