/*
 * Keeps a pool of pre-built unassigned network groups topped up and health-checked through two
 * RabbitMQ work queues. scheduleRefill and scheduleHealthCheck are wrapped by RateReduce and only
 * publish messages. The refill consumer creates at most one group per message while the pool count
 * is below poolSize. The health-check consumer loads the group named in its message and checks it
 * unless the group is deleted. When the pool is disabled by property, both consumers return at
 * once, while the schedule methods still publish.
 */
package io.taltenor.customer.domain.unassignednetworkgroup;

import io.taltenor.common.util.support.RateReduce;
import io.taltenor.messaging.publisher.simple.SimpleMessagePublisher;
import io.taltenor.messaging.util.SingleActiveConsumerQueue;

import java.beans.ConstructorProperties;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.QueueBuilder;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class UnassignedNetworkGroupPoolWorker {

    private final UnassignedNetworkGroupService unassignedNetworkGroupService;
    private final SimpleMessagePublisher refillMessagePublisher;
    private final SimpleMessagePublisher healthCheckMessagePublisher;
    private final boolean poolEnabled;
    private final int poolSize;

    @Autowired
    public UnassignedNetworkGroupPoolWorker(
            final UnassignedNetworkGroupService unassignedNetworkGroupService,
            @Qualifier("Platform-Messaging") final RabbitTemplate rabbitTemplate,
            @Value("${taltenor.network-pool.enabled:true}") final boolean poolEnabled,
            @Value("${taltenor.network-pool.size:2}") final int poolSize) {

        this.unassignedNetworkGroupService = unassignedNetworkGroupService;
        // Each publisher is built with the same name as the queue its consumer listens on below,
        // so renaming one means renaming the other.
        this.refillMessagePublisher = new SimpleMessagePublisher(rabbitTemplate, "CustomerManagement.worker.pool.refill");
        this.healthCheckMessagePublisher = new SimpleMessagePublisher(rabbitTemplate, "CustomerManagement.worker.healthcheck");
        this.poolEnabled = poolEnabled;
        this.poolSize = poolSize;
    }

    @Bean
    public Queue refillWorkerQueue() {
        // The refill queue is declared as a SingleActiveConsumerQueue, while the health-check
        // queue further down is a plain durable queue.
        return new SingleActiveConsumerQueue("CustomerManagement.worker.pool.refill");
    }

    /**
     * name and lockName are written as quoted string literals in expression form. The lock
     * duration property defaults to PT1M, one minute in ISO-8601.
     */
    @RateReduce(
            name = "'Refill Pool'",
            lockName = "'cmsRefillScheduler'",
            durationString = "${taltenor.network-pool.refill.lock.scheduling.duration:PT1M}")
    public void scheduleRefill() {
        // The body is empty because refill ignores the content; the message only signals that the
        // pool should be checked.
        refillMessagePublisher.send("");
    }

    @RabbitListener(containerFactory = "defaultListenerContainerFactory",
            queues = "CustomerManagement.worker.pool.refill",
            messageConverter = "platformMessageConverter",
            ackMode = "NONE",
            concurrency = "${cms.worker.refill.concurrency:1}")
    public void refill(Message ignored) {
        if (!poolEnabled) {
            return;
        }
        // Each message adds at most one group. With poolSize 2 and a count of 0, the first message
        // creates one group (count 1), and a second message is needed to reach 2; a third only
        // logs at trace level.
        final var count = unassignedNetworkGroupService.getCurrentCount();
        if (count < this.poolSize) {
            log.debug("Creating new NetworkGroup and Network, pool size is less than configured {}", poolSize);
            final var ung = unassignedNetworkGroupService.create();
            log.debug("Created new network group {} and network {}, pool id {}", ung.getNetworkGroupId(),
                      ung.getNetworkId(), ung.getId());
        } else {
            log.trace("Pool is at the correct count");
        }
    }

    @Bean
    public Queue healthCheckWorkerQueue() {
        return QueueBuilder.durable("CustomerManagement.worker.healthcheck").build();
    }

    /**
     * The group id is appended to both name and lockName, so each group gets its own lock name
     * rather than sharing one across all health checks.
     */
    @RateReduce(
            name = "'HealthCheck Pool ' + #unassignedNetworkGroupId",
            lockName = "'cmsHealthCheckScheduler' + #unassignedNetworkGroupId",
            durationString = "${taltenor.network-pool.healthcheck.lock.scheduling.duration:PT1M}")
    public void scheduleHealthCheck(UUID unassignedNetworkGroupId) {
        healthCheckMessagePublisher.send(new PoolWorkerMessage(unassignedNetworkGroupId));
    }

    @RabbitListener(containerFactory = "defaultListenerContainerFactory",
            queues = "CustomerManagement.worker.healthcheck",
            messageConverter = "platformMessageConverter",
            ackMode = "NONE",
            concurrency = "${cms.worker.healthcheck.concurrency:1}")
    public void healthCheck(PoolWorkerMessage workerMessage) {
        if (!poolEnabled) {
            return;
        }

        // An unknown id is only logged as a warning, and a group marked deleted is skipped
        // silently; only a live group reaches the service's health check.
        unassignedNetworkGroupService.getUnassignedNetworkGroup(workerMessage.getUnassignedNetworkGroupId())
                .ifPresentOrElse(
                        ung -> {
                            if (!ung.isDeleted()) {
                                unassignedNetworkGroupService.healthCheckUnassignedNetworkGroup(ung);
                            }
                        },
                        () -> log.warn("Worker message with invalid unassigned network group id"));
    }

    /**
     * Lombok's Value makes the field private and final and adds a getter plus equals and hashCode.
     * The constructor annotated with ConstructorProperties lets a converter that honours it, such
     * as Jackson, build the message from its single property.
     */
    @lombok.Value
    protected static class PoolWorkerMessage {
        private UUID unassignedNetworkGroupId;

        @ConstructorProperties({"unassignedNetworkGroupId"})
        public PoolWorkerMessage(final UUID unassignedNetworkGroupId) {
            this.unassignedNetworkGroupId = unassignedNetworkGroupId;
        }
    }
}
