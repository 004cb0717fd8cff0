/*
 * STAND-IN for the auth service, not the real thing (part of the stand-in program, see StandIn). It
 * also plays the identity provider that hands this service its client-credentials token, and offers a
 * plain sign-in stand-in that issues a user token with the grants asked for. State is in memory.
 *
 * Tokens are RS256 JWTs signed with a key made at start (public key at http://127.0.0.1:8089/auth/auth/jwks).
 * Tokens of the auth service: iss "TalteNor", aud = the audience asked for, sub = identity id, claim
 * "authorizations" = {"domains":[{id,code}], "resourceTypes":[{id,code,domainId,domainCode,parent}],
 * "grants":[{domainCode,resourceTypeCode,action,path}]}: the grants of the identity's standard roles,
 * custom roles and signed-in grants at the time the token is issued.
 * A path is "<domainCode>[/<resourceTypeCode>:<uuid or *>]...", root first; a grant covers its path
 * and everything below it; the domain code alone is the whole domain.
 *
 * Sign-in stand-in (to try the API):
 *   curl -s -X POST http://127.0.0.1:8089/auth/test/user-token -H 'Content-Type: application/json' -d '{
 *     "identityId": "11111111-1111-1111-1111-111111111111",
 *     "grants": [{"domainCode": "io.taltenor.management", "resourceTypeCode": "customer", "action": "read",
 *                 "path": "io.taltenor.management/customer:22222222-2222-2222-2222-222222222222"}]}'
 *   -> {"token": "<jwt>", "identityId": "..."}; then call the service with "Authorization: Bearer <jwt>".
 *   identityId is optional (a new one is made), "path" is optional (default: the whole domain),
 *   "audience" defaults to io.taltenor.management, "expiresInSeconds" to 3600. The grants stay with the
 *   identity, so later tokens for it (masquerade tokens too) carry them as well. With "organizationId"
 *   (optional) the signed-in user is also recorded in the identity stand-in as an active identity of
 *   that organization (IdentityStandIn.addIdentity), as a real sign-in knows its user's organization.
 *
 * Calls as the auth library makes them, relative to http://127.0.0.1:8089/auth (= io.taltenor.auth.serviceUrl,
 * which the code extends with /auth/...; the same base is the identity provider's issuer
 * http://127.0.0.1:8089/auth/); the /auth/v2 calls need a bearer token of this stand-in, else 401:
 *   GET    /auth/jwks, /.well-known/jwks.json       public signing key (JWK set)
 *   POST   /oauth/token                             {grant_type: client_credentials, client_id, client_secret, audience}
 *                                                   -> {access_token, token_type, expires_in}; iss = http://<host>/auth/
 *   POST   /auth/v2/tokens                          (bearer: that token) {audience} -> {token, expiresAt (epoch s), identityId}
 *   POST   /auth/v2/identities/{id}/tokens          {audience} -> {token}  (masquerade)
 *   GET    /auth/v2/domains?code=                   [Domain]
 *   GET    /auth/v2/resource-types?code=&domainId=  [ResourceType]
 *   GET    /auth/v2/resource-actions?code=&resourceTypeId= [ResourceAction]
 *   GET    /auth/v2/standard-role-types/{id}        StandardRoleType or 404
 *   GET    /auth/v2/standard-role-types?authorizationStrategyName=&domainCode=&resourceTypeCode= [StandardRoleType]
 *   POST   /auth/v2/standard-roles                  {standardRoleTypeId, path} -> the role (get-or-create)
 *   GET    /auth/v2/standard-roles?standardRoleTypeId=&resourceId= [StandardRole]
 *   DELETE /auth/v2/standard-roles/{id}
 *   POST   /auth/v2/identity-standard-roles         {identityId, standardRoleId}
 *   GET    /auth/v2/custom-roles?resourceActionId=  [CustomRole]
 *   POST   /auth/v2/custom-roles                    {name} -> CustomRole
 *   POST   /auth/v2/custom-roles/{id}/actions       {resourceActionId, path}
 *   POST   /auth/v2/identity-custom-roles           {identityId, customRoleId}
 * Standard role "Admin" grants every action of its resource type and of the types below it over its
 * path; "Read-Only" the "read" actions. Client credentials known: customer-service / standin-secret.
 */
