/*
 * Keeps one overflow thread pool per key and hands tasks straight to its threads without queueing
 * them. A pool starts with no threads and grows up to Configs.getOverflowPoolMaxThread(). Because
 * the work queue is a SynchronousQueue, execute succeeds only when an idle thread takes the task
 * or a new thread can start; otherwise it throws RejectedExecutionException, which submit turns
 * into false. Threads are daemons, so they do not keep the JVM alive, and idle ones end after 60
 * seconds.
 */
package kd.bos.resource.balancer.allocator.threadpool;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.resource.balancer.Configs;

/**
 * A small pool without a queue that runs tasks when the resource cap is used up.
 */
public class OverflowThreadPoolExecutor {

    private static final Map<String, OverflowThreadPoolExecutor> pools = new ConcurrentHashMap<>();

    private final ThreadPoolExecutor executor;

    private OverflowThreadPoolExecutor(String resourceName) {
        AtomicInteger threadNumber = new AtomicInteger();
        // The max is read once here, so a later config change does not resize a pool that already
        // exists.
        this.executor = new ThreadPoolExecutor(0, Configs.getOverflowPoolMaxThread(), 60, TimeUnit.SECONDS,
                new SynchronousQueue<>(), r -> {
                    // The counter belongs to this pool, so its first thread gets a name like
                    // "overpool-overflow-1".
                    Thread thread = new Thread(r, resourceName + "-overflow-" + threadNumber.incrementAndGet());
                    thread.setDaemon(true);
                    return thread;
                });
    }

    public static OverflowThreadPoolExecutor getOverflowPool(String resourceType, String resourceName) {
        return getOverflowPool(resourceType, resourceName, "");
    }

    public static OverflowThreadPoolExecutor getOverflowPool(String resourceType, String resourceName, String isolateType) {
        // The key is the three strings joined with no separator; the two-argument overload passes
        // an empty isolate type.
        return pools.computeIfAbsent(resourceType + resourceName + isolateType, k -> new OverflowThreadPoolExecutor(resourceName));
    }

    /**
     * @return true when a thread took the task, false when all are busy.
     */
    public boolean submit(Runnable task) {
        try {
            executor.execute(task);
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }
}
