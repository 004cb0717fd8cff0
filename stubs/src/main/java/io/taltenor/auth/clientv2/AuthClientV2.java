// Replacement of the maker's auth library: client of the auth service's v2 API (domains, resource
// types, actions, standard/custom roles, grants, masquerade tokens), calling it with this service's
// inter-service token for the auth audience.
package io.taltenor.auth.clientv2;

import io.taltenor.auth.client.midleware.InterServiceTokenProvider;
import io.taltenor.auth.domainv2.AuthEntityResolver;
import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;
import io.taltenor.auth.domainv2.customrole.CustomRole;
import io.taltenor.auth.domainv2.domain.Domain;
import io.taltenor.auth.domainv2.resourceaction.ResourceAction;
import io.taltenor.auth.domainv2.resourcetype.ResourceType;
import io.taltenor.auth.domainv2.standardrole.StandardRole;
import io.taltenor.auth.domainv2.standardroletype.StandardRoleType;
import io.taltenor.common.util.RestServiceClient;
import io.taltenor.common.util.RestServiceClient.Capture;
import io.taltenor.common.util.RestServiceClient.Command;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.web.util.UriComponentsBuilder;

public class AuthClientV2 implements AuthEntityResolver {

    /** Audience of the auth service's own API. */
    public static final String AUTH_AUDIENCE = "io.taltenor.auth";

    private final RestServiceClient client;
    private final InterServiceTokenProvider tokenProvider;
    private final String authServiceUrl;

    public AuthClientV2(RestServiceClient client, InterServiceTokenProvider tokenProvider, String authServiceUrl) {
        this.client = client;
        this.tokenProvider = tokenProvider;
        this.authServiceUrl = authServiceUrl;
    }

    @Override
    public Optional<Domain> getDomain(String code) {
        return first(get(uri("/domains").queryParam("code", code), new ParameterizedTypeReference<List<Domain>>() {}));
    }

    @Override
    public Optional<ResourceType> getResourceType(String code, UUID domainId) {
        return first(get(uri("/resource-types").queryParam("code", code).queryParam("domainId", domainId),
                new ParameterizedTypeReference<List<ResourceType>>() {}));
    }

    public Optional<ResourceAction> getAction(String actionCode, UUID resourceTypeId) {
        return first(get(uri("/resource-actions").queryParam("code", actionCode).queryParam("resourceTypeId", resourceTypeId),
                new ParameterizedTypeReference<List<ResourceAction>>() {}));
    }

    public Optional<StandardRoleType> getStandardRoleType(UUID standardRoleTypeId) {
        return Optional.ofNullable(client.get(uri("/standard-role-types/{id}").buildAndExpand(standardRoleTypeId).toUri(),
                auth(), new ParameterizedTypeReference<StandardRoleType>() {}, new Capture().andHush(HttpStatus.NOT_FOUND)));
    }

    public Optional<StandardRoleType> getStandardRoleType(String authorizationStrategyName, String domainCode, String resourceTypeCode) {
        return first(get(uri("/standard-role-types").queryParam("authorizationStrategyName", authorizationStrategyName)
                        .queryParam("domainCode", domainCode).queryParam("resourceTypeCode", resourceTypeCode),
                new ParameterizedTypeReference<List<StandardRoleType>>() {}));
    }

    /** Returns the standard role of that type over that path, creating it if there is none yet. */
    public StandardRole createStandardRole(UUID standardRoleTypeId, ResourceIdPath path) {
        return post(uri("/standard-roles").build().toUri(),
                Command.of().set("standardRoleTypeId", standardRoleTypeId).set("path", path.toString()),
                new ParameterizedTypeReference<StandardRole>() {});
    }

    /** Standard roles of that type whose path ends at that resource id (any resource when null). */
    public List<StandardRole> findStandardRoles(UUID standardRoleTypeId, UUID resourceId) {
        UriComponentsBuilder uri = uri("/standard-roles").queryParam("standardRoleTypeId", standardRoleTypeId);
        if (resourceId != null) {
            uri.queryParam("resourceId", resourceId);
        }
        return get(uri, new ParameterizedTypeReference<List<StandardRole>>() {});
    }

    public void deleteStandardRole(UUID standardRoleId) {
        client.delete(Command.of(), uri("/standard-roles/{id}").buildAndExpand(standardRoleId).toUri(), auth(),
                new ParameterizedTypeReference<Void>() {}, new Capture().andHush(HttpStatus.NOT_FOUND));
    }

    public void grantIdentityStandardRole(UUID identityId, UUID standardRoleId) {
        post(uri("/identity-standard-roles").build().toUri(),
                Command.of().set("identityId", identityId).set("standardRoleId", standardRoleId),
                new ParameterizedTypeReference<Void>() {});
    }

    /**
     * Custom roles holding the given action; a non-null {@code name} keeps only roles of that name,
     * matched exactly when {@code exactName}, else ignoring case.
     */
    public List<CustomRole> findCustomRoles(String name, UUID resourceActionId, boolean exactName) {
        List<CustomRole> roles = get(uri("/custom-roles").queryParam("resourceActionId", resourceActionId),
                new ParameterizedTypeReference<List<CustomRole>>() {});
        return name == null ? roles : roles.stream()
                .filter(r -> exactName ? name.equals(r.getName()) : name.equalsIgnoreCase(r.getName()))
                .toList();
    }

    public CustomRole createCustomRole(String name) {
        return post(uri("/custom-roles").build().toUri(), Command.of().set("name", name),
                new ParameterizedTypeReference<CustomRole>() {});
    }

    public void createCustomRoleAction(UUID customRoleId, UUID resourceActionId, ResourceIdPath path) {
        post(uri("/custom-roles/{id}/actions").buildAndExpand(customRoleId).toUri(),
                Command.of().set("resourceActionId", resourceActionId).set("path", path.toString()),
                new ParameterizedTypeReference<Void>() {});
    }

    public void grantIdentityCustomRole(UUID identityId, UUID customRoleId) {
        post(uri("/identity-custom-roles").build().toUri(),
                Command.of().set("identityId", identityId).set("customRoleId", customRoleId),
                new ParameterizedTypeReference<Void>() {});
    }

    /** A token acting as that identity towards the given audience (raw JWT, without "Bearer "). */
    public String getMasqueradeToken(UUID identityId, String audience) {
        Map<String, Object> response = post(uri("/identities/{id}/tokens").buildAndExpand(identityId).toUri(),
                Command.of().set("audience", audience), new ParameterizedTypeReference<Map<String, Object>>() {});
        return (String) response.get("token");
    }

    private UriComponentsBuilder uri(String path) {
        return UriComponentsBuilder.fromUriString(authServiceUrl).path("/auth/v2").path(path);
    }

    private Consumer<HttpHeaders> auth() {
        return tokenProvider.withRetry(AUTH_AUDIENCE);
    }

    private <T> T get(UriComponentsBuilder uri, ParameterizedTypeReference<T> type) {
        return client.get(uri.encode().build().toUri(), auth(), type, new Capture());
    }

    private <T> T post(URI uri, Command body, ParameterizedTypeReference<T> type) {
        return client.post(body, uri, auth(), type, new Capture());
    }

    private static <T> Optional<T> first(List<T> list) {
        return list == null || list.isEmpty() ? Optional.empty() : Optional.of(list.get(0));
    }
}
