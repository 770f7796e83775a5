/*
 * Turns resource events into warning logs, letting each key log at most once per configured
 * interval. The time of the last logged warning for each key is kept in a static map.
 */
package kd.bos.resource.balancer.monitor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.govern.eventdata.types.MultiTenantResourceEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.resource.balancer.Configs;

public class EventReporter {

    private static final Log log = LogFactory.getLog(EventReporter.class);

    private static final Map<String, Long> lastReported = new ConcurrentHashMap<>();

    /**
     * Logs the event at most once per key within Configs.getEventDataReporterInterval() seconds.
     */
    public static synchronized void report(String key, MultiTenantResourceEvent event, String message) {
        // synchronized makes the read, compare and put one step, so two threads cannot both log
        // for the same key in one interval. With an interval of 0 every call logs, which the
        // controller tests rely on.
        long now = System.currentTimeMillis();
        Long last = lastReported.get(key);
        if (last != null && now - last < Configs.getEventDataReporterInterval() * 1000L) {
            return;
        }
        lastReported.put(key, now);
        log.warn(event.getName() + ": " + message);
    }
}
