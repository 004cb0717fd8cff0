/*
 * Sets up RabbitMQ messaging for this service: a primary RabbitTemplate and listener factory with
 * observation enabled, a durable global dead-letter queue bound to the platform's private
 * dead-letter exchange, and retry handling for failed listeners. A failing message is first
 * retried in-process by the stateless interceptor. When those attempts run out, the recoverer
 * republishes the message to its original exchange with a counter header. Once the counter passes
 * the limit, the message goes to the dead-letter exchange instead. The recoverer bean also
 * switches the shared primary template to UTF-8 and publisher connections.
 */
package io.taltenor.customer.config;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import lombok.extern.slf4j.Slf4j;

import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.Declarables;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.QueueBuilder;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.rabbit.config.RetryInterceptorBuilder;
import org.springframework.amqp.rabbit.config.SimpleRabbitListenerContainerFactory;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.retry.MessageRecoverer;
import org.springframework.amqp.rabbit.retry.RepublishMessageRecoverer;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.amqp.RabbitTemplateConfigurer;
import org.springframework.boot.autoconfigure.amqp.SimpleRabbitListenerContainerFactoryConfigurer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Profile;
import org.springframework.retry.interceptor.RetryOperationsInterceptor;

@Slf4j
@Profile("!test")
@Configuration("customer.rabbit.config")
public class RabbitMQConfiguration {

    /**
     * Used both for the dead-letter queue binding and by the recoverer when dead-lettering, so the
     * two must match for messages to land in CustomerManagement.global.dlq.
     */
    private static final String DEAD_LETTER_ROUTING_KEY = "CustomerManagement.deadLetter";

    /**
     * Header holding how many times the recoverer has republished a message; absent on the first
     * failure and then read as 0.
     */
    private static final String RETRIES_COUNT = "x-retries-count";

    @Bean
    @Primary
    public RabbitTemplate rabbitTemplate(final CachingConnectionFactory connectionFactory,
                                         final RabbitTemplateConfigurer configurer) {
        final RabbitTemplate rabbitTemplate = new RabbitTemplate();
        // The configurer applies Spring Boot's rabbit template properties before observation is
        // switched on.
        configurer.configure(rabbitTemplate, connectionFactory);
        rabbitTemplate.setObservationEnabled(true);
        return rabbitTemplate;
    }

    @Bean
    public Declarables defaultDeadLetterQueueDeclarations(
            @Qualifier("Platform-Private-DeadLetter") final TopicExchange primaryPrivateDeadLetterExchange) {

        // Durable, so the queue survives a broker restart; it is bound to the exchange bean
        // qualified as Platform-Private-DeadLetter.
        final Queue globalDeadLetter = QueueBuilder.durable("CustomerManagement.global.dlq").build();
        return new Declarables(globalDeadLetter,
                               BindingBuilder.bind(globalDeadLetter).to(primaryPrivateDeadLetterExchange).with(DEAD_LETTER_ROUTING_KEY));
    }

    @Bean
    @Primary
    public SimpleRabbitListenerContainerFactory defaultListenerContainerFactory(
            final ConnectionFactory connectionFactory,
            final RetryOperationsInterceptor retryOperationsInterceptor,
            final SimpleRabbitListenerContainerFactoryConfigurer configurer,
            @Qualifier("platformMessageConverter") MessageConverter messageConverter) {
        final SimpleRabbitListenerContainerFactory factory = new SimpleRabbitListenerContainerFactory();
        // Spring Boot's listener properties are applied first; the retry interceptor then wraps
        // each listener call, and the platform converter replaces the default message conversion.
        configurer.configure(factory, connectionFactory);
        factory.setAdviceChain(retryOperationsInterceptor);
        factory.setMessageConverter(messageConverter);
        factory.setObservationEnabled(true);
        return factory;
    }

    @Bean
    public RetryOperationsInterceptor interceptor(
            final @Value("${customer.messaging.local.retries:3}") int retries,
            final @Value("${customer.messaging.local.initial-interval:PT3S}") Duration initialInterval,
            final @Value("${customer.messaging.local.backoff-multiplier:2}") int multiplier,
            final @Value("${customer.messaging.local.max-interval:PT10S}") Duration maxInterval,
            final MessageRecoverer recoverer) {
        // maxAttempts counts the first call, so the default 3 means one call plus two retries,
        // with waits of 3 s and then 6 s (3 × 2, capped at 10 s) before the recoverer takes over.
        // Stateless retries run on the listener thread without requeueing.
        return RetryInterceptorBuilder.stateless()
                                      .maxAttempts(retries)
                                      .backOffOptions(initialInterval.toMillis(),
                                                      multiplier,
                                                      maxInterval.toMillis())
                                      .recoverer(recoverer)
                                      .build();
    }

    @Bean
    public MessageRecoverer recoverer(
            final @Value("${customer.messaging.rabbit.max-retry-count:3}") int maxRetries,
            final RabbitTemplate template) {
        // These setters change the shared primary template bean, so every sender using it also
        // gets UTF-8 encoding and the separate publisher connection.
        template.setEncoding(StandardCharsets.UTF_8.toString());
        template.setUsePublisherConnection(true);
        final RepublishMessageRecoverer recoverer = new RepublishMessageRecoverer(template) {
            @Override
            protected void doSend(final String exchange, final String routingKey, final Message message) {
                // The stack trace header is filled in by the base recoverer before doSend and is
                // used only in the dead-letter warning.
                String stackTrace = (String)message.getMessageProperties().getHeaders().get("x-exception-stacktrace");

                // On the first failure, the header is absent, so retries is 1. With a limit of 3,
                // counts 1 to 3 republish, and the fourth failure gives 4 > 3 and dead-letters.
                // Each delivery gets 3 in-process attempts, so the defaults allow 4 × 3 = 12
                // attempts in total.
                int retries = 1 + ((Integer) message.getMessageProperties().getHeaders()
                        .getOrDefault(RETRIES_COUNT, 0));
                if (retries > maxRetries) {
                    log.warn("Max retries reached, sending message to exchange {} with routing key {},\n{}",
                            "Platform-Private-DeadLetter", DEAD_LETTER_ROUTING_KEY, stackTrace);
                    super.doSend("Platform-Private-DeadLetter", DEAD_LETTER_ROUTING_KEY, message);
                    return;
                }
                log.debug("Retry ({}/{}), message from exchange {} with routing key {}", retries, maxRetries,
                        message.getMessageProperties().getReceivedExchange(),
                        message.getMessageProperties().getReceivedRoutingKey());
                // The counter is stored before republishing so that the next failure of this
                // message reads the incremented value.
                message.getMessageProperties().setHeader(RETRIES_COUNT, retries);
                // Republishes to the exchange the message arrived on; routingKey is the original
                // key because the error prefix is emptied below.
                super.doSend(message.getMessageProperties().getReceivedExchange(),
                        routingKey, message);
            }
        };
        // An empty prefix keeps the original routing key instead of the base recoverer's default
        // "error." prefix.
        recoverer.setErrorRoutingKeyPrefix("");
        return recoverer;
    }
}
