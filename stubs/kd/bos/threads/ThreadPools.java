// Stands in for the platform's ThreadPools: runs work on plain Java thread pools of this process.
package kd.bos.threads;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThreadPools {

    private static final Log LOGGER = LogFactory.getLog(ThreadPools.class);

    /** The runs started by executeOnce that the runner hasn't waited for yet. */
    private static final Queue<Future<?>> STARTED = new ConcurrentLinkedQueue<>();

    private ThreadPools() {
    }

    /** Runs the task once on a new daemon thread named after the caller; returns at once. A failure is logged. */
    public static Future<?> executeOnce(String name, Runnable task) {
        ExecutorService pool = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        });
        try {
            Future<?> future = pool.submit(() -> {
                try {
                    task.run();
                } catch (RuntimeException ex) {
                    LOGGER.error(name + " failed", ex);
                    throw ex;
                }
            });
            STARTED.add(future);
            return future;
        } finally {
            pool.shutdown();
        }
    }

    /** Waits until every run started by executeOnce has ended (for the runner); failures were logged. */
    public static void awaitAll(long timeoutMillis) throws InterruptedException, TimeoutException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        Future<?> future;
        while ((future = STARTED.poll()) != null) {
            try {
                future.get(Math.max(1L, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            } catch (ExecutionException ex) {
                // already logged by the run itself
            }
        }
    }

    public static ExecutorService newFixedThreadPool(String name, int size) {
        return Executors.newFixedThreadPool(size, runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        });
    }
}
