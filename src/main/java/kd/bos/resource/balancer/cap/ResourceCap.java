package kd.bos.resource.balancer.cap;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The size of one thread pool and how many of its threads are in use.
 */
public class ResourceCap {

    private volatile int max;
    private final AtomicInteger inUsing = new AtomicInteger();

    public int getMax() {
        return max;
    }

    public void initMax(int max) {
        this.max = max;
    }

    public int inUsing() {
        return inUsing.get();
    }

    public int left() {
        return max - inUsing.get();
    }

    /**
     * Takes one thread when one is left.
     * @return false when none is left.
     */
    public boolean acquire() {
        int using;
        do {
            using = inUsing.get();
            if (using >= max) {
                return false;
            }
        } while (!inUsing.compareAndSet(using, using + 1));
        return true;
    }

    public void release() {
        inUsing.decrementAndGet();
    }
}
