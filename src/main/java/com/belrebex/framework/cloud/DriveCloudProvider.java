/*
 * Implements DriveApi's folders and files on a Google Drive client that isAuthorized() builds
 * lazily, only after the signed-in account passes the drive.file scope check. Each folder or file
 * holds a Drive id (folderId, fileId) that stays null until create, upload, replaceContent or a
 * listing fills it in, and folders without an id refuse to list. Drive requests run inside
 * Callables that are handed, together with one single-thread executor, to j.a, and those Callables
 * write the returned ids back into the objects. Every such request goes through driveService,
 * which only isAuthorized() sets, so authorization has to succeed before any folder or file call.
 */
package com.belrebex.framework.cloud;

import android.util.ArrayMap;

import com.belrebex.framework.FeralGameActivity;
import com.google.a.a.b.a.e;
import com.google.a.a.b.f;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.d.g;
import com.google.android.gms.d.j;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

final class DriveCloudProvider extends DriveApi
{
    /**
     * One JSON factory for all instances; it is passed to the service builder in
     * createDriveService.
     */
    private static final com.google.a.a.c.c jsonFactory = com.google.a.a.c.a.a_2.a();

    /**
     * Created as a single-thread executor in the constructor and passed to j.a with the Callables
     * of every folder and file method except findRoot.
     */
    private final Executor executor;
    /**
     * Null until isAuthorized() builds it; a null result from createDriveService leaves it null,
     * and the build is tried again on the next isAuthorized() call.
     */
    private com.google.a.b.a.a_2 driveService;

    /**
     * Called by forEachFile once per listed file; an IOException thrown here stops the listing and
     * leaves forEachFile.
     */
    private interface FileVisitor
    {
        void visit( com.google.a.b.a.a.a_2 file ) throws IOException;
    }

    // Escapes a value for use inside a quoted Drive query string.
    private static String escapeQueryValue( String value )
    {
        // Backslashes are doubled first so the backslash added before each quote is not doubled
        // again: it's becomes it\'s, while the reverse order would give it\\'s and end the quoted
        // value early.
        return value.replace( "\\", "\\\\" ).replace( "'", "\\'" );
    }

    /**
     * A null folderId means the folder is not on Drive yet; exists(), listFolders and listFiles
     * all check it.
     */
    public final class DriveFolder extends DriveApi.DriveFolder
    {
        String folderId;

        DriveFolder( DriveApi.DriveFolder folder, String folderName )
        {
            super( folder, folderName );
            folderId = null;
        }

        DriveFolder( String fileId, DriveApi.DriveFolder folder, String folderName )
        {
            super( folder, folderName );
            folderId = fileId;
        }

        /**
         * Wraps each filter in parentheses and joins them with "and", then limits the query to
         * children of folderId that are not trashed, and pages through the results. Example:
         * filters ["name = 'Saves'"] with folderId abc give (name = 'Saves') and (trashed = false)
         * and ('abc' in parents); an empty list gives only the last two clauses.
         */
        private void forEachFile(
            final List<String> filters,
            final String fields,
            final FileVisitor fileVisitor ) throws IOException
        {
            String driveQuery = "";
            for ( String driveFilter : filters )
            {
                driveQuery = driveQuery + "(" + driveFilter + ") and ";
            }

            driveQuery = driveQuery + "(trashed = false) and ('" + folderId + "' in parents)";

            // Starts null so the first page is requested without a token; the loop ends when
            // fileList.e() returns null.
            String nextPageToken = null;
            do
            {
                com.google.a.b.a.a.b fileList = driveService.i().a()
                    .f( "drive" )
                    .c( "modifiedTime desc" )
                    .b( fields )
                    .d( nextPageToken)
                    .e( driveQuery )
                    .h();

                List<com.google.a.b.a.a.a_2> listedFiles = fileList.d();
                // A page with no file list counts as empty, and paging still goes on.
                if (listedFiles != null) {
                    for (com.google.a.b.a.a.a_2 fileMetadata : listedFiles) {
                        fileVisitor.visit( fileMetadata );
                    }
                }
                nextPageToken = fileList.e();
            }
            while ( nextPageToken != null );
        }

