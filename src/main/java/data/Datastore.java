/*
 * Holds the client's list of known file types, read lazily from a classpath XML resource, and
 * mirrors the .pipe libraries of local servers into the client's library folder. Every public
 * method is static and synchronized on the class, so the file-type load and the library copy never
 * run at once on two threads. init only forces the file-type load; updateServerLibraryDB works on
 * the folders under Constants.pipelineHome() and can then ask the open library panel to reload on
 * the Swing event thread.
 */
package data;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import nu.xom.Builder;
import nu.xom.Elements;

import pipeline.Constants;

import ui.gui.PipelineFrame;

import util.xml.XOMUtils;

/**
 * The client's shared data, set up once at start (CommandManager.preRun) before any manager runs.
 */
public final class Datastore {

    /**
     * Set by init after the first load, so later init calls return at once.
     */
    private static boolean initialized = false;

    private Datastore() {
    }

    /** The file types known by name, read once from the data/filetypes.xml resource. */
    private static List<Filetype> filetypes;

    /**
     * @return the file types known by name; the first one is the wildcard Filetype.FILE
     */
    public static synchronized List<Filetype> getAllFiletypes() {
        // Null means not read yet; after one attempt the field is never null again, even if
        // reading failed.
        if (filetypes == null) {
            List<Filetype> list = new ArrayList<Filetype>();
            try (InputStream in = Datastore.class.getResourceAsStream("/data/filetypes.xml")) {
                Elements elements = new Builder().build(in).getRootElement().getChildElements("filetype");
                for (int i = 0; i < elements.size(); i++) {
                    list.add(XOMUtils.xmlToFiletype(elements.get(i)));
                }
            } catch (Exception e) {
                // Any failure while reading is logged, and the types read before it are kept.
                Logger.getLogger(Datastore.class.getName()).log(Level.SEVERE, "Could not read the file types", e);
            }
            // Stored even when empty, so a failed read is not retried; the list is unmodifiable,
            // so callers cannot change the shared list.
            filetypes = Collections.unmodifiableList(list);
        }
        return filetypes;
    }

    /**
     * Brings the library of the servers on this machine into the client's library: the .pipe
     * files of each local server's library (pipelineHome()/PORT/library, package folders
     * included) are copied to pipelineHome()/library/localhost:PORT/, replacing what was there.
     *
     * @param refreshPanel also make the open library panel read its folder again
     */
    public static synchronized void updateServerLibraryDB(boolean refreshPanel) {
        // Each child of the home folder that is named by a port number is taken as a server's
        // folder.
        File home = new File(Constants.pipelineHome());
        File[] ports = home.listFiles();
        if (ports != null) {
            for (File portDir : ports) {
                File serverLibrary = new File(portDir, "library");
                // Only all-digit names with a library subfolder count, for example 8001/library;
                // the home's own library folder and any other folder are skipped.
                if (!portDir.getName().matches("\\d+") || !serverLibrary.isDirectory()) {
                    continue;
                }
                // For port 8001 this is pipelineHome()/library/localhost:8001.
                File target = new File(new File(home, "library"), "localhost:" + portDir.getName());
                // Only old .pipe files are deleted, so other files and subfolders in the target
                // stay; listFiles gives null when the target does not exist yet.
                File[] old = target.listFiles();
                if (old != null) {
                    for (File f : old) {
                        if (f.getName().endsWith(".pipe")) {
                            f.delete();
                        }
                    }
                }
                // Created after the cleanup, so the first run makes the folder that the cleanup
                // found missing.
                target.mkdirs();
                copyPipeFiles(serverLibrary, target);
            }
        }
        if (refreshPanel) {
            // Swing components may only be touched on the event dispatch thread, so the reload is
            // queued there; it runs after all copying is done.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    PipelineFrame frame = PipelineFrame.getPipelineFrame();
                    // There may be no frame (for example when no GUI runs) or no library panel.
                    if (frame != null && frame.getLibraryServer() != null) {
                        frame.getLibraryServer().reload();
                    }
                }
            });
        }
    }

    /**
     * Walks dir recursively and flattens it: every .pipe file of any depth lands directly in
     * target, so when two package folders hold the same file name, the one copied last replaces
     * the other.
     */
    private static void copyPipeFiles(File dir, File target) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                copyPipeFiles(child, target);
            } else if (child.getName().endsWith(".pipe")) {
                try {
                    Files.copy(child.toPath(), new File(target, child.getName()).toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    // A failed copy is logged and the walk goes on with the other files.
                    Logger.getLogger(Datastore.class.getName()).log(Level.WARNING, "Could not copy " + child, e);
                }
            }
        }
    }

    /** Reads the shared data (the file types) once; later calls do nothing. */
    public static synchronized void init() {
        if (initialized) {
            return;
        }
        // Errors are logged inside getAllFiletypes and not thrown, so init always ends marked as
        // done.
        getAllFiletypes();
        initialized = true;
    }
}
