/*
 * Captures a serializable snapshot of a java.io.File's attributes, so they can be read or compared
 * later without touching the disk again. The main constructor queries only the attributes whose
 * keys are in the chooser set and gives the rest defaults (false, null, 0 or NFS_NA). A null
 * chooser selects every attribute except LENGTH_NOT_RECURSIVE and IS_NFS. The other constructors
 * rebuild a snapshot from explicit values or make a placeholder entry carrying an id. Getters
 * return the stored values, with getPath and getAbsolutePath cutting a trailing "->" target from
 * link entries, and equals and hashCode cover every field except id.
 */
package network.net;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import server.ServerManager;
import server.util.ServerFile;

public class FileCheck implements Serializable {


    /**
     * Keys for the constructor's chooser set; each key turns on the query of the attribute with
     * the matching name.
     */
    public static class Operation {
        public final static String CAN_READ = "canRead";
        public final static String CAN_WRITE = "canWrite";
        public final static String EXISTS = "exists";
        public final static String ABSOLUTE_PATH = "absolutePath";
        public final static String NAME = "name";
        public final static String PARENT = "parent";
        public final static String PATH = "path";
        public final static String ABSOLUTE = "absolute";
        public final static String DIRECTORY = "directory";
        public final static String IS_LINK = "isLink";
        public final static String IS_FILE = "isFile";
        public final static String HIDDEN = "hidden";
        public final static String LAST_MODIFIED = "lastModified";
        public final static String LENGTH = "length";
        public final static String LENGTH_NOT_RECURSIVE = "lengthNotRecursive";
        public final static String LIST = "list";
        public final static String IS_NFS = "isNfs";
        
    }
    
    /**
     * Each attribute field holds its default (false, null or 0) when its key was left out of the
     * chooser, and a reader cannot tell that apart from a real false or 0 read from the file.
     */
    private final boolean canRead;
    private final boolean canWrite;
    private final boolean exists;
    private String absolutePath;
    private final String name;
    private final String parent;
    private String path;
    private final boolean absolute;
    private final boolean directory;
    private final boolean isLink;
    private final boolean isFile;
    private final boolean hidden;
    private final long lastModified;
    private final long length;
    /**
     * Child names from File.list; null when LIST was not chosen, and also when File.list itself
     * returns null, as it does for a path that is not a directory.
     */
    private final String[] list;
    /**
     * Only the two placeholder constructors set this; every other instance keeps 0, and it takes
     * part in neither equals nor hashCode.
     */
    private long id = 0;
    private final int nfs;
    /**
     * Values for nfs; when IS_NFS is chosen the main constructor stores whatever
     * ServerFile.checkNFS returns.
     */
    public static final int NFS_YES = 1;
    public static final int NFS_NO = 2;
    public static final int NFS_NA = 0;
    static final long serialVersionUID = 1;

