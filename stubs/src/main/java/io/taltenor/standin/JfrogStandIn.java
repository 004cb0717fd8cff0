/*
 * STAND-IN PROGRAM, not the real thing: stands in for the JFrog Artifactory security API, the part
 * the JFrog account manager uses: users (create or replace, get, delete; user names are
 * case-insensitive) and access tokens scoped to a user's groups. All state is held in memory.
 * Served under the context /artifactory, the path the real API has, so the JFrog base URL is
 * http://127.0.0.1:8089 with no path: the JFrog account manager's client resolves its absolute
 * paths (/artifactory/...) against the base URL, which drops any path the base URL has.
 */
package io.taltenor.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JfrogStandIn extends RestStandIn {

    private final Map<String, ObjectNode> users = new LinkedHashMap<>();
    /** Issued tokens by token, each naming its user. */
    private final Map<String, String> tokens = new LinkedHashMap<>();

    @Override
    public synchronized StandIn.Response handle(StandIn.Request r) throws Exception {
        if (r.header("authorization") == null) {
            return jfrogError(401, "Unauthorized");
        }
        List<String> v;
        if ((v = match(r, "PUT", "/api/security/users/*")) != null) {
            String name = v.get(0).toLowerCase();
            JsonNode body = r.json();
            if (text(body, "email") == null || text(body, "password") == null) {
                return jfrogError(400, "email and password are required");
            }
            ObjectNode user = object().put("name", name).put("email", text(body, "email"))
                    .put("admin", body.path("admin").asBoolean(false))
                    .put("disableUIAccess", body.path("disableUIAccess").asBoolean(false)).put("realm", "internal");
            user.set("groups", body.path("groups").isArray() ? body.get("groups") : StandIn.JSON.createArrayNode());
            users.put(name, user);
            return new StandIn.Response(201, "", "text/plain");
        }
        if ((v = match(r, "GET", "/api/security/users/*")) != null) {
            ObjectNode user = users.get(v.get(0).toLowerCase());
            return user == null ? jfrogError(404, "User " + v.get(0) + " does not exist") : ok(user);
        }
        if ((v = match(r, "DELETE", "/api/security/users/*")) != null) {
            String name = v.get(0).toLowerCase();
            if (users.remove(name) == null) {
                return jfrogError(404, "User " + v.get(0) + " does not exist");
            }
            tokens.values().removeIf(name::equals);
            return new StandIn.Response(200, "The user: '" + name + "' has been removed successfully.", "text/plain");
        }
        if (match(r, "POST", "/api/security/token") != null) {
            Map<String, String> form = form(new String(r.body(), StandardCharsets.UTF_8));
            String name = form.getOrDefault("username", "").toLowerCase();
            String scope = form.getOrDefault("scope", "");
            ObjectNode user = users.get(name);
            if (user == null || !scope.startsWith("member-of-groups:")) {
                return jfrogError(400, "a token needs an existing username and a member-of-groups scope");
            }
            for (String group : scope.substring("member-of-groups:".length()).split(",")) {
                boolean member = false;
                for (JsonNode g : user.get("groups")) {
                    member |= g.asText().equals(group);
                }
                if (!member) {
                    return jfrogError(400, "user " + name + " is not a member of group " + group);
                }
            }
            String token = secret(64);
            tokens.put(token, name);
            return ok(object().put("access_token", token).put("expires_in", Long.parseLong(form.getOrDefault("expires_in", "3600")))
                    .put("scope", scope).put("token_type", "Bearer"));
        }
        return null;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static StandIn.Response jfrogError(int status, String message) {
        ObjectNode body = object();
        body.putArray("errors").addObject().put("status", status).put("message", message);
        return StandIn.Response.status(status, body);
    }
}
