// Stand-in for the Drive file metadata, under its shrunk name: id, name, mime type, parents and
// app properties.
package com.google.a.b.a.a;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plain holder of file metadata whose list and map setters store copies, whereas the Drive
 * client's generated model stores the caller's list and map themselves.
 */
public class a_2
{
    private String id;
    private String name;
    private String mimeType;
    private List<String> parents;
    private Map<String, String> appProperties;

    public a_2 b( String name )
    {
        this.name = name;
        return this;
    }

    public a_2 a( String mimeType )
    {
        this.mimeType = mimeType;
        return this;
    }

    public a_2 a( List<String> parents )
    {
        this.parents = parents == null ? null : new ArrayList<>( parents );
        return this;
    }

    public a_2 a( Map<String, String> appProperties )
    {
        this.appProperties = appProperties == null ? null : new HashMap<>( appProperties );
        return this;
    }

    /** The metadata as text, for log messages. */
    public String c()
    {
        return "{id=" + id + ", name=" + name + ", mimeType=" + mimeType + ", parents=" + parents
            + ", appProperties=" + appProperties + "}";
    }

    public Map<String, String> d()
    {
        return appProperties;
    }

    public String e()
    {
        return id;
    }

    public String f()
    {
        return name;
    }

    public a_2 setId( String id )
    {
        this.id = id;
        return this;
    }

    public String getMimeType()
    {
        return mimeType;
    }

    public List<String> getParents()
    {
        return parents;
    }
}
