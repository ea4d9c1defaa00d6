// Stand-in for the Drive REST service, under its shrunk name. A Drive service can't be reached
// here, so this is a small working one, held in memory by the running program: files and folders
// with ids, names, mime types, parents, app properties, content and order of modification.
// Listing evaluates the queries that the cloud-save code writes, and answers in pages of two.
// An unknown id, parent or page token, or a query it cannot read, is an IOException.
package com.google.a.b.a;

import com.google.a.a.b.a.e;
import com.google.a.a.b.f;
import com.google.a.a.c.c;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A working in-memory Drive files service. Every file lives in one static map, shared by all
 * service objects until the process ends. Ids come from a counter, and modification order is a
 * tick counter rather than timestamps. The builder's transport, JSON factory, credential and
 * application name are all ignored.
 */
public class a_2
{
    private static final String FOLDER = "application/vnd.google-apps.folder";
    private static final String ROOT = "root";
    /**
     * Drive's default page size is 100, while here a list returns at most two files per page. This
     * makes paging code run through several pages.
     */
    private static final int PAGE_SIZE = 2;

    private static final class Stored
    {
        com.google.a.b.a.a.a_2 metadata;
        byte[] content;
        long modified;
    }

    private static final Map<String, Stored> store = new LinkedHashMap<>();
    private static long clock;
    private static long lastId;

    /** The service's builder. */
    public static final class a_3
    {
        public a_3( e transport, c jsonFactory, com.google.a.a.a.a.a.b.a.a_2 credential )
        {
        }

        public a_3 h( String applicationName )
        {
            return this;
        }

        public a_2 a()
        {
            return new a_2();
        }
    }

    /** The files resource. */
    public Files i()
    {
        return new Files();
    }

    public abstract static class Request<T>
    {
        /** Runs the request. */
        public abstract T h() throws IOException;
    }

    public final class Files
    {
        public ListRequest a()
        {
            return new ListRequest();
        }

        public Request<com.google.a.b.a.a.a_2> a( com.google.a.b.a.a.a_2 metadata )
        {
            return a( metadata, null );
        }

        public Request<com.google.a.b.a.a.a_2> a( final com.google.a.b.a.a.a_2 metadata, final f content )
        {
            return new Request<com.google.a.b.a.a.a_2>()
            {
                @Override
                public com.google.a.b.a.a.a_2 h() throws IOException
                {
                    // Content is read from the file at once. A create without content stores an
                    // empty byte array.
                    return create( metadata, content == null ? new byte[0] : java.nio.file.Files.readAllBytes( content.getFile().toPath() ) );
                }
            };
        }

        /** Deletes a file, or a folder with all that it holds. */
        public Request<Void> a( final String fileId )
        {
            // The file and everything under it are removed at once and for good. No trash is kept,
            // so a later "trashed = false" filter matches every stored file.
            return new Request<Void>()
            {
                @Override
                public Void h() throws IOException
                {
                    synchronized ( store )
                    {
                        delete( find( fileId ) );
                    }
                    return null;
                }
            };
        }

        public UpdateRequest a( String fileId, com.google.a.b.a.a.a_2 metadata )
        {
            return new UpdateRequest( fileId, metadata );
        }

        public GetRequest b( String fileId )
        {
            return new GetRequest( fileId );
        }
    }

    public static final class ListRequest extends Request<com.google.a.b.a.a.b>
    {
        private boolean newestFirst;
        private String pageToken;
        private String query;

        /** Only the "drive" space is kept here. */
        public ListRequest f( String spaces )
        {
            return this;
        }

        public ListRequest c( String orderBy )
        {
            // Only "modifiedTime desc" is honoured. Any other orderBy leaves files in creation
            // order instead of sorting by that key.
            newestFirst = "modifiedTime desc".equals( orderBy );
            return this;
        }

        /** Every field is always given. */
        public ListRequest b( String fields )
        {
            return this;
        }

        public ListRequest d( String pageToken )
        {
            this.pageToken = pageToken;
            return this;
        }

        public ListRequest e( String query )
        {
            this.query = query;
            return this;
        }

