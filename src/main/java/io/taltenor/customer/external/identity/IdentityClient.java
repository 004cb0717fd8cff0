/*
 * Spring service that calls a remote identity service over REST to read identity provider types,
 * organizations, user identities and realms; to create organizations, identity providers, OIDC
 * public client mappings, default roles and invitations; and to delete or grant default roles and
 * delete organizations. Each method expands a static URI template with the configured base URL and
 * builds a header consumer. Nearly every call then wraps one RestServiceClient request in a
 * function of a Capture and runs it through ClientUtils.tryWithCapture. Methods that return one
 * object wrap the result with Optional.ofNullable, so a null result becomes an empty Optional.
 */
package io.taltenor.customer.external.identity;

import com.fasterxml.jackson.databind.JsonNode;

import io.taltenor.common.util.RestServiceClient;
import io.taltenor.customer.external.ClientUtils;
import io.taltenor.customer.external.TokenProvider;
import io.taltenor.customer.external.identity.domain.Auth0ConnectionType;
import io.taltenor.customer.external.identity.domain.DefaultRole;
import io.taltenor.customer.external.identity.domain.Identity;
import io.taltenor.customer.external.identity.domain.IdentityProvider;
import io.taltenor.customer.external.identity.domain.IdentityProviderType;
import io.taltenor.customer.external.identity.domain.Organization;
import io.taltenor.customer.external.identity.domain.Realm;
import io.taltenor.customer.external.identity.domain.UserIdentity;

import jakarta.validation.constraints.NotNull;

import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriTemplate;

@Service
public class IdentityClient {

    /**
     * Base URL injected from the io.taltenor.identity.serviceUrl property; every template below
     * puts it in place of {host}.
     */
    private final String identityServiceUrl;

    private final RestServiceClient restServiceClient;

    private final TokenProvider tokenProvider;

    /**
     * Audience passed to tokenProvider.withRetry for every call made through the token provider.
     */
    private final static String AUDIENCE = "io.taltenor.identity";

    /**
     * Only template used without the token provider; findIdentityProviderTypes sends just an
     * Accept header.
     */
    protected static final UriTemplate FIND_IDPT_URI = new UriTemplate("{host}/identity-provider-types");

    protected static final UriTemplate FIND_ORG_URI = new UriTemplate("{host}/organizations/label/{label}");

    protected static final UriTemplate GET_ORG_URI = new UriTemplate("{host}/organizations/{id}");

    protected static final UriTemplate CREATE_ORG_URI = new UriTemplate("{host}/organizations");

    /**
     * Query form of the organizations path; true or false is put in place of {active}, for example
     * {host}/organizations?active=true.
     */
    protected static final UriTemplate FIND_ACTIVE_ORG_URI = new UriTemplate("{host}/organizations?active={active}");

    /**
     * Same path as GET_ORG_URI; only the HTTP method differs.
     */
    protected static final UriTemplate DELETE_ORG_URI = new UriTemplate("{host}/organizations/{id}");

    protected static final UriTemplate CREATE_IDP_URI = new UriTemplate("{host}/organizations/{id}/identity-providers");

    protected static final UriTemplate CREATE_ORG_OIDC_CLIENT_MAPPING_URI = new UriTemplate("{host}/organization-oidc-public-client-mappings");

    protected static final UriTemplate CREATE_DEFAULT_ROLE_URI = new UriTemplate("{host}/default-roles");

    protected static final UriTemplate GET_DEFAULT_ROLE_URI = new UriTemplate("{host}/default-roles/{id}");

    protected static final UriTemplate GRANT_DEFAULT_ROLE_URI = new UriTemplate("{host}/default-roles/{id}/grant");

    /**
     * Query parameters are filled by position, so expand must receive the organization ID before
     * the role ID.
     */
    protected static final UriTemplate DEFAULT_ROLE_BY_ROLE_ID_URI = new UriTemplate("{host}/default-roles?organizationId={orgId}&roleId={roleId}");

    protected static final UriTemplate GET_USER_IDENTITY_URI = new UriTemplate("{host}/identities/{id}");

