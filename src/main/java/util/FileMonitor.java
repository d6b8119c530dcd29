/*
 * Polls watched files for changes from a single background thread and calls each file's listener
 * when its existence, modification time or length differs from the last check. getFileMonitor
 * hands out one shared instance, and addFileMonitor registers a Watch and starts the polling
 * thread on its first call. The watches list is the shared state: adding, removing and each
 * polling pass all lock on it. Each pass first collects the changed watches under the lock and
 * then calls their listeners after releasing it, in the order the watches were added.
 */
package util;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Watches files by polling them once per POLL_INTERVAL_MS on a daemon thread. A listener is told
 * when its file appears (also a file that did not exist when monitoring began), changes its
 * modification time or length, or disappears.
 */
public final class FileMonitor {

    private static final Logger logger = Logger.getLogger(FileMonitor.class.getName());
    public static final long POLL_INTERVAL_MS = 500;

    /**
     * Created on first use inside the class-locked getFileMonitor, so concurrent first callers
     * still get one instance.
     */
    private static FileMonitor singleton = null;

    private final List<Watch> watches = new LinkedList<Watch>();
    /**
     * Null until the first addFileMonitor; it is only read and written while holding the watches
     * lock, so only one polling thread is ever started.
     */
    private Thread pollThread = null;

    private FileMonitor() {
    }

    public static synchronized FileMonitor getFileMonitor() {
        if (singleton == null) {
            singleton = new FileMonitor();
        }
        return singleton;
    }

    public void addFileMonitor(File file, FileChangeListener listener) {
        // The lock keeps this add from racing with a polling pass that is iterating the same list.
        synchronized (watches) {
            watches.add(new Watch(file, listener));
            if (pollThread == null) {
                pollThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        poll();
                    }
                }, "FileMonitor");
                // A daemon thread, so an idle monitor does not keep the JVM from exiting.
                pollThread.setDaemon(true);
                pollThread.start();
            }
        }
    }

    /** Stops every watch of the listener. */
    public void removeAllFileMonitors(FileChangeListener listener) {
        synchronized (watches) {
            for (Iterator<Watch> it = watches.iterator(); it.hasNext();) {
                // Listeners are compared by identity, so every watch registered with this exact
                // object is removed, whatever file it watches.
                if (it.next().listener == listener) {
                    it.remove();
                }
            }
        }
    }

    private void poll() {
        while (true) {
            try {
                // Sleeping before the first check means a change made within POLL_INTERVAL_MS of
                // adding a watch is still seen, because the Watch took its snapshot when it was
                // built.
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException ex) {
                // An interrupt ends the polling loop and the thread.
                return;
            }
            List<Watch> changed = new LinkedList<Watch>();
            synchronized (watches) {
                for (Watch w : watches) {
                    // update stores the new snapshot as it compares, so each change is reported
                    // once and not again on the next pass.
                    if (w.update()) {
                        changed.add(w);
                    }
                }
            }
            // Listeners run outside the lock, so they may add or remove monitors.
            for (Watch w : changed) {
                try {
                    w.listener.fileChanged();
                } catch (Exception ex) {
                    // A failing listener is logged and skipped, so neither the other listeners nor
                    // the polling thread stop because of it.
                    logger.log(Level.WARNING, "File change listener failed for " + w.file, ex);
                }
            }
        }
    }

    /**
     * Last observed state of one file together with the listener to call when that state changes.
     */
    private static final class Watch {

        private final File file;
        private final FileChangeListener listener;
        private boolean exists;
        private long lastModified;
        private long length;

        Watch(File file, FileChangeListener listener) {
            this.file = file;
            this.listener = listener;
            // The snapshot taken here is the baseline, so a file that already exists when the
            // watch is added is not reported until it changes.
            exists = file.exists();
            lastModified = file.lastModified();
            length = file.length();
        }

        /** Takes the file's current state; true if it differs from the last one. */
        boolean update() {
            boolean e = file.exists();
            long m = file.lastModified();
            long l = file.length();
            // For example, a file created after the watch was added turns exists from false to
            // true and is reported even if its time and length happen to match the stored values.
            boolean changed = e != exists || m != lastModified || l != length;
            exists = e;
            lastModified = m;
            length = l;
            return changed;
        }
    }
}
