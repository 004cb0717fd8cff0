/*
 * Against the fully running service, the test checks what startup must leave in place: health
 * reports UP, seeded CustomerProfile rows exist, the global dead-letter queue is declared,
 * countries are loaded, an unauthenticated call gets 401, the OpenAPI document carries the onboard
 * operation id, and a token with many grants is accepted.
 */
package io.taltenor.customer;

import static org.assertj.core.api.Assertions.assertThat;

import io.taltenor.customer.external.country.CountryService;

import java.util.UUID;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

class ApplicationStartTest extends RunningServiceTest {

    @Autowired
    JdbcTemplate jdbc;

    @Autowired
    AmqpAdmin amqpAdmin;

    @Autowired
    CountryService countryService;

    @Test
    void startsWithSchemaQueuesAndCountriesAndAnswersHealthUp() {
        assertThat(call("GET", "/actuator/health", null, null).json().get("status").asText()).isEqualTo("UP");
        // CustomerProfile is the one table that RunningServiceTest does not truncate, so seeded
        // rows are still there.
        assertThat(jdbc.queryForObject("SELECT count(*) FROM \"CustomerProfile\"", Integer.class)).isPositive();
        assertThat(amqpAdmin.getQueueInfo("CustomerManagement.global.dlq")).isNotNull();
        assertThat(countryService.getAll()).isNotEmpty();
        assertThat(call("GET", "/external-accounts", null, null).status()).isEqualTo(401);
        // In a JSON pointer "/" is written as "~1", so this addresses the post operation of the
        // path /customers/{id}/onboard.
        assertThat(call("GET", "/v3/api-docs", null, null).json().at("/paths/~1customers~1{id}~1onboard/post/operationId").asText())
                .isEqualTo("onboard-customer");
        // a token of a dozen grants passes the request-header limit of the server's default
        String dozenGrants = userToken(null, IntStream.range(0, 12).mapToObj(i -> grant("customer", "read", "customer:" + UUID.randomUUID())).toList());
        assertThat(call("GET", "/external-accounts", dozenGrants, null).status()).isEqualTo(200);
    }
}
