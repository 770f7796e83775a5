package kd.bos.resource.balancer.dimension;

import java.util.concurrent.atomic.AtomicLong;

/**
 * One isolation value (an account), with its slots in use and its rejected count.
 */
public class DimensionValue {

    private final String isolateValue;
    final AtomicLong inUsing = new AtomicLong();
    final AtomicLong rejectedCount = new AtomicLong();

    DimensionValue(String isolateValue) {
        this.isolateValue = isolateValue;
    }

    public String getIsolateValue() {
        return isolateValue;
    }
}
