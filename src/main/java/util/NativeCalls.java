/*
 * Runs file operations and other system tasks either through external commands or through Java and
 * commons-io. On systems other than Windows, commands are started with ProcessBuilder, wrapped in
 * a shell for pattern arguments, prefixed with sudo -u when escalation applies, and waited for. On
 * Windows the same operations use java.io and commons-io, and wildcards are expanded by matches.
 * Every method reports success as a boolean, logs failures and does not throw.
 */
package util;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;

import data.PreferencesConstants;
import pipeline.Constants;
import pipeline.Preferences;

/**
 * File operations at the level of the operating system. When privilege escalation is on (and not
 * on Windows), they run as the given user through "sudo -u user", as SudoCopy does; otherwise they
 * run as the current process. Path texts given to deleteFileSync and move may hold several
 * space-separated shell patterns.
 */
public class NativeCalls {

    private static final Logger logger = Logger.getLogger(NativeCalls.class.getName());

    private static boolean usePrivilegeEscalation(String user) {
        // Escalation needs all three: a user, a system other than Windows, and the preference set
        // to the text true.
        return user != null && !Constants.isWindows
                && Boolean.parseBoolean(Preferences.getPreferences().getPref(PreferencesConstants.KEY_UsePrivilegeEscalation));
    }

    /**
     * Runs the command, as the user when privilege escalation is on, and waits for it.
     *
     * @return true when it exited with 0
     */
    private static boolean run(List<String> command, String user) {
        List<String> cmd = new ArrayList<String>();
        if (usePrivilegeEscalation(user)) {
            // With escalation the command runs as sudo -u user followed by the command; without
            // it, the user argument is ignored.
            cmd.addAll(Arrays.asList("sudo", "-u", user));
        }
        cmd.addAll(command);
        Process p = null;
        try {
            // Standard error is merged into standard output, so there is a single stream to drain.
            p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            // The output is read to its end and thrown away before waiting, so a process that
            // writes a lot does not stall on a full pipe while waitFor blocks.
            p.getInputStream().readAllBytes();
            int rv = p.waitFor();
            if (rv != 0) {
                logger.log(Level.WARNING, "Command failed ({0}): {1}", new Object[] { rv, cmd });
            }
            return rv == 0;
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Unable to run " + cmd, ex);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag that waitFor cleared, so callers further up can still
            // see it.
            Thread.currentThread().interrupt();
        } finally {
            if (p != null) {
                // Runs after success and after failure alike, so the process's streams are always
                // closed.
                releaseProcess(p);
            }
        }
        return false;
    }

    private static boolean runShell(String command, String user) {
        return run(Arrays.asList("sh", "-c", command), user);
    }

    private static String quote(String s) {
        // Wraps the text in single quotes, writing an embedded quote as '\'' : the text a'b
        // becomes 'a'\''b', which sh reads back as a'b.
        return "'" + s.replace("'", "'\\''") + "'";
    }

    public static boolean makeDir(String path, String user) {
        return makeDir(path, user, null);
    }

    /**
     * Creates the directory and its parents; the mode (octal text, for example "770") is given to
     * the last one.
     */
    public static boolean makeDir(String path, String user, String mode) {
        if (Constants.isWindows) {
            File f = new File(path);
            // On Windows the user and mode are ignored; an existing directory counts as success.
            return f.isDirectory() || f.mkdirs();
        }
        List<String> cmd = new ArrayList<String>(Arrays.asList("mkdir", "-p"));
        if (mode != null) {
            cmd.add("-m");
            cmd.add(mode);
        }
        // The -- ends the options, so a path starting with a dash is not read as one.
        cmd.add("--");
        cmd.add(path);
        return run(cmd, user);
    }

    /**
     * Deletes the file or directory tree; null is ignored.
     */
    public static boolean deleteFile(File file, String user) {
        if (file == null) {
            return false;
        }
        if (usePrivilegeEscalation(user)) {
            return run(Arrays.asList("rm", "-rf", "--", file.getPath()), user);
        }
        // Without escalation, commons-io deletes the file or tree directly; deleteQuietly reports
        // failure as false instead of throwing.
        return FileUtils.deleteQuietly(file);
    }

