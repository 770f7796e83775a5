/*
 * Controls how tasks for one resource are admitted per tenant dimension. Each task is run in an
 * overflow pool, run at once when its dimension has quota, or queued, and a governance event is
 * reported for overflow and for over-borrowing. Instances are cached statically by key. setQueue
 * must be called before submit can queue and before the static monitoring helpers, which walk
 * every cached controller, can read queue sizes.
 */
package kd.bos.resource.balancer.allocator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.govern.eventdata.types.MultiTenantResourceEvent;
import kd.bos.resource.balancer.Configs;
import kd.bos.resource.balancer.allocator.threadpool.OverflowThreadPoolExecutor;
import kd.bos.resource.balancer.dimension.DimensionValue;
import kd.bos.resource.balancer.dimension.Isolator;
import kd.bos.resource.balancer.monitor.EventReporter;
import kd.bos.resource.balancer.monitor.ResourceRecycleManage;
import kd.bos.resource.balancer.monitor.metric.MonitorMetricInfo;

public class ResourceBalanceController<E> {

    /**
     * Keyed by plain concatenation of type, name and optional isolate type. computeIfAbsent builds
     * at most one controller per key, so later callers get the instance built with the first
     * caller's arguments.
     */
    private static Map<String,ResourceBalanceController> controllers = new ConcurrentHashMap<>(2);
    /**
     * Null until setQueue is called; submit's queueing path and every monitor method dereference
     * it.
     */
    private KQueue<E> workQueue;

    private final Isolator isolator;

    private final OverflowThreadPoolExecutor overflowPool;
    private final ResourceRecycleManage recycleManage;
    private String resourceType;
    private String resourceName;

    public static ResourceBalanceController getController(String resourceType, String resourceName){
        return controllers.computeIfAbsent(resourceType + resourceName , k-> new ResourceBalanceController<>(resourceType, resourceName));
    }

    public static ResourceBalanceController getControllerWithIsolateType(String resourceType, String resourceName, String isolateType){
        return controllers.computeIfAbsent(resourceType + resourceName + isolateType  , k-> new ResourceBalanceController<>(resourceType, resourceName,isolateType));
    }

    private ResourceBalanceController(String resourceType , String resourceName){
        this.resourceType = resourceType;
        this.resourceName = resourceName;
        this.isolator = Isolator.getIsolator(resourceType,resourceName);
        this.overflowPool =  OverflowThreadPoolExecutor.getOverflowPool(resourceType,resourceName);
        this.recycleManage = ResourceRecycleManage.getResourceRecycleManage(resourceType,resourceName);
    }

    /**
     * Sets the isolator's dimension and uses an overflow pool specific to the isolate type, while
     * the recycle manager is still shared per type and name.
     */
    private ResourceBalanceController(String resourceType , String resourceName,String isolateType){
        this.resourceType = resourceType;
        this.resourceName = resourceName;
        this.isolator = Isolator.getIsolator(resourceType,resourceName);
        this.isolator.withIsolatorDimension(isolateType);
        this.overflowPool =  OverflowThreadPoolExecutor.getOverflowPool(resourceType,resourceName,isolateType);
        this.recycleManage = ResourceRecycleManage.getResourceRecycleManage(resourceType,resourceName);
    }

    public Isolator getIsolator() {
        return isolator;
    }

    public ResourceRecycleManage getRecycleManage(){
        return this.recycleManage;
    }


    /**
     * Also gives the queue this controller's isolator, so both use the same dimension accounting.
     */
    public void setQueue(KQueue<E> q){
        this.workQueue = q;
        q.setIsolator(this.isolator);
    }

    public void setIsolatorDimensionKey(String s) {
        this.isolator.setIsolatorDimensionKey(s);
    }

    /**
     * Returns true when the task ran in the overflow pool or at once, and otherwise whatever
     * enqueue returns.
     */
    public boolean submit(Callback<E> c){

        // The overflow check runs first. The original object must be a Runnable for the cast, and
        // if the overflow pool refuses the task, control falls through to the normal quota path.
        if(overflow() && overflowPool.submit((Runnable)c.getOriginal())) {
            //可溢出时由溢出线程池执行任务，并上报溢出事件。
            StringBuilder builder = new StringBuilder("ResourceBalanceController ");
            builder.append(resourceType).append(":").append(resourceName);
            builder.append("is overflow.")
                    .append("The final task was submitted by tenant account ")
                    .append(isolator.getDimensionIsolateValue().getIsolateValue());

            MultiTenantResourceEvent event = MultiTenantResourceEvent.OverflowEvent.getInstance();
            // Built from type, name, tenant value and event name, so each resource and tenant gets
            // its own event key per event kind.
            String eventKey = resourceType + resourceName + isolator.getDimensionIsolateValue().getIsolateValue() + event.getName();
            EventReporter.report(eventKey, event ,builder.toString());
            return true;
        }

        // When the global cap is used up, timed-out threads are released before the quota check so
        // that capacity can be freed for this task.
        if (this.isolator.getResourceCap().left() <= 0) {
            recycleManage.releaseTimeoutThread();
        }

        //能立即获得
        if (this.isolator.hasQuota()) {
            // The task is run on the caller's path rather than handed to a queue.
            c.call();
            return true;
        }

        //事件上报
        StringBuilder builder = new StringBuilder("ResourceBalanceController ");
        builder.append(resourceType).append(":").append(resourceName).append("\n");
        builder.append("The tenant account of ").append(isolator.getDimensionIsolateValue().getIsolateValue());
        builder.append(" has no resource quota.");
        builder.append(":\r\n").append(getDimensionMonitorInfo(this.isolator.getDimensionIsolateValue()));

        // Reached only when the dimension has no quota; an over-borrow event is reported before
        // queueing.
        MultiTenantResourceEvent event = MultiTenantResourceEvent.OverBorrowEvent.getInstance();
        String eventKey = resourceType + resourceName + isolator.getDimensionIsolateValue().getIsolateValue() + event.getName();
        EventReporter.report(eventKey, event ,builder.toString());

        //插队列
        return(this.workQueue.enqueue(c.getForQueue()));
    }


