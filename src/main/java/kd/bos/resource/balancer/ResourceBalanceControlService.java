/*
 * Lifecycle service that, on start, initializes the resource cap manager, tenant weights and
 * tenant monitoring in that order. Any exception from these steps is logged and the service is
 * still marked started; stop halts only the monitor.
 */
package kd.bos.resource.balancer;

import kd.bos.framework.lifecycle.Service;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.resource.balancer.cap.ResourceCapMananger;
import kd.bos.resource.balancer.monitor.TenantMonitorAndAlarm;
import kd.bos.resource.balancer.quota.TenantWeightManage;

public class ResourceBalanceControlService implements Service {

    private static final Log log = LogFactory.getLog(ResourceBalanceControlService.class);

    private boolean started = false;

    @Override
    public String getName() {
        return this.getClass().getSimpleName();
    }

    @Override
    public void start() {
        // If an earlier init throws, the later ones are skipped, because all of them share one try
        // block.
        try {
            ResourceCapMananger.init();
            TenantWeightManage.init();
            TenantMonitorAndAlarm.init();
            testThread();
        }catch (Exception e){
            log.error(e);
        }
        // This runs after the catch, so isStarted reports true even when initialization failed.
        this.started = true;
    }
    private void testThread(){
    }

    @Override
    public void stop() {
        TenantMonitorAndAlarm.stop();
        this.started = false;
    }

    @Override
    public boolean isStarted() {
        return started;
    }


}