    /**
     * Each attribute is read from the file only when its key is in chooser, so the cost of a
     * snapshot depends on which keys the caller asks for.
     */
    public FileCheck(File file, Set<String > chooser) {
        // A null chooser is replaced by a fresh default set, so a caller's set is never modified;
        // because the default leaves out IS_NFS, nfs then stays NFS_NA.
        if (chooser == null) {
            chooser = new TreeSet<String >();
            chooser.add(FileCheck.Operation.CAN_READ);
            chooser.add(FileCheck.Operation.CAN_WRITE);
            chooser.add(FileCheck.Operation.EXISTS);
            chooser.add(FileCheck.Operation.ABSOLUTE_PATH);
            chooser.add(FileCheck.Operation.NAME);
            chooser.add(FileCheck.Operation.PARENT);
            chooser.add(FileCheck.Operation.PATH);
            chooser.add(FileCheck.Operation.ABSOLUTE);
            chooser.add(FileCheck.Operation.DIRECTORY);
            chooser.add(FileCheck.Operation.IS_LINK);
            chooser.add(FileCheck.Operation.IS_FILE);
            chooser.add(FileCheck.Operation.HIDDEN);
            chooser.add(FileCheck.Operation.LAST_MODIFIED);
            chooser.add(FileCheck.Operation.LENGTH);
            chooser.add(FileCheck.Operation.LIST);
        }

        if (chooser.contains(Operation.CAN_READ)) {
            this.canRead = file.canRead();
        } else {
            this.canRead = false;
        }
        if (chooser.contains(Operation.CAN_WRITE)) {
            this.canWrite = file.canWrite();
        } else {
            this.canWrite = false;
        }

        // The server manager may be null, in which case exists falls back to a plain File.exists
        // check.
        ServerManager sm = ServerManager.getServerManager();
        if (chooser.contains(Operation.EXISTS)) {
            // This branch is taken only when privilege escalation is on and File.exists says
            // false; a file that File.exists already sees is reported as existing directly.
            if (sm != null && sm.isUsePrivilegeEscalation()
                    && !file.exists()) {
                // An unreadable existing ancestor means the file may exist but be hidden from us
                boolean fileProbablyExists = false;
                File parentDir = file.getParentFile();
                // Walks upward and stops at the first existing ancestor. Example: for /a/b/c with
                // /a/b missing and /a existing but unreadable, exists becomes true; if /a is
                // readable, or no ancestor exists and getParentFile reaches null, it stays false.
                while (parentDir != null) {
                    if (parentDir.exists()) {
                        fileProbablyExists = !parentDir.canRead();
                        break;
                    }
                    parentDir = parentDir.getParentFile();
                }
                this.exists = fileProbablyExists;
            } else {
                this.exists = file.exists();
            }
        } else {
            this.exists = false;
        }
        if (chooser.contains(Operation.ABSOLUTE_PATH)) {
            absolutePath = file.getAbsolutePath();
        } else {
            absolutePath = null;
        }
        if (chooser.contains(Operation.NAME)) {
            this.name = file.getName();
        } else {
            this.name = null;
        }
        if (chooser.contains(Operation.PARENT)) {
            this.parent = file.getParent();
        } else {
            this.parent = null;
        }
        if (chooser.contains(Operation.PATH)) {
            this.path = file.getPath();
        } else {
            this.path = null;
        }
        if (chooser.contains(Operation.ABSOLUTE)) {
            this.absolute = file.isAbsolute();
        } else {
            this.absolute = false;
        }
        if (chooser.contains(Operation.DIRECTORY)) {
            this.directory = file.isDirectory();
        } else {
            this.directory = false;
        }
        if (chooser.contains(Operation.IS_LINK)) {
            boolean is_link = false;
            try {
                // Any difference between the canonical and the absolute path counts as a link; if
                // getCanonicalPath throws, the trace is printed and isLink stays false.
                is_link = (!file.getCanonicalPath().equals(file.getAbsolutePath()));
            } catch (Exception ex) {
                ex.printStackTrace();
            }			
            this.isLink = is_link;
        } else {
            this.isLink = false;
        }
        if (chooser.contains(Operation.IS_FILE)) {
            this.isFile = file.isFile();
        } else {
            this.isFile = false;
        }
        if (chooser.contains(Operation.HIDDEN)) {
            this.hidden = file.isHidden();
        } else {
            this.hidden = false;
        }
        if (chooser.contains(Operation.LAST_MODIFIED)) {
            this.lastModified = file.lastModified();
        } else {
            this.lastModified = 0;
        }
        if (chooser.contains(Operation.LENGTH)) {
            // LENGTH sums every file below this one through getFileSize and wins when both length
            // keys are chosen; LENGTH_NOT_RECURSIVE takes only File.length of this entry.
            this.length = getFileSize(file);
        } else if (chooser.contains(Operation.LENGTH_NOT_RECURSIVE)) {
            this.length = file.length();
        } else {
            this.length = 0;
        }
        if (chooser.contains(Operation.LIST)) {
            this.list = file.list();
        } else {
            this.list = null;
        }
        if (chooser.contains(Operation.IS_NFS)) {
            this.nfs = ServerFile.checkNFS(file);
        } else {
            this.nfs = NFS_NA;
        }
    }


    /**
     * Rebuilds a snapshot from explicit values, one argument per field in declaration order; id is
     * left at 0.
     */
    public FileCheck(boolean canRead,
            boolean canWrite,
            boolean exists,
            String absolutePath,
            String name,
            String parent,
            String path,
            boolean absolute,
            boolean directory,
            boolean isLink,
            boolean isFile,
            boolean hidden,
            long lastModified,
            long length,
            String[] list,
            int nfs) {
        this.canRead = canRead;
        this.canWrite = canWrite;
        this.exists = exists;
        this.absolutePath = absolutePath;
        this.name = name;
        this.parent = parent;
        this.path = path;
        this.absolute = absolute;
        this.directory = directory;
        this.isLink = isLink;
        this.isFile = isFile;
        this.hidden = hidden;
        this.lastModified = lastModified;
        this.length = length;
        this.list = list;
        this.nfs = nfs;
    }

