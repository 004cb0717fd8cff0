/*
 * Replacement of the maker's messaging library (not the real thing): publishes resource changes to
 * the Platform-Private exchange. The resource type is the entity's simple class name in kebab case
 * (CustomerResourceAssignment -> customer-resource-assignment), the id its "id" property.
 *
 * The channel is transacted: inside a Spring transaction the message goes out only when that
 * transaction commits, and outside one it is committed at once. A failure to publish throws an
 * unchecked AmqpException, so the caller's transaction rolls back.
 */
package io.taltenor.messaging.resource.change;

import io.taltenor.messaging.resource.change.ResourceChangeMessage.ChangeType;

import java.util.UUID;

import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.beans.PropertyAccessorFactory;

public class ResourceChangePublisher {

    private final RabbitTemplate rabbitTemplate;
    private final String exchange;

    public ResourceChangePublisher(ConnectionFactory connectionFactory, MessageConverter messageConverter,
            String exchange) {
        this.rabbitTemplate = new RabbitTemplate(connectionFactory);
        this.rabbitTemplate.setMessageConverter(messageConverter);
        this.rabbitTemplate.setChannelTransacted(true);
        this.exchange = exchange;
    }

    public <T> void created(T entity) {
        publish(entity, ChangeType.CREATED);
    }

    public <T> void updated(T before, T after) {
        publish(after, ChangeType.UPDATED);
    }

    public <T> void deleted(T entity) {
        publish(entity, ChangeType.DELETED);
    }

    public <T> void deleted(T before, T after) {
        publish(after, ChangeType.DELETED);
    }

    private void publish(Object entity, ChangeType changeType) {
        String resourceType = entity.getClass().getSimpleName()
                .replaceAll("([a-z0-9])([A-Z])", "$1-$2").toLowerCase();
        UUID id = (UUID) PropertyAccessorFactory.forBeanPropertyAccess(entity).getPropertyValue("id");
        ResourceChangeMessage message = new ResourceChangeMessage(resourceType, id, changeType);
        rabbitTemplate.convertAndSend(exchange,
                ResourceChangeMessageKey.bindingKey(
                        ResourceChangeMessageKey.has().resourceType(resourceType).changeType(changeType)),
                message);
    }
}
