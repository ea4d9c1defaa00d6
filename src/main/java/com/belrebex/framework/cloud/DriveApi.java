/*
 * Models a cloud drive as folders and files, and a factory picks the concrete provider from a
 * version number; remote operations return values of type g. A DriveFolder resolves itself through
 * its parent chain. A folder with no parent first looks up the root and adopts it as its parent,
 * then lists the parent's child folders that carry its name. It binds to the first match and
 * merges any further matches into it, or it creates itself when none are found. Subclasses supply
 * the remote listing, creation, moving and deletion, and reach the owning activity through
 * getActivity.
 */
package com.belrebex.framework.cloud;

import com.belrebex.framework.FeralGameActivity;
import com.google.android.gms.d.g;
import com.google.android.gms.d.j;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

public abstract class DriveApi
{
    /**
     * Versions 0, 1 and 2 all yield a DriveCloudProvider bound to the given activity, and any
     * other number yields null.
     */
    public static DriveApi getInstance(int drive_api_version, FeralGameActivity activity) {
        switch (drive_api_version)
        {
        case 0:
            return new DriveCloudProvider(activity);
        case 1:
        case 2:
            return new DriveCloudProvider(activity);
        default:
            return null;
        }
    }

    /**
     * Passed to upload and replaceContent to supply the local file.
     */
    public interface FileProvider
    {
        File getFile();
    }

    /**
     * Passed to download to supply the destination stream.
     */
    public interface OutputStreamProvider
    {
        OutputStream openOutputStream();
    }
    
    /**
     * Prefix for the exception message thrown when a duplicate folder cannot be listed.
     */
    private static String LOG_TAG = "[FERAL_DRIVE]";
    
    public abstract boolean isAuthorized();
    public abstract DriveFolder createFolder(DriveFolder parentFolder, String folderName);
    public abstract DriveFile createFile(DriveFolder parentFolder, String name, String md5, String saveVersion);
    /**
     * Package-private, so only subclasses in this package can construct it; the activity is kept
     * for getActivity.
     */
    DriveApi(FeralGameActivity activity) {
        m_parent = activity;
    }

    private FeralGameActivity m_parent;
    public final FeralGameActivity getActivity() {
        return m_parent;
    }

    /**
     * Keeps the first folder as the target and, for each later folder, lists all its files (null
     * name and md5 filters) and moves each one into the target, then adds a step that deletes the
     * later folders. The list must be non-empty, since index 0 is read first. With one element no
     * merge work is queued and nothing is deleted. Example: for [A, B, C], the files of B and C go
     * to A, then B and C are deleted.
     */
    private g<Void> deduplicateFolders(final ArrayList<DriveFolder> foldersToDeduplicate) {
        final DriveFolder target = foldersToDeduplicate.get(0);
        final ArrayList<g<Void>> mergeTasks = new ArrayList<g<Void>>();
        if (foldersToDeduplicate.size() > 1) {
            for (int i = 1 ; i < foldersToDeduplicate.size(); i++){
                g<Void> mergeTask = foldersToDeduplicate.get(i).listFiles(null, null).b(new com.google.android.gms.d.a<ArrayList<DriveFile>, g<Void>>() {
                    @Override
                    public g<Void> a(g<ArrayList<DriveFile>> task) {
                        ArrayList<g<Void>> filesToMergeTasks = new ArrayList<g<Void>>();
                        // A listing that failed or gave no list fails the chain for this
                        // duplicate, so the folder is not deleted.
                        if (task.a() && task.c() != null) {
                            for (DriveFile fileToMerge : task.c()) {
                                // The moves of one duplicate's files are collected so they can be
                                // passed together to j.a as this handler's result.
                                g<Void> mergeTask = fileToMerge.moveTo(target);
                                filesToMergeTasks.add(mergeTask);
                            }
                        } else {
                            throw new IllegalStateException(DriveApi.LOG_TAG + "Listing files of a duplicate failed");
                        }
                        return j.a(filesToMergeTasks);
                    }
                });
                mergeTask = mergeTask.a(new com.google.android.gms.d.d() {
                    @Override
                    public void a(Exception e) {
                        // Deduplication of folders failed. The duplicates are left on the drive.
                    }
                });
                mergeTasks.add(mergeTask);
            }
        }
        // Deleting the later folders is chained after the combined merge tasks, and runs only when
        // all of them succeeded. The kept folder at index 0 is never deleted.
        return j.a(mergeTasks).b(new com.google.android.gms.d.a<Void, g<Void>>() {
            @Override
            public g<Void> a(final g<Void> task) {
                return j.a(new Callable<Void>() {
                    @Override
                    public Void call() {
                        if (task.a())
                            for (int i = 1; i < foldersToDeduplicate.size(); i++)
                                foldersToDeduplicate.get(i).delete();
                        return null;
                    }
                });
            }
        });
    }

