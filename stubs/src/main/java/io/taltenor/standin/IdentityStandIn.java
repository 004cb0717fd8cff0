/*
 * STAND-IN PROGRAM, not the real thing: stands in for the identity service (organizations, their
 * identity providers, OIDC public client mappings and default roles, identity provider types,
 * realms, user identities, invitations). Invitations are recorded, no mail is sent. The identity
 * provider types and the "taltenor" realm are its fixed catalog; user identities are added by
 * whoever signs users in (addIdentity). All state is held in memory.
 * Served under the context /identity, so the client base URL is http://127.0.0.1:8089/identity.
 */
package io.taltenor.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Answers identity requests from in-memory maps: handle tries each method and path pattern in turn
 * and returns null when none matches. The constructor seeds three identity provider types and one
 * realm under name-based UUIDs, so their ids are the same on every run, while other records get
 * random ids. An organization is never removed: delete sets active to false and stamps deletedAt,
 * and its label is free again because label checks look only at live organizations,
 * case-insensitively. Each organization response is a deep copy with that organization's identity
 * providers and default roles attached, so edits to a response do not reach the stored record.
 */
public class IdentityStandIn extends RestStandIn {

    private static final Pattern LABEL = Pattern.compile("\\p{Alnum}|\\p{Alnum}[-\\p{Alnum}]{0,61}\\p{Alnum}");

    private final Map<UUID, ObjectNode> providerTypes = new LinkedHashMap<>();
    private final Map<UUID, ObjectNode> realms = new LinkedHashMap<>();
    private final Map<UUID, ObjectNode> organizations = new LinkedHashMap<>();
    private final Map<UUID, ObjectNode> identityProviders = new LinkedHashMap<>();
    private final Map<UUID, ObjectNode> oidcMappings = new LinkedHashMap<>();
    private final Map<UUID, ObjectNode> defaultRoles = new LinkedHashMap<>();
    private final Map<UUID, ObjectNode> identities = new LinkedHashMap<>();
    private final Map<UUID, ObjectNode> invitations = new LinkedHashMap<>();

    public IdentityStandIn() {
        providerType("Username/Password", "Username-Password-Authentication", "Database");
        providerType("Google", "google-oauth2", "Social");
        providerType("GitHub", "github", "Social");
        UUID realmId = UUID.nameUUIDFromBytes("realm taltenor".getBytes());
        realms.put(realmId, object().put("id", realmId.toString()).put("label", "taltenor").put("name", "TalteNor"));
    }

    private void providerType(String name, String connectionId, String connectionType) {
        UUID id = UUID.nameUUIDFromBytes(("identity-provider-type " + connectionId).getBytes());
        providerTypes.put(id, object().put("id", id.toString()).put("identityProviderTypeName", name)
                .put("auth0ConnectionId", connectionId).put("auth0ConnectionType", connectionType));
    }

    /** Records a user identity of an organization, as the sign-in side knows it. */
    public synchronized void addIdentity(UUID id, UUID organizationId, String name, String email, boolean active) {
        identities.put(id, object().put("id", id.toString()).put("organizationId", organizationId.toString())
                .put("name", name).put("email", email).put("active", active));
    }

