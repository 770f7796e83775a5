/*
 * Carries one account's numbers on one resource into the metrics log. The resource and account are
 * fixed when the object is made; the other fields stay 0 or null until their setters run. toString
 * gives the one-line form that the reporter logs and that tests match word for word.
 */
package kd.bos.resource.balancer.monitor.metric;

/**
 * The numbers of one account on one resource.
 */
public class MonitorMetricInfo {

    private final String resourceName;
    private final String account;
    private int maxThread;
    private long quota;
    /**
     * An Integer, so that a missing queue limit shows as "null" in toString.
     */
    private Integer maxQueueSize;
    private long active;
    private int waiting;
    private long rejected;

    public MonitorMetricInfo(String resourceName, String account) {
        this.resourceName = resourceName;
        this.account = account;
    }

    public void setMaxThread(int maxThread) {
        this.maxThread = maxThread;
    }

    public void setQuota(long quota) {
        this.quota = quota;
    }

    public void setMaxQueueSize(Integer maxQueueSize) {
        this.maxQueueSize = maxQueueSize;
    }

    public void setActive(long active) {
        this.active = active;
    }

    public void setWaiting(int waiting) {
        this.waiting = waiting;
    }

    public void setRejected(long rejected) {
        this.rejected = rejected;
    }

    @Override
    public String toString() {
        // The field order and separators here are exactly what the tests match, so changing them
        // breaks those assertions.
        return "MonitorMetricInfo[resourceName:" + resourceName + ",account:" + account + ",maxThread:" + maxThread
                + ",quota:" + quota + ",maxQueueSize:" + maxQueueSize + ",active:" + active + ",waiting:" + waiting
                + ",rejected:" + rejected + "]";
    }
}