    protected static final UriTemplate SEND_INVITATION = new UriTemplate("{host}/invitations");

    protected static final UriTemplate GET_REALM_URI = new UriTemplate("{host}/realms/{id}");

    @Autowired
    public IdentityClient(@Value("${io.taltenor.identity.serviceUrl}") String identityServiceUrl,
                          RestServiceClient restServiceClient,
                          TokenProvider tokenProvider) {
        this.identityServiceUrl = identityServiceUrl;
        this.restServiceClient = restServiceClient;
        this.tokenProvider = tokenProvider;
    }

    public Optional<IdentityProviderType> getIdentityProviderType(@NotNull UUID identityProviderTypeId) {
        // Downloads the full set of types on every call and keeps the first whose ID equals the
        // argument; returns empty when no type matches.
        return findIdentityProviderTypes().stream()
                .filter(idp -> idp.getId().equals(identityProviderTypeId))
                .findFirst();
    }

    public Set<IdentityProviderType> findIdentityProviderTypes() {
        // Unlike the other calls, this one has no token consumer and no Capture, so it does not go
        // through ClientUtils.tryWithCapture.
        return restServiceClient.get(FIND_IDPT_URI.expand(identityServiceUrl),
                headers -> headers.setAccept(List.of(MediaType.APPLICATION_JSON)),
                new ParameterizedTypeReference<>() {
                });
    }

