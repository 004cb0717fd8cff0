// Replacement of the maker's common library: the JSON REST client the service's outbound clients use.
package io.taltenor.common.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestClientResponseException;
import org.springframework.web.client.RestTemplate;

/**
 * Sends requests through a RestTemplate built from the given builder. Every response is recorded in
 * the {@link Capture}. An error status the capture hushes makes the call return null (its body kept
 * as text in the capture); any other 4xx/5xx throws the RestTemplate's exception, and an I/O failure
 * surfaces as ResourceAccessException.
 */
public class RestServiceClient {

    private final RestTemplate restTemplate;

    public RestServiceClient(RestTemplateBuilder restTemplateBuilder) {
        this.restTemplate = restTemplateBuilder.build();
    }

    public <T> T get(URI uri, Consumer<HttpHeaders> headers, ParameterizedTypeReference<T> type) {
        return get(uri, headers, type, new Capture());
    }

    public <T> T get(URI uri, Consumer<HttpHeaders> headers, ParameterizedTypeReference<T> type, Capture capture) {
        return exchange(HttpMethod.GET, null, uri, headers, type, capture);
    }

    public <T> T post(Command body, URI uri, Consumer<HttpHeaders> headers, ParameterizedTypeReference<T> type, Capture capture) {
        return exchange(HttpMethod.POST, body, uri, headers, type, capture);
    }

    public <T> T put(Command body, URI uri, Consumer<HttpHeaders> headers, ParameterizedTypeReference<T> type, Capture capture) {
        return exchange(HttpMethod.PUT, body, uri, headers, type, capture);
    }

    public <T> T patch(Command body, URI uri, Consumer<HttpHeaders> headers, ParameterizedTypeReference<T> type, Capture capture) {
        return exchange(HttpMethod.PATCH, body, uri, headers, type, capture);
    }

    public <T> T delete(Command body, URI uri, Consumer<HttpHeaders> headers, ParameterizedTypeReference<T> type, Capture capture) {
        return exchange(HttpMethod.DELETE, body, uri, headers, type, capture);
    }

    private <T> T exchange(HttpMethod method, Command body, URI uri, Consumer<HttpHeaders> headersConsumer,
                           ParameterizedTypeReference<T> type, Capture capture) {
        capture.response = null;
        HttpHeaders headers = new HttpHeaders();
        if (body != null) {
            headers.setContentType(MediaType.APPLICATION_JSON);
        }
        if (headersConsumer != null) {
            headersConsumer.accept(headers);
        }
        try {
            ResponseEntity<T> response = restTemplate.exchange(uri, method, new HttpEntity<>(body, headers), type);
            capture.response = new ResponseEntity<>(response.getBody(), response.getHeaders(),
                    HttpStatusCode.valueOf(response.getStatusCode().value()));
            return response.getBody();
        } catch (RestClientResponseException e) {
            HttpStatusCode status = HttpStatusCode.valueOf(e.getStatusCode().value());
            capture.response = new ResponseEntity<>(e.getResponseBodyAsString(), e.getResponseHeaders(), status);
            if (capture.hushed.contains(status)) {
                return null;
            }
            throw e;
        }
    }

    /**
     * Holds the last response of a call, and the error statuses that are returned as null rather
     * than thrown.
     */
    public static class Capture {
        private final Set<HttpStatusCode> hushed = new HashSet<>();
        private ResponseEntity<?> response;

        public Capture() {
        }

        /** Adds statuses to hush; returns this same capture. */
        public Capture andHush(HttpStatus... statuses) {
            hushed.addAll(Arrays.asList(statuses));
            return this;
        }

        /** The last response (status, headers, body), or null before any response arrived. */
        public ResponseEntity<?> getResponse() {
            return response;
        }
    }

    /** A JSON object request body; toString gives its JSON text. */
    public static class Command extends LinkedHashMap<String, Object> {
        private static final ObjectMapper MAPPER = new ObjectMapper().findAndRegisterModules()
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

        public static Command of() {
            return new Command();
        }

        public static Command of(Map<String, ?> values) {
            Command command = new Command();
            command.putAll(values);
            return command;
        }

        public Command set(String key, Object value) {
            put(key, value);
            return this;
        }

        @Override
        public String toString() {
            try {
                return MAPPER.writeValueAsString(this);
            } catch (JsonProcessingException e) {
                throw new IllegalStateException("Command is not serialisable as JSON", e);
            }
        }
    }
}
