/*
 * Exercises the Drive-backed save storage reached through DriveApi.getInstance under Robolectric.
 * Before each test, an account of type com.google is added and instance 2 must report itself
 * authorised. Helpers then create folders and saves with content from temporary files, and wait on
 * the returned tasks by polling. The tests cover authorisation, resolving and merging same-named
 * folders, filtered listing order, and replacing, moving and deleting saves. Two shadows force
 * listing or update failures to show that duplicate folders are then kept.
 */
package com.belrebex.framework.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.belrebex.framework.FeralGameActivity;
import com.google.a.b.a.a_2;
import com.google.android.gms.d.g;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith( RobolectricTestRunner.class )
public class DriveCloudProviderTest
{
    /**
     * Reports sign-in as disabled, for the last check in the authorisation test.
     */
    public static class SignInDisabledActivity extends FeralGameActivity
    {
        @Override
        public boolean isGoogleSignInEnabled()
        {
            return false;
        }
    }

    /** The Drive stand-in with every listing of files failing; folders are still listed. */
    @Implements( a_2.ListRequest.class )
    public static class FailingFileListing
    {
        @RealObject
        private a_2.ListRequest request;

        /**
         * Throws from h() on any request whose query lacks "mimeType", and lets every other
         * request run as usual.
         */
        @Implementation
        protected com.google.a.b.a.a.b h() throws IOException
        {
            // The reflector reads the private query field and, through @Direct, calls the original
            // h(). Calling request.h() here would re-enter this shadow.
            ListRequestReflector direct = reflector( ListRequestReflector.class, request );
            if ( !direct.getQuery().contains( "mimeType" ) )
                throw new IOException( "listing failed" );
            return direct.h();
        }
    }

    @ForType( a_2.ListRequest.class )
    interface ListRequestReflector
    {
        @Accessor( "query" )
        String getQuery();

        @Direct
        com.google.a.b.a.a.b h() throws IOException;
    }

    /** The Drive stand-in refusing every update, so no file can be moved. */
    @Implements( a_2.UpdateRequest.class )
    public static class RefusedUpdate
    {
        @Implementation
        protected com.google.a.b.a.a.a_2 h() throws IOException
        {
            throw new IOException( "update refused" );
        }
    }

