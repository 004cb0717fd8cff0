/*
 * STAND-IN PROGRAM, not the real thing: stands in for the core service, the server that creates
 * and commands the machines of customer networks (network groups, networks with their controllers
 * and edge routers, executions, network versions, cloud providers and regions, resource limits,
 * stored secrets). No machine exists anywhere: a network's create execution runs for RUN_TIME and
 * then finishes with SUCCESS, which makes the network and its hosts PROVISIONED and RUNNING.
 * Suspend, resume and delete take effect at once. A network version can be released (POST
 * /core/v2/network-versions); released as default, it becomes the version of new networks of its
 * major line, as a core release does. All state is held in memory.
 * Served under the context /core, so a client base URL is http://127.0.0.1:8089/core.
 */
package io.taltenor.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

public class CoreStandIn extends RestStandIn {

    /** How long a create execution runs before it finishes. */
    static final Duration RUN_TIME = Duration.ofSeconds(2);

    private static final Set<String> SIZES = Set.of("small", "medium", "large");

    /** The cloud providers core can host on, with their regions; CUSTOMER hosts are the customer's own. */
    private static final Map<String, List<String>> REGIONS = new LinkedHashMap<>();

    static {
        REGIONS.put("AWS", List.of("us-east-1", "us-east-2", "us-west-2", "eu-west-1", "eu-central-1", "ap-southeast-1"));
        REGIONS.put("AZURE", List.of("eastus", "westus2", "westeurope", "southeastasia"));
        REGIONS.put("GCP", List.of("us-central1", "us-east1", "europe-west1"));
        REGIONS.put("OCP", List.of("us-ashburn-1", "eu-frankfurt-1"));
        REGIONS.put("CUSTOMER", List.of());
    }

    private final Map<UUID, ObjectNode> networkGroups = new LinkedHashMap<>();
    private final Map<UUID, ObjectNode> networks = new LinkedHashMap<>();
    private final Map<UUID, ObjectNode> controllers = new LinkedHashMap<>();
    private final Map<UUID, ObjectNode> edgeRouters = new LinkedHashMap<>();
    private final Map<UUID, ObjectNode> executions = new LinkedHashMap<>();
    /** Running executions and when they finish. */
    private final Map<UUID, Instant> finishAt = new LinkedHashMap<>();
    private final Map<UUID, ObjectNode> groupLimits = new LinkedHashMap<>();
    private final Map<UUID, ObjectNode> networkLimits = new LinkedHashMap<>();
    private final Map<UUID, ObjectNode> storedSecrets = new LinkedHashMap<>();
    private final List<ObjectNode> versions = new ArrayList<>();

    public CoreStandIn() {
        versions.add(version("7.3.0", "0.27.9", true));
        versions.add(version("8.0.0", "1.1.15", false));
    }

    private static ObjectNode version(String networkVersion, String zitiVersion, boolean isDefault) {
        return object().put("id", UUID.nameUUIDFromBytes(("network-version " + networkVersion).getBytes()).toString())
                .put("networkVersion", networkVersion)
                .put("zitiVersion", zitiVersion)
                .put("default", isDefault);
    }