    /**
     * A bare bones File check, with a few set values. Exist and read set to true.
     * @param path
     * @param id 
     */
    public FileCheck(String path, long id) {
        canRead = true;
        canWrite = true;
        exists = true;
        name = "";
        parent = "";
        absolute = true;
        directory = true;
        isLink = false;
        isFile = true;
        hidden = false;
        lastModified = 0L;
        length = 0;
 
        // path doubles as absolutePath, and isLink is false, so getPath and getAbsolutePath return
        // the same untrimmed string.
        this.path = path;
        absolutePath = path;        
        list = null;
        this.id = id;
        nfs = 0;
    }
	
    /**
     * A bare bones File check, with a few set values. Exist and read set to true.
     * @param path
     * @param id 
     * @param isDir 
     * @param name 
     * @param parent 
     */
    public FileCheck(String path, long id, boolean isDir, String name, String parent) {
        canRead = true;
        canWrite = true;
        exists = true;
        this.name = name;
        this.parent = parent;
        absolute = true;
        // isFile is always the opposite of isDir in this placeholder, while path again doubles as
        // absolutePath.
        directory = isDir;
        isLink = false;
        isFile = !isDir;
        hidden = false;
        lastModified = 0L;
        length = 0;
 
        this.path = path;
        absolutePath = path;        
        list = null;
        this.id = id;
        nfs = 0;
    }
	
    /**
     * Recursively adds up the lengths of the regular files below file; a directory adds nothing of
     * its own. A directory that cannot be listed, an empty one, or a path that does not exist
     * gives 0. Example: a directory holding a 10-byte file and a subdirectory with a 5-byte file
     * gives 15.
     */
    public final long getFileSize(File file) {
        long size = 0;
        if (file.isFile()) {
            size = file.length();
        } else {
            File[] children = file.listFiles();
            if (children == null) {
                return 0;
            } else if (children.length == 0) {
                return 0;
            } else {
                for (File f : children) {
                    size = size + getFileSize(f);
                }
            }
        }
        return size;
    }

    public boolean canRead() {
        return canRead;
    }

    public boolean canWrite() {
        return canWrite;
    }

    public boolean exists() {
        return exists;
    }

    /**
     * Returns the absolute path when isLink is false other wise it returns the absolute part not including the name of the linked file/folder
     * @return
     */
    public String getAbsolutePath() {
        if (isLink) {
            // Example: an absolutePath of "/data/ln -> /target" on a link entry yields "/data/ln";
            // without "->" the full string is returned.
            int index = absolutePath.indexOf("->");
            if (index >= 0) {
                return absolutePath.substring(0, index).trim();
            }
        }
        return absolutePath;
    }

    public String getName() {
        return name;
    }

    public String getParent() {
        return parent;
    }

    /**
     * Returns the path when isLink is false other wise it returns the path not including the name of the linked file/folder
     * @return
     */
    public String getPath() {
        if (isLink) {
            // Same trimming as getAbsolutePath, applied to path: "ln -> target" becomes "ln".
            int index = path.indexOf("->");
            if (index >= 0) {
                return path.substring(0, index).trim();
            }
        }
        return path;
    }

    public boolean isAbsolute() {
        return absolute;
    }

    public boolean isDirectory() {
        return directory;
    }

    public boolean isFile() {
        return isFile;
    }

    public boolean isLink() {
        return isLink;
    }

    public boolean isHidden() {
        return hidden;
    }

    public long lastModified() {
        return lastModified;
    }

    public long length() {
        return length;
    }
    
    public long id() {
        return id;
    }

    public String[] list() {
        return list;
    }


    /**
     * 1 if NFS
     * 2 if not nfs
     * 0 if nfs check was not queried for
     * @return 
     */
    public int getNFS() {
        return nfs;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("canRead = ").append(this.canRead()).append("\n");
        sb.append("canWrite = ").append(this.canWrite()).append("\n");
        sb.append("exists = ").append(this.exists()).append("\n");
        sb.append("absolutePath = ").append(this.getAbsolutePath()).append("\n");
        sb.append("name = ").append(this.getName()).append("\n");
        sb.append("parent = ").append(this.getParent()).append("\n");
        sb.append("path = ").append(this.getPath()).append("\n");
        sb.append("absolute = ").append(this.isAbsolute()).append("\n");
        sb.append("directory = ").append(this.isDirectory()).append("\n");
        sb.append("link = ").append(this.isLink()).append("\n");
        sb.append("file = ").append(this.isFile()).append("\n");
        sb.append("hidden = ").append(this.isHidden()).append("\n");
        sb.append("lastModified = ").append(this.lastModified()).append("\n");
        sb.append("lenght = ").append(this.length()).append("\n");
        sb.append("list = ");
        if (list != null) {
            sb.append(Arrays.asList(list)).append("\n");
        } else {
            sb.append("null\n");
        }
        sb.append("nfs = ").append(this.getNFS()).append("\n");
        return sb.toString();
    }