        @Override
        public com.google.a.b.a.a.b h() throws IOException
        {
            Predicate<Stored> filter = new Query( query ).parse();
            int start;
            try
            {
                // Page tokens are plain decimal offsets into the match list, where Drive's tokens
                // are opaque. A token that is not a number fails as an IOException.
                start = pageToken == null ? 0 : Integer.parseInt( pageToken );
            }
            catch ( NumberFormatException e )
            {
                throw new IOException( "Invalid page token: " + pageToken );
            }

            List<Stored> matches = new ArrayList<>();
            synchronized ( store )
            {
                for ( Stored stored : store.values() )
                {
                    if ( filter.test( stored ) )
                        matches.add( stored );
                }
                if ( newestFirst )
                    matches.sort( ( x, y ) -> Long.compare( y.modified, x.modified ) );

                List<com.google.a.b.a.a.a_2> page = new ArrayList<>();
                int end = Math.min( start + PAGE_SIZE, matches.size() );
                for ( int i = start; i < end; i++ )
                    page.add( copy( matches.get( i ).metadata ) );
                return new com.google.a.b.a.a.b( page, end < matches.size() ? String.valueOf( end ) : null );
            }
        }
    }

    public static final class UpdateRequest extends Request<com.google.a.b.a.a.a_2>
    {
        private final String fileId;
        private final com.google.a.b.a.a.a_2 metadata;
        private String addParents;
        private String removeParents;

        UpdateRequest( String fileId, com.google.a.b.a.a.a_2 metadata )
        {
            this.fileId = fileId;
            this.metadata = metadata;
        }

        public UpdateRequest b( String addParents )
        {
            this.addParents = addParents;
            return this;
        }

        public UpdateRequest c( String removeParents )
        {
            this.removeParents = removeParents;
            return this;
        }

        @Override
        public com.google.a.b.a.a.a_2 h() throws IOException
        {
            synchronized ( store )
            {
                Stored stored = find( fileId );
                List<String> parents = new ArrayList<>( stored.metadata.getParents() );
                if ( removeParents != null )
                    parents.removeAll( Arrays.asList( removeParents.split( "," ) ) );
                if ( addParents != null )
                {
                    for ( String parent : addParents.split( "," ) )
                    {
                        checkFolder( parent );
                        parents.add( parent );
                    }
                }

                if ( metadata.f() != null )
                    stored.metadata.b( metadata.f() );
                if ( metadata.getMimeType() != null )
                    stored.metadata.a( metadata.getMimeType() );
                if ( metadata.d() != null )
                {
                    Map<String, String> appProperties = stored.metadata.d() == null
                        ? new HashMap<String, String>() : stored.metadata.d();
                    // New keys are merged into the stored map. A key given with a null value is
                    // stored as null here, whereas Drive clears that property.
                    appProperties.putAll( metadata.d() );
                    stored.metadata.a( appProperties );
                }
                stored.metadata.a( parents );
                stored.modified = ++clock;
                return copy( stored.metadata );
            }
        }
    }

    public static final class GetRequest
    {
        private final String fileId;

        GetRequest( String fileId )
        {
            this.fileId = fileId;
        }

        /** Writes the file's content into out. */
        public void a( OutputStream out ) throws IOException
        {
            byte[] content;
            synchronized ( store )
            {
                content = find( fileId ).content;
            }
            out.write( content );
        }
    }

    private static com.google.a.b.a.a.a_2 create( com.google.a.b.a.a.a_2 metadata, byte[] content ) throws IOException
    {
        synchronized ( store )
        {
            List<String> parents = metadata.getParents() == null
                ? Collections.singletonList( ROOT ) : metadata.getParents();
            for ( String parent : parents )
                checkFolder( parent );

            Stored stored = new Stored();
            stored.metadata = copy( metadata ).setId( String.valueOf( ++lastId ) ).a( parents );
            stored.content = content;
            stored.modified = ++clock;
            store.put( stored.metadata.e(), stored );
            return copy( stored.metadata );
        }
    }

    private static void delete( Stored stored )
    {
        String id = stored.metadata.e();
        store.remove( id );
        for ( Stored child : new ArrayList<>( store.values() ) )
        {
            if ( child.metadata.getParents().contains( id ) && store.containsKey( child.metadata.e() ) )
                delete( child );
        }
    }