    public Optional<Organization> getOrganizationByLabel(@NotNull String label) {
        // andThen runs the token consumer first and then replaces the Accept list with JSON only;
        // the other methods reuse this pattern.
        Consumer<HttpHeaders> headersConsumer = tokenProvider.withRetry(AUDIENCE).andThen(h -> h.setAccept(List.of(MediaType.APPLICATION_JSON)));
        // The request is only defined here; tryWithCapture supplies the Capture and runs it.
        // UNAUTHORIZED, FORBIDDEN and NOT_FOUND are handed to andHush for this lookup.
        Function<RestServiceClient.Capture, Organization> apiRequest = (c) ->
                restServiceClient.get(
                        FIND_ORG_URI.expand(identityServiceUrl, label),
                        headersConsumer,
                        new ParameterizedTypeReference<>() {},
                        c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN, HttpStatus.NOT_FOUND));
        return Optional.ofNullable(ClientUtils.tryWithCapture(apiRequest));
    }

    /**
     * Retrieves a list of all organizations which are filtered optionally by the 'active' query string parameter, e.g.
     * `?active=true` will return only active organizations.
     * @return Set<Organization>
     */
    public Set<Organization> findOrganizations(final Boolean active) {
        Consumer<HttpHeaders> headersConsumer = tokenProvider.withRetry(AUDIENCE).andThen(h -> h.setAccept(List.of(MediaType.APPLICATION_JSON)));
        // A null active selects the plain organizations path with no query string, which has the
        // same shape as CREATE_ORG_URI. A non-null value selects the filtered form, for example
        // active=false gives {host}/organizations?active=false.
        URI uri = null == active ? CREATE_ORG_URI.expand(identityServiceUrl) : FIND_ACTIVE_ORG_URI.expand(identityServiceUrl, active);
        // NOT_FOUND is not passed to andHush here, unlike in the single-organization lookups.
        Function<RestServiceClient.Capture, Set<Organization>> apiRequest = (c) ->
                restServiceClient.get(
                        uri,
                        headersConsumer,
                        new ParameterizedTypeReference<>() {},
                        c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN));
        // The set from tryWithCapture is returned as is, without an Optional wrapper.
        return ClientUtils.tryWithCapture(apiRequest);
    }

    /**
     * The tokenProvider parameter shadows the field, so the caller chooses which provider
     * authenticates this one request.
     */
    public Optional<Organization> getOrganizationById(@NotNull UUID orgId, TokenProvider tokenProvider) {
        Consumer<HttpHeaders> headersConsumer = tokenProvider.withRetry(AUDIENCE).andThen(h -> h.setAccept(List.of(MediaType.APPLICATION_JSON)));
        Function<RestServiceClient.Capture, Organization> apiRequest = (c) ->
                restServiceClient.get(
                        GET_ORG_URI.expand(identityServiceUrl, orgId),
                        headersConsumer,
                        new ParameterizedTypeReference<>() {},
                        c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN, HttpStatus.NOT_FOUND));
        return Optional.ofNullable(ClientUtils.tryWithCapture(apiRequest));
    }

    /**
     * Convenience overload that uses the injected token provider.
     */
    public Optional<Organization> getOrganizationById(@NotNull UUID orgId) {
        return getOrganizationById(orgId, tokenProvider);
    }

    /**
     * Create an organization in the Identity service.
     * @param name the human readable `name` of the organization
     * @param label the label of the organization
     * @param realmId optional realm of the organization
     */
    public Optional<Organization> createOrganization(String name, String label, UUID realmId) {
        // Command is built fluently, with name and label always present.
        RestServiceClient.Command body = RestServiceClient.Command.of()
                .set("name", name)
                .set("label", label);
        // realmId is only added when it is non-null, so the body omits the key instead of sending
        // a null value.
        if (null != realmId) {
            body.set("realmId", realmId);
        }
        Consumer<HttpHeaders> headersConsumer = tokenProvider.withRetry(AUDIENCE).andThen(h -> h.setAccept(List.of(MediaType.APPLICATION_JSON)));
        Function<RestServiceClient.Capture, Organization> apiRequest = (c) ->
                restServiceClient.post(body,
                        CREATE_ORG_URI.expand(identityServiceUrl),
                        headersConsumer,
                        new ParameterizedTypeReference<>() {},
                        c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN));
        return Optional.ofNullable(ClientUtils.tryWithCapture(apiRequest));
    }

    /**
     * Removes an organization from the Identity service.
     * @param organizationId the ID of the organization to remove
     */
    public void deleteOrganization(UUID organizationId) {
        Consumer<HttpHeaders> headersConsumer = tokenProvider.withRetry(AUDIENCE).andThen(h -> h.setAccept(List.of(MediaType.APPLICATION_JSON)));
        // The function is typed to Void, so the lambda needs a block that returns null after the
        // delete call.
        Function<RestServiceClient.Capture, Void> apiRequest = (c) -> {
            // An empty Command is sent as the body of the delete request.
            restServiceClient.delete(
                    RestServiceClient.Command.of(),
                    DELETE_ORG_URI.expand(identityServiceUrl, organizationId),
                    headersConsumer,
                    new ParameterizedTypeReference<>() {},
                    c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN));
            return null;
        };
        ClientUtils.tryWithCapture(apiRequest);
    }

    public Optional<IdentityProvider> createIdentityProvider(UUID organizationId,
                                                             String auth0ConnectionId,
                                                             String name,
                                                             Auth0ConnectionType auth0ConnectionType) {
        // The organization ID goes into the path through CREATE_IDP_URI, not into the body; the
        // name is sent under the key identityProviderName.
        RestServiceClient.Command body = RestServiceClient.Command.of()
                .set("auth0ConnectionId", auth0ConnectionId)
                .set("identityProviderName", name)
                .set("auth0ConnectionType", auth0ConnectionType);
        Consumer<HttpHeaders> headersConsumer = tokenProvider.withRetry(AUDIENCE).andThen(h -> h.setAccept(List.of(MediaType.APPLICATION_JSON)));
        Function<RestServiceClient.Capture, IdentityProvider> apiRequest = (c) ->
                restServiceClient.post(body,
                        CREATE_IDP_URI.expand(identityServiceUrl, organizationId),
                        headersConsumer,
                        new ParameterizedTypeReference<>() {},
                        c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN));
        return Optional.ofNullable(ClientUtils.tryWithCapture(apiRequest));
    }

    /**
     * Create an active mapping between an Organization and an OIDC public client ID (oidcPublicClientId).
     */
    public Optional<IdentityProvider> createOrganizationOidcPublicClientMapping(UUID organizationId,
                                                                                UUID oidcPublicClientId,
                                                                                String name) {
        // The mapping is always created with active set to true; callers have no way to create an
        // inactive mapping.
        RestServiceClient.Command body = RestServiceClient.Command.of()
                .set("organizationId", organizationId)
                .set("oidcPublicClientId", oidcPublicClientId)
                .set("name", name)
                .set("active", true);
        Consumer<HttpHeaders> headersConsumer = tokenProvider.withRetry(AUDIENCE).andThen(h -> h.setAccept(List.of(MediaType.APPLICATION_JSON)));
        // The response is read into IdentityProvider, because that is the function's declared
        // result type.
        Function<RestServiceClient.Capture, IdentityProvider> apiRequest = (c) ->
                restServiceClient.post(body,
                        CREATE_ORG_OIDC_CLIENT_MAPPING_URI.expand(identityServiceUrl),
                        headersConsumer,
                        new ParameterizedTypeReference<>() {},
                        c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN));
        return Optional.ofNullable(ClientUtils.tryWithCapture(apiRequest));
    }

    /**
     * Creates a default role for an organization in the Identity service.
     * @param organizationId The unique identifier for the organization.
     * @param roleType the type of the role
     * @param roleId the ID of the role
     */
    public Optional<DefaultRole> createDefaultRole(UUID organizationId, DefaultRole.RoleType roleType, UUID roleId) {
        // All three arguments go into the body as given, and the new role comes back as
        // DefaultRole.
        RestServiceClient.Command body = RestServiceClient.Command.of()
                .set("organizationId", organizationId)
                .set("roleType", roleType)
                .set("roleId", roleId);
        Consumer<HttpHeaders> headersConsumer = tokenProvider.withRetry(AUDIENCE).andThen(h -> h.setAccept(List.of(MediaType.APPLICATION_JSON)));
        Function<RestServiceClient.Capture, DefaultRole> apiRequest = (c) ->
                restServiceClient.post(body,
                        CREATE_DEFAULT_ROLE_URI.expand(identityServiceUrl),
                        headersConsumer,
                        new ParameterizedTypeReference<>() {},
                        c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN));
        return Optional.ofNullable(ClientUtils.tryWithCapture(apiRequest));
    }

    /**
     * Helper method to perform a search by Organization ID and Role ID.
     * @return Set<DefaultRole>
     */
    public Set<DefaultRole> findDefaultRoleByRoleId(UUID organizationId, UUID roleId) {
        // This consumer only applies the token provider; no Accept header is added, unlike the
        // JSON lookups.
        Consumer<HttpHeaders> authHeader = tokenProvider.withRetry(AUDIENCE);
        Function<RestServiceClient.Capture, Set<DefaultRole>> apiRequest = (c) ->
                restServiceClient.get(
                        DEFAULT_ROLE_BY_ROLE_ID_URI.expand(identityServiceUrl, organizationId, roleId),
                        authHeader,
                        new ParameterizedTypeReference<>() {},
                        c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN));
        // Returns the set from tryWithCapture directly, with no Optional wrapper.
        return ClientUtils.tryWithCapture(apiRequest);
    }

    /**
     * @param defaultRoleId the ID of the default role to delete
     */
    public void deleteDefaultRole(UUID defaultRoleId) {
        // As in findDefaultRoleByRoleId, only the token consumer is applied to the headers.
        Consumer<HttpHeaders> authHeader = tokenProvider.withRetry(AUDIENCE);
        Function<RestServiceClient.Capture, Void> apiRequest = (c) -> {
            // Deletes by calling the same path that GET_DEFAULT_ROLE_URI names; an empty Command
            // is the body.
            restServiceClient.delete(
                    RestServiceClient.Command.of(),
                    GET_DEFAULT_ROLE_URI.expand(identityServiceUrl, defaultRoleId),
                    authHeader,
                    new ParameterizedTypeReference<>() {},
                    c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN));
            return null;
        };
        ClientUtils.tryWithCapture(apiRequest);
    }

    public void grantDefaultRole(UUID defaultRoleId) {
        // The grant call posts an empty body; the default role ID in the path is the only input.
        RestServiceClient.Command body = RestServiceClient.Command.of();
        Consumer<HttpHeaders> headersConsumer = tokenProvider.withRetry(AUDIENCE).andThen(h -> h.setAccept(List.of(MediaType.APPLICATION_JSON)));
        // The response type is inferred as Void from the function, and the value that
        // tryWithCapture returns is discarded.
        Function<RestServiceClient.Capture, Void> apiRequest = (c) ->
                restServiceClient.post(body,
                        GRANT_DEFAULT_ROLE_URI.expand(identityServiceUrl, defaultRoleId),
                        headersConsumer,
                        new ParameterizedTypeReference<>() {},
                        c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN));
        ClientUtils.tryWithCapture(apiRequest);
    }

    /**
     * Retrieves the user identity with the given ID from the Identity service.
     */
    public Optional<Identity> getUserIdentity(UUID identityId) {
        Consumer<HttpHeaders> headersConsumer = tokenProvider.withRetry(AUDIENCE).andThen(h -> h.setAccept(List.of(MediaType.APPLICATION_JSON)));
        // The body is read as UserIdentity and returned as Optional<Identity>; this compiles only
        // because UserIdentity can be assigned to Identity.
        Function<RestServiceClient.Capture, UserIdentity> apiRequest = (c) ->
                restServiceClient.get(GET_USER_IDENTITY_URI.expand(identityServiceUrl, identityId),
                        headersConsumer,
                        new ParameterizedTypeReference<>() {},
                        c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN, HttpStatus.NOT_FOUND));
        return Optional.ofNullable(ClientUtils.tryWithCapture(apiRequest));
    }

    public Optional<UUID> sendInvitation(UUID organizationId,
                                         String emailAddress,
                                         String invitationUrl,
                                         UUID brandingOrganizationId) {
        // organizationId is sent under the key toOrganizationId and the email under
        // invitedEmailAddress.
        RestServiceClient.Command body = RestServiceClient.Command.of()
                .set("toOrganizationId", organizationId)
                .set("invitedEmailAddress", emailAddress)
                .set("invitationUrl", invitationUrl);
        // brandingOrganizationId is optional and only added to the body when it is non-null.
        if (null != brandingOrganizationId) {
            body.set("brandingOrganizationId", brandingOrganizationId);
        }
        Consumer<HttpHeaders> headersConsumer = tokenProvider.withRetry(AUDIENCE).andThen(h -> h.setAccept(List.of(MediaType.APPLICATION_JSON)));
        // The response is taken as a raw JsonNode, because only its id field is used.
        Function<RestServiceClient.Capture, JsonNode> apiRequest = (c) ->
                restServiceClient.post(body,
                        SEND_INVITATION.expand(identityServiceUrl),
                        headersConsumer,
                        new ParameterizedTypeReference<>() {},
                        c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN));
        // Each map step turns a missing value into an empty Optional. A null response, a body with
        // no id field (JsonNode.get gives null) or a non-text id (textValue gives null) all yield
        // empty. A text id that is not a valid UUID makes UUID.fromString throw
        // IllegalArgumentException. For example, {"id":"123e4567-e89b-12d3-a456-426614174000"}
        // yields that UUID.
        return Optional.ofNullable(ClientUtils.tryWithCapture(apiRequest))
                .map(response -> response.get("id"))
                .map(JsonNode::textValue)
                .map(UUID::fromString);
    }

    /**
     * @return Optional<Realm>
     */
    public Optional<Realm> getRealm(UUID realmId) {
        Consumer<HttpHeaders> headersConsumer = tokenProvider.withRetry(AUDIENCE).andThen(h -> h.setAccept(List.of(MediaType.APPLICATION_JSON)));
        // NOT_FOUND is handed to andHush together with UNAUTHORIZED and FORBIDDEN, the same set
        // the other single-object lookups use.
        Function<RestServiceClient.Capture, Realm> apiRequest = (c) ->
                restServiceClient.get(GET_REALM_URI.expand(identityServiceUrl, realmId),
                        headersConsumer,
                        new ParameterizedTypeReference<>() {},
                        c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN, HttpStatus.NOT_FOUND));
        // A null from tryWithCapture becomes an empty Optional.
        return Optional.ofNullable(ClientUtils.tryWithCapture(apiRequest));
    }
}
