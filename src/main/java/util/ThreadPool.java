/*
 * Wraps a fixed-size executor whose threads are named by a prefix plus a counter, and exposes only
 * task submission and the two ways of shutting down.
 */
package util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A fixed pool of worker threads named "<namePrefix>-<n>".
 */
public final class ThreadPool {

    private final ExecutorService executor;

    private ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public static ThreadPool createFixed(int nThreads, final String namePrefix) {
        ThreadFactory factory = new ThreadFactory() {
            // Each pool has its own factory and so its own counter starting at 1; with the prefix
            // worker, the threads are named worker-1, worker-2 and so on.
            private final AtomicInteger count = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, namePrefix + "-" + count.getAndIncrement());
            }
        };
        return new ThreadPool(Executors.newFixedThreadPool(nThreads, factory));
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }

    /** Runs the tasks already handed over, accepts no new ones. */
    public void shutdown() {
        executor.shutdown();
    }

    /** Interrupts running tasks and drops the waiting ones. */
    public void shutdownNow() {
        executor.shutdownNow();
    }
}
