/*
 * Names the system-property keys that tune multi-tenant resource balancing and reads them through
 * System properties, falling back to defaults. Every on/off getter except the metrics interval is
 * gated by the master switch, which is off by default. The per-resource getters first try
 * "<key>.<resourceName>" and fall back to the global key when that is absent.
 */
package kd.bos.resource.balancer;

public class Configs {
    public static final String MULTI_TENANT_RESOURCE_BALANCE_ENABLE="bos.multiTenant.resource.balance.enable";
    public static final String KDTX_RESOURCE_BALANCE_ENABLE="kdtx.resource.balance.enable";
    public static final String WEB_RESOURCE_BALANCE_ENABLE="web.resource.balance.enable";
    public static final String RPC_RESOURCE_BALANCE_ENABLE="rpc.resource.balance.enable";
    public static final String SCHEDULE_RESOURCE_BALANCE_ENABLE="schedule.resource.balance.enable";
    public static final String PIGEON_RESOURCE_BALANCE_ENABLE = "pigeon.resource.balance.enable";
    public static final String OPENAPI_RESOURCE_BALANCE_ENABLE = "openapi.resource.balance.enable";
    /**
     * isSomeTypeResourceBalanceEnable joins this suffix to a caller-supplied type, so type "mq"
     * reads "mq.resource.balance.enable".
     */
    public static final String SUFFIX_RESOURCE_BALANCE_ENABLE=".resource.balance.enable";

    public static final String LOAD_BALANCE_STRATEGY_KEY = "bos.resource.balance.strategy";

    //一个租户可超配,即实际可用的线程数超过资源配额数。百分率。
    public static final String RESOURCE_OVER_BORROW_THRESHOLD = "bos.resource.overborrowthreshold.percent";

    //溢出池容量。int类型。
    public static final String OVERFLOW_POOL_MAX_THREAD_KEY = "bos.resource.overflowpool.maxthread";

    //溢出池使用阈值。当可溢出但尚未溢出时，如果资源配额使用率达到此值，不进行溢出。百分率
    public static final String RESOURCE_OVERFLOW_THRESHOLD = "bos.resource.overflowpool.threshold.percent";

    //最大队列长度。
    public static final String RESOURCE_MAX_QUEUE_SIZE = "bos.resource.threadpool.queuesize";
    /**
     * Has no built-in default, so getResourceMinProportion returns null when neither the global
     * nor the per-resource key is set.
     */
    public static final String TENANT_MIN_PROPORTION = "bos.resource.tenant.minproportion";

    // 线程池线程超时时间
    public static final String RESOURCE_THREAD_TIMEOUT = "bos.resource.threadpool.timeout";

    //线程池线程超时回收阈值。百分率
    public static final String RESOURCE_THREAD_TIMEOUT_RECYCLE_PERCENT = "bos.resource.threadpool.recycle.percent";

    //指定租户同步表提取器dao扩展。
    public static final String TENANT_CONFIG_DAO = "bos.resource.tenantconfig.datasource";

    /**
     * Returned raw by getThreadPoolConfig with no default, so the result is null when the property
     * is unset.
     */
    public static final String THREAD_POOL_CONFIG = "bos.resource.threadpool.config";

    // 监控指标上报开关
    public static final String METRICS_REPORTER_ENABLE = "bos.resource.metrics.reporter.enable";
    // 监控指标上报间隔
    public static final String METRICS_REPORTER_INTERVAL = "bos.resource.metrics.reporter.interval";

    // 固定资源占比的虚拟租户
    public static final String FIXED_VIRTUAL_TENANT_ACCOUNT = "Fixed_Virtual_Tenant_101010";
    /**
     * Read by getFixedVirtualTenantProportion with a default of 30; the account constant above is
     * a name, not a property key.
     */
    public static final String FIXED_VIRTUAL_TENANT_PROPORTION = "bos.resource.fixedvirtualtenant.proportion";


    // 事件上报间隔
    public static final String EVENT_REPORT_INTERVAL = "bos.resource.eventdata.reporter.interval";


    /**
     * Master switch, off by default; Boolean.parseBoolean is true only for "true" (any case), so
     * any other value turns balancing off.
     */
    private static boolean isMultiTenantResourceBalanceEnable() {
        return Boolean.parseBoolean(System.getProperty(MULTI_TENANT_RESOURCE_BALANCE_ENABLE,"false"));
    }

    /**
     * Each named subsystem switch defaults to true, so once the master switch is on, a subsystem
     * is balanced unless its own key is set to something other than "true".
     */
    public static boolean isKdtxResourceBalanceEnable() {
        return isMultiTenantResourceBalanceEnable() && Boolean.parseBoolean(System.getProperty(KDTX_RESOURCE_BALANCE_ENABLE,"true"));
    }
    public static boolean isWebResourceBalanceEnable(){
        return isMultiTenantResourceBalanceEnable() && Boolean.parseBoolean(System.getProperty(WEB_RESOURCE_BALANCE_ENABLE,"true"));
    }
    public static boolean isRpcResourceBalanceEnable(){
        return isMultiTenantResourceBalanceEnable() && Boolean.parseBoolean(System.getProperty(RPC_RESOURCE_BALANCE_ENABLE,"true"));
    }
    public static boolean isScheduleResourceBalanceEnable(){
        return isMultiTenantResourceBalanceEnable() && Boolean.parseBoolean(System.getProperty(SCHEDULE_RESOURCE_BALANCE_ENABLE,"true"));
    }
    public static boolean isPigeonResourceBalanceEnable(){
        return isMultiTenantResourceBalanceEnable() && Boolean.parseBoolean(System.getProperty(PIGEON_RESOURCE_BALANCE_ENABLE,"true"));
    }
    public static boolean isOpenapiResourceBalanceEnable(){
        return isMultiTenantResourceBalanceEnable() && Boolean.parseBoolean(System.getProperty(OPENAPI_RESOURCE_BALANCE_ENABLE,"true"));
    }