    /**
     * 是否可以溢出线程池执行：资源总量已用尽，且任务所属租户的配额使用率低于溢出池使用阈值。
     * @return true可以溢出，false无法溢出。
     */
    private boolean overflow(){
        DimensionValue dimensionIsolateValue = isolator.getDimensionIsolateValue();
        long using = this.isolator.inUsingForCurIsolation(dimensionIsolateValue);
        long quota = this.isolator.getQuota(dimensionIsolateValue);
        // Integer percent, truncated. Using 3 with quota 20 gives 300/20 = 15, below the default
        // threshold of 20, so overflow happens if the cap has nothing left. Quota must be nonzero,
        // or this long division throws ArithmeticException.
        long utilizationRate = (using*100)/quota;
        return this.isolator.getResourceCap().left() <= 0 && utilizationRate < Configs.getOverflowPoolThreshold();
    }
    public void initMaxResource(int maximumSize) {
        // Sets the shared cap's maximum through the isolator.
        this.isolator.getResourceCap().initMax(maximumSize);
    }
    public String getResourceType() {
        return resourceType;
    }

    public String getResourceName() {
        return resourceName;
    }

    public KQueue<E> getWorkQueue() {
        return workQueue;
    }

    /**
     * Builds one text block per cached controller, with a bracketed entry for each isolation key
     * and a final total/using line for the shared cap.
     */
    public static String getMonitorInfo(){

        StringBuilder sb = new StringBuilder();

        controllers.forEach((k,v)->{
            sb.append("\r\n").append(k).append(":");
            Isolator isolator = v.getIsolator();
            Set<String> keys = isolator.getIsolationKeys();
            for(String key : keys){
                sb.append(" ").append(isolator.getIsolatorDimensionType()).append(" ").append(key);
                sb.append("[");
                DimensionValue dimensionIsolateValue = isolator.getDimensionIsolateValue(key);
                sb.append("using:").append(isolator.inUsingForCurIsolation(dimensionIsolateValue));
                sb.append(",quota:").append(isolator.getQuota(dimensionIsolateValue));
                sb.append(",queued:").append(v.getWorkQueue().size(key));
                sb.append(",max queue:").append(isolator.getMaxQueueSize(dimensionIsolateValue));
                sb.append("]");

            }
            sb.append("\r\nresourceCap:[total:").append(isolator.getResourceCap().getMax()).append(",using:")
                    .append(isolator.getResourceCap().inUsing()).append("]");
        });

        return sb.toString();
    }

    /**
     * Gives the same figures as getMonitorInfo but for a single dimension of this controller; it
     * is used in the over-borrow event text.
     */
    public String getDimensionMonitorInfo(DimensionValue dimensionValue){

        StringBuilder sb = new StringBuilder();
        sb.append("resourceType:").append(resourceType).append(",resourceName:").append(resourceName);
        sb.append(",dimensionType:").append(isolator.getIsolatorDimensionType()).append(",dimensionValue:").append(dimensionValue.getIsolateValue());
        sb.append("[");
        sb.append("using:").append(isolator.inUsingForCurIsolation(dimensionValue));
        sb.append(",quota:").append(isolator.getQuota(dimensionValue));
        sb.append(",inQueue:").append(this.getWorkQueue().size(dimensionValue.getIsolateValue()));
        sb.append(",maxQueueSize:").append(isolator.getMaxQueueSize(dimensionValue));
        sb.append("]");
        sb.append("\r\nresourceCap:[total:").append(isolator.getResourceCap().getMax()).append(",using:")
                .append(isolator.getResourceCap().inUsing()).append("]");

        return sb.toString();
    }

    /**
     * Returns one metric entry per controller and isolation key; the initial capacity of 32 only
     * sizes the list.
     */
    public static List<MonitorMetricInfo> getMonitorMetricInfo(){
        List<MonitorMetricInfo> infoList = new ArrayList<>(32);

        controllers.forEach((k,v)->{
            Isolator isolator = v.getIsolator();
            String resourceName = v.getResourceName();
            Set<String> keys = isolator.getIsolationKeys();
            for(String key : keys){
                DimensionValue dimensionIsolateValue = isolator.getDimensionIsolateValue(key);
                MonitorMetricInfo info = new MonitorMetricInfo(resourceName,dimensionIsolateValue.getIsolateValue());
                info.setMaxThread(isolator.getResourceCap().getMax());
                info.setQuota(isolator.getQuota(dimensionIsolateValue));
                info.setMaxQueueSize(isolator.getMaxQueueSize(dimensionIsolateValue));
                info.setActive(isolator.inUsingForCurIsolation(dimensionIsolateValue));
                info.setWaiting(v.getWorkQueue().size(key));
                info.setRejected(isolator.getRejectedCount(dimensionIsolateValue));
                infoList.add(info);
            }
        });
        return infoList;
    }

}
