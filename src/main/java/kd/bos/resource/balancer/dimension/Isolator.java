package kd.bos.resource.balancer.dimension;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.resource.balancer.Configs;
import kd.bos.resource.balancer.cap.ResourceCap;
import kd.bos.resource.balancer.cap.ResourceCapMananger;
import kd.bos.resource.balancer.monitor.ResourceRecycleManage;
import kd.bos.resource.balancer.quota.TenantWeightManage;

/**
 * Shares one resource cap among the values of a dimension (accounts by default).
 */
public class Isolator {

    private final String resourceType;
    private final String resourceName;
    private final ResourceCap resourceCap;
    private String isolatorDimensionType = "account";
    private final ThreadLocal<String> isolatorDimensionKey = new ThreadLocal<>();
    private final Map<String, DimensionValue> dimensionValues = new ConcurrentHashMap<>();

    private Isolator(String resourceType, String resourceName) {
        this.resourceType = resourceType;
        this.resourceName = resourceName;
        this.resourceCap = ResourceCapMananger.getResourceCap(resourceName);
    }

    public static Isolator getIsolator(String resourceType, String resourceName) {
        return new Isolator(resourceType, resourceName);
    }

    public void withIsolatorDimension(String isolatorDimensionType) {
        this.isolatorDimensionType = isolatorDimensionType;
    }

    public String getIsolatorDimensionType() {
        return isolatorDimensionType;
    }

    public void setIsolatorDimensionKey(String key) {
        isolatorDimensionKey.set(key);
    }

    public DimensionValue getDimensionIsolateValue() {
        return getDimensionIsolateValue(isolatorDimensionKey.get());
    }

    public DimensionValue getDimensionIsolateValue(String key) {
        return dimensionValues.computeIfAbsent(key, DimensionValue::new);
    }

    public Set<String> getIsolationKeys() {
        return dimensionValues.keySet();
    }

    public ResourceCap getResourceCap() {
        return resourceCap;
    }

    /**
     * A weighted account gets its percent of the cap, any other an equal share among the accounts
     * seen (at least one: another thread may have added this one and not yet counted it); raised to the min proportion when set, and never below 1.
     */
    public long getQuota(DimensionValue value) {
        long max = resourceCap.getMax();
        Integer weight = TenantWeightManage.getWeight(value.getIsolateValue());
        long quota = weight != null ? max * weight / 100 : max / Math.max(dimensionValues.size(), 1);
        Integer minProportion = Configs.getResourceMinProportion(resourceName);
        if (minProportion != null) {
            quota = Math.max(quota, max * minProportion / 100);
        }
        return Math.max(quota, 1);
    }

    /**
     * Takes a slot for the current thread's value when the cap has one left and the value holds
     * fewer than its quota plus the over-borrow percent.
     */
    public synchronized boolean hasQuota() {
        DimensionValue value = getDimensionIsolateValue();
        if (value.inUsing.get() >= getQuota(value) * (100 + Configs.getOverBorrowThreshold()) / 100
                || !resourceCap.acquire()) {
            return false;
        }
        value.inUsing.incrementAndGet();
        ResourceRecycleManage.getResourceRecycleManage(resourceType, resourceName).hold(this, value);
        return true;
    }

    public void release(DimensionValue value) {
        resourceCap.release();
        value.inUsing.decrementAndGet();
    }

    public long inUsingForCurIsolation(DimensionValue value) {
        return value.inUsing.get();
    }

    public long getRejectedCount(DimensionValue value) {
        return value.rejectedCount.get();
    }

    public void incRejectedCount(DimensionValue value) {
        value.rejectedCount.incrementAndGet();
    }

    public Integer getMaxQueueSize(DimensionValue value) {
        return Configs.getResourceMaxQueueSize(resourceName);
    }
}
