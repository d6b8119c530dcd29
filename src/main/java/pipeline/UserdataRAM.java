/*
 * A process-wide, memory-only map from a server's "host:port" to its workflow scratch directory,
 * created lazily by getUserdataRAM. Nothing is saved, so each run starts empty, and all access is
 * synchronized.
 */
package pipeline;

import java.util.HashMap;
import java.util.Map;

/**
 * User data kept in memory only for the life of the process: the workflow scratch directory of
 * each server, keyed by "host:port".
 */
public final class UserdataRAM {

    private static UserdataRAM singleton = null;

    private final Map<String, String> scratchDirs = new HashMap<String, String>();

    private UserdataRAM() {
    }

    public static synchronized UserdataRAM getUserdataRAM() {
        if (singleton == null) {
            singleton = new UserdataRAM();
        }
        return singleton;
    }

    /** The scratch directory of the server, or null when unknown. */
    public synchronized String getScratchDir(String hostAndPort) {
        return scratchDirs.get(hostAndPort);
    }

    public synchronized void setScratchDir(String hostAndPort, String dir) {
        // Replaces any directory already stored for the same key.
        scratchDirs.put(hostAndPort, dir);
    }
}
