/*
 * Single-thread executor over a caller-supplied queue that records the running task, so tasks run
 * one at a time in the order the queue yields them, and getCurrentRunnable returns the active
 * task, or null between tasks.
 */
package network.net;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NetworkThreadPool extends ThreadPoolExecutor
{
    private Runnable currentRunnable = null;
	
    public NetworkThreadPool(BlockingQueue<Runnable> workQueue)
    {
            super(1, 1, 10, TimeUnit.SECONDS, workQueue);
    }
	
    @Override
    protected void beforeExecute(Thread t, Runnable r)
    {
            currentRunnable = r;
    }
	
    @Override
    protected void afterExecute(Runnable r, Throwable t)
    {
            currentRunnable = null;
    }
	
    public Runnable getCurrentRunnable()
    {
            return currentRunnable;
    }
}
