/*
 * Replacement of the maker's messaging library (not the real thing): the platform exchanges, the
 * JSON message converter, the "Platform-Messaging" template and the ResourceChangePublisher.
 * The connection is Spring Boot's (spring.rabbitmq.*).
 */
package io.taltenor.messaging.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.taltenor.messaging.resource.change.ResourceChangePublisher;

import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration(proxyBeanMethods = false)
public class PlatformMessagingConfiguration {

    public static final String PRIVATE_EXCHANGE = "Platform-Private";
    public static final String PRIVATE_DEAD_LETTER_EXCHANGE = "Platform-Private-DeadLetter";

    @Bean(PRIVATE_EXCHANGE)
    public TopicExchange platformPrivateExchange() {
        return new TopicExchange(PRIVATE_EXCHANGE);
    }

    @Bean(PRIVATE_DEAD_LETTER_EXCHANGE)
    public TopicExchange platformPrivateDeadLetterExchange() {
        return new TopicExchange(PRIVATE_DEAD_LETTER_EXCHANGE);
    }

    /** JSON on the application's ObjectMapper; a listener's parameter type decides the target type. */
    @Bean("platformMessageConverter")
    public MessageConverter platformMessageConverter(ObjectMapper objectMapper) {
        return new Jackson2JsonMessageConverter(objectMapper);
    }

    @Bean("Platform-Messaging")
    public RabbitTemplate platformMessagingTemplate(ConnectionFactory connectionFactory,
            @Qualifier("platformMessageConverter") MessageConverter messageConverter) {
        RabbitTemplate template = new RabbitTemplate(connectionFactory);
        template.setMessageConverter(messageConverter);
        return template;
    }

    @Bean
    public ResourceChangePublisher resourceChangePublisher(ConnectionFactory connectionFactory,
            @Qualifier("platformMessageConverter") MessageConverter messageConverter) {
        return new ResourceChangePublisher(connectionFactory, messageConverter, PRIVATE_EXCHANGE);
    }
}
