/*
 * Declares two durable queues on the platform private topic exchange, consumes from them, and
 * turns their messages into calls on UnassignedNetworkGroupService. The change queue is bound for
 * CREATED and UPDATED changes of resource type "network-version", and each such message triggers
 * checkNetworkVersions. The purge queue is bound using its own name as the routing key, and any
 * message on it triggers clearPool, whatever its body. The queue-name constants are used both in
 * the declarations and in the listener annotations, so a queue and its consumer stay in step.
 */
package io.taltenor.customer.domain.unassignednetworkgroup;

import io.taltenor.messaging.resource.change.ResourceChangeMessage;
import io.taltenor.messaging.resource.change.ResourceChangeMessage.ChangeType;
import io.taltenor.messaging.resource.change.ResourceChangeMessageKey;

import lombok.extern.slf4j.Slf4j;

import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.Declarables;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class UnassignedNetworkGroupListener {

    private static final String PURGE_LISTENER_QUEUE_NAME = "CustomerManagement.network.pool.purge";
    private static final String CHANGE_LISTENER_QUEUE_NAME = "CustomerManagement.network-version.changeListener";
    private final UnassignedNetworkGroupService unassignedNetworkGroupService;

    @Bean
    public Declarables UnassignedNetworkGroupListenerDeclarations(
            @Qualifier("Platform-Private") TopicExchange primaryPrivateExchange) {
        // The flags are durable true, exclusive false and autoDelete false, so the queue outlives
        // a broker restart and is not removed when consumers disconnect.
        final var resourceChangeListenerQueue = new Queue(CHANGE_LISTENER_QUEUE_NAME, true, false, false);
        final var purgeListenerQueue = new Queue(PURGE_LISTENER_QUEUE_NAME, true, false, false);

        // The change queue gets two bindings, one per change type, both for "network-version";
        // anything not matching either key never reaches the queue.
        return new Declarables(resourceChangeListenerQueue,
                BindingBuilder.bind(resourceChangeListenerQueue).to(primaryPrivateExchange)
                        .with(ResourceChangeMessageKey.bindingKey(ResourceChangeMessageKey.has()
                                .changeType(ChangeType.UPDATED).resourceType("network-version"))),
                BindingBuilder.bind(resourceChangeListenerQueue).to(primaryPrivateExchange)
                        .with(ResourceChangeMessageKey.bindingKey(ResourceChangeMessageKey.has()
                                .changeType(ChangeType.CREATED).resourceType("network-version"))),
                purgeListenerQueue,
                BindingBuilder.bind(purgeListenerQueue).to(primaryPrivateExchange)
                        .with(PURGE_LISTENER_QUEUE_NAME));

    }

    @Autowired
    public UnassignedNetworkGroupListener(UnassignedNetworkGroupService unassignedNetworkGroupService) {
        this.unassignedNetworkGroupService = unassignedNetworkGroupService;
    }

    @RabbitListener(containerFactory = "defaultListenerContainerFactory", queues = CHANGE_LISTENER_QUEUE_NAME, messageConverter = "platformMessageConverter")
    protected void networkVersionChangeListener(ResourceChangeMessage message) {
        // The resource type is checked again from the message body; a message of any other type is
        // logged at debug level and dropped without calling the service.
        if (!message.getResourceType().equals("network-version")) {
            log.debug("ResourceType {} received, ignoring message", message.getResourceType());
            return;
        }
        // CREATED falls through to UPDATED, so both run the same version check; every other change
        // type is only logged.
        switch (message.getChangeType()) {
            case CREATED:
            case UPDATED:
                unassignedNetworkGroupService.checkNetworkVersions();
                break;
            //no processing required for remaining types
            default:
                log.debug("Ignoring changeType of '{}'.  No processing of this message required",
                        message.getChangeType());
        }
    }

    @RabbitListener(containerFactory = "defaultListenerContainerFactory", queues = { PURGE_LISTENER_QUEUE_NAME })
    protected void clearPoolListener(Message ignored) {
        unassignedNetworkGroupService.clearPool();
    }
}
