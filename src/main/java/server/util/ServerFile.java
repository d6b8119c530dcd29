/*
 * Walks up from the absolute path to the nearest existing ancestor and classifies the file store
 * holding it by the store's type name.
 */
package server.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;

import network.net.FileCheck;

/**
 * File facts a server reports about its own disks.
 */
public class ServerFile {

    /**
     * Whether the file lies on an NFS mount. A file that does not exist yet is judged by its
     * nearest existing parent.
     *
     * @return FileCheck.NFS_YES, FileCheck.NFS_NO, or FileCheck.NFS_NA when it cannot be told
     */
    public static int checkNFS(File file) {
        File existing = file.getAbsoluteFile();
        // Climbs through the parents until one exists; null after the loop means not even the root
        // exists.
        while (existing != null && !existing.exists()) {
            existing = existing.getParentFile();
        }
        if (existing == null) {
            return FileCheck.NFS_NA;
        }
        try {
            FileStore store = Files.getFileStore(existing.toPath());
            // Any store type that starts with "nfs", in any case, counts as NFS, so "nfs" and
            // "nfs4" both qualify.
            return store.type().toLowerCase().startsWith("nfs") ? FileCheck.NFS_YES : FileCheck.NFS_NO;
        } catch (IOException ex) {
            return FileCheck.NFS_NA;
        }
    }
}
