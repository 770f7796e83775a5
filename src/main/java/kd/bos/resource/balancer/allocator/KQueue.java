package kd.bos.resource.balancer.allocator;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;

import kd.bos.resource.balancer.dimension.DimensionValue;
import kd.bos.resource.balancer.dimension.Isolator;

/**
 * One FIFO queue per isolation value (account).
 */
public class KQueue<E> {

    private Isolator isolator;
    private final Map<String, Queue<E>> queues = new LinkedHashMap<>();

    public void setIsolator(Isolator isolator) {
        this.isolator = isolator;
    }

    /**
     * Queues under the current thread's account.
     * @return false, counting a rejection, when that account's queue is full.
     */
    public synchronized boolean enqueue(E e) {
        DimensionValue value = isolator.getDimensionIsolateValue();
        Queue<E> queue = queues.computeIfAbsent(value.getIsolateValue(), k -> new ArrayDeque<>());
        Integer maxQueueSize = isolator.getMaxQueueSize(value);
        if (maxQueueSize != null && queue.size() >= maxQueueSize) {
            isolator.incRejectedCount(value);
            return false;
        }
        return queue.add(e);
    }

    public synchronized int size(String isolateValue) {
        Queue<E> queue = queues.get(isolateValue);
        return queue == null ? 0 : queue.size();
    }

    /**
     * @return the head of the first non-empty queue whose account now has quota, the slot taken
     * for the calling thread; null when there is none.
     */
    public synchronized E dequeue() {
        for (Map.Entry<String, Queue<E>> entry : queues.entrySet()) {
            if (entry.getValue().isEmpty()) {
                continue;
            }
            isolator.setIsolatorDimensionKey(entry.getKey());
            if (isolator.hasQuota()) {
                return entry.getValue().poll();
            }
        }
        return null;
    }
}
