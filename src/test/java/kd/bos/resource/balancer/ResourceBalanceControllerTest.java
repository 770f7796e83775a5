/*
 * Drives controllers through the example's callback from a cached pool of request threads,
 * checking quotas, queueing, rejection, overflow, timeout recycling and monitor output. Blocking
 * tasks wait on the one gate latch so their slots stay held, and each run is recorded in ran as
 * account@thread. finishTasks opens the gate, waits up to 5 s for the threads and clears the
 * properties. Each test uses its own resource name, so its ResourceCap, which ResourceCapMananger
 * keeps per name for the whole JVM, is not shared with other tests.
 */
package kd.bos.resource.balancer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;

import kd.bos.resource.balancer.allocator.KQueue;
import kd.bos.resource.balancer.allocator.ResourceBalanceController;
import kd.bos.resource.balancer.dimension.DimensionValue;
import kd.bos.resource.balancer.dimension.Isolator;
import kd.bos.resource.balancer.example.ResourceBalanceExample;
import kd.bos.resource.balancer.monitor.EventReporter;
import kd.bos.resource.balancer.quota.TenantWeightManage;

public class ResourceBalanceControllerTest {

    /**
     * A cached pool gives each blocked submit its own thread.
     */
    private final ExecutorService requestThreads = Executors.newCachedThreadPool();
    private final CountDownLatch gate = new CountDownLatch(1);
    private final List<String> ran = new CopyOnWriteArrayList<>();

    @After
    public void finishTasks() throws InterruptedException {
        gate.countDown();
        requestThreads.shutdown();
        requestThreads.awaitTermination(5, TimeUnit.SECONDS);
        new ResourceBalanceControlServiceTest().clearProperties();
    }

    private ResourceBalanceController<Runnable> controller(String resourceName, int maxThreads) {
        ResourceBalanceController<Runnable> controller = ResourceBalanceController.getController("test", resourceName);
        controller.setQueue(new KQueue<>());
        controller.initMaxResource(maxThreads);
        return controller;
    }