    /**
     * TemporaryFolder gives each test a fresh directory for its content files and deletes it
     * afterwards.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private FeralGameActivity activity;
    private DriveApi drive;

    @Before
    public void signIn()
    {
        activity = Robolectric.buildActivity( FeralGameActivity.class ).setup().get();
        // The account is added after setup(), and instance 2 must still report itself authorised.
        shadowOf( AccountManager.get( activity ) ).addAccount( new Account( "player@example.com", "com.google" ) );
        drive = DriveApi.getInstance( 2, activity );
        assertTrue( drive.isAuthorized() );
    }

    private static <T> T await( g<T> task ) throws Exception
    {
        // Polls every 5 ms for up to 10 seconds, until a() is true or d() is non-null. A non-null
        // d() is rethrown; otherwise c() is returned.
        long deadline = System.currentTimeMillis() + 10000;
        while ( !task.a() && task.d() == null )
        {
            assertTrue( "task did not complete", System.currentTimeMillis() < deadline );
            Thread.sleep( 5 );
        }
        if ( task.d() != null )
            throw task.d();
        return task.c();
    }

    private DriveApi.DriveFolder folder( String name ) throws Exception
    {
        // With a null parent, resolve() finds an existing folder of that name or creates one. Its
        // parent is the root that the tests list from.
        DriveApi.DriveFolder folder = drive.createFolder( null, name );
        await( folder.resolve() );
        return folder;
    }

    private DriveApi.FileProvider content( String text ) throws IOException
    {
        final File file = temp.newFile();
        Files.write( file.toPath(), text.getBytes( StandardCharsets.UTF_8 ) );
        // The provider hands back the same temporary file each time it is asked.
        return () -> file;
    }

    private DriveApi.DriveFile write( DriveApi.DriveFolder folder, String name, String etag, String saveType, String text ) throws IOException
    {
        // The tests expect getId() to return name, getName() to return etag, and getMd5() to
        // return saveType for a save made here.
        DriveApi.DriveFile file = drive.createFile( folder, name, etag, saveType );
        file.replaceContent( content( text ) );
        return file;
    }

    private static List<String> names( List<DriveApi.DriveFile> files )
    {
        List<String> names = new ArrayList<>();
        for ( DriveApi.DriveFile file : files )
            names.add( file.getId() );
        return names;
    }

    /**
     * The download writes into a byte buffer, which is then decoded as UTF-8.
     */
    private static String read( DriveApi.DriveFile file ) throws Exception
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        await( file.download( () -> out ) );
        return out.toString( "UTF-8" );
    }

    @Test
    public void authorisesOnlyASignedInAccountWithSignInEnabled()
    {
        AccountManager accounts = AccountManager.get( activity );
        // With no accounts, a new instance is unauthorised, and that same instance turns
        // authorised once an account is added.
        shadowOf( accounts ).removeAllAccounts();
        DriveApi signedOut = DriveApi.getInstance( 0, activity );
        assertFalse( signedOut.isAuthorized() );
        shadowOf( accounts ).addAccount( new Account( "player@example.com", "com.google" ) );
        assertTrue( "a later sign-in is picked up", signedOut.isAuthorized() );

        assertTrue( DriveApi.getInstance( 1, activity ) instanceof DriveCloudProvider );
        assertNull( DriveApi.getInstance( 3, activity ) );

        // This activity is built without setup(), so onCreate never runs. It is expected to be
        // unauthorised even though an account is present.
        FeralGameActivity disabled = Robolectric.buildActivity( SignInDisabledActivity.class ).get();
        assertFalse( DriveApi.getInstance( 2, disabled ).isAuthorized() );
    }

    @Test
    public void resolveCreatesFindsAndMergesFolders() throws Exception
    {
        DriveApi.DriveFolder saves = folder( "Saves" );
        assertTrue( saves.exists() );
        DriveApi.DriveFolder root = saves.parent;
        String id = ( (DriveCloudProvider.DriveFolder)saves ).folderId;

        // Resolving the same name again returns the folder already made, leaving one folder of
        // that name.
        assertEquals( id, ( (DriveCloudProvider.DriveFolder)folder( "Saves" ) ).folderId );
        assertEquals( 1, await( root.listFolders( "Saves" ) ).size() );

        // A second folder of that name, with a save of its own.
        DriveApi.DriveFolder duplicate = drive.createFolder( root, "Saves" );
        await( duplicate.create() );
        write( saves, "first", "e1", "v1", "1" );
        write( duplicate, "second", "e2", "v1", "2" );
        await( duplicate.listFiles( null, null ) );

        // Resolving now merges the two. One Saves folder is left, it is the one returned, and it
        // holds both saves.
        DriveApi.DriveFolder merged = folder( "Saves" );
        List<DriveApi.DriveFolder> left = await( root.listFolders( "Saves" ) );
        assertEquals( 1, left.size() );
        assertEquals( ( (DriveCloudProvider.DriveFolder)merged ).folderId, ( (DriveCloudProvider.DriveFolder)left.get( 0 ) ).folderId );
        List<String> files = names( await( merged.listFiles( null, null ) ) );
        assertTrue( files.contains( "first" ) && files.contains( "second" ) );
    }

    private void assertUnmergedDuplicatesStay( String name ) throws Exception
    {
        DriveApi.DriveFolder first = folder( name );
        DriveApi.DriveFolder root = first.parent;
        DriveApi.DriveFolder second = drive.createFolder( root, name );
        await( second.create() );
        DriveApi.DriveFile one = write( first, "one", "e1", "v1", "1" );
        DriveApi.DriveFile two = write( second, "two", "e2", "v1", "2" );

        // The resolved folder is discarded; only the effect of the merge attempt on the two
        // folders is checked.
        folder( name );
        assertEquals( 2, await( root.listFolders( name ) ).size() );
        assertEquals( "1", read( one ) );
        assertEquals( "2", read( two ) );
    }

    @Test
    @Config( shadows = FailingFileListing.class )
    public void keepsDuplicatesWhoseFilesCannotBeListed() throws Exception
    {
        assertUnmergedDuplicatesStay( "Unlisted" );
    }

    @Test
    @Config( shadows = RefusedUpdate.class )
    public void keepsDuplicatesWhoseSavesCannotBeMoved() throws Exception
    {
        assertUnmergedDuplicatesStay( "Unmoved" );
    }

    @Test
    public void listsSavesByTypeAndNameNewestFirstAcrossPages() throws Exception
    {
        DriveApi.DriveFolder folder = folder( "Listing" );
        // The apostrophe and backslash in this name must still match exactly one save when listing
        // by name below.
        write( folder, "it's \\ mine", "etag-1", "v2", "one" );
        // This save has type v1, so the v2 filter leaves it out.
        write( folder, "other type", "etag-2", "v1", "two" );
        write( folder, "b", "etag-3", "v2", "three" );
        write( folder, "c", "etag-4", "v2", "four" );

        List<DriveApi.DriveFile> byType = await( folder.listFiles( "v2", null ) );
        // Newest first: the three v2 saves come back in the reverse of their write order.
        assertEquals( List.of( "c", "b", "it's \\ mine" ), names( byType ) );

        List<DriveApi.DriveFile> byName = await( folder.listFiles( null, "it's \\ mine" ) );
        assertEquals( 1, byName.size() );
        DriveApi.DriveFile save = byName.get( 0 );
        assertEquals( "it's \\ mine", save.getId() );
        assertEquals( "etag-1", save.getName() );
        assertEquals( "v2", save.getMd5() );
        assertEquals( "one", read( save ) );
    }

    @Test
    public void replacesMovesAndDeletesSaves() throws Exception
    {
        DriveApi.DriveFolder folder = folder( "Slots" );
        DriveApi.DriveFolder archive = folder( "Archive" );
        write( folder, "slot", "etag-1", "v2", "old" );
        DriveApi.DriveFile save = await( folder.listFiles( null, "slot" ) ).get( 0 );
        String oldId = ( (DriveCloudProvider.DriveFile)save ).fileId;

        // upload() on an existing save still leaves one save listed under that name, now with the
        // new content.
        save.upload( content( "new" ) );
        List<DriveApi.DriveFile> listed = await( folder.listFiles( null, "slot" ) );
        assertEquals( 1, listed.size() );
        assertEquals( "new", read( listed.get( 0 ) ) );
        // The listed save and the object used for the upload share a fileId that differs from the
        // old one. So the upload moves this object onto a new file id.
        assertEquals( ( (DriveCloudProvider.DriveFile)save ).fileId, ( (DriveCloudProvider.DriveFile)listed.get( 0 ) ).fileId );
        assertFalse( oldId.equals( ( (DriveCloudProvider.DriveFile)save ).fileId ) );

        await( save.moveTo( archive ) );
        // After the move, the source folder lists nothing and the archive lists only the save.
        assertTrue( await( folder.listFiles( null, null ) ).isEmpty() );
        assertEquals( List.of( "slot" ), names( await( archive.listFiles( null, null ) ) ) );

        // delete() is not awaited, yet the next listing already finds the archive empty.
        save.delete();
        assertTrue( await( archive.listFiles( null, null ) ).isEmpty() );

        DriveApi.DriveFile fresh = drive.createFile( folder, "fresh", "etag-2", "v2" );
        // A save made with createFile can also be given its first content through upload().
        fresh.upload( content( "first" ) );
        assertEquals( "first", read( fresh ) );
    }
}
