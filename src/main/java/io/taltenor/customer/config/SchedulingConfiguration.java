/*
 * Runs two recurring jobs for the pool of unassigned network groups; they are active unless
 * scheduling.enabled is set to something other than true. One job asks the pool worker to refill
 * the pool. The other lists unassigned network groups through the service and asks the worker to
 * schedule a health check for each by id.
 */
package io.taltenor.customer.config;

import io.taltenor.customer.domain.unassignednetworkgroup.FindUnassignedNetworkGroup;
import io.taltenor.customer.domain.unassignednetworkgroup.UnassignedNetworkGroup;
import io.taltenor.customer.domain.unassignednetworkgroup.UnassignedNetworkGroupPoolWorker;
import io.taltenor.customer.domain.unassignednetworkgroup.UnassignedNetworkGroupService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

@Configuration
@EnableScheduling
@ConditionalOnProperty(value = "scheduling.enabled", havingValue = "true", matchIfMissing = true)
public class SchedulingConfiguration {

    private final UnassignedNetworkGroupService unassignedNetworkGroupService;
    private final UnassignedNetworkGroupPoolWorker unassignedNetworkGroupPoolWorker;

    @Autowired
    public SchedulingConfiguration(
            final UnassignedNetworkGroupService unassignedNetworkGroupService,
            final UnassignedNetworkGroupPoolWorker unassignedNetworkGroupPoolWorker) {

        this.unassignedNetworkGroupService = unassignedNetworkGroupService;
        this.unassignedNetworkGroupPoolWorker = unassignedNetworkGroupPoolWorker;
    }

    /**
     * A fixed delay counts from the end of one run, so with the one-minute default, a run taking
     * 10 s makes the next start 70 s after the previous one started; the first run comes 15 s
     * after startup.
     */
    @Scheduled(
            fixedDelayString = "${taltenor.network-pool.refill-frequency-duration:PT1M}",
            initialDelayString = "PT15S"
    )
    public void refillNetworkPool() {
        unassignedNetworkGroupPoolWorker.scheduleRefill();
    }


    /**
     * The first check comes 30 s after startup, after the first refill at 15 s, and later checks
     * follow five minutes after each run ends by default.
     */
    @Scheduled(fixedDelayString = "${taltenor.network-pool.healthcheck-frequency-duration:PT5M}",
               initialDelayString = "PT30S")
    public void healthCheckNetworkPool() {

        // The query is built with no criteria set, and each returned group's id is handed to the
        // worker; an empty result schedules nothing.
        unassignedNetworkGroupService.find(FindUnassignedNetworkGroup.by().build())
                .stream()
                .map(UnassignedNetworkGroup::getId)
                .forEach(unassignedNetworkGroupPoolWorker::scheduleHealthCheck);

    }
}