    /**
     * Unlike the named switches, an arbitrary type defaults to false and must be set explicitly;
     * the master switch is still required.
     */
    public static boolean isSomeTypeResourceBalanceEnable(String type) {
        return isMultiTenantResourceBalanceEnable()
                && Boolean.parseBoolean(
                System.getProperty(type + SUFFIX_RESOURCE_BALANCE_ENABLE, "false"));
    }

    /**
     * Integer.getInteger returns the default both when the property is missing and when its value
     * does not parse as an int.
     */
    public static int getOverBorrowThreshold(){
        return Integer.getInteger(RESOURCE_OVER_BORROW_THRESHOLD,50);
    }

    public static int getOverflowPoolMaxThread(){
        return Integer.getInteger(OVERFLOW_POOL_MAX_THREAD_KEY,10);
    }

    public static int getOverflowPoolThreshold(){
        return Integer.getInteger(RESOURCE_OVERFLOW_THRESHOLD,20);
    }

    /**
     * There is no default, so null comes back when neither key is set. A per-resource value
     * overrides the global one: for resourceName "web", "bos.resource.threadpool.queuesize.web"
     * wins over "bos.resource.threadpool.queuesize".
     */
    public static Integer getResourceMaxQueueSize(String resourceName){
        Integer defaultValue = Integer.getInteger(RESOURCE_MAX_QUEUE_SIZE);
        if(resourceName == null)
            return defaultValue;
        String key = RESOURCE_MAX_QUEUE_SIZE + "." + resourceName;
        Integer regionValue = Integer.getInteger(key);
        return regionValue == null ? defaultValue : regionValue;
    }

    /**
     * 获取租户最小占比
     */
    public static Integer getResourceMinProportion(String resourceName){
        Integer defaultValue = Integer.getInteger(TENANT_MIN_PROPORTION);
        if(resourceName == null) {
            return defaultValue;
        }
        // 设置某种资源的最小份额
        String key = TENANT_MIN_PROPORTION + "." + resourceName;
        Integer regionValue = Integer.getInteger(key);
        return regionValue == null ? defaultValue : regionValue;
    }

    /**
     * 获取线程池超时阈值
     */
    public static Integer getThreadPoolTimeoutThreshold(String resourceName){
        Integer defaultValue = Integer.getInteger(RESOURCE_THREAD_TIMEOUT);
        if(resourceName == null)
            return defaultValue;
        // 设置某种资源的线程执行超时阈值
        String key = RESOURCE_THREAD_TIMEOUT + "." + resourceName;
        Integer regionValue = Integer.getInteger(key);
        return regionValue == null ? defaultValue : regionValue;
    }

    /**
     * 获取线程池超时回收阈值。
     */
    public static Integer getThreadPoolTimeoutRecyclePercent(String resourceName){
        // The global default is 30. A negative per-resource value falls back to that default, but
        // a negative global value is returned as is.
        Integer defaultValue = Integer.getInteger(RESOURCE_THREAD_TIMEOUT_RECYCLE_PERCENT,30);
        if(resourceName == null)
            return defaultValue;
        // 设置某种资源的线程超时回收阈值,负值时使用默认值
        String key = RESOURCE_THREAD_TIMEOUT_RECYCLE_PERCENT + "." + resourceName;
        Integer regionValue = Integer.getInteger(key);
        return regionValue == null || regionValue<0 ? defaultValue : regionValue;
    }

    /**
     * 获取指定租户提取dao扩展点。
     */
    public static String getTenantConfigDaoExtension(){
        // Defaults to "monitor" when the property is unset.
        return System.getProperty(TENANT_CONFIG_DAO,"monitor");
    }
    public static String getThreadPoolConfig(){
        return System.getProperty(THREAD_POOL_CONFIG);
    }

    /**
     * 获取监控指标上报间隔,默认为10
     */
    public static long getMetricsReporterInterval() {
        // Uses Long.getLong, so a missing or unparsable value gives 10.
        return Long.getLong(METRICS_REPORTER_INTERVAL, 10);
    }

    /**
     * 是否开启监控指标上报
     */
    public static boolean isMetricsReporterEnable() {
        // The default is true, but only while the master balancing switch is on.
        return isMultiTenantResourceBalanceEnable()
                && Boolean.parseBoolean(
                System.getProperty(METRICS_REPORTER_ENABLE, "true"));
    }

    /**
     * 获取固定虚拟租户资源占比
     */
    public static int getFixedVirtualTenantProportion() {
        return Integer.getInteger(FIXED_VIRTUAL_TENANT_PROPORTION,30);
    }

    /**
     * 获取事件上报间隔
     */
    public static int getEventDataReporterInterval() {
        // A missing or unparsable value gives 60.
        return Integer.getInteger(EVENT_REPORT_INTERVAL,60);
    }

}
