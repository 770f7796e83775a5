/*
 * Tests the service lifecycle and the Configs switches by setting system properties, then checking
 * caps, the fixed tenant weight, the metrics reporter and the error log. Properties are removed
 * after each test. Log messages are caught by attaching a handler to the java.util.logging logger
 * named after a class.
 */
package kd.bos.resource.balancer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Test;

import kd.bos.resource.balancer.allocator.KQueue;
import kd.bos.resource.balancer.allocator.ResourceBalanceController;
import kd.bos.resource.balancer.cap.ResourceCapMananger;
import kd.bos.resource.balancer.monitor.TenantMonitorAndAlarm;
import kd.bos.resource.balancer.quota.TenantWeightManage;

public class ResourceBalanceControlServiceTest {

    @After
    public void clearProperties() {
        // Removes every property under "bos." and every per-type enable switch, so one test's
        // config does not leak into the next; ResourceBalanceControllerTest calls this too.
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("bos.") || key.endsWith(Configs.SUFFIX_RESOURCE_BALANCE_ENABLE)) {
                System.clearProperty(key);
            }
        }
    }

    static List<String> capture(Class<?> clazz) {
        List<String> messages = new CopyOnWriteArrayList<>();
        // The handler is never removed, so it keeps collecting for the rest of the run. The list
        // is copy-on-write because messages arrive from other threads, such as the metrics
        // reporter.
        Logger.getLogger(clazz.getName()).addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                // getMessage gives the message as it was logged, without formatting.
                messages.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return messages;
    }

    @Test
    public void startSetsCapsWeightAndReporterAndStopEndsThem() throws Exception {
        System.setProperty(Configs.THREAD_POOL_CONFIG, "webpool=4,rpcpool=8");
        System.setProperty(Configs.FIXED_VIRTUAL_TENANT_PROPORTION, "40");
        System.setProperty(Configs.MULTI_TENANT_RESOURCE_BALANCE_ENABLE, "true");
        System.setProperty(Configs.METRICS_REPORTER_INTERVAL, "1");
        ResourceBalanceController<Runnable> controller = ResourceBalanceController.getController("test", "servicepool");
        controller.setQueue(new KQueue<>());
        // Registers account a on servicepool so the reporter has a metric line to log for it.
        controller.getIsolator().getDimensionIsolateValue("a");
        // Capture starts before start(), so the first report is not missed.
        List<String> metrics = capture(TenantMonitorAndAlarm.class);
        ResourceBalanceControlService service = new ResourceBalanceControlService();

        service.start();
        assertTrue(service.isStarted());
        assertEquals(4, ResourceCapMananger.getResourceCap("webpool").getMax());
        assertEquals(8, ResourceCapMananger.getResourceCap("rpcpool").getMax());
        assertEquals(Integer.valueOf(40), TenantWeightManage.getWeight(Configs.FIXED_VIRTUAL_TENANT_ACCOUNT));
        // 1.5 s covers one 1-second reporting interval.
        Thread.sleep(1500);
        assertTrue(metrics.toString(), metrics.stream().anyMatch(m -> m.contains("resourceName:servicepool,account:a")));

        service.stop();
        assertFalse(service.isStarted());
        // The 100 ms lets a report that is already running finish before the list is cleared; the
        // 1.2 s after that spans more than one interval with nothing logged.
        Thread.sleep(100);
        metrics.clear();
        Thread.sleep(1200);
        assertEquals(0, metrics.size());
    }

    @Test
    public void malformedPoolEntryIsLoggedAndServiceStillStarts() {
        // The max is not a number. The test expects start to log an error naming
        // NumberFormatException and still report that it started.
        System.setProperty(Configs.THREAD_POOL_CONFIG, "webpool=four");
        List<String> errors = capture(ResourceBalanceControlService.class);
        ResourceBalanceControlService service = new ResourceBalanceControlService();

        service.start();
        assertTrue(service.isStarted());
        assertTrue(errors.toString(), errors.get(0).contains("NumberFormatException"));
    }

    @Test
    public void masterSwitchGatesEverySwitchAndPerResourceKeysWin() {
        // The per-type switch alone stays off until the master switch is on. After that, the test
        // expects isRpcResourceBalanceEnable to be true while
        // isSomeTypeResourceBalanceEnable("rpc") stays false.
        System.setProperty(Configs.WEB_RESOURCE_BALANCE_ENABLE, "true");
        assertFalse(Configs.isWebResourceBalanceEnable());
        assertFalse(Configs.isSomeTypeResourceBalanceEnable("web"));
        assertFalse(Configs.isMetricsReporterEnable());
        System.setProperty(Configs.MULTI_TENANT_RESOURCE_BALANCE_ENABLE, "true");
        assertTrue(Configs.isWebResourceBalanceEnable());
        assertTrue(Configs.isRpcResourceBalanceEnable());
        assertFalse(Configs.isSomeTypeResourceBalanceEnable("rpc"));
        assertTrue(Configs.isMetricsReporterEnable());

        System.setProperty(Configs.RESOURCE_MAX_QUEUE_SIZE, "5");
        // The ".small" key wins over the general one, but only for resource small; other names get
        // 5.
        System.setProperty(Configs.RESOURCE_MAX_QUEUE_SIZE + ".small", "2");
        assertEquals(Integer.valueOf(2), Configs.getResourceMaxQueueSize("small"));
        assertEquals(Integer.valueOf(5), Configs.getResourceMaxQueueSize("other"));
        System.setProperty(Configs.RESOURCE_THREAD_TIMEOUT_RECYCLE_PERCENT, "40");
        // A per-resource percent of -1 is expected to fall back to the general 40.
        System.setProperty(Configs.RESOURCE_THREAD_TIMEOUT_RECYCLE_PERCENT + ".small", "-1");
        assertEquals(Integer.valueOf(40), Configs.getThreadPoolTimeoutRecyclePercent("small"));
    }
}