    @Override
    public synchronized StandIn.Response handle(StandIn.Request r) throws Exception {
        List<String> v;
        if (match(r, "GET", "/identity-provider-types") != null) {
            return ok(list(providerTypes.values(), t -> true));
        }
        if (match(r, "GET", "/organizations") != null) {
            String active = r.query().get("active");
            ArrayNode found = StandIn.JSON.createArrayNode();
            organizations.values().stream().filter(o -> active == null || active.equals(o.get("active").asText()))
                    .forEach(o -> found.add(view(o)));
            return ok(found);
        }
        if ((v = match(r, "GET", "/organizations/label/*")) != null) {
            String label = v.get(0);
            return organizations.values().stream().filter(o -> live(o) && text(o, "label").equalsIgnoreCase(label))
                    .findFirst().map(o -> ok(view(o))).orElse(notFound("organization with label", label));
        }
        if ((v = match(r, "GET", "/organizations/*")) != null) {
            ObjectNode organization = organizations.get(uuid(v.get(0)));
            return organization == null ? notFound("organization", v.get(0)) : ok(view(organization));
        }
        if (match(r, "POST", "/organizations") != null) {
            return createOrganization(r.json());
        }
        if ((v = match(r, "DELETE", "/organizations/*")) != null) {
            ObjectNode organization = organizations.get(uuid(v.get(0)));
            if (organization == null || !live(organization)) {
                return notFound("organization", v.get(0));
            }
            organization.put("active", false).put("deletedAt", now());
            return ok(view(organization));
        }
        if ((v = match(r, "POST", "/organizations/*/identity-providers")) != null) {
            return createIdentityProvider(v.get(0), r.json());
        }
        if (match(r, "POST", "/organization-oidc-public-client-mappings") != null) {
            JsonNode body = r.json();
            if (!isLive(uuid(body, "organizationId"))) {
                return notFound("organization", text(body, "organizationId"));
            }
            if (uuid(body, "oidcPublicClientId") == null || text(body, "name") == null) {
                return error(400, "a mapping needs an oidcPublicClientId and a name");
            }
            UUID id = UUID.randomUUID();
            ObjectNode mapping = object().put("id", id.toString()).put("organizationId", text(body, "organizationId"))
                    .put("oidcPublicClientId", text(body, "oidcPublicClientId")).put("name", text(body, "name"))
                    .put("active", body.path("active").asBoolean(true));
            oidcMappings.put(id, mapping);
            return created(mapping);
        }
        if (match(r, "POST", "/default-roles") != null) {
            return createDefaultRole(r.json());
        }
        if (match(r, "GET", "/default-roles") != null) {
            String organizationId = r.query().get("organizationId");
            String roleId = r.query().get("roleId");
            return ok(list(defaultRoles.values(), d -> (organizationId == null || organizationId.equals(text(d, "organizationId")))
                    && (roleId == null || roleId.equals(text(d, "roleId")))));
        }
        if ((v = match(r, "DELETE", "/default-roles/*")) != null) {
            return defaultRoles.remove(uuid(v.get(0))) == null ? notFound("default role", v.get(0))
                    : StandIn.Response.status(204, null);
        }
        if ((v = match(r, "POST", "/default-roles/*/grant")) != null) {
            ObjectNode role = defaultRoles.get(uuid(v.get(0)));
            if (role == null) {
                return notFound("default role", v.get(0));
            }
            role.put("grantedAt", now());
            return StandIn.Response.status(204, null);
        }
        if ((v = match(r, "GET", "/identities/*")) != null) {
            ObjectNode identity = identities.get(uuid(v.get(0)));
            return identity == null ? notFound("identity", v.get(0)) : ok(identity);
        }
        if (match(r, "POST", "/invitations") != null) {
            return invite(r.json());
        }
        if ((v = match(r, "GET", "/realms/*")) != null) {
            ObjectNode realm = realms.get(uuid(v.get(0)));
            return realm == null ? notFound("realm", v.get(0)) : ok(realm);
        }
        return null;
    }

    /** The organization with its identity providers and default roles. */
    private ObjectNode view(ObjectNode organization) {
        ObjectNode view = organization.deepCopy();
        String id = text(organization, "id");
        view.set("identityProviders", list(identityProviders.values(), p -> id.equals(text(p, "organizationId"))));
        view.set("defaultRoles", list(defaultRoles.values(), d -> id.equals(text(d, "organizationId"))));
        return view;
    }

    private boolean isLive(UUID organizationId) {
        ObjectNode organization = organizations.get(organizationId);
        return organization != null && live(organization);
    }

