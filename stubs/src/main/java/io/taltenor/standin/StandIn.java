/*
 * STAND-IN PROGRAM, not the real thing. One small HTTP server on this machine that stands in for
 * the outside services the customer service calls: the auth service (JWKS, tokens, grants), and,
 * in the services registered below, identity, billing, core networks, customer-connect, frontdoor,
 * Quay, JFrog and the AWS DynamoDB and SSM APIs. All state is held in memory.
 *
 * Start: java -cp ... io.taltenor.standin.StandIn [port]   (default port 8089)
 * Tests start it in their own JVM with StandIn.start(port).
 */
package io.taltenor.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class StandIn {

    public static final int DEFAULT_PORT = 8089;
    public static final ObjectMapper JSON = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

    /** One outside service: answers the requests under its context path. */
    public interface Service {
        /** Returns the response, or null for 404. {@code path} is relative to the context path. */
        Response handle(Request request) throws Exception;
    }

    public record Request(String method, String path, Map<String, String> query, Map<String, String> headers,
                          byte[] body) {
        public JsonNode json() throws IOException {
            return body.length == 0 ? JSON.createObjectNode() : JSON.readTree(body);
        }

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }
    }

    public record Response(int status, Object body, String contentType) {
        public static Response ok(Object body) {
            return new Response(200, body, "application/json");
        }

        public static Response status(int status, Object body) {
            return new Response(status, body, "application/json");
        }
    }

    private static HttpServer server;

    /** Starts the stand-in on 127.0.0.1:port with every registered service; idempotent. */
    public static synchronized HttpServer start(int port) throws IOException {
        if (server != null) {
            return server;
        }
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.setExecutor(Executors.newFixedThreadPool(16));
        SERVICES.forEach((prefix, service) -> s.createContext(prefix, exchange -> serve(prefix, service, exchange)));
        s.start();
        server = s;
        return s;
    }

    /** Context path to service (one instance each, holding its state); each service is registered here. */
    public static final Map<String, Service> SERVICES = services();

    private static Map<String, Service> services() {
        Map<String, Service> services = new LinkedHashMap<>();
        services.put("/auth", new AuthStandIn());
        CoreStandIn core = new CoreStandIn();
        FrontdoorStandIn frontdoor = new FrontdoorStandIn();
        services.put("/identity", new IdentityStandIn());
        services.put("/billing", new BillingStandIn(core));
        services.put("/core", core);
        services.put("/customer-connect", new CustomerConnectStandIn());
        services.put("/frontdoor", frontdoor);
        services.put("/frontdoor-legacy", frontdoor.legacy());
        services.put("/quay", new QuayStandIn());
        services.put("/artifactory", new JfrogStandIn());
        services.put("/aws", new AwsStandIn());
        return services;
    }

    private static void serve(String prefix, Service service, HttpExchange exchange) throws IOException {
        try (exchange) {
            Map<String, String> query = new LinkedHashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                    String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                    query.merge(key, value, (a, b) -> a + "," + b);
                }
            }
            Map<String, String> headers = new LinkedHashMap<>();
            exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), String.join(",", v)));
            String path = exchange.getRequestURI().getPath().substring(prefix.length());
            Request request = new Request(exchange.getRequestMethod(), path.isEmpty() ? "/" : path, query, headers,
                    exchange.getRequestBody().readAllBytes());
            Response response;
            try {
                response = service.handle(request);
            } catch (Exception e) {
                response = Response.status(500, Map.of("error", String.valueOf(e)));
            }
            if (response == null) {
                response = Response.status(404, Map.of("error", "not found: " + request.method() + " " + prefix + path));
            }
            byte[] bytes = response.body() == null ? new byte[0]
                    : response.body() instanceof byte[] b ? b
                    : response.body() instanceof String str && !"application/json".equals(response.contentType())
                    ? str.getBytes(StandardCharsets.UTF_8)
                    : JSON.writeValueAsBytes(response.body());
            exchange.getResponseHeaders().set("Content-Type", response.contentType());
            exchange.sendResponseHeaders(response.status(), bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                exchange.getResponseBody().write(bytes);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("stand-in listening on 127.0.0.1:" + port + " " + SERVICES.keySet());
    }
}
