/*
 * STAND-IN PROGRAM, not the real thing: stands in for the frontdoor (zrok connector) service, both
 * its legacy base (version 1 create) and its current base (version 2 create, get and delete of
 * any frontdoor). The two bases share one state: register this instance for the current base and
 * legacy() for the legacy one. One live frontdoor per organization; a deleted one keeps its record
 * with deletedAt set. All state is held in memory.
 * Served under the contexts /frontdoor (current) and /frontdoor-legacy (legacy).
 */
package io.taltenor.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FrontdoorStandIn extends RestStandIn {

    private final Map<UUID, ObjectNode> frontdoors = new LinkedHashMap<>();

    /** The legacy base: only the version 1 create. */
    public StandIn.Service legacy() {
        return r -> match(r, "POST", "/frontdoor") == null ? null : create(r.json(), 1);
    }

    @Override
    public synchronized StandIn.Response handle(StandIn.Request r) throws Exception {
        List<String> v;
        if (match(r, "POST", "/frontdoor/v2") != null) {
            return create(r.json(), 2);
        }
        if ((v = match(r, "GET", "/frontdoor/v2/*")) != null) {
            ObjectNode frontdoor = frontdoors.get(uuid(v.get(0)));
            return frontdoor == null ? notFound("frontdoor", v.get(0)) : ok(frontdoor);
        }
        if ((v = match(r, "DELETE", "/frontdoor/v2/*")) != null) {
            ObjectNode frontdoor = frontdoors.get(uuid(v.get(0)));
            if (frontdoor == null || !live(frontdoor)) {
                return notFound("frontdoor", v.get(0));
            }
            frontdoor.put("deletedAt", now());
            return ok(frontdoor);
        }
        return null;
    }

    private synchronized StandIn.Response create(JsonNode body, int version) throws Exception {
        String organizationId = text(body, "organizationId");
        String namespace = text(body, "defaultNamespaceName");
        if (uuid(organizationId) == null || (version == 2 && (namespace == null || namespace.isBlank()))) {
            return error(400, version == 2 ? "a frontdoor needs an organizationId and a defaultNamespaceName"
                    : "a frontdoor needs an organizationId");
        }
        if (frontdoors.values().stream().anyMatch(f -> live(f) && organizationId.equals(text(f, "organizationId")))) {
            return error(409, "organization " + organizationId + " already has a frontdoor");
        }
        UUID id = UUID.randomUUID();
        ObjectNode frontdoor = object().put("id", id.toString()).put("organizationId", organizationId)
                .put("version", version).put("defaultNamespaceName", namespace)
                .put("createdAt", now()).putNull("deletedAt");
        frontdoors.put(id, frontdoor);
        return created(frontdoor);
    }
}
