/*
 * Carries an immutable, serializable snapshot of one queue's slot usage: the queue name, the slots
 * in use and the allowed maximum.
 */
package execution.status;

import java.io.Serializable;

/**
 * The slots of one queue that are in use, and how many may be.
 */
public class ExecutionUsageStatus implements Serializable {

    static final long serialVersionUID = 1L;

    private final String queue;
    private final int used;
    private final int limit;

    public ExecutionUsageStatus(String queue, int used, int limit) {
        this.queue = queue;
        this.used = used;
        this.limit = limit;
    }

    public String getQueue() {
        return queue;
    }

    public int getUsed() {
        return used;
    }

    public int getLimit() {
        return limit;
    }
}
