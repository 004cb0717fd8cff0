/*
 * STAND-IN PROGRAM, not the real thing: stands in for the Quay container registry API, the part
 * the Quay account manager uses: robot accounts of an organization (create with a fresh token,
 * get, delete) and team membership. A team is made when its first member is added. Robots are
 * named <organization>+<short name>. All state is held in memory.
 * Served under the context /quay, so the registry base URL is http://127.0.0.1:8089/quay.
 */
package io.taltenor.standin;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QuayStandIn extends RestStandIn {

    /** Robots by full name (organization+short name). */
    private final Map<String, ObjectNode> robots = new LinkedHashMap<>();
    /** Team members by organization/team. */
    private final Map<String, Set<String>> teams = new LinkedHashMap<>();

    @Override
    public synchronized StandIn.Response handle(StandIn.Request r) throws Exception {
        if (r.header("authorization") == null) {
            return error(401, "no access token");
        }
        List<String> v;
        if ((v = match(r, "PUT", "/api/v1/organization/*/robots/*")) != null) {
            String name = v.get(0) + "+" + v.get(1);
            if (robots.containsKey(name)) {
                return error(400, "Existing robot with name: " + name);
            }
            ObjectNode robot = object().put("name", name).put("created", now()).putNull("last_accessed")
                    .put("description", "").put("token", secret(64));
            robot.putObject("unstructured_metadata");
            robots.put(name, robot);
            return created(robot);
        }
        if ((v = match(r, "GET", "/api/v1/organization/*/robots/*")) != null) {
            ObjectNode robot = robots.get(v.get(0) + "+" + v.get(1));
            return robot == null ? error(400, "Could not find robot with specified username") : ok(robot);
        }
        if ((v = match(r, "DELETE", "/api/v1/organization/*/robots/*")) != null) {
            String name = v.get(0) + "+" + v.get(1);
            if (robots.remove(name) == null) {
                return error(400, "Could not find robot with specified username");
            }
            teams.values().forEach(members -> members.remove(name));
            return StandIn.Response.status(204, null);
        }
        if ((v = match(r, "PUT", "/api/v1/organization/*/team/*/members/*")) != null) {
            String member = v.get(2);
            if (!robots.containsKey(member)) {
                return error(400, "Unknown user: " + member);
            }
            teams.computeIfAbsent(v.get(0) + "/" + v.get(1), t -> new LinkedHashSet<>()).add(member);
            return ok(object().put("name", member).put("kind", "user").put("is_robot", true).put("invited", false));
        }
        return null;
    }
}