    /**
     * Holds a name and a parent, where a null parent marks a folder whose parent is found from the
     * root. The class is inner and non-static, so each instance belongs to a DriveApi and can call
     * deduplicateFolders.
     */
    public abstract class DriveFolder
    {
        DriveFolder parent;
        String name;

        DriveFolder(DriveFolder parentFolder, String folderName)
        {
            name = folderName;
            parent = parentFolder;
        }

        /**
         * Picks a lookup and a follow-up handler by whether the parent is set, then returns the
         * lookup's b with that handler. Without a parent, a root that is found becomes the parent
         * and resolve runs again, this time taking the listing branch. With a parent, the parent's
         * child folders with this name are listed. The first match is bound and any duplicates are
         * merged; otherwise create is returned.
         */
        public final g<Void> resolve() {
            // Declared raw so that one variable can hold either branch's different generic types.
            g findFolderTask;
            com.google.android.gms.d.a creationTaskFallback;
            if (parent == null) {
                findFolderTask = findRoot();
                creationTaskFallback = new com.google.android.gms.d.a<DriveFolder, g<Void>>() {
                    @Override
                    public g<Void> a(g<DriveFolder> task) {
                        if (task.a() && task.c() != null) {
                            // Setting parent before recursing is what sends the second call into
                            // the listing branch, and the parent stays set for later resolves.
                            parent = task.c();
                            return resolve();
                        }
                        // Root not reachable: nothing is created, and the chain ends.
                        return j.a(new Callable<Void>() {
                            @Override
                            public Void call() {
                                return null;
                            }
                        });
                    }
                };
            }
            else {
                findFolderTask = parent.listFolders(name);
                creationTaskFallback = new com.google.android.gms.d.a<ArrayList<DriveFolder>, g<Void>>() {
                    @Override
                    public g<Void> a(g<ArrayList<DriveFolder>> task) {
                        if (task.a() && task.c() != null && task.c().size() > 0) {
                            // The first match goes to setFolder, and deduplicateFolders also keeps
                            // index 0 as its target, so both refer to the same folder.
                            setFolder(task.c().get(0));
                            return deduplicateFolders(task.c());
                        }
                        // Reached both when the listing failed and when it found no folder with
                        // this name, so a failed listing also leads to a create.
                        return create();
                    }
                };
            }
            return findFolderTask.b(creationTaskFallback);
        }

        abstract g<Void> create();

        abstract g<DriveFolder> findRoot();

        abstract g<ArrayList<DriveFolder>> listFolders(String name);

        public abstract g<ArrayList<DriveFile>> listFiles(String name, String md5);

        abstract void setFolder(DriveFolder folder);

        public abstract boolean exists();

        abstract void delete();
    }

    /**
     * Holds the parent, name, md5 and id given at construction; only the name can change
     * afterwards, through setName.
     */
    public abstract class DriveFile
    {
        DriveFolder parent;
        String name;
        String md5;
        String id;

        DriveFile(DriveFolder parentFolder, String fileID, String fileName, String MD5hash)
        {
            name = fileName;
            md5 = MD5hash;
            id = fileID;
            parent = parentFolder;
        }

        public final void setName(String fileName) {
            name = fileName;
        }

        public final String getName() {
            return name;
        }

        public final String getMd5()
        {
            return md5;
        }

        public final String getId()
        {
            return id;
        }

        public abstract g<Void> download(OutputStreamProvider stream);
        public abstract void upload(FileProvider file);

        public abstract void replaceContent(FileProvider file);

        public abstract void delete();

        /**
         * Package-private; deduplicateFolders uses it to move each file of a duplicate into the
         * kept folder.
         */
        abstract g<Void> moveTo(DriveFolder newParent);
    }
}
