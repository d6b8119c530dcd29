/*
 * Lets the permit total of a semaphore change at run time, keeping the last limit set so each
 * change can be worked out as a difference.
 */
package execution.util;

import java.util.concurrent.Semaphore;

/**
 * A semaphore whose number of permits can be changed while it is in use. Raising the limit adds
 * the difference as free permits; lowering it takes the difference away, so the available count
 * may go below zero until enough permits are released.
 */
public class DynamicSemaphore extends Semaphore {

    static final long serialVersionUID = 1L;

    private int limit;

    public DynamicSemaphore(int permits, boolean fair) {
        super(permits, fair);
        this.limit = permits;
    }

    public synchronized void setLimit(int newLimit) {
        // Example: limit 10 with 8 permits taken; setLimit(6) removes 4 and leaves -2 available
        // until 2 are released, while setLimit(12) would add 2 instead.
        int difference = newLimit - limit;
        if (difference > 0) {
            release(difference);
        } else if (difference < 0) {
            reducePermits(-difference);
        }
        limit = newLimit;
    }
}