    @Override
    public synchronized StandIn.Response handle(StandIn.Request r) throws Exception {
        // Executions move forward only here and in networksOf. A create execution stays RUNNING
        // until some request arrives after its finishAt time; that request then marks it SUCCESS
        // and the network PROVISIONED. With no requests, nothing changes. This differs from the
        // core service, whose create executions set up real machines.
        finishExecutions();
        List<String> v;
        // networks
        if (match(r, "POST", "/core/v2/networks") != null) {
            Spec spec = Spec.v7(r.json());
            return r.header("nf-validate") != null ? StandIn.Response.ok(validate(spec)) : createNetwork(r, spec, "v2");
        }
        if (match(r, "POST", "/core/v3/network-assemblies") != null) {
            return createNetwork(r, Spec.v8(r.json()), "v3");
        }
        if ((v = match(r, "GET", "/core/*/networks")) != null && api(v)) {
            UUID groupId = uuid(r.query().get("networkGroupId"));
            List<String> platforms = r.query().containsKey("platformVersion")
                    ? Arrays.asList(r.query().get("platformVersion").split(",")) : null;
            return ok(list(networks.values(), n -> live(n)
                    && (groupId == null || groupId.toString().equals(text(n, "networkGroupId")))
                    && (platforms == null || platforms.contains(text(n, "productVersion").split("\\.")[0]))));
        }
        if ((v = match(r, "GET", "/core/*/networks/*")) != null && api(v)) {
            ObjectNode network = networks.get(uuid(v.get(1)));
            return network == null ? notFound("network", v.get(1)) : ok(network);
        }
        if ((v = match(r, "PATCH", "/core/v2/networks/*")) != null) {
            ObjectNode network = networks.get(uuid(v.get(0)));
            if (network == null || !live(network)) {
                return notFound("network", v.get(0));
            }
            copy(r.json(), network, "name", "ownerIdentityId");
            return ok(network);
        }
        if ((v = match(r, "PUT", "/core/*/networks/*/suspend")) != null && api(v)) {
            return changeStatus(v.get(1), "PROVISIONED", "SUSPENDED");
        }
        if ((v = match(r, "PUT", "/core/*/networks/*/resume")) != null && api(v)) {
            return changeStatus(v.get(1), "SUSPENDED", "PROVISIONED");
        }
        if ((v = match(r, "DELETE", "/core/*/networks/*")) != null && api(v)) {
            return deleteNetwork(v.get(1));
        }
        if ((v = match(r, "GET", "/core/*/executions/*")) != null && api(v)) {
            ObjectNode execution = executions.get(uuid(v.get(1)));
            return execution == null ? notFound("execution", v.get(1)) : ok(execution);
        }
        // network hosts
        if (match(r, "GET", "/core/v2/network-controllers") != null) {
            return ok(list(controllers.values(), c -> text(c, "networkId").equals(r.query().get("networkId"))));
        }
        if ((v = match(r, "PATCH", "/core/v2/network-controllers/*")) != null) {
            ObjectNode controller = controllers.get(uuid(v.get(0)));
            if (controller == null) {
                return notFound("network controller", v.get(0));
            }
            copy(r.json(), controller, "name");
            return ok(controller);
        }
        if (match(r, "GET", "/core/v2/edge-routers") != null) {
            return ok(list(edgeRouters.values(), e -> text(e, "networkId").equals(r.query().get("networkId"))));
        }
        // network groups
        if (match(r, "POST", "/core/v2/network-groups") != null) {
            return createNetworkGroup(r.json());
        }
        if (match(r, "GET", "/core/v2/network-groups") != null) {
            String billingAccountId = r.query().get("billingAccountId");
            return ok(list(networkGroups.values(), g -> live(g)
                    && (billingAccountId == null || billingAccountId.equals(text(g, "billingAccountId")))));
        }
        if ((v = match(r, "GET", "/core/v2/network-groups/*")) != null) {
            ObjectNode group = networkGroups.get(uuid(v.get(0)));
            return group == null ? notFound("network group", v.get(0)) : ok(group);
        }
        if ((v = match(r, "PATCH", "/core/v2/network-groups/*")) != null) {
            ObjectNode group = networkGroups.get(uuid(v.get(0)));
            if (group == null || !live(group)) {
                return notFound("network group", v.get(0));
            }
            copy(r.json(), group, "name", "ownerIdentityId", "billingAccountId");
            return ok(group);
        }
        if ((v = match(r, "DELETE", "/core/v2/network-groups/*")) != null) {
            return deleteNetworkGroup(v.get(0));
        }
        // versions, providers, regions
        if (match(r, "GET", "/core/v2/network-versions") != null) {
            String isDefault = r.query().get("default");
            return ok(list(versions, ver -> isDefault == null || isDefault.equals(ver.get("default").asText())));
        }
        if (match(r, "POST", "/core/v2/network-versions") != null) {
            return releaseVersion(r.json());
        }
        if (match(r, "GET", "/core/v3/cloud-providers") != null) {
            ArrayNode providers = StandIn.JSON.createArrayNode();
            REGIONS.keySet().forEach(p -> providers.add(object().put("type", p)));
            return ok(providers);
        }
        if (match(r, "GET", "/core/v3/regions") != null) {
            String provider = r.query().get("provider");
            ArrayNode regions = StandIn.JSON.createArrayNode();
            REGIONS.getOrDefault(provider, List.of())
                    .forEach(region -> regions.add(object().put("locationCode", region).put("provider", provider)));
            return ok(regions);
        }
        // limits
        if (match(r, "POST", "/core/v2/network-group-limits") != null) {
            return putLimit(r.json(), groupLimits, networkGroups, "networkGroupId", "networkCount", "defaultEndpointCount");
        }
        if (match(r, "GET", "/core/v2/network-group-limits") != null) {
            return ok(list(groupLimits.values(), l -> text(l, "networkGroupId").equals(r.query().get("networkGroupId"))));
        }
        if ((v = match(r, "PATCH", "/core/v2/network-group-limits/*")) != null) {
            ObjectNode limit = groupLimits.get(uuid(v.get(0)));
            if (limit == null) {
                return notFound("network group limit", v.get(0));
            }
            copy(r.json(), limit, "networkCount", "defaultEndpointCount");
            return ok(limit);
        }
        if (match(r, "POST", "/core/v2/network-limits") != null) {
            return putLimit(r.json(), networkLimits, networks, "networkId", "endpointCount");
        }
        // stored secrets
        if (match(r, "POST", "/core/v3/stored-secrets") != null) {
            JsonNode body = r.json();
            ObjectNode group = networkGroups.get(uuid(body, "networkGroupId"));
            if (group == null || !live(group) || text(body, "name") == null) {
                return error(400, "a stored secret needs a name and an existing networkGroupId");
            }
            UUID id = UUID.randomUUID();
            ObjectNode secret = object().put("id", id.toString()).put("networkGroupId", text(body, "networkGroupId"))
                    .put("name", text(body, "name")).put("type", text(body, "type")).put("value", text(body, "value"))
                    .put("createdAt", now());
            storedSecrets.put(id, secret);
            return created(secret.deepCopy().without("value"));
        }
        if ((v = match(r, "GET", "/core/v3/stored-secrets/*")) != null) {
            ObjectNode secret = storedSecrets.get(uuid(v.get(0)));
            if (secret == null) {
                return notFound("stored secret", v.get(0));
            }
            return ok("true".equals(r.query().get("includeValue")) ? secret : secret.deepCopy().without("value"));
        }
        if ((v = match(r, "DELETE", "/core/v3/stored-secrets/*")) != null) {
            return storedSecrets.remove(uuid(v.get(0))) == null ? notFound("stored secret", v.get(0))
                    : StandIn.Response.status(204, null);
        }
        return null;
    }

