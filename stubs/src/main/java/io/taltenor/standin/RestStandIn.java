/*
 * STAND-IN PROGRAM, not the real thing: the shared base of the stand-in services of StandIn
 * (path matching and the usual JSON answers). Each service holds its state in memory.
 */
package io.taltenor.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

abstract class RestStandIn implements StandIn.Service {

    /**
     * The path variables when method and path match the pattern, whose "*" segments match any one
     * segment; otherwise null.
     */
    static List<String> match(StandIn.Request request, String method, String pattern) {
        if (!request.method().equals(method)) {
            return null;
        }
        String[] want = pattern.split("/");
        String[] got = request.path().split("/");
        if (want.length != got.length) {
            return null;
        }
        List<String> vars = new ArrayList<>();
        for (int i = 0; i < want.length; i++) {
            if (want[i].equals("*")) {
                vars.add(got[i]);
            } else if (!want[i].equals(got[i])) {
                return null;
            }
        }
        return vars;
    }

    /** The UUID the text names, or null when it names none. */
    static UUID uuid(String text) {
        try {
            return text == null ? null : UUID.fromString(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static UUID uuid(JsonNode node, String field) {
        return uuid(text(node, field));
    }

    static String text(JsonNode node, String field) {
        JsonNode value = node.get(field);
        return value == null || value.isNull() ? null : value.asText();
    }

    static ObjectNode object() {
        return StandIn.JSON.createObjectNode();
    }

    static String now() {
        return Instant.now().toString();
    }

    static boolean live(JsonNode resource) {
        return resource.path("deletedAt").isNull() || resource.path("deletedAt").isMissingNode();
    }

    static ArrayNode list(Collection<ObjectNode> resources, Predicate<ObjectNode> filter) {
        ArrayNode array = StandIn.JSON.createArrayNode();
        resources.stream().filter(filter).forEach(r -> array.add(r.deepCopy()));
        return array;
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    /** A random secret of letters and digits, as tokens and passwords are issued. */
    static String secret(int length) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder secret = new StringBuilder();
        for (int i = 0; i < length; i++) {
            secret.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return secret.toString();
    }

    static StandIn.Response ok(JsonNode body) {
        return StandIn.Response.ok(body.deepCopy());
    }

    static StandIn.Response created(JsonNode body) {
        return StandIn.Response.status(201, body.deepCopy());
    }

    static StandIn.Response error(int status, String message) {
        return StandIn.Response.status(status, Map.of("status", status, "message", message));
    }

    static StandIn.Response notFound(String what, Object id) {
        return error(404, what + " " + id + " not found");
    }
}