package io.taltenor.standin;

import com.fasterxml.jackson.databind.JsonNode;

import io.taltenor.standin.StandIn.Request;
import io.taltenor.standin.StandIn.Response;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jwk.RsaJwkGenerator;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;

/**
 * Builds an in-memory model of domains, resource types, actions and role types at construction,
 * each named through id() so that the same names give the same UUIDs on every run, while standard
 * and custom roles get random UUIDs. handle serves the key set, the client-credentials and sign-in
 * calls openly, and passes /auth/v2 calls to v2 only after bearer() verifies the token against
 * this instance's key and one of its two issuers. Role assignments and signed-in grants collect
 * per identity in a Holder, and token() expands them through grantsOf when it issues a token, so a
 * token carries only what was assigned before it was made. Every map is read and changed only by
 * the constructor or under the lock that the synchronized handle holds. Missing fields, unknown
 * records and malformed UUIDs become a 400 through BadRequest or IllegalArgumentException.
 */
public class AuthStandIn implements StandIn.Service {

    public static final String ISSUER = "TalteNor";

    record DomainRec(UUID id, String code) { }

    record TypeRec(UUID id, String code, UUID domainId, String domainCode, UUID parentId) { }

    record ActionRec(UUID id, String code, UUID resourceTypeId) { }

    record RoleTypeRec(UUID id, String authorizationStrategyName, UUID resourceTypeId) { }

    record StandardRoleRec(UUID id, UUID standardRoleTypeId, String path) { }

    record CustomRoleRec(UUID id, String name, List<RoleAction> actions) { }

    record RoleAction(UUID resourceActionId, String path) { }

    record Grant(String domainCode, String resourceTypeCode, String action, String path) { }

    record Holder(Set<UUID> standardRoleIds, Set<UUID> customRoleIds, Set<Grant> grants) { }

    private static final class BadRequest extends RuntimeException {
        BadRequest(String message) {
            super(message);
        }
    }

    private final RsaJsonWebKey key;
    private final Map<String, String> clients = new HashMap<>(Map.of("customer-service", "standin-secret"));
    private final Map<String, DomainRec> domains = new LinkedHashMap<>();
    private final Map<UUID, TypeRec> types = new LinkedHashMap<>();
    private final Map<UUID, ActionRec> actions = new LinkedHashMap<>();
    private final Map<UUID, RoleTypeRec> roleTypes = new LinkedHashMap<>();
    private final Map<UUID, StandardRoleRec> standardRoles = new LinkedHashMap<>();
    private final Map<UUID, CustomRoleRec> customRoles = new LinkedHashMap<>();
    private final Map<UUID, Holder> identities = new HashMap<>();

