package kd.bos.resource.balancer.allocator;

/**
 * One task handed to ResourceBalanceController.submit by the platform's pool.
 */
public interface Callback<E> {

    /**
     * @return the task as a Runnable, run by the overflow pool.
     */
    Object getOriginal();

    /**
     * Runs the task within the account's quota.
     */
    void call();

    /**
     * @return what is queued when the account has no quota.
     */
    E getForQueue();
}
