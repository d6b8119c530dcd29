/*
 * Copies one file or a whole directory tree with commons-io, choosing the call by whether the
 * source is a directory, and turns any IOException into a logged warning and a false result
 * instead of throwing it.
 */
package util;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

/**
 * Copies a file or a directory tree, creating the destination's parent directories.
 */
public class FileCopier {

    /**
     * @return true when the copy succeeded
     */
    public static boolean copy(String src, String dst) {
        File s = new File(src);
        File d = new File(dst);
        try {
            // A source that does not exist is not a directory, so it takes the copyFile branch.
            if (s.isDirectory()) {
                FileUtils.copyDirectory(s, d);
            } else {
                FileUtils.copyFile(s, d);
            }
            return true;
        } catch (IOException e) {
            Logger.getLogger(FileCopier.class.getName()).log(Level.WARNING, "Unable to copy " + src + " to " + dst, e);
            return false;
        }
    }
}