    /**
     * Deletes everything the space-separated shell patterns match, and waits until it is done.
     */
    public static boolean deleteFileSync(String paths, String user) {
        if (Constants.isWindows) {
            boolean ok = true;
            for (String s : paths.trim().split("\\s+")) {
                for (File f : matches(s)) {
                    if (!FileUtils.deleteQuietly(f)) {
                        ok = false;
                    }
                }
            }
            return ok;
        }
        // The paths are passed to sh unquoted, so the shell splits them on spaces and expands
        // their patterns.
        return runShell("rm -rf " + paths, user);
    }

    /**
     * The files that a path whose last part may hold * and ? names, where no shell expands it.
     */
    private static File[] matches(String pattern) {
        File f = new File(pattern);
        // Only the last part may hold a pattern: C:\tmp\*.log lists C:\tmp and keeps the names
        // matching *.log. A bare name with no parent, or a directory that cannot be listed, gives
        // an empty array.
        File[] matches = f.getParentFile() == null ? null
                : f.getParentFile().listFiles((FileFilter) WildcardFileFilter.builder().setWildcards(f.getName()).get());
        return matches == null ? new File[0] : matches;
    }

    /**
     * Moves everything the shell patterns match into the directory dst.
     */
    public static boolean move(List<String> src, String dst, String user) {
        if (Constants.isWindows) {
            boolean ok = true;
            for (String s : src) {
                for (String p : s.trim().split("\\s+")) {
                    for (File f : matches(p)) {
                        try {
                            // createDestDir is false, so the target directory must already exist.
                            FileUtils.moveToDirectory(f, new File(dst), false);
                        } catch (IOException ex) {
                            logger.log(Level.WARNING, "Unable to move " + f, ex);
                            ok = false;
                        }
                    }
                }
            }
            return ok;
        }
        StringBuilder sb = new StringBuilder("mv");
        for (String s : src) {
            // Sources stay unquoted so the shell expands their patterns; only the destination is
            // quoted and taken literally.
            sb.append(' ').append(s.trim());
        }
        sb.append(' ').append(quote(dst));
        return runShell(sb.toString(), user);
    }

    /**
     * Makes a new uniquely named directory under base, as the owner when privilege escalation is
     * on.
     *
     * @param create whether to create the directory now
     * @return its path, ending with a separator
     */
    public static String generateTempDirServer(String base, boolean create, String owner) {
        // A random UUID makes the name unique: base /scratch gives /scratch/pipeline- followed by
        // the UUID and a trailing separator.
        String dir = new File(base, "pipeline-" + UUID.randomUUID()).getPath() + File.separator;
        if (create) {
            // Mode 700 gives only the owner access to the new directory.
            makeDir(dir, owner, "700");
        }
        return dir;
    }

    /**
     * Closes the streams of the process and ends it.
     */
    public static void releaseProcess(Process p) {
        try {
            // Each close has its own try, so a failure on one stream still lets the others close
            // and destroy run; those failures are ignored.
            p.getOutputStream().close();
        } catch (IOException e) {
        }
        try {
            p.getInputStream().close();
        } catch (IOException e) {
        }
        try {
            p.getErrorStream().close();
        } catch (IOException e) {
        }
        p.destroy();
    }

    /**
     * Opens the address in the desktop browser; does nothing without a display.
     */
    public static boolean openBrowser(String url) {
        // Returns false without trying when there is no display or the desktop cannot browse.
        if (GraphicsEnvironment.isHeadless() || !Desktop.isDesktopSupported()) {
            return false;
        }
        try {
            Desktop.getDesktop().browse(new URI(url));
            return true;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Unable to open " + url, e);
            return false;
        }
    }

    /**
     * Replaces the first occurrence of find, taken literally (not as a pattern).
     */
    public static String replaceFirst(String s, String find, String repl) {
        // For example, replaceFirst("a.b.c", ".", "-") gives a-b.c, whereas String.replaceFirst
        // would read . as a pattern matching any character and give -.b.c. An empty find is found
        // at index 0, so repl is put in front.
        int i = s.indexOf(find);
        if (i < 0) {
            return s;
        }
        return s.substring(0, i) + repl + s.substring(i + find.length());
    }
}