        /**
         * Builds metadata with the folder name and the Drive folder MIME type, adds the parent's
         * folderId as the only parent when a parent is set, and stores the returned id in
         * folderId. The parent must be a DriveCloudProvider.DriveFolder, or the cast throws. If an
         * IOException is thrown, folderId keeps its old value, and the Callable returns null
         * either way.
         */
        @Override
        final g<Void> create()
        {
            return j.a( executor, new Callable<Void>()
            {
                public final Void call()
                {
                    com.google.a.b.a.a.a_2 folderMetadata = new com.google.a.b.a.a.a_2();
                    folderMetadata.b( name );
                    folderMetadata.a( "application/vnd.google-apps.folder" );

                    // A folder without a parent is sent with no parents list.
                    if ( parent != null )
                    {
                        ArrayList<String> parents = new ArrayList<>();
                        parents.add( ((DriveFolder)parent).folderId );
                        folderMetadata.a( parents );
                    }

                    try
                    {
                        com.google.a.b.a.a.a_2 metadataResult =
                            driveService.i().a( folderMetadata ).h();

                        // A null result becomes an IOException so it goes through the same catch,
                        // which leaves folderId unchanged.
                        if ( metadataResult == null )
                        {
                            throw new IOException( "Folder creation returned null" );
                        }

                        folderId = metadataResult.e();
                    }
                    catch ( IOException e )
                    {
                    }

                    return null;
                }
            });
        }

        /**
         * Returns null at once, with no task, for a folder that has no id. Otherwise it matches
         * subfolders by exact name, or all subfolders if no name is given, and wraps each one as a
         * child of this folder. An IOException makes the Callable return null instead of a list.
         */
        @Override
        final g<ArrayList<DriveApi.DriveFolder>> listFolders( final String folderName )
        {
            // Subdirectories so this must be an existing folder
            if ( folderId == null )
            {
                return null;
            }

            final List<String> filters = new ArrayList<>();
            // A null or empty name adds no name clause, so only the MIME type filter applies.
            if ( folderName != null && !folderName.isEmpty() )
            {
                filters.add( "name = '" + escapeQueryValue( folderName ) + "'" );
            }

            filters.add( "mimeType = 'application/vnd.google-apps.folder'" );

            return j.a( executor, new Callable<ArrayList<DriveApi.DriveFolder>>()
            {
                public final ArrayList<DriveApi.DriveFolder> call()
                {
                    try
                    {
                        final ArrayList<DriveApi.DriveFolder> folders = new ArrayList<>();

                        forEachFile(
                            filters,
                            "files(id,name,appProperties)",
                            new FileVisitor()
                        {
                            public final void visit( com.google.a.b.a.a.a_2 file ) throws IOException
                            {
                                DriveFolder folder = new DriveFolder(
                                    file.e(),
                                    DriveFolder.this,
                                    file.f() );

                                folders.add( folder );
                            }
                        });

                        return folders;
                    }
                    catch ( IOException e )
                    {
                        e.printStackTrace();
                    }

                    return null;
                }
            });
        }

        /**
         * Like listFolders, this returns null at once without an id. saveVersion is matched
         * against the SAVE_TYPE app property and saveName against the exact name. With neither set
         * there is no MIME filter, so subfolders are listed as files too. An IOException makes the
         * Callable return null.
         */
        @Override
        public final g<ArrayList<DriveApi.DriveFile>> listFiles(
            final String saveVersion, final String saveName )
        {
            // Subdirectories so this must be an existing folder
            if ( folderId == null )
            {
                return null;
            }

            final List<String> filters = new ArrayList<>();
            if ( saveVersion != null && !saveVersion.isEmpty() )
            {
                String saveTypeFilter =
                    "appProperties has { key='SAVE_TYPE' and value='" +
                    escapeQueryValue( saveVersion ) + "'}";

                filters.add( saveTypeFilter );
            }

            if ( saveName != null && !saveName.isEmpty() )
            {
                filters.add( "name = '" + escapeQueryValue( saveName ) + "'" );
            }

            return j.a( executor, new Callable<ArrayList<DriveApi.DriveFile>>()
            {
                public final ArrayList<DriveApi.DriveFile> call()
                {
                    try
                    {
                        final ArrayList<DriveApi.DriveFile> files = new ArrayList<>();

                        forEachFile(
                            filters,
                            "files(id,name,appProperties)",
                            new FileVisitor()
                        {
                            public final void visit( com.google.a.b.a.a.a_2 file ) throws IOException
                            {
                                // The ETAG and SAVE_TYPE entries of file.d() fill the
                                // constructor's md5 and saveVersion slots.
                                DriveFile driveFile = new DriveFile(
                                    file.e(),
                                    DriveFolder.this,
                                    file.f(),
                                    file.d().get( "ETAG" ),
                                    file.d().get( "SAVE_TYPE" ) );

                                files.add( driveFile );
                            }
                        });

                        return files;
                    }
                    catch ( IOException e )
                    {
                    }

                    return null;
                }
            });
        }