    private static Stored find( String fileId ) throws IOException
    {
        Stored stored = store.get( fileId );
        if ( stored == null )
            throw new IOException( "File not found: " + fileId );
        return stored;
    }

    private static void checkFolder( String folderId ) throws IOException
    {
        if ( !ROOT.equals( folderId ) && !FOLDER.equals( find( folderId ).metadata.getMimeType() ) )
            throw new IOException( "Not a folder: " + folderId );
    }

    private static com.google.a.b.a.a.a_2 copy( com.google.a.b.a.a.a_2 metadata )
    {
        return new com.google.a.b.a.a.a_2()
            .setId( metadata.e() )
            .b( metadata.f() )
            .a( metadata.getMimeType() )
            .a( metadata.getParents() )
            .a( metadata.d() );
    }

    /**
     * Reads the query forms the cloud-save code writes: name = '…', mimeType = '…',
     * appProperties has { key='…' and value='…' }, trashed = false and '…' in parents, in
     * parentheses and joined by and. Quoted values escape a quote or a backslash with a backslash.
     */
    private static final class Query
    {
        /**
         * Only the query forms listed above can be read. Any other Drive query syntax, such as
         * other operators or fields, fails as an IOException.
         */
        private static final Pattern TOKEN = Pattern.compile( "\\s*('(?:[^'\\\\]|\\\\.)*'|\\w+|[(){}=])\\s*" );

        private final String text;
        private final List<String> tokens = new ArrayList<>();
        private int next;

        Query( String text )
        {
            this.text = text;
        }

        Predicate<Stored> parse() throws IOException
        {
            Matcher matcher = TOKEN.matcher( text );
            for ( int at = 0; at < text.length(); at = matcher.end() )
            {
                if ( !matcher.find( at ) || matcher.start() != at )
                    throw invalid();
                tokens.add( matcher.group( 1 ) );
            }

            Predicate<Stored> filter = conjunction();
            if ( next != tokens.size() )
                throw invalid();
            return filter;
        }

        private Predicate<Stored> conjunction() throws IOException
        {
            Predicate<Stored> filter = term();
            while ( next < tokens.size() && tokens.get( next ).equals( "and" ) )
            {
                next++;
                filter = filter.and( term() );
            }
            return filter;
        }

        private Predicate<Stored> term() throws IOException
        {
            switch ( take() )
            {
            case "(":
            {
                Predicate<Stored> filter = conjunction();
                expect( ")" );
                return filter;
            }
            case "name":
            {
                expect( "=" );
                String name = string();
                return stored -> name.equals( stored.metadata.f() );
            }
            case "mimeType":
            {
                expect( "=" );
                String mimeType = string();
                return stored -> mimeType.equals( stored.metadata.getMimeType() );
            }
            case "trashed":
                // A deleted file is gone at once, so nothing here is in the trash.
                expect( "=" );
                expect( "false" );
                return stored -> true;
            case "appProperties":
            {
                expect( "has" );
                expect( "{" );
                expect( "key" );
                expect( "=" );
                String key = string();
                expect( "and" );
                expect( "value" );
                expect( "=" );
                String value = string();
                expect( "}" );
                return stored -> stored.metadata.d() != null && value.equals( stored.metadata.d().get( key ) );
            }
            default:
            {
                next--;
                String parent = string();
                expect( "in" );
                expect( "parents" );
                return stored -> stored.metadata.getParents().contains( parent );
            }
            }
        }

        private String take() throws IOException
        {
            if ( next >= tokens.size() )
                throw invalid();
            return tokens.get( next++ );
        }

        private void expect( String token ) throws IOException
        {
            if ( !take().equals( token ) )
                throw invalid();
        }

        private String string() throws IOException
        {
            String token = take();
            if ( !token.startsWith( "'" ) )
                throw invalid();
            return token.substring( 1, token.length() - 1 ).replaceAll( "\\\\(.)", "$1" );
        }

        private IOException invalid()
        {
            return new IOException( "Invalid query: " + text );
        }
    }
}