    /**
     * Submits the account's task from a request thread, as the platform does; a blocking task
     * holds its slot until the gate opens.
     */
    private Future<Boolean> submit(ResourceBalanceController<Runnable> controller, String account, boolean blocks) {
        // The run is recorded before the task blocks, so waitForRuns sees it while the slot is
        // still held.
        Runnable task = () -> {
            ran.add(account + "@" + Thread.currentThread().getName());
            try {
                if (blocks) {
                    gate.await();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        };
        // The Future yields submit's result, not the end of the task.
        return requestThreads.submit(() -> {
            controller.setIsolatorDimensionKey(account);
            return controller.submit(ResourceBalanceExample.callback(controller, task));
        });
    }

    private void waitForRuns(int count) throws InterruptedException {
        // Polls at most 500 × 10 ms, about 5 s, then asserts the exact count.
        for (int i = 0; ran.size() < count && i < 500; i++) {
            Thread.sleep(10);
        }
        assertEquals(ran.toString(), count, ran.size());
    }

    @Test
    public void tasksRunWithinQuotaThenQueueThenRejectAndRunWhenSlotFrees() throws Exception {
        System.setProperty(Configs.RESOURCE_MAX_QUEUE_SIZE + ".jobpool", "1");
        // With the cap of 4 shared by a and b, a's quota is 4 / 2 = 2. The three blocking a tasks
        // still run. The fourth a task is queued even though one slot is left, and the fifth is
        // rejected because jobpool's queue holds only 1.
        ResourceBalanceController<Runnable> controller = controller("jobpool", 4);
        Isolator isolator = controller.getIsolator();
        isolator.getDimensionIsolateValue("b");
        List<String> events = ResourceBalanceControlServiceTest.capture(EventReporter.class);
        for (int i = 0; i < 3; i++) {
            submit(controller, "a", true);
        }
        waitForRuns(3);

        assertTrue(submit(controller, "a", false).get());
        assertEquals(1, controller.getWorkQueue().size("a"));
        assertFalse(submit(controller, "a", false).get());
        assertEquals(1, isolator.getRejectedCount(isolator.getDimensionIsolateValue("a")));
        // The rejection is logged once as an OverBorrowEvent; after the interval is set to 0, a
        // second rejection logs again.
        assertEquals(1, events.size());
        assertTrue(events.get(0).startsWith("OverBorrowEvent: "));
        System.setProperty(Configs.EVENT_REPORT_INTERVAL, "0");
        assertFalse(submit(controller, "a", false).get());
        assertEquals(2, events.size());

        // b takes the last slot. The a task queued earlier runs only after the gate opens and an a
        // task releases its slot and dequeues it.
        assertTrue(submit(controller, "b", false).get());
        waitForRuns(4);
        gate.countDown();
        waitForRuns(5);
        assertEquals(0, controller.getWorkQueue().size("a"));
        assertEquals("account", isolator.getIsolatorDimensionType());
        // A controller fetched with an isolate type uses that type as its dimension instead of
        // account.
        assertEquals("tenant", ResourceBalanceController.getControllerWithIsolateType("test", "jobpool", "tenant")
                .getIsolator().getIsolatorDimensionType());
    }

    @Test
    public void quotaIsShareOrWeightRaisedToMinProportionAndAtLeastOne() {
        TenantWeightManage.init();
        // A fresh Isolator on a fresh name: the quota is 10 / 1 = 10 with only a, and 10 / 2 = 5
        // once b is seen.
        Isolator isolator = Isolator.getIsolator("test", "quotapool");
        isolator.getResourceCap().initMax(10);
        DimensionValue a = isolator.getDimensionIsolateValue("a");
        assertEquals(10, isolator.getQuota(a));
        isolator.getDimensionIsolateValue("b");
        assertEquals(5, isolator.getQuota(a));
        DimensionValue fixed = isolator.getDimensionIsolateValue(Configs.FIXED_VIRTUAL_TENANT_ACCOUNT);
        // The fixed account gets its configured percent of 10, expected to be 3, while a now
        // shares 10 among three accounts: 10 / 3 = 3.
        assertEquals(3, isolator.getQuota(fixed));
        assertEquals(3, isolator.getQuota(a));

        System.setProperty(Configs.TENANT_MIN_PROPORTION + ".quotapool", "40");
        // A 40 percent minimum raises both quotas to 10 × 40 / 100 = 4. With max 0, the quota of 0
        // is raised to 1.
        assertEquals(4, isolator.getQuota(a));
        assertEquals(4, isolator.getQuota(fixed));
        isolator.getResourceCap().initMax(0);
        assertEquals(1, isolator.getQuota(a));
    }

    @Test
    public void overflowRunsWhenCapIsUsedUpAndFallsThroughWhenPoolIsFull() throws Exception {
        // One overflow thread and a cap of 1: a takes the cap on its request thread, and b runs on
        // overpool-overflow-1. The third task, with that thread blocked, is queued instead.
        System.setProperty(Configs.OVERFLOW_POOL_MAX_THREAD_KEY, "1");
        ResourceBalanceController<Runnable> controller = controller("overpool", 1);
        submit(controller, "a", true);
        waitForRuns(1);
        assertFalse(ran.get(0).contains("overflow"));

        assertTrue(submit(controller, "b", true).get());
        waitForRuns(2);
        assertEquals("b@overpool-overflow-1", ran.get(1));
        assertTrue(submit(controller, "b", false).get());
        assertEquals(1, controller.getWorkQueue().size("b"));
    }

    @Test
    public void timedOutSlotsAreReleasedOnlyWhenEnoughOfThemTimedOut() throws Exception {
        System.setProperty(Configs.RESOURCE_OVERFLOW_THRESHOLD, "0");
        // Slots held for more than 1 s on timepool count as timed out, and all held slots must
        // have timed out before any is recycled.
        System.setProperty(Configs.RESOURCE_THREAD_TIMEOUT + ".timepool", "1");
        System.setProperty(Configs.RESOURCE_THREAD_TIMEOUT_RECYCLE_PERCENT + ".timepool", "100");
        ResourceBalanceController<Runnable> controller = controller("timepool", 2);
        submit(controller, "a", true);
        waitForRuns(1);
        // After 1.1 s the first a slot has timed out, while the second, taken next, has not.
        Thread.sleep(1100);
        submit(controller, "a", true);
        waitForRuns(2);

        // One timed-out slot of two is below 100 percent (100 < 200), so nothing is freed and b is
        // queued. At 50 percent the check 100 < 100 fails, the old a slot is freed, and both b
        // tasks run.
        assertTrue(submit(controller, "b", false).get());
        assertEquals(1, controller.getWorkQueue().size("b"));
        System.setProperty(Configs.RESOURCE_THREAD_TIMEOUT_RECYCLE_PERCENT + ".timepool", "50");
        assertTrue(submit(controller, "b", false).get());
        waitForRuns(4);
        assertEquals(0, controller.getWorkQueue().size("b"));

        finishTasks();
        // After the gate opens, the first a thread's own release finds its hold already removed,
        // so the cap's in-use count ends at 0.
        assertEquals(0, controller.getIsolator().getResourceCap().inUsing());
    }

    @Test
    public void monitorInfoGivesEachAccountsNumbers() throws Exception {
        System.setProperty(Configs.RESOURCE_OVERFLOW_THRESHOLD, "0");
        System.setProperty(Configs.RESOURCE_MAX_QUEUE_SIZE + ".monpool", "1");
        // A cap of 1 shared by a and b gives 1 / 2 = 0, raised to a quota of 1. a holds the slot,
        // one b task is queued, and the next is rejected by the queue size of 1.
        ResourceBalanceController<Runnable> controller = controller("monpool", 1);
        submit(controller, "a", true);
        waitForRuns(1);
        assertTrue(submit(controller, "b", false).get());
        assertFalse(submit(controller, "b", false).get());

        // The strings below must match the controller's monitor formats exactly, including the
        // line break before resourceCap.
        String cap = "\r\nresourceCap:[total:1,using:1]";
        assertTrue(ResourceBalanceController.getMonitorInfo().contains("testmonpool: account a[using:1,quota:1,queued:0,"
                + "max queue:1] account b[using:0,quota:1,queued:1,max queue:1]" + cap));
        assertEquals("resourceType:test,resourceName:monpool,dimensionType:account,dimensionValue:b[using:0,quota:1,"
                + "inQueue:1,maxQueueSize:1]" + cap,
                controller.getDimensionMonitorInfo(controller.getIsolator().getDimensionIsolateValue("b")));
        List<String> metrics = ResourceBalanceController.getMonitorMetricInfo().stream().map(Object::toString)
                .collect(Collectors.toList());
        assertTrue(metrics.toString(), metrics.contains("MonitorMetricInfo[resourceName:monpool,account:b,maxThread:1,"
                + "quota:1,maxQueueSize:1,active:0,waiting:1,rejected:1]"));
    }
}