        /**
         * Copies id, name and parent from another folder, which must be a
         * DriveCloudProvider.DriveFolder or the cast throws ClassCastException.
         */
        @Override
        final void setFolder( DriveApi.DriveFolder _folder )
        {
            DriveFolder folder = (DriveFolder)_folder;
            folderId = folder.folderId;
            name = folder.name;
            parent = folder.parent;
        }

        /**
         * The result of j.a is dropped, so callers get no task to wait on, and an error is only
         * printed.
         */
        @Override
        final void delete()
        {
            j.a( executor, new Callable<Void>()
            {
                public final Void call()
                {
                    try
                    {
                        driveService.i().a( folderId ).h();
                    }
                    catch ( IOException e )
                    {
                        e.printStackTrace();
                    }

                    return null;
                }
            });
        }

        /**
         * The only folder call made without the executor. It yields a DriveFolder with the id
         * root, no parent and an empty name, which serves as the starting point for listing.
         */
        @Override
        final g<DriveApi.DriveFolder> findRoot()
        {
            return j.a( new Callable<DriveApi.DriveFolder>()
            {
                public final DriveApi.DriveFolder call()
                {
                    return new DriveFolder( "root", null, "" );
                }
            });
        }

        @Override
        public final boolean exists()
        {
            // A null id and an empty id both count as missing.
            return ( folderId != null ) && !folderId.isEmpty();
        }
    }

    /**
     * fileId is null until a listing, upload or replaceContent sets it; moveTo, download and
     * delete send whatever it holds when the Callable runs.
     */
    public final class DriveFile extends DriveApi.DriveFile
    {
        String fileId;

        DriveFile( DriveApi.DriveFolder folder, String name, String md5, String saveVersion )
        {
            super( folder, name, md5, saveVersion );
            fileId = null;
        }

        DriveFile( String fileId, DriveApi.DriveFolder folder, String name, String md5, String saveVersion )
        {
            super( folder, name, md5, saveVersion );
            this.fileId = fileId;
        }

        /**
         * moveTo passes false because the new and old folder ids go on the request separately;
         * upload and replaceContent pass true so the parent's folderId is sent as the only parent.
         */
        private com.google.a.b.a.a.a_2 buildMetadata( final boolean includeParent )
        {
            com.google.a.b.a.a.a_2 metadata = new com.google.a.b.a.a.a_2();

            ArrayMap<String, String> appProperties = new ArrayMap<>();
            appProperties.put( "ETAG", getName() );
            appProperties.put( "SAVE_TYPE", getMd5() );
            metadata.a( appProperties );

            metadata.b( id );

            if ( parent != null && includeParent )
            {
                ArrayList<String> parents = new ArrayList<>();
                parents.add( ((DriveFolder)parent).folderId );

                metadata.a( parents );
            }

            return metadata;
        }

        /**
         * parent changes at once, before the request runs, so later calls on this file already see
         * the new folder. If the request fails, parent goes back to the old folder and the task
         * fails.
         */
        @Override
        final g<Void> moveTo( final DriveApi.DriveFolder newFolder )
        {
            // Saved before parent is overwritten, because the request needs the old folder's id
            // and the catch restores it.
            final DriveApi.DriveFolder oldParent = parent;
            parent = newFolder;

            return j.a( executor, new Callable<Void>()
            {
                public final Void call() throws IOException
                {
                    com.google.a.b.a.a.a_2 metadata = buildMetadata( false );
                    com.google.a.b.a.a.a_2 metadataResult;

                    try
                    {
                        metadataResult = driveService
                            .i()
                            .a( fileId, metadata )
                            .b( ((DriveFolder)parent).folderId )
                            .c( ((DriveFolder)oldParent).folderId )
                            .h();

                        // The id returned by the update replaces fileId.
                        fileId = metadataResult.e();
                    }
                    catch ( IOException e )
                    {
                        e.printStackTrace();
                        parent = oldParent;
                        throw e;
                    }
                    return null;
                }
            });
        }

        @Override
        public final g<Void> download( final DriveApi.OutputStreamProvider streamProvider )
        {
            // The stream is opened on the calling thread, before the Callable is created; if this
            // throws, nothing is queued.
            final OutputStream outputStream = streamProvider.openOutputStream();

            return j.a( executor, new Callable<Void>()
            {
                public final Void call()
                {
                    // try-with-resources closes the stream after the transfer, also when it fails,
                    // so the provider's stream is owned and closed here.
                    try ( OutputStream stream = outputStream )
                    {
                        driveService.i().b( fileId ).a( stream );
                    }
                    catch ( IOException e )
                    {
                        e.printStackTrace();
                    }

                    return null;
                }
            });
        }

