/*
 * STAND-IN PROGRAM, not the real thing: stands in for the customer-connect service (providers that
 * connect a customer's network). Provider names are unique among live providers; a deleted
 * provider keeps its record with deletedAt set. All state is held in memory.
 * Served under the context /customer-connect, so the client base URL is
 * http://127.0.0.1:8089/customer-connect.
 */
package io.taltenor.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CustomerConnectStandIn extends RestStandIn {

    private final Map<UUID, ObjectNode> providers = new LinkedHashMap<>();

    @Override
    public synchronized StandIn.Response handle(StandIn.Request r) throws Exception {
        List<String> v;
        if (match(r, "POST", "/providers") != null) {
            JsonNode body = r.json();
            String name = text(body, "name");
            if (name == null || name.isBlank() || uuid(body, "networkId") == null || uuid(body, "organizationId") == null) {
                return error(400, "a provider needs a name, a networkId and an organizationId");
            }
            if (providers.values().stream().anyMatch(p -> live(p) && text(p, "name").equalsIgnoreCase(name))) {
                return error(409, "provider name '" + name + "' is taken");
            }
            UUID id = UUID.randomUUID();
            ObjectNode provider = object().put("id", id.toString()).put("name", name)
                    .put("networkId", text(body, "networkId")).put("organizationId", text(body, "organizationId"))
                    .put("createdAt", now()).putNull("deletedAt");
            providers.put(id, provider);
            return created(provider);
        }
        if (match(r, "GET", "/providers") != null) {
            String name = r.query().get("name");
            return ok(list(providers.values(), p -> live(p) && (name == null || text(p, "name").equalsIgnoreCase(name))));
        }
        if ((v = match(r, "GET", "/providers/*")) != null) {
            ObjectNode provider = providers.get(uuid(v.get(0)));
            return provider == null ? notFound("provider", v.get(0)) : ok(provider);
        }
        if ((v = match(r, "DELETE", "/providers/*")) != null) {
            ObjectNode provider = providers.get(uuid(v.get(0)));
            if (provider == null || !live(provider)) {
                return notFound("provider", v.get(0));
            }
            provider.put("deletedAt", now());
            return ok(provider);
        }
        return null;
    }
}