    private StandIn.Response createOrganization(JsonNode body) {
        String name = text(body, "name");
        String label = text(body, "label");
        if (name == null || name.isBlank() || label == null || !LABEL.matcher(label).matches()) {
            return error(400, "an organization needs a name and a label of letters, digits and inner hyphens");
        }
        if (organizations.values().stream().anyMatch(o -> live(o) && text(o, "label").equalsIgnoreCase(label))) {
            return error(409, "organization label '" + label + "' is taken");
        }
        String realmId = text(body, "realmId");
        if (realmId != null && !realms.containsKey(uuid(realmId))) {
            return error(400, "realm " + realmId + " not found");
        }
        UUID id = UUID.randomUUID();
        ObjectNode organization = object().put("id", id.toString()).put("name", name).put("label", label)
                .put("active", true).put("mfaProvider", "None").put("realmId", realmId)
                .put("createdAt", now()).putNull("deletedAt");
        organizations.put(id, organization);
        return created(view(organization));
    }

    private StandIn.Response createIdentityProvider(String organizationId, JsonNode body) {
        if (!isLive(uuid(organizationId))) {
            return notFound("organization", organizationId);
        }
        String connectionId = text(body, "auth0ConnectionId");
        ObjectNode type = providerTypes.values().stream().filter(t -> text(t, "auth0ConnectionId").equals(connectionId))
                .findFirst().orElse(null);
        if (type == null) {
            return error(400, "unknown identity provider connection '" + connectionId + "'");
        }
        if (identityProviders.values().stream().anyMatch(p -> organizationId.equals(text(p, "organizationId"))
                && connectionId.equals(text(p, "auth0ConnectionId")))) {
            return error(409, "organization " + organizationId + " already has identity provider " + connectionId);
        }
        UUID id = UUID.randomUUID();
        String name = text(body, "identityProviderName");
        ObjectNode provider = object().put("id", id.toString()).put("organizationId", organizationId)
                .put("auth0ConnectionId", connectionId)
                .put("name", name == null ? text(type, "identityProviderTypeName") : name)
                .put("auth0ConnectionType", text(type, "auth0ConnectionType")).put("active", true);
        identityProviders.put(id, provider);
        return created(provider);
    }

    /** One default role per organization, role type and role: asking again gives the one there is. */
    private StandIn.Response createDefaultRole(JsonNode body) {
        String organizationId = text(body, "organizationId");
        String roleType = text(body, "roleType");
        String roleId = text(body, "roleId");
        if (!isLive(uuid(organizationId))) {
            return notFound("organization", organizationId);
        }
        if (uuid(roleId) == null || !("Standard".equals(roleType) || "Custom".equals(roleType))) {
            return error(400, "a default role needs a roleId and a roleType of Standard or Custom");
        }
        ObjectNode existing = defaultRoles.values().stream().filter(d -> organizationId.equals(text(d, "organizationId"))
                && roleType.equals(text(d, "roleType")) && roleId.equals(text(d, "roleId"))).findFirst().orElse(null);
        if (existing != null) {
            return ok(existing);
        }
        UUID id = UUID.randomUUID();
        ObjectNode role = object().put("id", id.toString()).put("organizationId", organizationId)
                .put("roleType", roleType).put("roleId", roleId);
        defaultRoles.put(id, role);
        return created(role);
    }

    private StandIn.Response invite(JsonNode body) {
        String organizationId = text(body, "toOrganizationId");
        String email = text(body, "invitedEmailAddress");
        String branding = text(body, "brandingOrganizationId");
        if (!isLive(uuid(organizationId))) {
            return notFound("organization", organizationId);
        }
        if (branding != null && !organizations.containsKey(uuid(branding))) {
            return notFound("branding organization", branding);
        }
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+") || text(body, "invitationUrl") == null) {
            return error(400, "an invitation needs an email address and an invitationUrl");
        }
        UUID id = UUID.randomUUID();
        ObjectNode invitation = object().put("id", id.toString()).put("toOrganizationId", organizationId)
                .put("invitedEmailAddress", email).put("invitationUrl", text(body, "invitationUrl"))
                .put("brandingOrganizationId", branding).put("status", "PENDING").put("createdAt", now());
        invitations.put(id, invitation);
        return created(invitation);
    }
}