    /** The network fields of a create request, from the v2 network form or the v3 assembly form. */
    private record Spec(String name, String networkGroupId, String provider, String region, String size,
                        JsonNode edgeRouters, String major) {
        static Spec v7(JsonNode body) {
            return new Spec(text(body, "name"), text(body, "networkGroupId"), text(body, "provider"),
                    text(body, "region"), text(body, "size"), body.path("edgeRouters"), "7");
        }

        static Spec v8(JsonNode body) {
            JsonNode controller = body.path("hosting").path("networkControllers").path(0);
            return new Spec(text(body, "name"), text(body, "networkGroupId"), text(controller, "provider"),
                    text(controller, "region"), text(controller, "size"), body.path("hosting").path("edgeRouters"), "8");
        }
    }

    private ArrayNode validate(Spec spec) {
        ArrayNode errors = StandIn.JSON.createArrayNode();
        if (spec.name() == null || spec.name().isBlank()) {
            addError(errors, "name", "A network name is required");
        }
        ObjectNode group = networkGroups.get(uuid(spec.networkGroupId()));
        if (group == null || !live(group)) {
            addError(errors, "networkGroupId", "Network group " + spec.networkGroupId() + " not found");
        } else {
            List<ObjectNode> inGroup = liveNetworksOf(spec.networkGroupId()).toList();
            if (inGroup.stream().anyMatch(n -> text(n, "name").equalsIgnoreCase(String.valueOf(spec.name())))) {
                addError(errors, "name", "A network named '" + spec.name() + "' already exists in the network group");
            }
            int limit = groupLimits.values().stream().filter(l -> text(l, "networkGroupId").equals(spec.networkGroupId()))
                    .mapToInt(l -> l.path("networkCount").asInt(-1)).findFirst().orElse(-1);
            if (limit >= 0 && inGroup.size() >= limit) {
                addError(errors, "networkGroupId", "Network group " + spec.networkGroupId() + " has reached its limit of "
                        + limit + " network(s)");
            }
        }
        if (spec.provider() == null) {
            addError(errors, "provider", "A provider is required");
        } else if (!REGIONS.containsKey(spec.provider()) || "CUSTOMER".equals(spec.provider())) {
            addError(errors, "provider", "Unknown provider '" + spec.provider() + "'");
        } else if (spec.region() == null) {
            addError(errors, "region", "A region is required");
        } else if (!REGIONS.get(spec.provider()).contains(spec.region())) {
            addError(errors, "region", "Region '" + spec.region() + "' is not available for provider '" + spec.provider() + "'");
        }
        if (spec.size() != null && !SIZES.contains(spec.size())) {
            addError(errors, "size", "Unknown size '" + spec.size() + "'");
        }
        return errors;
    }

