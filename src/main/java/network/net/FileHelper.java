/*
 * Static checks that build a File from a path string and ask the file system whether it can be
 * read or written; no state is kept between calls.
 */
package network.net;

import java.io.File;
import java.io.IOException;

public class FileHelper {

    public static boolean fileCanRead(String location) {
        File file = new File(location);
        return file.exists() && file.isFile() && file.canRead();
    }

    public static boolean dirCanRead(String location) {
        File dir = new File(location);
        return dir.exists() && dir.isDirectory() && dir.canRead();
    }

    /**
     * A missing file whose parent exists, or which has no parent, gives true without further
     * testing. If the parent is missing, the directories are created, the file is created and
     * deleted again, and the result tells whether creation worked; the new directories stay. An
     * existing directory gives false.
     */
    public static boolean checkWritability(String location) {
        File file = new File(location);
        if (!file.exists()) {
            File parent = file.getParentFile();
            if ((parent != null) && !parent.exists()) {
                boolean mkdirs = parent.mkdirs();
                if (mkdirs) {
                    try {
                        boolean canCreate = file.createNewFile();
                        if (file.exists()) {
                            file.delete();
                        }
                        return canCreate;

                    } catch (IOException ex) {
                        return false;
                    }
                } else {
                    return false;
                }
            }
            return true;
        } else {
            if (file.isDirectory()) {
                return false;
            } else {
                return file.canWrite();
            }
        }
    }
}