    public AuthStandIn() {
        try {
            key = RsaJwkGenerator.generateJwk(2048);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        key.setKeyId("standin-auth-1");
        key.setAlgorithm(AlgorithmIdentifiers.RSA_USING_SHA256);
        seed();
    }

    /** The domains, resource types, actions and standard role types the customer service names. */
    private void seed() {
        String[] basic = {"read", "create", "update", "delete"};
        String mgmt = "io.taltenor.management";
        type(mgmt, "customer", null, basic, "update-suspend", "update-resume");
        type(mgmt, "customer-resource-assignment", "customer", basic, "create-customer-resource-type",
                "update-customer-resource-type", "delete-customer-resource-type", "provision-resource", "update-entitlement");
        type(mgmt, "execution", "customer", basic);
        type(mgmt, "signup", null, basic);
        type(mgmt, "software-access", null, basic);
        type(mgmt, "customer-profile", null, basic);
        type("io.taltenor.identity", "organization", null, basic);
        type("io.taltenor.identity", "identity-provider", "organization", basic);
        type("io.taltenor.network", "network-group", null, basic);
        type("io.taltenor.billing", "account", null, basic);
        type("io.taltenor.billing", "self-service-subscription", "account", basic);
        type("io.taltenor.app", "frontdoor", null, basic);
        type("io.taltenor.app", "connect-provider", null, basic);
        type("io.taltenor.auth", "standard-role-type", null, basic);
        type("io.taltenor.auth", "standard-role", "standard-role-type", basic);
    }

    private void type(String domainCode, String code, String parentCode, String[] basic, String... more) {
        DomainRec domain = domains.computeIfAbsent(domainCode, c -> new DomainRec(id("domain", c), c));
        UUID parentId = parentCode == null ? null : findType(domainCode, parentCode).id();
        TypeRec type = new TypeRec(id("type", domainCode, code), code, domain.id(), domainCode, parentId);
        types.put(type.id(), type);
        List<String> codes = new ArrayList<>(List.of(basic));
        codes.addAll(List.of(more));
        codes.forEach(a -> actions.put(id("action", domainCode, code, a), new ActionRec(id("action", domainCode, code, a), a, type.id())));
        for (String strategy : List.of("Admin", "Read-Only")) {
            UUID roleTypeId = id("standard-role-type", domainCode, code, strategy);
            roleTypes.put(roleTypeId, new RoleTypeRec(roleTypeId, strategy, type.id()));
        }
    }

    private static UUID id(String... parts) {
        return UUID.nameUUIDFromBytes(String.join("/", parts).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public synchronized Response handle(Request r) throws Exception {
        String m = r.method();
        try {
            if (m.equals("GET") && (r.path().equals("/auth/jwks") || r.path().equals("/.well-known/jwks.json"))) {
                return Response.ok(StandIn.JSON.readTree(new JsonWebKeySet(key).toJson(JsonWebKey.OutputControlLevel.PUBLIC_ONLY)));
            }
            if (m.equals("POST") && r.path().equals("/oauth/token")) {
                return clientCredentials(r);
            }
            if (m.equals("POST") && r.path().equals("/test/user-token")) {
                return userToken(r.json());
            }
            if (!r.path().startsWith("/auth/v2/")) {
                return null;
            }
            String[] p = r.path().substring("/auth/".length()).replaceAll("/+$", "").split("/");
            JwtClaims caller = bearer(r);
            if (caller == null) {
                return Response.status(401, Map.of("error", "missing or invalid bearer token"));
            }
            return v2(r, m, p, caller);
        } catch (BadRequest | IllegalArgumentException e) {
            return Response.status(400, Map.of("error", String.valueOf(e.getMessage())));
        }
    }

    private Response v2(Request r, String m, String[] p, JwtClaims caller) throws Exception {
        String resource = p[1];
        String sub = p.length > 2 ? p[2] : null;
        Map<String, String> q = r.query();
        switch (resource) {
            case "tokens":
                if (m.equals("POST") && sub == null) {
                    // exchanges the identity provider's client-credentials token for a service token
                    String clientId = caller.getSubject().replaceFirst("@clients$", "");
                    if (!clients.containsKey(clientId) || !caller.getIssuer().equals(providerIssuer(r))) {
                        return Response.status(401, Map.of("error", "not a client-credentials token"));
                    }
                    UUID identityId = id("client", clientId);
                    long expiresAt = Instant.now().getEpochSecond() + 3600;
                    return Response.ok(Map.of("token", token(identityId, text(r.json(), "audience"), expiresAt),
                            "expiresAt", expiresAt, "identityId", identityId.toString()));
                }
                return null;
            case "identities":
                if (m.equals("POST") && p.length == 4 && p[3].equals("tokens")) {
                    UUID identityId = UUID.fromString(sub);
                    return Response.ok(Map.of("token", token(identityId, text(r.json(), "audience"), Instant.now().getEpochSecond() + 3600)));
                }
                return null;
            case "domains":
                return m.equals("GET") ? Response.ok(domains.values().stream()
                        .filter(d -> matches(q.get("code"), d.code())).toList()) : null;
            case "resource-types":
                return m.equals("GET") ? Response.ok(types.values().stream()
                        .filter(t -> matches(q.get("code"), t.code()) && matches(q.get("domainId"), t.domainId()))
                        .map(this::typeJson).toList()) : null;
            case "resource-actions":
                return m.equals("GET") ? Response.ok(actions.values().stream()
                        .filter(a -> matches(q.get("code"), a.code()) && matches(q.get("resourceTypeId"), a.resourceTypeId()))
                        .toList()) : null;
            case "standard-role-types":
                if (!m.equals("GET")) {
                    return null;
                }
                if (sub != null) {
                    RoleTypeRec roleType = roleTypes.get(UUID.fromString(sub));
                    return roleType == null ? null : Response.ok(roleType);
                }
                return Response.ok(roleTypes.values().stream()
                        .filter(rt -> matches(q.get("authorizationStrategyName"), rt.authorizationStrategyName())
                                && matches(q.get("resourceTypeCode"), types.get(rt.resourceTypeId()).code())
                                && matches(q.get("domainCode"), types.get(rt.resourceTypeId()).domainCode()))
                        .toList());
            case "standard-roles":
                return standardRoles(r, m, sub);
            case "identity-standard-roles":
                if (m.equals("POST")) {
                    JsonNode body = r.json();
                    UUID roleId = UUID.fromString(text(body, "standardRoleId"));
                    if (!standardRoles.containsKey(roleId)) {
                        throw new BadRequest("unknown standard role " + roleId);
                    }
                    holder(UUID.fromString(text(body, "identityId"))).standardRoleIds().add(roleId);
                    return Response.status(204, null);
                }
                return null;
            case "custom-roles":
                return customRoles(r, m, p);
            case "identity-custom-roles":
                if (m.equals("POST")) {
                    JsonNode body = r.json();
                    UUID roleId = UUID.fromString(text(body, "customRoleId"));
                    if (!customRoles.containsKey(roleId)) {
                        throw new BadRequest("unknown custom role " + roleId);
                    }
                    holder(UUID.fromString(text(body, "identityId"))).customRoleIds().add(roleId);
                    return Response.status(204, null);
                }
                return null;
            default:
                return null;
        }
    }

    private Response standardRoles(Request r, String m, String sub) throws Exception {
        if (m.equals("POST") && sub == null) {
            JsonNode body = r.json();
            UUID roleTypeId = UUID.fromString(text(body, "standardRoleTypeId"));
            if (!roleTypes.containsKey(roleTypeId)) {
                throw new BadRequest("unknown standard role type " + roleTypeId);
            }
            String path = checkPath(text(body, "path"));
            StandardRoleRec role = standardRoles.values().stream()
                    .filter(s -> s.standardRoleTypeId().equals(roleTypeId) && s.path().equals(path)).findFirst()
                    .orElseGet(() -> {
                        StandardRoleRec created = new StandardRoleRec(UUID.randomUUID(), roleTypeId, path);
                        standardRoles.put(created.id(), created);
                        return created;
                    });
            return Response.ok(role);
        }
        if (m.equals("GET") && sub == null) {
            String resourceId = r.query().get("resourceId");
            return Response.ok(standardRoles.values().stream()
                    .filter(s -> matches(r.query().get("standardRoleTypeId"), s.standardRoleTypeId()))
                    .filter(s -> resourceId == null || resourceId.isEmpty() || s.path().endsWith(":" + resourceId))
                    .toList());
        }
        if (m.equals("DELETE") && sub != null) {
            UUID roleId = UUID.fromString(sub);
            if (standardRoles.remove(roleId) == null) {
                return null;
            }
            identities.values().forEach(h -> h.standardRoleIds().remove(roleId));
            return Response.status(204, null);
        }
        return null;
    }

    private Response customRoles(Request r, String m, String[] p) throws Exception {
        if (m.equals("GET") && p.length == 2) {
            String actionId = r.query().get("resourceActionId");
            return Response.ok(customRoles.values().stream()
                    .filter(c -> actionId == null || c.actions().stream().anyMatch(a -> a.resourceActionId().toString().equals(actionId)))
                    .map(c -> Map.of("id", c.id(), "name", c.name())).toList());
        }
        if (m.equals("POST") && p.length == 2) {
            CustomRoleRec role = new CustomRoleRec(UUID.randomUUID(), text(r.json(), "name"), new ArrayList<>());
            customRoles.put(role.id(), role);
            return Response.ok(Map.of("id", role.id(), "name", role.name()));
        }
        if (m.equals("POST") && p.length == 4 && p[3].equals("actions")) {
            CustomRoleRec role = customRoles.get(UUID.fromString(p[2]));
            if (role == null) {
                return null;
            }
            JsonNode body = r.json();
            UUID actionId = UUID.fromString(text(body, "resourceActionId"));
            if (!actions.containsKey(actionId)) {
                throw new BadRequest("unknown resource action " + actionId);
            }
            role.actions().add(new RoleAction(actionId, checkPath(text(body, "path"))));
            return Response.status(204, null);
        }
        return null;
    }

    /** The identity provider's client-credentials grant. */
    private Response clientCredentials(Request r) throws Exception {
        JsonNode body = r.json();
        String clientId = text(body, "client_id");
        if (!"client_credentials".equals(text(body, "grant_type"))
                || !Objects.equals(clients.get(clientId), text(body, "client_secret"))) {
            return Response.status(401, Map.of("error", "access_denied"));
        }
        JwtClaims claims = new JwtClaims();
        claims.setIssuer(providerIssuer(r));
        claims.setSubject(clientId + "@clients");
        claims.setAudience(text(body, "audience"));
        claims.setIssuedAtToNow();
        claims.setExpirationTimeMinutesInTheFuture(60);
        claims.setClaim("gty", "client-credentials");
        return Response.ok(Map.of("access_token", sign(claims), "token_type", "Bearer", "expires_in", 3600));
    }

    /** Sign-in stand-in: a user token for the identity, with the grants asked for added to it. */
    private Response userToken(JsonNode body) throws Exception {
        UUID identityId = body.hasNonNull("identityId") ? UUID.fromString(body.get("identityId").asText()) : UUID.randomUUID();
        List<Grant> asked = new ArrayList<>();
        for (JsonNode g : body.path("grants")) {
            String domainCode = text(g, "domainCode");
            TypeRec type = findType(domainCode, text(g, "resourceTypeCode"));
            String action = text(g, "action");
            if (actions.values().stream().noneMatch(a -> a.resourceTypeId().equals(type.id()) && a.code().equals(action))) {
                throw new BadRequest("unknown action " + action + " on " + type.code());
            }
            String path = g.hasNonNull("path") ? g.get("path").asText() : domainCode;
            if (!checkPath(path).startsWith(domainCode)) {
                throw new BadRequest("path " + path + " is not in domain " + domainCode);
            }
            asked.add(new Grant(domainCode, type.code(), action, path));
        }
        holder(identityId).grants().addAll(asked);
        if (body.hasNonNull("organizationId")) {
            ((IdentityStandIn) StandIn.SERVICES.get("/identity")).addIdentity(identityId,
                    UUID.fromString(body.get("organizationId").asText()), "user " + identityId, identityId + "@user.localhost", true);
        }
        String audience = body.hasNonNull("audience") ? body.get("audience").asText() : "io.taltenor.management";
        long expiresAt = Instant.now().getEpochSecond() + body.path("expiresInSeconds").asLong(3600);
        return Response.ok(Map.of("token", token(identityId, audience, expiresAt), "identityId", identityId.toString()));
    }

    /** A token of the auth service for the identity, carrying its grants as of now. */
    private String token(UUID identityId, String audience, long expiresAt) throws Exception {
        if (audience == null || audience.isBlank()) {
            throw new BadRequest("audience missing");
        }
        Map<String, Object> authorizations = new LinkedHashMap<>();
        authorizations.put("domains", domains.values());
        authorizations.put("resourceTypes", types.values().stream().map(this::typeJson).toList());
        authorizations.put("grants", grantsOf(identityId));
        JwtClaims claims = new JwtClaims();
        claims.setIssuer(ISSUER);
        claims.setAudience(audience);
        claims.setSubject(identityId.toString());
        claims.setIssuedAtToNow();
        claims.setExpirationTime(org.jose4j.jwt.NumericDate.fromSeconds(expiresAt));
        claims.setClaim("authorizations", StandIn.JSON.convertValue(authorizations, Map.class));
        return sign(claims);
    }

    private Set<Grant> grantsOf(UUID identityId) {
        Holder holder = holder(identityId);
        Set<Grant> grants = new LinkedHashSet<>(holder.grants());
        for (UUID roleId : holder.standardRoleIds()) {
            StandardRoleRec role = standardRoles.get(roleId);
            RoleTypeRec roleType = roleTypes.get(role.standardRoleTypeId());
            Predicate<ActionRec> included = "Admin".equalsIgnoreCase(roleType.authorizationStrategyName())
                    ? a -> true : a -> a.code().equals("read");
            for (TypeRec type : typeAndDescendants(roleType.resourceTypeId())) {
                actions.values().stream().filter(a -> a.resourceTypeId().equals(type.id())).filter(included)
                        .forEach(a -> grants.add(new Grant(type.domainCode(), type.code(), a.code(), role.path())));
            }
        }
        for (UUID roleId : holder.customRoleIds()) {
            for (RoleAction roleAction : customRoles.get(roleId).actions()) {
                ActionRec action = actions.get(roleAction.resourceActionId());
                TypeRec type = types.get(action.resourceTypeId());
                grants.add(new Grant(type.domainCode(), type.code(), action.code(), roleAction.path()));
            }
        }
        return grants;
    }

    private List<TypeRec> typeAndDescendants(UUID typeId) {
        List<TypeRec> result = new ArrayList<>(List.of(types.get(typeId)));
        types.values().stream().filter(t -> typeId.equals(t.parentId()))
                .forEach(child -> result.addAll(typeAndDescendants(child.id())));
        return result;
    }

    private Holder holder(UUID identityId) {
        return identities.computeIfAbsent(identityId, i -> new Holder(new LinkedHashSet<>(), new LinkedHashSet<>(), new LinkedHashSet<>()));
    }

    private Map<String, Object> typeJson(TypeRec type) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", type.id());
        json.put("code", type.code());
        json.put("domainId", type.domainId());
        json.put("domainCode", type.domainCode());
        json.put("parent", type.parentId() == null ? null : typeJson(types.get(type.parentId())));
        return json;
    }

    private TypeRec findType(String domainCode, String code) {
        return types.values().stream().filter(t -> t.domainCode().equals(domainCode) && t.code().equals(code)).findFirst()
                .orElseThrow(() -> new BadRequest("unknown resource type " + domainCode + "/" + code));
    }

    /** Checks "<domainCode>[/<typeCode>:<uuid or *>]...": known domain, known types of it, each the parent of the next. */
    private String checkPath(String path) {
        String[] parts = path.split("/");
        if (!domains.containsKey(parts[0])) {
            throw new BadRequest("unknown domain in path " + path);
        }
        UUID parentId = null;
        for (int i = 1; i < parts.length; i++) {
            int colon = parts[i].lastIndexOf(':');
            if (colon < 0) {
                throw new BadRequest("bad path element in " + path);
            }
            TypeRec type = findType(parts[0], parts[i].substring(0, colon));
            if (i > 1 && !Objects.equals(type.parentId(), parentId)) {
                throw new BadRequest(type.code() + " is not below the previous element in " + path);
            }
            String id = parts[i].substring(colon + 1);
            if (!id.equals("*")) {
                UUID.fromString(id);
            }
            parentId = type.id();
        }
        return path;
    }

    /** The verified claims of the request's bearer token (a token of this stand-in), or null. */
    private JwtClaims bearer(Request r) {
        String header = r.header("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        JwtConsumer consumer = new JwtConsumerBuilder()
                .setVerificationKey(key.getPublicKey())
                .setRequireExpirationTime()
                .setSkipDefaultAudienceValidation()
                .build();
        try {
            JwtClaims claims = consumer.processToClaims(header.substring(7).trim());
            return ISSUER.equals(claims.getIssuer()) || providerIssuer(r).equals(claims.getIssuer()) ? claims : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Issuer URL of the identity-provider role, as seen by the caller. */
    private static String providerIssuer(Request r) {
        return "http://" + r.header("Host") + "/auth/";
    }

    private String sign(JwtClaims claims) throws Exception {
        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(claims.toJson());
        jws.setKey(key.getPrivateKey());
        jws.setKeyIdHeaderValue(key.getKeyId());
        jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
        return jws.getCompactSerialization();
    }

    private static String text(JsonNode node, String field) {
        JsonNode value = node.get(field);
        if (value == null || value.isNull()) {
            throw new BadRequest(field + " missing");
        }
        return value.asText();
    }

    private static boolean matches(String wanted, Object actual) {
        return wanted == null || wanted.isEmpty() || wanted.equals(String.valueOf(actual));
    }
}
