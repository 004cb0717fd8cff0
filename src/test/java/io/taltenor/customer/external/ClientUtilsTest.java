/*
 * Tests RestServiceClient and ClientUtils.tryWithCapture against a MockRestServiceServer bound to
 * the client's RestTemplate. getThing wraps a bearer-authenticated GET in tryWithCapture and
 * hushes 401, 403 and 404 on the Capture it is given. The tests check that one auth rejection or
 * one connection failure is retried, that a second rejection throws, and that hushed statuses give
 * null while the Capture records the response. They also check that an unhushed error status
 * throws.
 */
package io.taltenor.customer.external;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.client.ExpectedCount.times;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.content;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.header;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withException;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withStatus;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import io.taltenor.common.util.RestServiceClient;
import io.taltenor.common.util.RestServiceClient.Capture;
import io.taltenor.common.util.RestServiceClient.Command;

import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.web.client.MockServerRestTemplateCustomizer;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.HttpServerErrorException;

class ClientUtilsTest {

    private static final URI URL = URI.create("http://remote/things/1");
    /**
     * Type token that makes the client read a JSON object response into a Map.
     */
    private static final ParameterizedTypeReference<Map<String, Object>> MAP = new ParameterizedTypeReference<>() {};

    private RestServiceClient client;
    private MockRestServiceServer server;

    @BeforeEach
    void setUp() {
        // The customizer binds a mock server to the RestTemplate the client builds; getServer is
        // read only after the client exists, because the server is created when the template is
        // customized.
        MockServerRestTemplateCustomizer customizer = new MockServerRestTemplateCustomizer();
        client = new RestServiceClient(new RestTemplateBuilder().customizers(customizer));
        server = customizer.getServer();
    }

    private Map<String, Object> getThing() {
        // tryWithCapture supplies the Capture c; andHush makes 401, 403 and 404 not throw during
        // the call.
        return ClientUtils.tryWithCapture(c -> client.get(URL, h -> h.setBearerAuth("tok"), MAP,
                c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN, HttpStatus.NOT_FOUND)));
    }

    @Test
    void hushedAuthRejectionIsRetriedOnceAndTheSecondAnswerIsReturned() {
        // The first expectation also checks that the bearer token set in the header callback is
        // sent.
        server.expect(requestTo(URL)).andExpect(header("Authorization", "Bearer tok"))
                .andRespond(withStatus(HttpStatus.UNAUTHORIZED));
        server.expect(requestTo(URL)).andRespond(withSuccess("{\"name\":\"a\"}", MediaType.APPLICATION_JSON));

        assertThat(getThing()).containsEntry("name", "a");
        // verify fails unless both expected requests were made, which proves there was exactly one
        // retry.
        server.verify();
    }

    @Test
    void secondAuthRejectionFails() {
        // Both attempts get 403; since getThing is expected to throw IllegalStateException, there
        // is no third attempt.
        server.expect(times(2), requestTo(URL)).andRespond(withStatus(HttpStatus.FORBIDDEN));

        assertThatThrownBy(this::getThing).isInstanceOf(IllegalStateException.class);
        server.verify();
    }

    @Test
    void connectionFailureIsRetriedOnce() {
        // A connection failure is simulated by the IOException; the second request succeeds.
        server.expect(requestTo(URL)).andRespond(withException(new IOException("refused")));
        server.expect(requestTo(URL)).andRespond(withSuccess("{\"name\":\"b\"}", MediaType.APPLICATION_JSON));

        assertThat(getThing()).containsEntry("name", "b");
        server.verify();
    }

    @Test
    void hushedStatusGivesNullAndIsRecordedWithItsBodyAsText() {
        server.expect(requestTo(URL)).andRespond(withStatus(HttpStatus.NOT_FOUND).body("gone"));

        Capture capture = new Capture();
        // With 404 hushed, get returns null instead of throwing.
        assertThat(client.get(URL, h -> {}, MAP, capture.andHush(HttpStatus.NOT_FOUND))).isNull();
        assertThat(capture.getResponse().getStatusCode()).isSameAs(HttpStatus.NOT_FOUND);
        // The body is recorded as the raw text "gone", even though the response type asked for is
        // a Map.
        assertThat(capture.getResponse().getBody()).isEqualTo("gone");
    }

    @Test
    void unhushedErrorThrowsAndSuccessIsRecorded() {
        // A fixed id lets the expected JSON request body be written out exactly.
        UUID id = UUID.fromString("00000000-0000-0000-0000-000000000001");
        // The request body must equal this JSON, which checks that a nested Command is sent as a
        // nested object.
        server.expect(requestTo(URL))
                .andExpect(content().json("{\"id\":\"" + id + "\",\"nested\":{\"on\":true}}"))
                .andRespond(withSuccess("{}", MediaType.APPLICATION_JSON));
        server.expect(requestTo(URL)).andRespond(withStatus(HttpStatus.INTERNAL_SERVER_ERROR));

        // Only 401 is hushed, so the 500 from the second request still throws.
        Capture capture = new Capture().andHush(HttpStatus.UNAUTHORIZED);
        client.post(Command.of().set("id", id).set("nested", Command.of().set("on", true)), URL, h -> {}, MAP, capture);
        // A successful call also leaves its response in the Capture.
        assertThat(capture.getResponse().getStatusCode()).isSameAs(HttpStatus.OK);
        // The same Capture is reused for the PUT; the 500 answer is thrown as
        // HttpServerErrorException.
        assertThatThrownBy(() -> client.put(Command.of(), URL, h -> {}, MAP, capture))
                .isInstanceOf(HttpServerErrorException.class);
    }
}
