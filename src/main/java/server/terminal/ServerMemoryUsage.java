/*
 * A snapshot of the heap of the JVM that constructs it, taken once from the platform memory bean.
 * It is serializable so it can travel as a reply attachment, and its readers use the public fields
 * directly.
 */
package server.terminal;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;

/**
 * The server's heap memory, in bytes, as the memory bean reports it.
 */
public class ServerMemoryUsage implements Serializable {

    private static final long serialVersionUID = 1L;

    public long init;
    public long used;
    public long committed;
    public long max;

    public ServerMemoryUsage() {
        MemoryUsage mu = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        init = mu.getInit();
        used = mu.getUsed();
        committed = mu.getCommitted();
        // max is -1 when the heap has no defined maximum.
        max = mu.getMax();
    }
}
