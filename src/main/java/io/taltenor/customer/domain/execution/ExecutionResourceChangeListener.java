/*
 * Cancels running executions that belong to a customer when that customer is deleted. A durable
 * queue is bound to the private topic exchange for deleted-customer change messages, and a Rabbit
 * listener consumes it. For each such message, the customer's RUNNING executions are found and
 * each is marked CANCELED, with the current time as finish time; executions whose own resource
 * type is customer are skipped. Any exception is logged and swallowed, so the listener returns
 * normally.
 */
package io.taltenor.customer.domain.execution;

import io.taltenor.messaging.resource.change.ResourceChangeMessage;
import io.taltenor.messaging.resource.change.ResourceChangeMessageKey;

import java.time.Instant;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.Declarables;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ExecutionResourceChangeListener {

    private static final String CHANGE_LISTENER_QUEUE_NAME = "Customer.execution.ExecutionResourceChangeListener";
    private static final String CUSTOMER_RESOURCE_TYPE = "customer";
    private final ExecutionRepository repository;

    @Autowired
    public ExecutionResourceChangeListener(ExecutionRepository repository) {
        this.repository = repository;
    }

    @Bean
    public Declarables executionChangeListenerDeclarations(@Qualifier("Platform-Private") TopicExchange primaryPrivateExchange) {
        // The arguments make the queue durable, non-exclusive and not auto-deleted, so it survives
        // broker restarts and stays declared while no consumer is attached.
        Queue resourceChangeListenerQueue = new Queue(CHANGE_LISTENER_QUEUE_NAME, true, false, false);
        return new Declarables(
                resourceChangeListenerQueue,
                BindingBuilder.bind(resourceChangeListenerQueue).to(primaryPrivateExchange)
                    .with(ResourceChangeMessageKey.bindingKey(
                        ResourceChangeMessageKey.has()
                            .changeType(ResourceChangeMessage.ChangeType.DELETED)
                            .resourceType(CUSTOMER_RESOURCE_TYPE)
                    ))
        );
    }

    @RabbitListener(
        id = "ExecutionResourceChangeListener",
        containerFactory = "defaultListenerContainerFactory",
        queues = CHANGE_LISTENER_QUEUE_NAME,
        messageConverter = "platformMessageConverter"
    )
    protected void resourceChangeMessageListener(ResourceChangeMessage message) {
        try {
            // trimToNull turns a blank type into null, and equalsIgnoreCase(null) is false, so
            // blank types are skipped; case and surrounding spaces are tolerated, e.g. " Customer
            // " passes.
            if (!CUSTOMER_RESOURCE_TYPE.equalsIgnoreCase(StringUtils.trimToNull(message.getResourceType()))) {
                log.debug("Invalid resourceType of '{}' received. Skipping processing of this message.", message.getResourceType());
                return;
            }

            // Other change types fall through without action.
            if (message.getChangeType() == ResourceChangeMessage.ChangeType.DELETED) {
                UUID resourceId = message.getResourceId();
                // For a customer message the resource id is the customer's id, so it serves as the
                // customerId filter below.
                log.debug("Marking all running executions as cancelled for customer {}", resourceId);
                // executions of the customer resource itself are left untouched
                repository.find(FindExecution.by().customerId(resourceId).status(Execution.Status.RUNNING).build())
                    .stream()
                    .filter(execution -> !execution.getResourceType().equals(CUSTOMER_RESOURCE_TYPE))
                    .forEach(this::cancel);
            }
        } catch (Exception e) {
            // An exception from one cancel update ends the forEach, so executions not yet reached
            // in this message stay RUNNING.
            log.error("Error processing resource change message {}", message, e);
        }
    }

    protected void cancel(Execution execution) {
        // The customer id is passed back unchanged, the resource id as null, and the finish time
        // as the moment of cancellation.
        repository.update(
            execution,
            execution.getCustomerId(),
            null,
            Instant.now(),
            Execution.Status.CANCELED
        );
    }
}
