package io.taltenor.customer;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.taltenor.standin.StandIn;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The service as wired (no test profile) on a random port, with the stand-in program started in this JVM
 * and the local PostgreSQL, RabbitMQ and Redis. Subclasses share one application context.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class RunningServiceTest {

    protected static final ObjectMapper JSON = new ObjectMapper();
    protected static final String STANDIN_URL;
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    static {
        try {
            STANDIN_URL = "http://127.0.0.1:" + StandIn.start(0).getAddress().getPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // the AWS SDK's own endpoint setting
        System.setProperty("aws.endpointUrl", STANDIN_URL + "/aws");
        emptyTables();
    }

    /**
     * The stand-in's state lives in this JVM only: rows an earlier run left (pooled network groups, customers
     * whose networks it no longer knows) are removed before the service starts. The seeded profiles stay.
     */
    private static void emptyTables() {
        String url = System.getProperty("spring.datasource.url", "jdbc:postgresql://127.0.0.1:5432/test");
        try (Connection connection = DriverManager.getConnection(url, "postgres", "");
             Statement statement = connection.createStatement()) {
            List<String> tables = new ArrayList<>();
            try (ResultSet rs = statement.executeQuery("SELECT table_name FROM information_schema.tables"
                    + " WHERE table_schema = 'public' AND table_name <> 'CustomerProfile'")) {
                while (rs.next()) {
                    tables.add('"' + rs.getString(1) + '"');
                }
            }
            if (!tables.isEmpty()) {
                statement.execute("TRUNCATE " + String.join(", ", tables) + " CASCADE");
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @LocalServerPort
    protected int port;

    @DynamicPropertySource
    static void standIn(DynamicPropertyRegistry registry) {
        registry.add("standin.url", () -> STANDIN_URL);
    }

    /** A user token from the sign-in stand-in, for an identity holding the given grants. */
    protected static String userToken(String identityId, List<Map<String, String>> grants) {
        Map<String, Object> body = identityId == null ? Map.of("grants", grants)
                : Map.of("identityId", identityId, "grants", grants);
        return callUrl("POST", STANDIN_URL + "/auth/test/user-token", null, body).json().get("token").asText();
    }

    /** A grant of an action on a resource path of the management domain, e.g. "customer:<id>". */
    protected static Map<String, String> grant(String resourceTypeCode, String action, String path) {
        return Map.of("domainCode", "io.taltenor.management", "resourceTypeCode", resourceTypeCode, "action", action,
                "path", path == null ? "io.taltenor.management" : "io.taltenor.management/" + path);
    }

    protected Answer call(String method, String path, String token, Object body) {
        return callUrl(method, "http://127.0.0.1:" + port + path, token, body);
    }

    /** The nf-validate form of a call: answered 200 with the list of validation errors. */
    protected JsonNode validate(String method, String path, String token, Object body) {
        Answer answer = send(method, "http://127.0.0.1:" + port + path, token, body, true);
        assertThat(answer.status()).as(answer.body()).isEqualTo(200);
        return answer.json();
    }

    /** Follows the execution link of a 202 answer until its process has ended; the execution with its process data. */
    protected JsonNode executionOf(Answer accepted, String token) {
        assertThat(accepted.status()).as(accepted.body()).isEqualTo(202);
        String execution = accepted.json().at("/_links/execution/href").asText() + "?meta=processData";
        return await().atMost(Duration.ofSeconds(60)).pollInterval(Duration.ofMillis(300))
                .until(() -> call("GET", execution, token, null).json(), e -> e.hasNonNull("finishedAt"));
    }

    protected static Answer callUrl(String method, String url, String token, Object body) {
        return send(method, url, token, body, false);
    }

    private static Answer send(String method, String url, String token, Object body, boolean validateOnly) {
        try {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
                    .header("Accept", "application/json")
                    .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                            : HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(body)));
            if (body != null) {
                request.header("Content-Type", "application/json");
            }
            if (token != null) {
                request.header("Authorization", "Bearer " + token);
            }
            if (validateOnly) {
                request.header("nf-validate", "true");
            }
            HttpResponse<String> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
            return new Answer(response.statusCode(), response.body());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    protected record Answer(int status, String body) {
        public JsonNode json() {
            try {
                return body == null || body.isEmpty() ? JSON.createObjectNode() : JSON.readTree(body);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
