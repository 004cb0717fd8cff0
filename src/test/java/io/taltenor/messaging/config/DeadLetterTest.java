/*
 * Starts the project's messaging and RabbitMQ configuration against a real broker. An anonymous
 * queue is bound to the Platform-Private exchange under a random routing key and consumed by a
 * listener that always throws. The test publishes a unique marker and polls the global dead letter
 * queue until a message carrying it arrives or 30 s pass. It then checks the retry header and the
 * total number of listener calls.
 */
package io.taltenor.messaging.config;

import static org.assertj.core.api.Assertions.assertThat;

import io.taltenor.customer.config.RabbitMQConfiguration;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.AnonymousQueue;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.amqp.RabbitAutoConfiguration;
import org.springframework.boot.autoconfigure.jackson.JacksonAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * A message that always fails in a listener of the project's defaultListenerContainerFactory ends,
 * after the project's retries and republishes, in CustomerManagement.global.dlq (real RabbitMQ).
 */
@SpringBootTest(classes = DeadLetterTest.Config.class, webEnvironment = SpringBootTest.WebEnvironment.NONE,
        properties = { "customer.messaging.local.initial-interval=PT0.01S",
                "customer.messaging.local.max-interval=PT0.02S" })
class DeadLetterTest {

    // The random suffix keeps this binding from matching messages published by other runs on the
    // same broker.
    static final String ROUTING_KEY = "test.dead-letter." + UUID.randomUUID();
    // Static, because Spring creates the listener instance and the test must read the count that
    // instance leaves.
    static final AtomicInteger calls = new AtomicInteger();

    @Configuration
    @EnablePlatformMessaging
    @Import({ RabbitMQConfiguration.class, FailingListener.class })
    @ImportAutoConfiguration({ RabbitAutoConfiguration.class, JacksonAutoConfiguration.class })
    static class Config {
        @Bean
        Queue failingQueue() {
            // AnonymousQueue is non-durable, exclusive and auto-delete, with a generated name, so
            // it vanishes with its connection.
            return new AnonymousQueue();
        }

        @Bean
        Binding failingBinding(Queue failingQueue, @Qualifier("Platform-Private") TopicExchange exchange) {
            return BindingBuilder.bind(failingQueue).to(exchange).with(ROUTING_KEY);
        }
    }

    static class FailingListener {
        /**
         * The SpEL expression reads the generated name of the failingQueue bean. Using the
         * project's container factory is what applies its retry and republish policy.
         */
        @RabbitListener(containerFactory = "defaultListenerContainerFactory", queues = "#{failingQueue.name}")
        public void onMessage(String body) {
            calls.incrementAndGet();
            throw new IllegalStateException("always fails");
        }
    }

    @Autowired
    @Qualifier("Platform-Messaging")
    RabbitTemplate template;

    @Test
    void exhaustedMessageEndsInGlobalDeadLetterQueue() {
        String marker = UUID.randomUUID().toString();
        // The marker tells this message apart from anything other runs left in the shared dead
        // letter queue.
        template.convertAndSend("Platform-Private", ROUTING_KEY, marker);

        Message dead = null;
        long deadline = System.currentTimeMillis() + 30_000;
        while (dead == null && System.currentTimeMillis() < deadline) {
            // receive takes each message off the queue, so messages without the marker are
            // consumed and dropped while searching. A null result after 1 s just loops until the
            // deadline.
            Message m = template.receive("CustomerManagement.global.dlq", 1000);
            if (m != null && new String(m.getBody()).contains(marker)) {
                dead = m;
            }
        }

        assertThat(dead).as("message in CustomerManagement.global.dlq").isNotNull();
        // 3 republishes, dead-lettered on the 4th exhaustion; 3 local attempts per delivery
        assertThat(dead.getMessageProperties().<Integer>getHeader("x-retries-count")).isEqualTo(3);
        // 4 deliveries (the first plus 3 republishes) times 3 local attempts gives 12.
        assertThat(calls.get()).isEqualTo(12);
    }
}
