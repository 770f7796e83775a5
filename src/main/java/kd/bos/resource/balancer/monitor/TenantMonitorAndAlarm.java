/*
 * Runs one daemon scheduler thread that logs, at info level and every configured number of
 * seconds, each info from ResourceBalanceController.getMonitorMetricInfo(). init starts it only
 * when the metrics reporter is enabled, and stop ends it.
 */
package kd.bos.resource.balancer.monitor;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.resource.balancer.Configs;
import kd.bos.resource.balancer.allocator.ResourceBalanceController;
import kd.bos.resource.balancer.monitor.metric.MonitorMetricInfo;

/**
 * Logs the metric infos of every controller periodically.
 */
public class TenantMonitorAndAlarm {

    private static final Log log = LogFactory.getLog(TenantMonitorAndAlarm.class);

    private static ScheduledExecutorService reporter;

    public static synchronized void init() {
        if (!Configs.isMetricsReporterEnable()) {
            return;
        }
        reporter = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "resource-balance-metrics-reporter");
            thread.setDaemon(true);
            return thread;
        });
        long interval = Configs.getMetricsReporterInterval();
        // The first log comes one interval after init, not at once.
        reporter.scheduleAtFixedRate(() -> {
            for (MonitorMetricInfo info : ResourceBalanceController.getMonitorMetricInfo()) {
                log.info(info.toString());
            }
        }, interval, interval, TimeUnit.SECONDS);
    }

    public static synchronized void stop() {
        if (reporter != null) {
            // shutdownNow interrupts a run in progress. The field is cleared so that a second stop
            // does nothing and a later init makes a new scheduler.
            reporter.shutdownNow();
            reporter = null;
        }
    }
}