        @Override
        public final void delete()
        {
            j.a( executor, new Callable<Void>()
            {
                public final Void call()
                {
                    try
                    {
                        driveService.i().a( fileId ).h();
                    }
                    catch ( IOException e )
                    {
                        e.printStackTrace();
                    }

                    return null;
                }
            });
        }

        @Override
        public final void upload( final FileProvider fileProvider )
        {
            final com.google.a.b.a.a.a_2 metadata = buildMetadata( true );
            // getFile() and buildMetadata run now, on the calling thread, so later changes to the
            // file object do not reach this upload.
            final f mediaContent = new f( null, fileProvider.getFile() );

            j.a( executor, new Callable<Void>()
            {
                public final Void call()
                {
                    try
                    {
                        // The new file is created before the old one is deleted. If the create
                        // throws, the delete is never reached and fileId keeps the previous id.
                        // A file that was never uploaded has no old copy to delete.
                        com.google.a.b.a.a.a_2 metadataResult = driveService.i().a( metadata, mediaContent ).h();
                        if ( fileId != null )
                            driveService.i().a( fileId ).h();

                        // Set only after both requests succeed; if the delete throws, the new copy
                        // stays on Drive while fileId still holds the old id.
                        fileId = metadataResult.e();
                    }
                    catch ( IOException e )
                    {
                        e.printStackTrace();
                    }

                    return null;
                }
            });
        }

        /**
         * Sends the same metadata and media as upload in one create request, without removing the
         * copy under the previous fileId, then points fileId at the new copy.
         */
        @Override
        public final void replaceContent( final FileProvider fileProvider )
        {
            final com.google.a.b.a.a.a_2 metadata = buildMetadata(true);
            final f mediaContent = new f( null, fileProvider.getFile() );

            j.a( executor, new Callable<Void>()
            {
                public final Void call()
                {
                    try
                    {
                        com.google.a.b.a.a.a_2 metadataResult =
                            driveService.i().a( metadata, mediaContent ).h();

                        fileId = metadataResult.e();
                    }
                    catch ( IOException e )
                    {
                        e.printStackTrace();
                    }

                    return null;
                }
            });
        }
    }

    DriveCloudProvider( FeralGameActivity activity )
    {
        super( activity );
        executor = Executors.newSingleThreadExecutor();
        // Left null here; the first isAuthorized() call builds it.
        driveService = null;
    }

    /**
     * Returns null unless Google sign-in is enabled, the account from a_2.a(getActivity()) is
     * non-null, account.b() is non-null, account.c() is false, and a_2.a passes for the drive.file
     * scope. When all of these hold, it builds credentials for that single scope, binds them to
     * account.b(), and builds the service under the app's package name.
     */
    private com.google.a.b.a.a_2 createDriveService()
    {
        com.google.a.b.a.a_2 driveService = null;

        // Build a new authorized API client service.
        e transport = new e();

        GoogleSignInAccount account = com.google.android.gms.auth.api.signin.a_2
            .a( getActivity() );

        if ( getActivity().isGoogleSignInEnabled() &&
             account != null &&
             account.b() != null &&
             !account.c() )
        {
            if ( com.google.android.gms.auth.api.signin.a_2.a( account, new Scope( "https://www.googleapis.com/auth/drive.file" )) )
            {
                Collection<String> scopes = Collections.singleton("https://www.googleapis.com/auth/drive.file");

                com.google.a.a.a.a.a.b.a.a_2 credentials = com.google.a.a.a.a.a.b.a.a_2.a(
                    getActivity(),
                    scopes );

                credentials.a( account.b() );

                driveService = new com.google.a.b.a.a_2
                    .a_3( transport, jsonFactory, credentials)
                        .h( getActivity().getPackageName() )
                        .a();
            }
        }

        return driveService;
    }

    @Override
    public final DriveApi.DriveFolder createFolder( DriveApi.DriveFolder parent, String name )
    {
        return new DriveFolder( parent, name );
    }

    @Override
    public final DriveApi.DriveFile createFile( DriveApi.DriveFolder parent, String name, String md5, String saveVersion )
    {
        return new DriveFile( parent, name, md5, saveVersion );
    }

    /**
     * Builds the service lazily and keeps it once it is built. Example: if sign-in is enabled but
     * the scope is not granted, the service stays null and this returns false, and the next call
     * tries again. The sign-in flag is checked again on every call, so disabling sign-in makes
     * this return false even after a service exists.
     */
    @Override
    public final boolean isAuthorized()
    {
        if ( driveService == null )
        {
            driveService = createDriveService();
        }

        return getActivity().isGoogleSignInEnabled() && driveService != null;
    }
}
