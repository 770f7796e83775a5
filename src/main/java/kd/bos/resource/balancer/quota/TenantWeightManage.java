package kd.bos.resource.balancer.quota;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.resource.balancer.Configs;

/**
 * Accounts with a fixed percent of each resource cap.
 */
public class TenantWeightManage {

    private static final Map<String, Integer> weights = new ConcurrentHashMap<>();

    public static void init() {
        weights.put(Configs.FIXED_VIRTUAL_TENANT_ACCOUNT, Configs.getFixedVirtualTenantProportion());
    }

    /**
     * @return the account's percent of the cap, or null for an ordinary account.
     */
    public static Integer getWeight(String account) {
        return weights.get(account);
    }
}
