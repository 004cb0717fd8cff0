/*
 * Wires a real SignupService to the publisher from the platform messaging configuration and a
 * mocked SignupRepository. Published changes are read from temporary queues bound to the
 * Platform-Private exchange. One test checks that a binding key built from a change type and
 * resource type lets only matching messages through. The other runs the service inside
 * transactions and expects messages only from the one that commits.
 */
package io.taltenor.messaging.resource.change;

import static io.taltenor.messaging.resource.change.ResourceChangeMessageKey.bindingKey;
import static io.taltenor.messaging.resource.change.ResourceChangeMessageKey.has;
import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import io.taltenor.customer.domain.signup.Signup;
import io.taltenor.customer.domain.signup.SignupRepository;
import io.taltenor.customer.domain.signup.SignupService;
import io.taltenor.messaging.config.EnablePlatformMessaging;
import io.taltenor.messaging.resource.change.ResourceChangeMessage.ChangeType;

import java.time.Instant;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.amqp.RabbitAutoConfiguration;
import org.springframework.boot.autoconfigure.jackson.JacksonAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceTransactionManagerAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Changes the project's SignupService publishes, through the real RabbitMQ (127.0.0.1:5672), and a
 * PostgreSQL transaction for the rollback case. Only the signup table is replaced by a mock.
 */
@SpringBootTest(classes = ResourceChangePublisherTest.Config.class, webEnvironment = SpringBootTest.WebEnvironment.NONE)
class ResourceChangePublisherTest {

    /**
     * The body is empty because the beans come from EnablePlatformMessaging and the imported
     * auto-configurations, including a transaction manager over the configured data source.
     */
    @Configuration
    @EnablePlatformMessaging
    @ImportAutoConfiguration({ RabbitAutoConfiguration.class, JacksonAutoConfiguration.class,
            DataSourceAutoConfiguration.class, DataSourceTransactionManagerAutoConfiguration.class })
    static class Config {
    }

    @Autowired
    ResourceChangePublisher publisher;
    @Autowired
    AmqpAdmin admin;
    @Autowired
    @Qualifier("Platform-Messaging")
    RabbitTemplate template;
    @Autowired
    @Qualifier("Platform-Private")
    TopicExchange exchange;
    @Autowired
    PlatformTransactionManager transactionManager;

    /**
     * A new mock per test instance returns the Signup objects prepared by signup(...), so no
     * signup table is needed.
     */
    final SignupRepository repository = mock(SignupRepository.class);
    SignupService signupService;
    UUID createdBy = UUID.randomUUID();

    @BeforeEach
    void setUp() {
        // Rebuilt before each test around the same publisher bean, so it sees the fresh repository
        // mock.
        signupService = new SignupService(repository, publisher);
    }

    /**
     * Stubs create and markDeleted for this label. markDeleted answers a copy with the same id and
     * deletedAt set, so a DELETED change carries the original id.
     */
    private Signup signup(String label, Instant deletedAt) {
        Signup signup = new Signup(UUID.randomUUID(), label, label + "@example.com", null, null, null, createdBy,
                Instant.now(), deletedAt);
        when(repository.create(label, signup.getAdminEmail(), createdBy)).thenReturn(signup);
        when(repository.markDeleted(signup)).thenReturn(signup(signup.getId(), label, Instant.now()));
        return signup;
    }

    private Signup signup(UUID id, String label, Instant deletedAt) {
        return new Signup(id, label, label + "@example.com", null, null, null, createdBy, Instant.now(), deletedAt);
    }

    private Queue queueFor(ResourceChangeMessageKey key) {
        // exclusive: gone with the test's connection; not auto-delete, so it outlives each receive
        Queue queue = new Queue("test.resource-change." + UUID.randomUUID(), false, true, false);
        admin.declareQueue(queue);
        // The key built by ResourceChangeMessageKey decides which published changes reach this
        // queue.
        admin.declareBinding(BindingBuilder.bind(queue).to(exchange).with(bindingKey(key)));
        return queue;
    }

    private ResourceChangeMessage receive(Queue queue, long timeoutMillis) {
        // The type reference makes the template convert the body into a ResourceChangeMessage.
        // Null is returned when nothing arrives within the timeout.
        return template.receiveAndConvert(queue.getName(), timeoutMillis,
                new ParameterizedTypeReference<ResourceChangeMessage>() { });
    }

    @Test
    void onlyTheBoundChangeArrivesWithTypeIdAndChangeType() {
        // Only CREATED changes of resource type "signup" are bound, so the delete that follows
        // must not reach this queue.
        Queue created = queueFor(has().changeType(ChangeType.CREATED).resourceType("signup"));
        Signup signup = signup("first", null);

        signupService.create("first", signup.getAdminEmail(), createdBy);
        signupService.delete(signup);

        // The message carries the resource type "signup", the signup's id and the change type; the
        // check relies on ResourceChangeMessage equality.
        assertThat(receive(created, 5000))
                .isEqualTo(new ResourceChangeMessage("signup", signup.getId(), ChangeType.CREATED));
        // A short second wait shows nothing else arrived, meaning the key filtered out the DELETED
        // change.
        assertThat(receive(created, 500)).isNull();
    }

    @Test
    void changeOfARolledBackTransactionIsNotSent() {
        // The key sets no change type, so both CREATED and DELETED changes of signups reach this
        // queue.
        Queue all = queueFor(has().resourceType("signup"));
        Signup rolledBack = signup("second", null);
        Signup committed = signup("third", null);

        // The create runs in a transaction marked rollback-only and must publish nothing, so the
        // publisher is expected to send only after commit.
        new TransactionTemplate(transactionManager).executeWithoutResult(status -> {
            signupService.create("second", rolledBack.getAdminEmail(), createdBy);
            status.setRollbackOnly();
        });
        // The delete commits in its own transaction and should yield exactly one DELETED message
        // with the committed signup's id.
        new TransactionTemplate(transactionManager).executeWithoutResult(status -> signupService.delete(committed));

        assertThat(receive(all, 5000))
                .isEqualTo(new ResourceChangeMessage("signup", committed.getId(), ChangeType.DELETED));
        // The rolled-back CREATED change must not arrive later either.
        assertThat(receive(all, 500)).isNull();
    }
}
