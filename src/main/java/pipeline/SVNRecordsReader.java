/*
 * Reads one integer from a directory's .svn/entries file and hands it back as a build number.
 * Every failure, from a missing file to unreadable text, ends as 0.
 */
package pipeline;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * Reads the build number from the Subversion working-copy records of a directory.
 */
public final class SVNRecordsReader {

    private SVNRecordsReader() {
    }

    /**
     * Returns the revision held in dir/.svn/entries (the fourth line of its text format), or 0
     * when there are no such records or they cannot be read. It never throws, since Constants'
     * static block calls it.
     */
    public static int readBuildNumber(String dir) {
        try {
            File entries = new File(new File(dir, ".svn"), "entries");
            if (!entries.isFile()) {
                return 0;
            }
            try (BufferedReader reader = new BufferedReader(new FileReader(entries))) {
                String line = null;
                // After the loop, line holds the fourth line. A file with fewer than four lines
                // returns 0 early.
                for (int i = 0; i < 4; i++) {
                    line = reader.readLine();
                    if (line == null) {
                        return 0;
                    }
                }
                // Surrounding blanks are trimmed first. A fourth line that is not a number throws
                // NumberFormatException, which the outer catch turns into 0.
                return Integer.parseInt(line.trim());
            }
        } catch (Throwable t) {
            return 0;
        }
    }
}