    private static void addError(ArrayNode errors, String label, String message) {
        errors.add(object().put("label", label).put("path", label).put("message", message));
    }

    private StandIn.Response createNetwork(StandIn.Request r, Spec spec, String api) {
        ArrayNode errors = validate(spec);
        if (!errors.isEmpty()) {
            return StandIn.Response.status(400, object().put("status", 400).put("message", "Invalid network").set("errors", errors));
        }
        UUID id = UUID.randomUUID();
        ObjectNode group = networkGroups.get(uuid(spec.networkGroupId()));
        ObjectNode network = object().put("id", id.toString()).put("name", spec.name())
                .put("networkGroupId", spec.networkGroupId()).put("ownerIdentityId", text(group, "ownerIdentityId"))
                .put("provider", spec.provider()).put("region", spec.region())
                .put("size", spec.size() == null ? "small" : spec.size())
                .put("productVersion", productVersion(spec.major())).put("status", "PROVISIONING")
                .put("createdAt", now()).putNull("deletedAt");
        networks.put(id, network);
        addHost(controllers, id, spec.name(), spec.provider(), spec.region(), network.get("size").asText());
        for (JsonNode er : spec.edgeRouters()) {
            addHost(edgeRouters, id, text(er, "name"), text(er, "provider"), text(er, "region"), text(er, "hostSize"));
        }
        UUID executionId = UUID.randomUUID();
        executions.put(executionId, object().put("id", executionId.toString()).put("name", "Create Network")
                .put("networkId", id.toString()).put("status", "RUNNING").put("startedAt", now()).putNull("finishedAt"));
        finishAt.put(executionId, Instant.now().plus(RUN_TIME));
        String base = "http://" + (r.header("host") == null ? "127.0.0.1:" + StandIn.DEFAULT_PORT : r.header("host")) + "/core/core/" + api;
        ObjectNode links = network.putObject("_links");
        links.putObject("self").put("href", base + "/networks/" + id);
        links.putObject("execution").put("href", base + "/executions/" + executionId).put("title", "Create Network");
        return created(network);
    }

    private static void addHost(Map<UUID, ObjectNode> hosts, UUID networkId, String name, String provider, String region,
                                String size) {
        UUID id = UUID.randomUUID();
        ObjectNode host = object().put("id", id.toString()).put("networkId", networkId.toString()).put("name", name)
                .put("provider", provider).put("region", region).put("size", size).put("status", "PROVISIONING");
        // No cloud host is started here. The providerInstanceId is built from the host's own UUID:
        // its first 17 characters with the two dashes removed, which leaves 15 hex digits after
        // "i-". The state holds only what setStatus later writes into it.
        host.putObject("meta").putObject("describeCloudHost").put("provider", provider)
                .put("providerInstanceId", "i-" + id.toString().substring(0, 17).replace("-", "")).put("state", "PENDING");
        hosts.put(id, host);
    }

    /** A new version; released as default, it takes the default from the one that had it. */
    private StandIn.Response releaseVersion(JsonNode body) {
        String networkVersion = text(body, "networkVersion");
        if (networkVersion == null || !networkVersion.matches("\\d+\\.\\d+\\.\\d+")) {
            return error(400, "A network version needs a networkVersion like 7.4.0");
        }
        if (versions.stream().anyMatch(ver -> networkVersion.equals(text(ver, "networkVersion")))) {
            return error(409, "Network version " + networkVersion + " already exists");
        }
        boolean isDefault = body.path("default").asBoolean(false);
        if (isDefault) {
            versions.forEach(ver -> ver.put("default", false));
        }
        ObjectNode released = version(networkVersion, text(body, "zitiVersion"), isDefault);
        versions.add(released);
        return created(released);
    }

    /** The newest known version of that major line, the default one when it is of that line. */
    private String productVersion(String major) {
        return versions.stream().filter(ver -> text(ver, "networkVersion").startsWith(major + "."))
                .sorted((a, b) -> Boolean.compare(b.get("default").asBoolean(), a.get("default").asBoolean()))
                .map(ver -> text(ver, "networkVersion")).findFirst().orElse(major + ".0.0");
    }

    private void finishExecutions() {
        Instant now = Instant.now();
        finishAt.entrySet().removeIf(e -> {
            if (e.getValue().isAfter(now)) {
                return false;
            }
            ObjectNode execution = executions.get(e.getKey());
            execution.put("status", "SUCCESS").put("finishedAt", now.toString());
            ObjectNode network = networks.get(uuid(execution, "networkId"));
            if ("PROVISIONING".equals(text(network, "status"))) {
                setStatus(network, "PROVISIONED");
            }
            return true;
        });
    }

