/*
 * Holds one ResourceCap per resource name for the whole JVM. A cap is made on first request with a
 * max of 0 and keeps that max until init or initMax sets it; init fills the maxes from config.
 */
package kd.bos.resource.balancer.cap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.resource.balancer.Configs;

public class ResourceCapMananger {

    private static final Map<String, ResourceCap> caps = new ConcurrentHashMap<>();

    public static ResourceCap getResourceCap(String resourceName) {
        return caps.computeIfAbsent(resourceName, k -> new ResourceCap());
    }

    /**
     * Reads Configs.getThreadPoolConfig(), e.g. "webpool=4,rpcpool=8". A malformed entry throws.
     */
    public static void init() {
        String config = Configs.getThreadPoolConfig();
        if (config == null) {
            return;
        }
        // Entries are applied in order, so with "webpool=4,four" webpool already has max 4 when
        // the second entry throws. A null config leaves every cap as it is.
        for (String entry : config.split(",")) {
            String[] nameAndMax = entry.split("=");
            getResourceCap(nameAndMax[0].trim()).initMax(Integer.parseInt(nameAndMax[1].trim()));
        }
    }
}
