/*
 * Tracks which thread holds a slot for which isolator value, with one manager per resource type
 * and name. A slot comes back either from its own thread when the task ends or from
 * releaseTimeoutThread when slots are held too long. Isolator.hasQuota records each slot it grants
 * through hold. Both release paths remove the thread's entry before calling Isolator.release, so a
 * slot is given back at most once.
 */
package kd.bos.resource.balancer.monitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.resource.balancer.Configs;
import kd.bos.resource.balancer.cap.ResourceCapMananger;
import kd.bos.resource.balancer.dimension.DimensionValue;
import kd.bos.resource.balancer.dimension.Isolator;

/**
 * Knows which thread holds which account's slot since when, and gives slots back.
 */
public class ResourceRecycleManage {

    private static final Log log = LogFactory.getLog(ResourceRecycleManage.class);

    private static final Map<String, ResourceRecycleManage> manages = new ConcurrentHashMap<>();

    private final String resourceName;
    /**
     * Keyed by thread: a second hold on the same thread replaces the first, and release then gives
     * back only the latest one.
     */
    private final Map<Thread, Hold> holds = new ConcurrentHashMap<>();

    private ResourceRecycleManage(String resourceName) {
        this.resourceName = resourceName;
    }

    public static ResourceRecycleManage getResourceRecycleManage(String resourceType, String resourceName) {
        return manages.computeIfAbsent(resourceType + resourceName, k -> new ResourceRecycleManage(resourceName));
    }

    public void hold(Isolator isolator, DimensionValue value) {
        holds.put(Thread.currentThread(), new Hold(isolator, value));
    }

    /**
     * Gives back the slot the current thread holds, if any. Called when a task ends.
     */
    public void release() {
        Hold hold = holds.remove(Thread.currentThread());
        if (hold != null) {
            hold.isolator.release(hold.value);
        }
    }

    /**
     * Releases the slots held longer than the timeout when they are at least the recycle percent
     * of the cap's max.
     */
    public void releaseTimeoutThread() {
        // The timeout and recycle percent are read per resource name on every call; with no
        // timeout configured, nothing is recycled.
        Integer timeout = Configs.getThreadPoolTimeoutThreshold(resourceName);
        if (timeout == null) {
            return;
        }
        long now = System.currentTimeMillis();
        List<Map.Entry<Thread, Hold>> timedOut = new ArrayList<>();
        for (Map.Entry<Thread, Hold> entry : holds.entrySet()) {
            // since is set when the Hold is made, so with a 1 s timeout a slot taken 1.1 s ago
            // counts as timed out.
            if (now - entry.getValue().since > timeout * 1000L) {
                timedOut.add(entry);
            }
        }
        // Nothing is freed unless the timed-out slots reach the recycle percent of the max. With
        // max 2 and percent 100, one timed-out slot gives 100 < 200 and the method returns. With
        // percent 50 it gives 100 < 100, which is false, so the slot is released.
        if (timedOut.size() * 100 < ResourceCapMananger.getResourceCap(resourceName).getMax()
                * Configs.getThreadPoolTimeoutRecyclePercent(resourceName)) {
            return;
        }
        for (Map.Entry<Thread, Hold> entry : timedOut) {
            Hold hold = entry.getValue();
            // The two-argument remove succeeds only if the thread still holds this same Hold. A
            // slot its thread released meanwhile, or a newer hold, is left alone, and the thread's
            // own later release then finds no entry and does nothing.
            if (holds.remove(entry.getKey(), hold)) {
                hold.isolator.release(hold.value);
                log.warn("Released the slot of " + hold.value.getIsolateValue() + " held by thread "
                        + entry.getKey().getName() + " longer than " + timeout + "s on " + resourceName);
            }
        }
    }

    private static class Hold {
        private final Isolator isolator;
        private final DimensionValue value;
        private final long since = System.currentTimeMillis();

        private Hold(Isolator isolator, DimensionValue value) {
            this.isolator = isolator;
            this.value = value;
        }
    }
}
