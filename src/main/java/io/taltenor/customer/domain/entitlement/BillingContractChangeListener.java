/*
 * Declares a queue bound to the private topic exchange for CREATED and UPDATED change messages
 * about contract resources, and consumes that queue. Each message is converted to a Contract by
 * the platform message converter and handed to EntitlementService.handleBillingContractUpdated.
 * The bean method and the listener share the queue name constant, so the queue they declare and
 * the queue they read stay the same.
 */
package io.taltenor.customer.domain.entitlement;

import io.taltenor.customer.external.billing.domain.Contract;
import io.taltenor.messaging.resource.change.ResourceChangeMessage;
import io.taltenor.messaging.resource.change.ResourceChangeMessageKey;

import lombok.extern.slf4j.Slf4j;

import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.Declarables;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

/**
 * Applies the resource limits of a billing account's plan when the billing service reports that a
 * contract of the account was created or updated. The message body is the contract.
 */
@Slf4j
@Component
public class BillingContractChangeListener {

    private static final String CHANGE_LISTENER_QUEUE_NAME = "CustomerManagement.billing.contract.changeListener";
    /**
     * The resource type code carried in the change-message routing key, used in both bindings.
     */
    private static final String CONTRACT_RESOURCE_TYPE = "contract";
    private final EntitlementService entitlementService;

    public BillingContractChangeListener(EntitlementService entitlementService) {
        this.entitlementService = entitlementService;
    }

    @Bean
    public Declarables billingContractChangeListenerDeclarations(@Qualifier("Platform-Private") TopicExchange primaryPrivateExchange) {
        // The queue is durable, not exclusive and not auto-deleted, so it survives a broker
        // restart and stays in place while no listener is connected.
        Queue queue = new Queue(CHANGE_LISTENER_QUEUE_NAME, true, false, false);
        // There is one binding per change type, so only CREATED and UPDATED contract messages
        // reach this queue.
        return new Declarables(queue,
                BindingBuilder.bind(queue).to(primaryPrivateExchange).with(ResourceChangeMessageKey.bindingKey(
                        ResourceChangeMessageKey.has().changeType(ResourceChangeMessage.ChangeType.UPDATED).resourceType(CONTRACT_RESOURCE_TYPE))),
                BindingBuilder.bind(queue).to(primaryPrivateExchange).with(ResourceChangeMessageKey.bindingKey(
                        ResourceChangeMessageKey.has().changeType(ResourceChangeMessage.ChangeType.CREATED).resourceType(CONTRACT_RESOURCE_TYPE))));
    }

    @RabbitListener(
        id = "BillingContractChangeListener",
        containerFactory = "defaultListenerContainerFactory",
        queues = CHANGE_LISTENER_QUEUE_NAME,
        messageConverter = "platformMessageConverter"
    )
    protected void contractChangeMessageListener(Contract contract) {
        try {
            entitlementService.handleBillingContractUpdated(contract);
        } catch (Exception e) {
            // logged, not rethrown, so one bad message does not stop the listener
            log.error("Error processing billing contract change {}", contract, e);
        }
    }
}
