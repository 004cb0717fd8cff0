/*
 * Boots Spring Boot's Jackson auto-configuration together with the project's JacksonConfiguration,
 * then checks the resulting ObjectMapper bean against one sample type.
 */
package io.taltenor.common.util.jackson;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vdurmont.semver4j.Semver;

import io.taltenor.customer.config.JacksonConfiguration;

import java.time.Instant;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.jackson.JacksonAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

/** The project's JacksonConfiguration must put the library's (de)serializers on the shared ObjectMapper. */
class JacksonRegistrationTest {

    /**
     * Public fields let Jackson bind without setters, and endAt is a Supplier so that a JSON null
     * can be told apart from an absent member.
     */
    public static class Update {
        public Semver version;
        public Supplier<Instant> endAt;
    }

    @Test
    void sharedObjectMapperReadsSemverAndSuppliers() {
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(JacksonAutoConfiguration.class))
                .withUserConfiguration(JacksonConfiguration.class)
                .run(context -> {
                    ObjectMapper mapper = context.getBean(ObjectMapper.class);
                    Update set = mapper.readValue("{\"version\":\"8.1.0\",\"endAt\":\"2024-01-02T03:04:05Z\"}", Update.class);
                    // Semver is read from a plain string, and the ISO-8601 text becomes a supplier
                    // whose get() yields that Instant.
                    assertThat(set.version.isGreaterThanOrEqualTo("8.0.0")).isTrue();
                    assertThat(set.endAt.get()).isEqualTo(Instant.parse("2024-01-02T03:04:05Z"));
                    assertThat(mapper.writeValueAsString(set.version)).isEqualTo("\"8.1.0\"");

                    // This checks three states: an explicit null gives a supplier returning null,
                    // while a missing member leaves the field itself null. This matches the
                    // repository test, where a null value leaves a column alone and a supplier of
                    // null clears it.
                    Update cleared = mapper.readValue("{\"endAt\":null}", Update.class);
                    assertThat(cleared.endAt).isNotNull();
                    assertThat(cleared.endAt.get()).isNull();
                    assertThat(mapper.readValue("{}", Update.class).endAt).isNull();
                });
    }
}