    @Override
    public int hashCode() {
        // Starts at 3 and multiplies by 61 before adding each field: booleans add 1 or 0, null
        // strings add 0, and longs are folded as high 32 bits XOR low 32 bits. list uses
        // Arrays.deepHashCode, which depends on element order and gives 0 for null.
        int hash = 3;
        hash = 61 * hash + (this.canRead ? 1 : 0);
        hash = 61 * hash + (this.canWrite ? 1 : 0);
        hash = 61 * hash + (this.exists ? 1 : 0);
        hash = 61 * hash + (this.absolutePath != null ? this.absolutePath.hashCode() : 0);
        hash = 61 * hash + (this.name != null ? this.name.hashCode() : 0);
        hash = 61 * hash + (this.parent != null ? this.parent.hashCode() : 0);
        hash = 61 * hash + (this.path != null ? this.path.hashCode() : 0);
        hash = 61 * hash + (this.absolute ? 1 : 0);
        hash = 61 * hash + (this.directory ? 1 : 0);
        hash = 61 * hash + (this.isLink ? 1 : 0);
        hash = 61 * hash + (this.isFile ? 1 : 0);
        hash = 61 * hash + this.nfs;
        hash = 61 * hash + (this.hidden ? 1 : 0);
        hash = 61 * hash + (int) (this.lastModified ^ (this.lastModified >>> 32));
        hash = 61 * hash + (int) (this.length ^ (this.length >>> 32));
        hash = 61 * hash + Arrays.deepHashCode(this.list);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof FileCheck) {
            FileCheck fc = (FileCheck) obj;

            boolean canReadSame = (this.canRead() == fc.canRead());
            boolean canWriteSame = (this.canWrite() == fc.canWrite());
            boolean existsSame = (this.exists() == fc.exists());
            boolean absolutePathSame = (this.getAbsolutePath() == null && fc.getAbsolutePath() == null)
                    || (this.getAbsolutePath() != null && this.getAbsolutePath().equals(fc.getAbsolutePath()));
            boolean nameSame = (this.getName() == null && fc.getName() == null)
                    || (this.getName() != null && this.getName().equals(fc.getName()));
            boolean parentSame = (this.getParent() == null && fc.getParent() == null)
                    || (this.getParent() != null && this.getParent().equals(fc.getParent()));
            boolean pathSame = (this.getPath() == null && fc.getPath() == null)
                    || (this.getPath() != null && this.getPath().equals(fc.getPath()));
            boolean absoluteSame = (this.isAbsolute() == fc.isAbsolute());
            boolean directorySame = (this.isDirectory() == fc.isDirectory());
            boolean fileSame = (this.isFile() == fc.isFile());
            boolean linkSame = (this.isLink() == fc.isLink());
            boolean nfsSame = (this.getNFS() == fc.getNFS());
            boolean hiddenSame = (this.isHidden() == fc.isHidden());
            boolean lastModifiedSame = (this.lastModified() == fc.lastModified());
            boolean lengthSame = (this.length() == fc.length());
            // Lists match when both are null, or when both are non-null with the same length and
            // the same elements in the same order; one null and one non-null, or different
            // lengths, make the objects unequal.
            boolean listSizeSame = (this.list() != null && fc.list() != null) && (this.list().length == fc.list().length);
            boolean listElementSame = this.list() == null && fc.list() == null;
            if (listSizeSame) {
                listElementSame = Arrays.asList(this.list()).equals(Arrays.asList(fc.list()));
                //TODO: Handle case where the arrays are the same but not in the same order
            }
            return canReadSame
                    && canWriteSame
                    && existsSame
                    && absolutePathSame
                    && nameSame
                    && parentSame
                    && pathSame
                    && absoluteSame
                    && directorySame
                    && fileSame
                    && linkSame
                    && nfsSame
                    && hiddenSame
                    && lastModifiedSame
                    && lengthSame
                    && listElementSame;
        } else {
            return false;
        }
    }
}
