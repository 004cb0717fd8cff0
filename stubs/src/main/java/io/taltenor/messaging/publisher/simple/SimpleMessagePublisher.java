/*
 * Replacement of the maker's messaging library (not the real thing): sends to one queue by name
 * (through the default exchange), converted by the template's message converter.
 */
package io.taltenor.messaging.publisher.simple;

import org.springframework.amqp.rabbit.core.RabbitTemplate;

public class SimpleMessagePublisher {

    private final RabbitTemplate rabbitTemplate;
    private final String queueName;

    public SimpleMessagePublisher(RabbitTemplate rabbitTemplate, String queueName) {
        this.rabbitTemplate = rabbitTemplate;
        this.queueName = queueName;
    }

    public void send(Object payload) {
        rabbitTemplate.convertAndSend("", queueName, payload);
    }
}