    /** Sets the status of the network and its hosts; the host machines follow it. */
    private void setStatus(ObjectNode network, String status) {
        network.put("status", status);
        String state = switch (status) {
            case "PROVISIONED" -> "RUNNING";
            case "SUSPENDED" -> "STOPPED";
            case "DELETED" -> "TERMINATED";
            default -> "PENDING";
        };
        Stream.concat(controllers.values().stream(), edgeRouters.values().stream())
                .filter(h -> text(h, "networkId").equals(text(network, "id")))
                .forEach(h -> {
                    h.put("status", status);
                    ((ObjectNode) h.get("meta").get("describeCloudHost")).put("state", state);
                });
    }

    private StandIn.Response changeStatus(String networkId, String from, String to) {
        ObjectNode network = networks.get(uuid(networkId));
        if (network == null || !live(network)) {
            return notFound("network", networkId);
        }
        if (!from.equals(text(network, "status"))) {
            return error(409, "Network " + networkId + " is " + text(network, "status") + ", not " + from);
        }
        setStatus(network, to);
        return ok(network);
    }

    private StandIn.Response deleteNetwork(String networkId) {
        ObjectNode network = networks.get(uuid(networkId));
        if (network == null || !live(network)) {
            return notFound("network", networkId);
        }
        // a create still running is stopped
        executions.values().stream().filter(ex -> networkId.equals(text(ex, "networkId")) && finishAt.remove(uuid(ex, "id")) != null)
                .forEach(ex -> ex.put("status", "FAILED").put("finishedAt", now()));
        setStatus(network, "DELETED");
        network.put("deletedAt", now());
        return ok(network);
    }

    private StandIn.Response createNetworkGroup(JsonNode body) {
        String name = text(body, "name");
        if (name == null || name.isBlank() || uuid(body, "ownerIdentityId") == null) {
            return error(400, "A network group needs a name and an ownerIdentityId");
        }
        UUID id = UUID.randomUUID();
        ObjectNode group = object().put("id", id.toString()).put("name", name)
                .put("ownerIdentityId", text(body, "ownerIdentityId")).put("billingAccountId", text(body, "billingAccountId"))
                .put("createdAt", now()).putNull("deletedAt");
        networkGroups.put(id, group);
        return created(group);
    }

    private StandIn.Response deleteNetworkGroup(String groupId) {
        ObjectNode group = networkGroups.get(uuid(groupId));
        if (group == null || !live(group)) {
            return notFound("network group", groupId);
        }
        if (liveNetworksOf(groupId).findAny().isPresent()) {
            return error(409, "Network group " + groupId + " still has networks");
        }
        group.put("deletedAt", now());
        return ok(group);
    }

    /** Creates the limit of the owner, or updates the one it has. */
    private StandIn.Response putLimit(JsonNode body, Map<UUID, ObjectNode> limits, Map<UUID, ObjectNode> owners,
                                      String ownerField, String... fields) {
        String ownerId = text(body, ownerField);
        if (!owners.containsKey(uuid(ownerId))) {
            return error(404, ownerField + " " + ownerId + " not found");
        }
        ObjectNode limit = limits.values().stream().filter(l -> ownerId.equals(text(l, ownerField))).findFirst()
                .orElseGet(() -> {
                    UUID id = UUID.randomUUID();
                    ObjectNode created = object().put("id", id.toString()).put(ownerField, ownerId);
                    limits.put(id, created);
                    return created;
                });
        copy(body, limit, fields);
        return created(limit);
    }

    private Stream<ObjectNode> liveNetworksOf(String groupId) {
        return networks.values().stream().filter(n -> live(n) && groupId.equals(text(n, "networkGroupId")));
    }

    private static boolean api(List<String> vars) {
        return vars.get(0).equals("v2") || vars.get(0).equals("v3");
    }

    private static void copy(JsonNode from, ObjectNode to, String... fields) {
        for (String field : fields) {
            if (from.has(field)) {
                to.set(field, from.get(field));
            }
        }
    }

    /** Copies of the networks of a network group, deleted ones included (read by the billing stand-in). */
    synchronized List<ObjectNode> networksOf(UUID groupId) {
        finishExecutions();
        return networks.values().stream().filter(n -> groupId.toString().equals(text(n, "networkGroupId")))
                .map(ObjectNode::deepCopy).toList();
    }

    synchronized long edgeRouterCount(UUID networkId) {
        return edgeRouters.values().stream().filter(e -> networkId.toString().equals(text(e, "networkId"))).count();
    }
}
