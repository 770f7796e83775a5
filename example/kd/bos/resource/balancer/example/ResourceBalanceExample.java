// Example of the platform's part, which is not in this project: it starts the service and hands
// each argument's task (account:millis) to the web/webpool controller from a request thread.
package kd.bos.resource.balancer.example;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import kd.bos.resource.balancer.Configs;
import kd.bos.resource.balancer.ResourceBalanceControlService;
import kd.bos.resource.balancer.allocator.Callback;
import kd.bos.resource.balancer.allocator.KQueue;
import kd.bos.resource.balancer.allocator.ResourceBalanceController;

public class ResourceBalanceExample {

    /**
     * Each argument becomes one request thread. main waits on the latch until every task has
     * finished or been rejected, then joins the threads, prints the controller's monitor info and
     * stops the service.
     */
    public static void main(String[] args) throws InterruptedException {
        ResourceBalanceControlService service = new ResourceBalanceControlService();
        service.start();
        ResourceBalanceController<Runnable> controller = ResourceBalanceController.getController("web", "webpool");
        // The queue is set before any request thread starts, so the callbacks'
        // getWorkQueue().dequeue() calls below see it.
        controller.setQueue(new KQueue<>());
        CountDownLatch done = new CountDownLatch(args.length);
        List<Thread> requestThreads = new ArrayList<>();
        for (String arg : args) {
            // An argument such as "a:200" gives account a and 200 ms. One without a colon throws
            // ArrayIndexOutOfBoundsException, and a non-number throws NumberFormatException; both
            // happen here on the main thread, before its request thread exists.
            String account = arg.split(":")[0];
            long millis = Long.parseLong(arg.split(":")[1]);
            Runnable task = () -> {
                try {
                    Thread.sleep(millis);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag; the print and countDown still follow, so the
                    // latch is not left waiting.
                    Thread.currentThread().interrupt();
                }
                System.out.println(account + " " + millis + "ms on " + Thread.currentThread().getName());
                done.countDown();
            };
            Thread requestThread = new Thread(() -> {
                // With web balancing switched off, the task just runs on this request thread and
                // the controller is not used.
                if (!Configs.isWebResourceBalanceEnable()) {
                    task.run();
                    return;
                }
                controller.setIsolatorDimensionKey(account);
                // False is treated as a rejection. The task will then never count the latch down,
                // so that is done here; otherwise await would block for good.
                if (!controller.submit(callback(controller, task))) {
                    System.out.println(account + "'s task was rejected");
                    done.countDown();
                }
            }, "request-" + requestThreads.size());
            requestThreads.add(requestThread);
            requestThread.start();
        }
        done.await();
        // the request threads give the slots back after their tasks
        for (Thread requestThread : requestThreads) {
            // The task counts the latch down inside run(), before call() releases its slot, so
            // await alone can return while slots are still held.
            requestThread.join();
        }
        System.out.println(ResourceBalanceController.getMonitorInfo());
        service.stop();
    }

    /**
     * call() runs the task, gives its slot back, then runs the queued tasks that get a slot.
     */
    public static Callback<Runnable> callback(ResourceBalanceController<Runnable> controller, Runnable task) {
        // getOriginal and getForQueue both hand out the same task object.
        return new Callback<Runnable>() {
            @Override
            public Object getOriginal() {
                return task;
            }

            @Override
            public void call() {
                // KQueue.dequeue takes a slot for this thread and switches the thread-local
                // account to the dequeued task's before returning it. Each release after run
                // therefore gives back the slot of the task just run. The loop ends when no queued
                // task gets a slot.
                for (Runnable next = task; next != null; next = controller.getWorkQueue().dequeue()) {
                    next.run();
                    controller.getRecycleManage().release();
                }
            }

            @Override
            public Runnable getForQueue() {
                return task;
            }
        };
    }
}
