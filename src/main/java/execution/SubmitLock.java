package execution;

import data.PreferencesConstants;

import execution.util.DynamicSemaphore;

import java.util.logging.Level;
import java.util.logging.Logger;

import pipeline.Preferences;

/**
 * Process-wide limit on concurrently running jobs. Permits come from a DynamicSemaphore sized from
 * the maximum thread pool size preference.
 */
public class SubmitLock {

    private static volatile SubmitLock singleton;
    //create the locks on instantiation so that jobs don't execute with no limit
    private final DynamicSemaphore jobLimiter;
    private int jobLimit;

    private SubmitLock() {

        //Inits the job limiter
        this.jobLimit = 2;
        // Starts at 2 so the semaphore exists before preferences are read; loadJobLimit then
        // resizes it.
        this.jobLimiter = new DynamicSemaphore(jobLimit, true);

        loadJobLimit();
    }

    public synchronized final void loadJobLimit(){

        Preferences prefs = Preferences.getPreferences();

        // A missing or non-numeric preference throws NumberFormatException. During construction,
        // that makes getSubmitLock fail.
        this.jobLimit = Integer.parseInt(prefs.getPref(PreferencesConstants.KEY_MaximumThreadPoolSize));

        jobLimiter.setLimit(this.jobLimit);
    }

    public static SubmitLock getSubmitLock() {
        // Double-checked on a volatile field, so only one instance is built until
        // releaseSubmitLock clears it.
        if (singleton == null) {
            synchronized (SubmitLock.class) {
                if (singleton == null) {
                    singleton = new SubmitLock();
                }
            }
        }
        return singleton;
    }

    /**
     * Returns the number of currently free execution permits.
     */
    public int getAvailablePermits() {
        return jobLimiter.availablePermits();
    }

    /**
     * Acquires up to the needed number of execution locks, limited to those
     * currently available. Returns how many were acquired.
     */
    public synchronized int acquireExecutionLocks(int needed) {
        // Synchronized so that no other acquirer in this class takes permits between this check
        // and the acquire. Releases are not synchronized, so the count can only grow meanwhile.
        int available = jobLimiter.availablePermits();

        try {
            if (available <= 0) {
                return 0;
            }

            // Partial grant, for example: 3 available and 5 needed acquires 3 and returns 3.
            if (needed > available) {
                jobLimiter.acquire(available);
                return available;
            } else {
                jobLimiter.acquire(needed);
                return needed;
            }
        } catch (InterruptedException ex) {
            Logger logger = Logger.getLogger(SubmitLock.class.getName());
            logger.log(Level.WARNING, "Interrupted while trying to acquire job slot.", ex);
            return 0;
        }
    }

    /**
     * Thread will block until an execution lock becomes available.
     *
     * @return false if interrupted while waiting
     */
    public synchronized boolean acquireExecutionLock() {
        // This blocks while holding the object's lock, so acquireExecutionLocks and loadJobLimit
        // wait until a permit arrives.
        try {
            jobLimiter.acquire();
            return true;
        } catch (InterruptedException ex) {
            Logger logger = Logger.getLogger(SubmitLock.class.getName());
            logger.log(Level.WARNING, "Interrupted while trying to acquire job slot.", ex);
            return false;
        }
    }

    /**
     * Releases an execution job lock. This is for the thread to allow a follow
     * on job to proceed that was blocking on acquire method.
     */
    public void releaseExecutionLock() {

        // Capped at jobLimit, so extra releases never raise the permits above the limit.
        if (jobLimiter.availablePermits() < jobLimit) {
            jobLimiter.release();
        }
    }

    public void releaseExecutionLocks(int permits) {

        // Capped as well, for example: limit 4, 3 available and 2 returned releases only 1.
        if (jobLimiter.availablePermits() + permits <= jobLimit)
            jobLimiter.release(permits);
        else
            jobLimiter.release(jobLimit - jobLimiter.availablePermits());
    }

    /**
     * Will release submit lock to allow next thread to proceed.
     */
    public void releaseSubmitLock() {

        // return all outstanding execution locks
        while (jobLimiter.availablePermits() < jobLimit) {
            // Returns permits one at a time until availability is back to jobLimit.
            releaseExecutionLock();
        }

        // invalidate after execution this will cause the next run to have a new
        // submission lock and allow the next job to begin
        singleton = null;
    }
}
